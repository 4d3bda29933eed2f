/*
 * Inflates a single image view, wires clicks to an EventClickListener and loads the element's
 * image into it. loadImage, getViewId and reset all depend on the bound view, so loading does
 * nothing before binding or after reset.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import org.json.JSONObject;

import common.ResourceIds;

/**
 * An icon or image ("icon", "img") showing "image"; a click fires its action, and Flush loads the
 * image again.
 */
public class EventElement extends ViewElement {

    /**
     * Actions that replace the "action" of a click when set; null reads the action.
     */
    String actionNames;
    private ImageView imageView;

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_image");
    }

    @Override
    protected void bindView(Activity activity, View view) throws AppErrorException {
        imageView = (ImageView) view;
        imageView.setOnClickListener(new EventClickListener(this));
        // Loaded as soon as the view is bound; a Flush click calls the same method again to reload
        // it.
        loadImage();
    }

    public void loadImage() {
        if (imageView != null && !TextUtils.isEmpty(getImage())) {
            StyleUtils.loadImage(getImage(), new ImageViewTarget(this, imageView));
        }
    }

    @Override
    public int getViewId() {
        // An id is assigned before it is read, so a bound view always reports a usable id; with no
        // view the result is 0.
        ElementFactory.assignId(imageView);
        return imageView == null ? 0 : imageView.getId();
    }

    @Override
    public JSONObject toJson() {
        // Only the element's params are sent; an image has no typed value.
        return parseParams();
    }

    @Override
    public void reset() {
        super.reset();
        // After reset, loadImage does nothing until bindView runs again.
        imageView = null;
    }
}
