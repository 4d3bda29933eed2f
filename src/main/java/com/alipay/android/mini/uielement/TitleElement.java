/*
 * Title block element whose background comes from an image URL loaded through StyleUtils or, when
 * there is no URL, from a color string. Its caption is empty and it builds no child views.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import common.ResourceIds;

import org.json.JSONObject;

public class TitleElement extends LayoutElement {
    private String imageUrl;
    private String color;

    Object        background;

    @Override
    public void parseAttributes(JSONObject obj) {
        super.parseAttributes(obj);
        if (obj.has("image")) {
            imageUrl = obj.optString("image");
        }

        if (obj.has("color")) {
            color = obj.optString("color");
        }
    }

    @Override
    protected int getBlockLayoutId() {
        return ResourceIds.layout("mini_ui_block");
    }

    @Override
    public String getCaption() {
        return "";
    }

    @Override
    public Object getBackground() {
        // The image takes precedence over color. Each call with a URL starts a new load and
        // returns the background as it stands now, which may still be null until TitleImageTarget
        // stores the drawable or resource id.
        if (!TextUtils.isEmpty(imageUrl)) {
            StyleUtils.loadImage(imageUrl, new TitleImageTarget(this));
        } else if (!TextUtils.isEmpty(color)) {
            background = color;
        }
        return background;
    }

    @Override
    protected void buildChildViews(ViewGroup mainView, Activity act, boolean inCell) throws AppErrorException {
    }

}
