/*
 * Extends Picasso's Target with two abstract entry points that a subclass must implement: one for
 * an app resource id and one for a ready Drawable.
 */
package image;

import android.graphics.drawable.Drawable;

import com.squareup.picasso.Target;

/**
 * Where StyleUtils.loadImage delivers an image: a resource of the app, or a drawable made from a
 * loaded picture.
 */
public abstract class ImageTarget implements Target {

    public abstract void applyResource(int resource);

    public abstract void applyDrawable(Drawable drawable);
}
