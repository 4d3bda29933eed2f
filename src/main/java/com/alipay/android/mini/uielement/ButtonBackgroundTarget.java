package com.alipay.android.mini.uielement;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;

import image.ImageTarget;

/**
 * Reads button.button when the image arrives, so the background goes to whichever Button is bound
 * at that moment, and nowhere once the element was released.
 */
class ButtonBackgroundTarget extends ImageTarget {

    final ButtonElement button;

    ButtonBackgroundTarget(ButtonElement button){
        this.button = button;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {}

    @Override
    public void onBitmapFailed(Drawable drawable) {}

    @Override
    public void onPrepareLoad(Drawable drawable) {}

    @Override
    public void applyResource(final int resource) {
        if (button.button != null) {
            button.button.setBackgroundResource(resource);
        }
    }

    @Override
    public void applyDrawable(Drawable drawable) {
        if (button.button != null) {
            button.button.setBackgroundDrawable(drawable);
        }
    }

}
