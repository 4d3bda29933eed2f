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
    public void applyDrawable(Drawable paramDrawable) {
        owner.background = paramDrawable;
    }

    @Override
    public void applyResource(int paramInt) {
        owner.background = Integer.valueOf(paramInt);
    }

    /**
     * These callbacks leave background unchanged.
     */
    @Override
    public void onBitmapFailed(Drawable paramDrawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap paramBitmap, Picasso.LoadedFrom paramLoadedFrom) {
    }

    @Override
    public void onPrepareLoad(Drawable paramDrawable) {
    }

}
