/*
 * Looks up resource ids by name and type in the package of the context that Environment holds, so
 * Environment.setContext must run before any lookup. Each resource type has one lookup method, and
 * the get-prefixed methods only forward to it, so every alias gives the same id.
 */
package common;

import android.content.Context;

import environment.Environment;

/**
 * Finds the app's resources by name: each lookup gives 0 when there is none of that name and type.
 */
public class ResourceIds {

    private static int find(String name, String type) {
        Context context = Environment.getInstance().getContext();
        // getIdentifier works from the name string, not from a compiled R constant, and gives 0
        // for an absent name, so a caller must check for 0 before using the result as an id.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layout(String name) {
        return find(name, "layout");
    }

    public static int getLayout(String name) {
        return layout(name);
    }

    public static int getLayoutId(String name) {
        return layout(name);
    }

    public static int id(String name) {
        return find(name, "id");
    }

    public static int getId(String name) {
        return id(name);
    }

    public static int string(String name) {
        return find(name, "string");
    }

    public static int getString(String name) {
        return string(name);
    }

    public static int drawable(String name) {
        return find(name, "drawable");
    }

    public static int getDrawable(String name) {
        return drawable(name);
    }

    public static int color(String name) {
        return find(name, "color");
    }

    public static int dimen(String name) {
        return find(name, "dimen");
    }

    public static int anim(String name) {
        return find(name, "anim");
    }
}
