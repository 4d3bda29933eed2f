/*
 * Turns the string style values of a page into Android pixels, colours, gravities and drawables,
 * and shows the cashier's small dialogs. Every length goes through toPx; the width, height and
 * padding parsers add percentages and CSS side order on top of it. The colour and drawable helpers
 * build state lists for the normal, pressed and disabled states. loadImage chooses between a
 * bundled drawable and a Picasso download; it adds each pending target to loads, the only shared
 * state, and the target's own callbacks remove it. The dialog methods write a choice into the
 * ActionPanel's elements or dispatch ActionRequests through it.
 */
package com.alipay.android.mini.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.android.mini.uielement.Action;
import com.alipay.android.mini.uielement.LinkElement;
import com.alipay.android.mini.uielement.UIElement;
import com.alipay.android.mini.window.sdk.ActionCallback;
import com.alipay.android.mini.window.sdk.ActionPanel;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

import action.ActionRequest;
import action.ActionType;
import common.ResourceIds;
import environment.Environment;
import image.ImageTarget;
import util.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How the page JSON's style values turn into views. Sizes are in dp ("16", "16dp", "16px" for
 * pixels) or, for widths and heights, a share of the screen ("50%"); colours are "#RRGGBB" or
 * "#AARRGGBB".
 */
public class StyleUtils {

    /**
     * Picasso holds its targets weakly; the loads under way are kept here until they end.
     */
    private static final Set<Target> loads = new HashSet<Target>();

    /**
     * Density is pixels per dp, so at 2.0 a 16dp length is 32 pixels.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Prefers the measured width of the content view. Before layout that width is 0, and
     * findViewById can return null, so both cases fall back to the full screen width.
     */
    public static int getContentWidth(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        int width = content == null ? 0 : content.getWidth();
        return width > 0 ? width : getScreenWidth(activity);
    }

    /**
     * Trims first. A "px" suffix returns the number unscaled; a "dp" suffix or no suffix
     * multiplies by density, so at density 2 "16px" gives 16 and both "16dp" and "16" give 32. Any
     * other text, such as "16sp" or "50%", makes parseFloat throw NumberFormatException, which is
     * not caught here.
     */
    private static float toPx(String value, Context context) {
        String text = value.trim();
        if (text.endsWith("px")) {
            return Float.parseFloat(text.substring(0, text.length() - 2).trim());
        }
        if (text.endsWith("dp")) {
            text = text.substring(0, text.length() - 2).trim();
        }
        return Float.parseFloat(text) * getDensity(context);
    }

    /**
     * A font size in dp; 14 when the value is empty or not a number.
     */
    public static float parseFontSize(String size) {
        try {
            // Strips every "dp" and "sp" anywhere in the text, so "12sp" gives 12. "px" is not
            // stripped, so "12px" fails and falls back. Any exception, including one from a null
            // size, gives the default.
            return Float.parseFloat(size.trim().replace("dp", "").replace("sp", ""));
        } catch (Exception e) {
            return 14f;
        }
    }

