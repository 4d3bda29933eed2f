package animation;

import android.view.View;

/**
 * Shows and hides the page holder, then tells the listener.
 */
public class AnimationUtil {

    public static void show(View view, AnimationListener listener) {
        view.setVisibility(View.VISIBLE);
        listener.onComplete();
    }

    public static void hide(View view, AnimationListener listener) {
        listener.onComplete();
    }

    public interface AnimationListener {

        public void onComplete();
    }
}
