package com.alipay.android.mini.uielement;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import image.ImageTarget;

/**
 * Applies a loaded image as a background and picks the target when the image arrives: the
 * element's view if one is bound at that moment, otherwise the container given at construction.
 * The Picasso bitmap callbacks do nothing; results come through applyDrawable and applyResource.
 */
class ViewBackgroundTarget extends ImageTarget {
    final ElementView element;
    final ViewGroup  container;

    ViewBackgroundTarget(ElementView element, ViewGroup container){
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
        // Checked on each call, so a view bound after the load started still receives the image.
        if(element.view != null){
            element.view.setBackgroundDrawable(drawable);
        }else{
            container.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void applyResource(int resource) {
        if(element.view != null){
            element.view.setBackgroundResource(resource);
        }else{
            container.setBackgroundResource(resource);
        }
    }

}
