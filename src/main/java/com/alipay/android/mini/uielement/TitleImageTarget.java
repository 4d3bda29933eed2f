package com.alipay.android.mini.uielement;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;

import image.ImageTarget;

/**
 * Receives the result of StyleUtils.loadImage and stores it in the owner's background. The owner
 * reads it on its next getBackground call.
 */
class TitleImageTarget extends ImageTarget {

    final TitleElement owner;

    TitleImageTarget(TitleElement ownerArg) {
        owner = ownerArg;
    }

    @Override
    public void applyDrawable(Drawable drawable) {
        owner.background = drawable;
    }

    @Override
    public void applyResource(int resourceId) {
        owner.background = Integer.valueOf(resourceId);
    }

    /**
     * These callbacks leave background unchanged.
     */
    @Override
    public void onBitmapFailed(Drawable drawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
    }

}
