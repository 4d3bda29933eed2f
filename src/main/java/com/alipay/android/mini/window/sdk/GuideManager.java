package com.alipay.android.mini.window.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

import com.alipay.android.mini.uielement.SimplePasswordElement;
import com.alipay.android.mini.uielement.SmsElement;
import com.alipay.android.mini.uielement.ViewElement;

import environment.Environment;
import env.PayEnvironment;
import guide.GuideLauncher;
import common.ResourceIds;

/**
 * Singleton that records in the msp_guides preferences which guides have been shown.
 */
public class GuideManager {

	private static GuideManager instance;
	/**
	 * Process-wide record of guide keys, used only in debug mode in place of the preferences.
	 */
	private static Set shownKeys = new HashSet();

	private final String versionKey = "version";

	private SharedPreferences prefs;
	boolean guideShowing = false;
	Context context;
	EditText guideEditText;
	View guide;

	public static GuideManager getInstance() {
		if (instance == null) {
			instance = new GuideManager();
		}

		return instance;
	}

	private GuideManager() {
		this.context = Environment.getInstance().getContext();
		this.prefs = this.context.getSharedPreferences("msp_guides",
				Context.MODE_PRIVATE);

		// after a version change, all guides are shown again
		String curVersion = PayEnvironment.forContext(this.context).getVersion();
		String saveVersion = this.prefs.getString(versionKey, "");
		// With no stored version, the current one is stored and no flags are reset.
		if (!TextUtils.isEmpty(saveVersion)) {
			if (!TextUtils.equals(saveVersion, curVersion)) {
				this.prefs.edit().putString(versionKey, curVersion).commit();
				// Only the three known guide flags are cleared. Other keys keep their values.
				this.prefs.edit().putBoolean("info", false)
						.putBoolean("switch", false)
						.putBoolean("desc", false).commit();
			}

		} else {
			this.prefs.edit().putString(versionKey, curVersion).commit();
		}

	}

	public boolean isShown(String field) {
		return this.prefs.getBoolean(field, false);
	}

	public boolean isVisible() {
		return this.guideShowing;
	}

	/**
	 * If the guide for field was already shown, this calls onLoad on element and returns. Otherwise it
	 * marks the guide shown, hides mini_layout and overlays the guide view.
	 */
	public void showGuide(final Activity hostWindow, final String field,
			ViewElement element) {
		if (element instanceof SmsElement) {
			this.guideEditText = ((SmsElement) element).getEditText();
		} else if (element instanceof SimplePasswordElement) {
			this.guideEditText = ((SimplePasswordElement) element).getEditText();
		}
		// guideEditText keeps its earlier value when element is neither an SmsElement nor a
		// SimplePasswordElement.
		final EditText editText = this.guideEditText;
		// in debug mode a guide is shown once per process
		if (Environment.getInstance().isDebugMode()) {
			if (shownKeys.contains(field)) {
				if (element != null) {
					element.onLoad();
				}

				return;
			}
			shownKeys.add(field);
		} else if (this.prefs.getBoolean(field, false)) {
			if (element != null) {
				element.onLoad();
			}

			return;
		}

		this.guideShowing = true;
		// The flag is committed before the guide is displayed, so an interrupted guide is still
		// counted as shown.
		this.prefs.edit().putBoolean(field, true).commit();

		DisplayMetrics dm = new DisplayMetrics();
		hostWindow.getWindowManager().getDefaultDisplay().getMetrics(dm);

		final ViewGroup window = (ViewGroup) hostWindow
				.findViewById(android.R.id.content);

		final View holder = window.findViewById(ResourceIds.getId("mini_layout"));
		if (holder != null) {
			holder.setVisibility(View.GONE);
		}

		LayoutInflater inflater = LayoutInflater.from(hostWindow);
		// The guide view is inflated and added only while none is showing.
		if (this.guide == null) {
			this.guide = inflater.inflate(ResourceIds.getLayoutId("mini_guide_layout_new"),
					null);
			
			final ImageView button = (ImageView) this.guide.findViewById(ResourceIds.getId("mini_guide_btn"));
			
             button.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					// Clicking the button launches the follow-up guide when there is an edit text,
					// then removes the overlay and shows mini_layout again.
					if(editText != null){
						GuideLauncher.create(guideEditText, context.getApplicationContext(), hostWindow).show(guide, hostWindow, true,false);
					}
					GuideManager.this.guideShowing = false;
					window.removeView(GuideManager.this.guide);
					GuideManager.this.guide = null;
					if (holder != null) {
						holder.setVisibility(View.VISIBLE);
					}
				}
             });
			
			window.addView(this.guide);
		}
	}

	public void hideGuide(Activity hostWindow) {
		// Drops the edit text of the last guide; the rest is done only while a guide is showing.
		this.guideEditText = null;
		if (this.guideShowing) {
			final ViewGroup window = (ViewGroup) hostWindow.findViewById(android.R.id.content);
			View holder = window.findViewById(ResourceIds.getId("mini_layout"));

			this.guideShowing = false;
			window.removeView(this.guide);
			this.guide = null;
			if (holder != null)
				holder.setVisibility(View.VISIBLE);
		}
	}
}
