/*
 * Extends the block layout. After the base inflate applies the background color and click action,
 * it keeps the container and, when an image is set, hands it to StyleUtils.loadImage with a target
 * bound to this element and the container.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import org.json.JSONObject;

/**
 * The "block" container; a page is one. "image" gives it a background picture.
 */
public class ElementView extends LayoutElement {

    View view;
    private String image;

    @Override
    public void parseAttributes(JSONObject source) {
        super.parseAttributes(source);
        // optString gives "" for a missing key, and inflate skips the empty value.
        image = source.optString("image");
    }

    @Override
    public void inflate(ViewGroup container, Activity activity, boolean inCell) throws AppErrorException {
        super.inflate(container, activity, inCell);
        view = container;
        if (!TextUtils.isEmpty(image)) {
            // Requested after super.inflate, so the image comes after any color background has
            // been set.
            StyleUtils.loadImage(image, new ViewBackgroundTarget(this, container));
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Drops the container so a reset element no longer holds the view.
        view = null;
    }
}
