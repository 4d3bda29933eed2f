/*
 * Image target that applies a loaded resource or drawable as the background of the owning label's
 * text view. The three Picasso callbacks are empty, so only applyResource and applyDrawable change
 * the view.
 */
package com.alipay.android.mini.uielement;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import image.ImageTarget;

/**
 * Image target that sets the label background.
 * 
 */
class LabelBackgroundTarget extends ImageTarget {
    final LabelElement owner;

    LabelBackgroundTarget(LabelElement owner) {
        this.owner = owner;
    }

    @Override
    public void applyResource(int resourceId) {
        // owner.textView is read when the image is applied, not when the target is built, so it
        // uses whatever view the label holds at that moment.
        owner.textView.setBackgroundResource(resourceId);
    }

    @Override
    public void applyDrawable(Drawable drawable) {
        owner.textView.setBackgroundDrawable(drawable);
    }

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
