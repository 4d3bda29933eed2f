/*
 * Label element that reads text styling from its JSON attributes and applies it to a TextView when
 * bound. parseAttributes stores alignment, encoding, shadow, background images and colours.
 * bindView passes the inflated view to bindTextView, which applies background, HTML text, size,
 * colour, shadow, gravity and decoration in that order. The text view saved during binding is also
 * used by LabelBackgroundTarget and getViewId.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;
import common.ResourceIds;
import util.ErrorReporter;

public class LabelElement extends ViewElement {
    private boolean encoded;
    private String textAlign;
    private String[] backgroundImages;
    private String[] textColors;
    /**
     * Set from the "shadow" attribute, and forced to true during binding when no colour is given;
     * the forced value stays until attributes are parsed again.
     */
    private boolean shadow = false;
    private String textDecoration;
    /**
     * Null until bindTextView runs. After that it is read by getViewId and by
     * LabelBackgroundTarget when an image arrives.
     */
    TextView textView;

    @Override
    protected void bindView(Activity activity, View view) throws AppErrorException {
        bindTextView(activity, (TextView) view);
    }

    @Override
    public void parseAttributes(JSONObject jsonObject) {
        super.parseAttributes(jsonObject);
        encoded = false;
        textAlign = jsonObject.optString("text-align");
        // optBoolean yields false when the key is missing.
        encoded = jsonObject.optBoolean("encoded");
        String shadowData = jsonObject.optString("shadow");
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or empty
        // value leaves the shadow off.
        shadow = Boolean.parseBoolean(shadowData);

        String imageData = jsonObject.optString("image");
        String colorData = jsonObject.optString("color");
        if (!TextUtils.isEmpty(imageData)) {
            // Entries are separated by ';', so "a.png;b.png" gives two entries and goes to the
            // state-list path in bindTextView. A single name gives one entry.
            backgroundImages = imageData.split(";");
        }

        if (!TextUtils.isEmpty(colorData)) {
            textColors = colorData.split(";");
        }
        textDecoration = jsonObject.optString("text-decoration");
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_label");
    }

    public View getTextView() {
        return textView;
    }

    @Override
    public int getViewId() {
        // An id is assigned before it is read; with no bound text view the result is 0.
        ElementFactory.assignId(textView);
        return textView == null ? 0 : textView.getId();
    }

    protected void bindTextView(Activity activity, TextView textView) {
        this.textView = textView;
        if (backgroundImages != null) {
            // More than one image builds a state list drawable. If that returns null, the
            // background keeps whatever the layout set.
            if (backgroundImages.length > 1) {
                StateListDrawable drawable = StyleUtils.createStateListDrawable(activity, backgroundImages);
                if (drawable != null) {
                    this.textView.setBackgroundDrawable(drawable);
                }
            } else if (backgroundImages.length == 1) {
                // use the image as background
                StyleUtils.loadImage(getImage(), new LabelBackgroundTarget(this));
            } else {
                // Reached when splitting gives no entries, as with ";;", because split drops
                // trailing empty strings; the background is cleared.
                this.textView.setBackgroundDrawable(null);
            }
        } else {
            this.textView.setBackgroundDrawable(null);
        }

        if (getText() != null) {
            // Encoded text is URL-decoded as UTF-8 before HTML parsing, so "%3Cb%3EHi%3C%2Fb%3E"
            // becomes "<b>Hi</b>" and renders bold. UTF-8 is a required Java charset, so the catch
            // only reports.
            if (encoded) {
                try {
                    textView.setText(Html.fromHtml(URLDecoder.decode(getText().toString(), "UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    ErrorReporter.report(e);
                }
            } else {
                // Plain text is still parsed as HTML, so any markup in it is rendered.
                textView.setText(Html.fromHtml(getText()));
            }
        }

        // The size is applied in density-independent pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getSize());
        // Colour priority: several "color" entries give a state list, otherwise getColor() is used.
        // With neither, the shadow is forced on. A getColor() parse failure is reported and keeps the
        // default colour, without the shadow.
        if (textColors != null && textColors.length > 1) {
            ColorStateList colorStateList = StyleUtils.createColorStateList(activity, textColors);
            if (colorStateList != null) {
                this.textView.setTextColor(colorStateList);
            }
        } else if (!TextUtils.isEmpty(getColor())) {
            try {
                textView.setTextColor(StyleUtils.parseColor(getColor()));
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        } else {
            shadow = true;
        }

        if (shadow) {
            StyleUtils.setShadow(textView, 2, 0, 2, activity.getResources().getColor(
                    ResourceIds.color("mini_text_shadow")));
        }

        if (!TextUtils.isEmpty(textAlign)) {
            int align = StyleUtils.parseGravity(textAlign);
            // A parsed gravity of 0 leaves the layout's own gravity in place.
            if (align != 0) {
                textView.setGravity(align);
            }
        }

        // Only one decoration applies; it is added to the paint's other flags, which stay.
        if (TextUtils.equals(this.textDecoration, "line-through")) {
            textView.getPaint().setFlags(textView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else if (TextUtils.equals(this.textDecoration, "underline")) {
            textView.getPaint().setFlags(textView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    @Override
    public JSONObject toJson() {
        // Only the common parameters are serialised; the label adds no value of its own.
        return parseParams();
    }

    @Override
    public void reset() {
        super.reset();
    }

}
