/*
 * Image target that sets a loaded resource or drawable as the background of the view passed in at
 * construction, which lets LineElement style its line view without keeping the view itself. The
 * three Picasso callbacks do nothing.
 */
package com.alipay.android.mini.uielement;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.squareup.picasso.Picasso;
import image.ImageTarget;

class LineBackgroundTarget extends ImageTarget {
    final LineElement owner;
    /**
     * The view that receives the background, fixed at construction.
     */
    final View view;

    LineBackgroundTarget(LineElement owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void applyResource(int resourceId) {
        view.setBackgroundResource(resourceId);
    }

    @Override
    public void applyDrawable(Drawable drawable) {
        view.setBackgroundDrawable(drawable);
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
