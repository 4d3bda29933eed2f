/*
 * Loads a named animation resource, starts it on the view, and calls the listener's onComplete
 * when the animation ends. show makes the view visible first; hide leaves visibility as it is.
 */
package animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import common.ResourceIds;

/**
 * Slides the page holder in from the right and out to the right, then tells the listener.
 */
public class AnimationUtil {

    public static void show(View view, AnimationListener listener) {
        // Made visible before animating; an invisible view would not show the slide-in.
        view.setVisibility(View.VISIBLE);
        animate(view, "msp_right_in", listener);
    }

    public static void hide(View view, AnimationListener listener) {
        animate(view, "msp_right_out", listener);
    }

    private static void animate(View view, String name, final AnimationListener listener) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), ResourceIds.anim(name));
        // Only the end event is forwarded to the listener; start and repeat are ignored.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs once, when the animation finishes.
                listener.onComplete();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    public interface AnimationListener {

        public void onComplete();
    }
}
