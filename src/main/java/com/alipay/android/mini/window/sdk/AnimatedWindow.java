/*
 * Shows this window by running a show animation on the mini_layout holder, and attaches the base
 * content only after that animation completes. A Back action or dismiss runs the hide animation.
 * When the hide finishes, it puts the saved first child of the group back into the holder, calls
 * onLoad on the callback element, and drops the saved activity and view. The shown flag makes
 * attach run once until dismiss clears it. attach must come before dismiss, because dismiss finds
 * the holder through the activity stored by attach.
 */
package com.alipay.android.mini.window.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.uielement.ViewElement;

import action.ActionRequest;
import action.ActionType;
import animation.AnimationUtil;
import core.PayWindowHost;
import util.ErrorReporter;
import common.ResourceIds;

public class AnimatedWindow extends BaseWindow {
    Activity              activity;
    ViewElement           callback;
    View                  contentView;
    /**
     * Guards attach, so a second attach before dismiss does nothing.
     */
    private boolean shown =false;

    protected AnimatedWindow(PayWindowHost host) {
        super(host);
    }

    @Override
    public boolean allowsBack() {
        return true;
    }

    public void setCallback(ViewElement callback) {
        this.callback = callback;
    }

    @Override
    public void attach(final Activity activity, final ViewGroup group) throws AppErrorException {
            if (!shown) {
            shown = true;
            this.activity = activity;
                // Saved so that dismiss can put this view back into the holder once the hide
                // animation ends.
                this.contentView = group.getChildAt(0);

                ViewGroup holder = (ViewGroup) this.activity.findViewById(ResourceIds.getId("mini_layout"));

                AnimationUtil.show(holder, new AnimationUtil.AnimationListener() {
                    @Override
                    public void onComplete() {
                        try {
                            // The base attach waits until the show animation finishes, and
                            // PageWindow.animating is cleared only once it succeeds; a failure is
                            // reported rather than thrown from the listener.
                            AnimatedWindow.super.attach(activity, group);
                            PageWindow.animating = false;
                        } catch (AppErrorException e) {
                            ErrorReporter.report(e);
                        }
                    }
                });
            }

    }

    @Override
    public boolean handleEvent(Object event, ActionRequest request) {
        boolean handled = false;
        // Back is handled here by dismissing the window; every other action goes to the base
        // handling.
        if (request.getActionType() == ActionType.Back) {
                dismiss();
            handled = true;
        } else {
            handled = super.handleEvent(event, request);
        }

        return handled;
    }

    @Override
    public void dismiss() {
        super.dismiss();
            // Clearing the flag lets a later attach animate and attach again.
            shown =false;

        final ViewGroup group = (ViewGroup) activity.findViewById(ResourceIds.getId("mini_layout"));

        AnimationUtil.hide(group, new AnimationUtil.AnimationListener() {

            @Override
            public void onComplete() {
                // The holder is emptied and given back the view saved in attach before the
                // callback element's onLoad runs against it.
                group.removeAllViews();
                group.addView(AnimatedWindow.this.contentView);

                if (null != callback) callback.onLoad();

                AnimatedWindow.this.contentView = null;
                AnimatedWindow.this.activity = null;
            }
        });

    }

    @Override
    protected boolean acceptsAction(ActionType action) {
        return true;
    }

    @Override
    protected boolean ignoresAction(ActionType action) {
        return false;
    }

    @Override
    protected boolean usesAnimation() {
        return true;
    }

}
