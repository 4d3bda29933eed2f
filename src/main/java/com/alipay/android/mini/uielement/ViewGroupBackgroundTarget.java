package com.alipay.android.mini.uielement;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import image.ImageTarget;

/**
 * Sets a loaded image or resource as the background of the container given at construction,
 * whatever state the element is in when it arrives. The Picasso bitmap callbacks do nothing;
 * results come only through applyDrawable and applyResource.
 */
class ViewGroupBackgroundTarget extends ImageTarget {
    final ImageElement element;
    final ViewGroup    container;

    ViewGroupBackgroundTarget(ImageElement element, ViewGroup container){
        this.element = element;
        this.container = container;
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
    public void applyDrawable(Drawable drawable) {
        container.setBackgroundDrawable(drawable);
    }

    @Override
    public void applyResource(int resource) {
        container.setBackgroundResource(resource);
    }

}