    /**
     * CSS order: one value for all sides, two for vertical and horizontal, four for top, right,
     * bottom and left. The answer is in pixels, ordered top, left, bottom, right.
     */
    public static int[] parsePadding(String padding) {
        // Splits on runs of spaces or commas, so "8, 4" and "8 4" both give two parts. Each part
        // goes through toPx with the environment's context, so one bad part throws. With three
        // parts the third is ignored, and they are treated like two.
        String[] parts = padding.trim().split("[\\s,]+");
        int[] px = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            px[i] = Math.round(toPx(parts[i], Environment.getInstance().getContext()));
        }
        // Example at density 1 with "1 2 3 4" (CSS top, right, bottom, left): px is {1,2,3,4} and
        // the answer {1,4,3,2} means top 1, left 4, bottom 3, right 2. With five or more parts
        // only the first four count.
        if (px.length >= 4) {
            return new int[] { px[0], px[3], px[2], px[1] };
        }
        // One part repeats on every side, so "8" gives {8,8,8,8}. Two parts give vertical then
        // horizontal, so "8 4" gives {8,4,8,4}.
        int horizontal = px.length > 1 ? px[1] : px[0];
        return new int[] { px[0], horizontal, px[0], horizontal };
    }

    /**
     * Margins use the same syntax and the same result order as padding.
     */
    public static int[] parseMargin(String margin) {
        return parsePadding(margin);
    }

    /**
     * A share of the screen width less the left offset, or a length.
     */
    public static int toWidthPx(String width, Activity activity, int[] offset) {
        // Example: "50%" on a 1080-pixel screen with offset[0] of 80 gives round((1080 - 80) *
        // 0.5) = 500. Only offset[0] is read, and the share is taken of the screen width, not of
        // getContentWidth.
        if (width.trim().endsWith("%")) {
            float share = Float.parseFloat(width.trim().replace("%", "")) / 100f;
            return Math.round((getScreenWidth(activity) - offset[0]) * share);
        }
        return Math.round(toPx(width, activity));
    }

    public static int toWidthPx(String width, Activity activity) {
        // A zero offset makes a percentage a share of the whole screen width.
        return toWidthPx(width, activity, new int[2]);
    }

    public static int toHeightPx(String height, Activity activity) {
        // A percentage is a share of the full display height, not of the content area: "25%" of
        // 1920 pixels gives 480.
        if (height.trim().endsWith("%")) {
            float share = Float.parseFloat(height.trim().replace("%", "")) / 100f;
            return Math.round(activity.getResources().getDisplayMetrics().heightPixels * share);
        }
        return Math.round(toPx(height, activity));
    }

    public static int parseSize(String size, Activity activity) {
        // Same as toHeightPx, so a percentage size is measured against the screen height.
        return toHeightPx(size, activity);
    }

    public static int parseColor(String color) {
        // Color.parseColor throws IllegalArgumentException for text it cannot read, and nothing
        // here catches it.
        return Color.parseColor(color.trim());
    }

    /**
     * "left", "center" or "right"; 0 for anything else.
     */
    public static int parseGravity(String align) {
        // Case is ignored, and a null align matches nothing. The 0 returned for no match equals
        // Gravity.NO_GRAVITY.
        if ("left".equalsIgnoreCase(align)) {
            return Gravity.LEFT | Gravity.CENTER_VERTICAL;
        } else if ("center".equalsIgnoreCase(align)) {
            return Gravity.CENTER;
        } else if ("right".equalsIgnoreCase(align)) {
            return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        }
        return 0;
    }

    public static void setShadow(TextView view, int radius, int dx, int dy, int color) {
        view.setShadowLayer(radius, dx, dy, color);
    }

    /**
     * Colours for the normal, pressed and disabled states; missing ones repeat the normal colour.
     */
    public static ColorStateList createColorStateList(Activity activity, String[] colors) {
        // colors needs at least one entry; entries past the third are ignored.
        int normal = parseColor(colors[0]);
        int pressed = colors.length > 1 ? parseColor(colors[1]) : normal;
        int disabled = colors.length > 2 ? parseColor(colors[2]) : normal;
        // A ColorStateList takes the first state set that matches, so pressed wins over disabled.
        // The empty set comes last and catches every other state; placed earlier, it would hide
        // the sets after it.
        return new ColorStateList(new int[][] { { android.R.attr.state_pressed }, { -android.R.attr.state_enabled }, {} },
                new int[] { pressed, disabled, normal });
    }

    /**
     * Drawables of the app, by name, for the normal, pressed and disabled states.
     */
    public static StateListDrawable createStateDrawable(Activity activity, String[] images) {
        // Unlike the colour list, the images come in normal, pressed, disabled order, and states
        // holds the matching sets in that same order.
        int[][] states = { {}, { android.R.attr.state_pressed }, { -android.R.attr.state_enabled } };
        StateListDrawable drawable = new StateListDrawable();
        // The states are added from last to first because StateListDrawable picks the first
        // matching state, and the empty normal set, if added first, would match every state. With
        // two images, only pressed and then normal are added. A name with no drawable (id 0) is
        // skipped, which leaves that state to the next match.
        for (int i = Math.min(images.length, states.length) - 1; i >= 0; i--) {
            int id = ResourceIds.drawable(images[i]);
            if (id != 0) {
                drawable.addState(states[i], activity.getResources().getDrawable(id));
            }
        }
        return drawable;
    }

    public static StateListDrawable createStateListDrawable(Activity activity, String[] images) {
        // Same as createStateDrawable.
        return createStateDrawable(activity, images);
    }

    /**
     * An image of the app by name goes to the target at once; an address is loaded by Picasso and
     * handed over as a drawable.
     */
    public static void loadImage(String image, final ImageTarget target) {
        final Context context = Environment.getInstance().getContext();
        // A name that resolves to a bundled drawable wins over loading the text as an address.
        int id = ResourceIds.drawable(image);
        if (id != 0) {
            target.applyResource(id);
            return;
        }
        // A failed load only removes the target and leaves the ImageTarget as it was;
        // onPrepareLoad does nothing.
        Target load = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Both callbacks remove the target, so loads never keeps a finished image.
                loads.remove(this);
                target.applyDrawable(new BitmapDrawable(context.getResources(), bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                loads.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
            }
        };
        // The target is added before the load starts, because Picasso can call back inside into()
        // when the image is already in its memory cache; the remove must then find it.
        loads.add(load);
        Picasso.with(context).load(image).into(load);
    }

    public static void hideSoftInput(EditText editText) {
        // A null field is ignored. The keyboard is closed for the window the field belongs to,
        // found through its window token.
        if (editText != null) {
            InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void applyEditTextStyle(EditText editText) {
        if (editText != null) {
            // Limits the field to numeric input; a null field is ignored.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    public static void recycle(EditText editText) {
        // Closes the keyboard before dropping focus.
        hideSoftInput(editText);
        editText.clearFocus();
    }

    /**
     * Gives the window back its own size: full width, and the given height or as high as its page.
     */
    public static void resetWindow(Activity activity, int height) {
        // A height of 0 or less becomes WRAP_CONTENT, so the window follows its content.
        activity.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Asks before leaving the cashier, unless silent; leaving finishes the window.
     */
    public static void showExitDialog(final Activity activity, String url, final ActionCallback callback, boolean silent) {
        // The silent path and the confirm path run this same listener, so callback.onFinish always
        // comes before activity.finish.
        DialogInterface.OnClickListener leave = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onFinish();
                activity.finish();
            }
        };
        if (silent) {
            // The listener is called directly with a null dialog; it never reads its arguments.
            leave.onClick(null, 0);
        } else {
            // Cancel has no listener, so it only closes the dialog and the window stays.
            new AlertDialog.Builder(activity).setMessage(activity.getString(ResourceIds.string("msp_close")))
                    .setPositiveButton(android.R.string.ok, leave).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    /**
     * One of the options, by label, for the link titled so: confirmed, it becomes the link's value.
     */
    public static void showPicker(Activity activity, String[] labels, final String[] options, String cancel, String confirm,
            final ActionPanel panel, final String title) {
        // Nothing is checked at first (-1), and checking an item changes nothing until confirm is
        // pressed; cancel only closes the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setSingleChoiceItems(labels, -1, null).setNegativeButton(cancel, null)
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getCheckedItemPosition gives -1 when nothing was checked, so confirming
                        // without a choice changes no link. Every LinkElement whose text equals
                        // title gets options[chosen], so options must be at least as long as
                        // labels.
                        int chosen = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        for (UIElement element : panel.getElements()) {
                            if (chosen >= 0 && element instanceof LinkElement && title.equals(((LinkElement) element).getText())) {
                                ((LinkElement) element).setValue(options[chosen]);
                            }
                        }
                    }
                }).show();
    }

    /**
     * A list of the labels; choosing one runs its value, an action object.
     */
    public static void showSheet(Activity activity, int selected, String title, final String[] values, String[] labels,
            final ActionPanel panel) {
        // which is the position of the tapped label and is used as the index into values, so
        // values and labels must line up.
        new AlertDialog.Builder(activity).setTitle(title).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // values[which] is parsed as a JSON object, turned into an Action and split
                    // into ActionTypes, which are dispatched through the panel in order. A value
                    // that is not JSON is reported and nothing runs.
                    for (ActionType type : ActionType.from(Action.parse(new JSONObject(values[which])))) {
                        panel.dispatch(panel, new ActionRequest(type));
                    }
                } catch (JSONException e) {
                    ErrorReporter.report(e);
                }
            }
        }).show();
    }

    public static void showSafeCode(Activity activity) {
        // Shows the bundled safety-code text with a single OK button that only closes the dialog.
        new AlertDialog.Builder(activity).setMessage(activity.getString(ResourceIds.string("msp_mini_safty_code_info")))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * A list of the menu texts; choosing one runs its action.
     */
    public static void showMenu(Activity activity, final Action[] actions, String[] texts, final ActionPanel panel) {
        new AlertDialog.Builder(activity).setItems(texts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // actions and texts share positions: tapping texts[i] dispatches every ActionType
                // of actions[i] through the panel.
                for (ActionType type : ActionType.from(actions[which])) {
                    panel.dispatch(panel, new ActionRequest(type));
                }
            }
        }).show();
    }
}
