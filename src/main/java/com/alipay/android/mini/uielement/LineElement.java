/*
 * Line element that inflates the line layout and, when an image is set, loads it as that view's
 * background through LineBackgroundTarget. It reports no view id and contributes no JSON.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import org.json.JSONObject;
import common.ResourceIds;

public class LineElement extends ViewElement {

    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_line");
    }

    @Override
    public int getViewId() {
        return 0;
    }

    @Override
    protected void bindView(Activity activity, View view) throws AppErrorException {
        // With no image, the layout's own appearance is kept.
        if ((!TextUtils.isEmpty(getImage()))) {
            StyleUtils.loadImage(getImage(), new LineBackgroundTarget(this, view));
        }
    }

}
