/*
 * Hosts the cashier window of one pay session. onCreate finds the session by the id in the
 * intent's "session" extra, registers itself as that session's window, and starts a FormPanel that
 * uses this activity as context, window host and action callback. Back presses become Back actions
 * dispatched through the panel. onDestroy ends the session only when the activity is really
 * finishing.
 */
package com.alipay.android.mini.window.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.alipay.android.mini.widget.MessageToast;

import action.ActionRequest;
import action.ActionType;
import common.ResourceIds;
import core.PayWindowHost;
import environment.Environment;
import transaction.PayTransaction;
import transaction.ServiceRegistry;

/**
 * The cashier window of one pay session: shows the server's pages until the session ends. Closing it
 * ends the session.
 */
public class MiniPayActivity extends Activity implements PayWindowHost, ActionCallback {

    public static final String SESSION_KEY = "session";

    private PayTransaction session;
    private ActionPanel panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared environment gets this activity as its context before the layout and panel are
        // set up.
        Environment.getInstance().setContext(this);
        setContentView(ResourceIds.layout("mini_activity_main"));
        // An intent without the extra gives id 0. Any id the registry does not know gives null,
        // and the activity then closes without creating a panel.
        session = ServiceRegistry.getInstance().getSession(getIntent().getIntExtra(SESSION_KEY, 0));
        if (session == null) {
            finish();
            return;
        }
        session.setWindow(this);
        panel = new FormPanel(this, this, this);
        panel.start();
    }

    @Override
    public void onBackPressed() {
        panel.dispatch(panel, new ActionRequest(ActionType.Back));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GuideManager.getInstance().hideGuide(this);
        // isFinishing is false when the activity is only being recreated, so the session survives
        // a recreation and exits only on a real close. Session is null when onCreate closed early.
        if (session != null && isFinishing()) {
            session.exit();
        }
    }

    public PayTransaction getSession() {
        return session;
    }

    public Context getContext() {
        return this;
    }

    public void onFinish() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void showToast(String message) {
        MessageToast.show(this, message);
    }
}
