/*
 * Wraps one EditText and the input method service of the given context. show can focus the field
 * before asking for the keyboard, and dismiss hides the keyboard through the field's window token.
 * Both return at once when the field is null.
 */
package guide;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Opens and closes the keyboard of an input field. A keyboard whose field is gone (its element was
 * reset before it was built) shows and hides nothing.
 */
public class GuideLauncher {

    private final EditText editText;
    private final InputMethodManager manager;

    private GuideLauncher(EditText editText, Context context) {
        this.editText = editText;
        // The manager is fetched once, at creation, and show and dismiss reuse it.
        this.manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static GuideLauncher create(EditText editText, Context context, Activity activity) {
        return new GuideLauncher(editText, context);
    }

    public void show(View anchor, Activity activity, boolean focus, boolean inCell) {
        if (editText == null) {
            return;
        }
        if (focus) {
            // The field is focused first, because the input method shows only for the view that
            // has focus.
            editText.requestFocus();
        }
        // SHOW_IMPLICIT is a soft request that the system may decline.
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void dismiss() {
        if (editText != null) {
            // Flags 0 hide whatever keyboard is open for the window that holds the field.
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
