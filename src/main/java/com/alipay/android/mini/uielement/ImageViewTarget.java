package com.alipay.android.mini.uielement;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import image.ImageTarget;

/**
 * Puts a loaded image into a fixed ImageView as its content rather than its background. The
 * Picasso bitmap callbacks do nothing here; results arrive through applyResource or applyDrawable,
 * which replace the ImageView's current image.
 */
class ImageViewTarget extends ImageTarget {
    final EventElement element;
    final ImageView    imageView;

    ImageViewTarget(EventElement element, ImageView imageView){
        this.element = element;
        this.imageView = imageView;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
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
