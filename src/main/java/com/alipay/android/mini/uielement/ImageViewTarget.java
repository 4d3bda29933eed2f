package com.alipay.android.mini.uielement;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import image.ImageTarget;

/**
 * Sets the image content of the ImageView, not its background. Picasso callbacks are empty;
 * delivery is through applyResource and applyDrawable.
 */
class ImageViewTarget extends ImageTarget {
    final EventElement element;
    final ImageView    imageView;

    ImageViewTarget(EventElement element, ImageView imageView){
        this.element = element;
        this.imageView = imageView;
    }

    @Override
    public void onBitmapLoaded(Bitmap arg0, Picasso.LoadedFrom arg1) {
    }

    @Override
    public void onBitmapFailed(Drawable arg0) {
    }

    @Override
    public void onPrepareLoad(Drawable arg0) {
    }

    @Override
    public void applyResource(int resource) {
        imageView.setImageResource(resource);
    }

    @Override
    public void applyDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }
}
