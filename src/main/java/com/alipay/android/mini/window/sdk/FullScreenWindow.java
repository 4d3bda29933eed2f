/*
 * Fills the screen. attach stretches the activity window to match the parent in both directions
 * before the base attach runs. After that it pins the content to the top centre and makes
 * mini_root take the full parent height. getContentHeight also reports MATCH_PARENT.
 */
package com.alipay.android.mini.window.sdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alipay.android.app.exception.AppErrorException;

import core.PayWindowHost;
import common.ResourceIds;

public class FullScreenWindow extends BaseWindow {

	protected FullScreenWindow(PayWindowHost host) {
		super(host);
	}

	@Override
	public void attach(Activity activity, ViewGroup content)
			throws AppErrorException {
		activity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		
		super.attach(activity, content);

		// content must be a RelativeLayout, or this cast throws ClassCastException.
		RelativeLayout relativeLayout = (RelativeLayout) content;
		View view = activity.findViewById(ResourceIds.getId("mini_root"));
		 relativeLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	protected int getContentHeight() {
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

}
