package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import common.ResourceIds;

import org.json.JSONObject;

/**
 * Shows or hides the given container and, when an image URL is set, loads that image
 * asynchronously as the container's background through ViewGroupBackgroundTarget. inflate creates
 * no child views of its own, and getName reports the name parsed here.
 */
public class ImageElement extends LayoutElement {
    private String name;
    private boolean display;
    private String image;

    protected ImageElement() {}
    
    @Override
    public void parseAttributes(JSONObject source) {
        super.parseAttributes(source);
        image = source.optString("image");
        name = source.optString("name");
        // display defaults to true when the key is absent, while name and image default to empty
        // strings, so an empty image skips loading.
        display = source.optBoolean("display", true);
    }

    @Override
    protected int getLayoutId(){
        return ResourceIds.getLayout("mini_ui_component");
    }

    @Override
    public void inflate(ViewGroup container, Activity activity, boolean inCell) throws AppErrorException {
        container.setVisibility(display?View.VISIBLE:View.GONE);
        if(!TextUtils.isEmpty(image)){
            StyleUtils.loadImage(image, new ViewGroupBackgroundTarget(this, container));
        }
    }
    
    @Override
    public String getName(){
        return name;
    }

    @Override
    public void release() {
        super.release();
    }
}
