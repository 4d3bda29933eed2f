/*
 * Each request body is built by the config and posted on a new thread. The JSON answer comes back
 * to show on the UI thread, and any failure ends the session with code 4000. show builds the next
 * window from the page, pushes the replaced window onto previous for goBack, then dispatches the
 * answer's actions. dispatch routes every ActionRequest through the current window, which may
 * refuse it, or straight to the controller while no window exists. beforeSubmit must succeed
 * before sendRequest can send a form; until then sendRequest posts the order again.
 */
package com.alipay.android.mini.window.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.alipay.android.app.DefaultPayConfig;
import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.uielement.Action;
import com.alipay.android.mini.uielement.ButtonElement;
import com.alipay.android.mini.uielement.SubmitElement;
import com.alipay.android.mini.uielement.UIElement;
import com.alipay.android.mini.uielement.ViewElement;
import com.alipay.android.mini.util.ActionUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import action.ActionRequest;
import action.ActionType;
import common.ResourceIds;
import core.PayWindowHost;
import environment.Environment;
import util.ErrorReporter;

/**
 * Talks to the cashier server for the window: posts the order, then each submit, and shows what the
 * server answers. An answer holds a "page" (a "block" object of controls, with "menus" and
 * "extra_param"), an "action" to run, or both.
 */
public class ActionPanel {

    public JSONArray menuItems;
    final Activity activity;
    final PayWindowHost host;
    final ActionCallback callback;
    /**
     * One controller, built here with fixed arguments, handles every action of every window of
     * this panel.
     */
    final MiniWindowController controller = new MiniWindowController(false, null, false, false);
    /**
     * The window shown now; null until the first answer that holds a page.
     */
    BaseWindow window;
    /**
     * Windows replaced by newer pages, most recent first; goBack pops from here.
     */
    private final LinkedList<BaseWindow> previous = new LinkedList<BaseWindow>();
    /**
     * Null until beforeSubmit succeeds; while it is null, sendRequest posts the order again
     * instead of a form.
     */
    private JSONObject submitAction;
    private String submitUrl;
    /**
     * Set by prepareFullPay and used by the next page only, which then opens as a
     * FullScreenWindow.
     */
    private boolean fullPay;

    public ActionPanel(Activity activity, PayWindowHost host, ActionCallback callback) {
        this.activity = activity;
        this.host = host;
        this.callback = callback;
    }

    /**
     * Sends the order to the pay address; the answer is the first page.
     */
    void start() {
        HashMap<String, Object> fields = new HashMap<String, Object>();
        // The order info comes from the host session, and the answer goes through show like any
        // other answer.
        fields.put("order", host.getSession().getOrderInfo());
        post(Environment.getInstance().getConfig().getPayUrl(), fields);
    }

    public boolean dispatch(Object source, ActionRequest request) {
        // With a window, the window can refuse the action, for example Back when it does not allow
        // going back. Without one, the controller gets the action directly.
        return window != null ? window.handleEvent(source, request) : handle(source, request);
    }

    boolean handle(Object source, ActionRequest request) {
        return controller.handleAction(source, request, callback, activity, host, this, null);
    }

    public void sendRequest() {
        sendRequest(null);
    }

    /**
     * Posts what the page's controls hold, with the submit action and the extra param, to the
     * action's host and api name.
     */
    public void sendRequest(String[] extras) {
        // Before any successful beforeSubmit there is no action to send, so the order is posted
        // again.
        if (submitAction == null) {
            start();
            return;
        }
        HashMap<String, Object> fields = new HashMap<String, Object>();
        // window must be set here; the form is the JSON of the current tree.
        fields.put("form", window.tree.toJson());
        fields.put("action", submitAction);
        // Only the first extra is sent. A null or empty array sends none, and further entries are
        // ignored.
        if (extras != null && extras.length > 0) {
            fields.put("extra_param", extras[0]);
        }
        post(submitUrl, fields);
    }

    private void post(final String url, HashMap<String, Object> fields) {
        final DefaultPayConfig config = Environment.getInstance().getConfig();
        // The body is built on the calling thread, before the network thread starts.
        final String body = config.buildRequest(activity, fields);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // The config's timeout applies to both connecting and reading; the body goes
                    // out as UTF-8 JSON.
                    connection.setConnectTimeout(config.getTimeout());
                    connection.setReadTimeout(config.getTimeout());
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    // The \A delimiter makes Scanner read the whole stream as one token, which is
                    // parsed as one JSON object. An empty body, an answer that is not JSON, an
                    // HTTP error status (getInputStream throws) or a timeout all reach the catch
                    // and leave answer null.
                    answer = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
                final JSONObject response = answer;
                // The answer is handled on the UI thread because show builds and attaches views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response == null) {
                            // Any failure ends the pay call with code "4000" and empty data.
                            host.getSession().returnData("4000", "");
                        } else {
                            show(response);
                        }
                    }
                });
            }
        }).start();
    }

    void show(JSONObject response) {
        // An answer without a page keeps the current window and only runs its actions.
        JSONObject page = response.optJSONObject("page");
        if (page != null) {
            BaseWindow next = fullPay ? new FullScreenWindow(host) : new PageWindow(host);
            // fullPay is reset at once, so only this one page is full screen.
            fullPay = false;
            // The new tree is built before the old window is dismissed and pushed onto previous.
            next.load(page, this);
            if (window != null) {
                window.dismiss();
                previous.push(window);
            }
            show(next);
        }
        // The actions run after the new window is shown, so dispatch goes through the new window.
        for (ActionType type : ActionType.from(Action.parseField(response, "action"))) {
            dispatch(this, new ActionRequest(type));
        }
    }

    private void show(BaseWindow next) {
        // window and menuItems change before attach. If attach throws, the error is reported and
        // the new window stays current without its views.
        window = next;
        menuItems = next.page.optJSONArray("menus");
        try {
            next.attach(activity, (ViewGroup) activity.findViewById(ResourceIds.id("mini_layout")));
        } catch (AppErrorException e) {
            ErrorReporter.report(e);
        }
    }

    public Object getPreviousPage() {
        // Null when there is no earlier page; peek leaves the stack as it is.
        return previous.peek();
    }

    public void goBack() {
        window.dismiss();
        // Callers need an earlier page (see getPreviousPage), since pop on an empty stack throws
        // NoSuchElementException. The popped window is shown again from its stored tree.
        show(previous.pop());
    }

    public List<UIElement> getElements() {
        // Returns an empty list, never null, before the first page.
        return window == null ? new ArrayList<UIElement>() : window.tree.getElements();
    }

    public ViewElement findElement(String name) {
        // Returns the first ViewElement with the name; TextUtils.equals lets a null name match an
        // element that has none. Returns null when nothing matches.
        for (UIElement element : getElements()) {
            if (element instanceof ViewElement && TextUtils.equals(name, element.getName())) {
                return (ViewElement) element;
            }
        }
        return null;
    }

    /**
     * Whether every control is complete; if not, the user is told so.
     */
    public boolean validate(ActionType action) {
        // Actions that do not ask for validation pass at once without touching window; all other
        // actions need window to be set.
        if (!action.isValidate() || window.tree.isComplete()) {
            return true;
        }
        callback.showToast(activity.getString(ResourceIds.string("mini_no_input")));
        return false;
    }

    /**
     * Lets each control check its value, as it shows; when all pass, keeps the action to submit, which
     * a request sent again repeats.
     */
    public boolean beforeSubmit(ActionType action) {
        // checkValue runs first. A failing check keeps the action and URL stored by any earlier
        // submit.
        if (!window.tree.checkValue()) {
            return false;
        }
        submitAction = action.getExtra();
        String apiName = action.getApiName();
        // Example: host "h" with apiName "pay" gives "h/pay"; an empty or null apiName gives the
        // host alone.
        submitUrl = action.getHost() + (TextUtils.isEmpty(apiName) ? "" : "/" + apiName);
        return true;
    }

    /**
     * The control that asked for the submit: the request needs nothing of it.
     */
    public void setTrigger(Object trigger) {
    }

    /**
     * A control changed: the page's submit buttons can be used while every control is complete.
     */
    public boolean onValueChanged() {
        // Completeness is read once and applied to every submit control. Because && binds tighter
        // than ||, these are all SubmitElements plus the ButtonElements marked as submit.
        boolean complete = window.tree.isComplete();
        for (UIElement element : getElements()) {
            if (element instanceof SubmitElement || element instanceof ButtonElement && ((ButtonElement) element).isSubmit()) {
                ((ViewElement) element).setEnabled(complete);
            }
        }
        return complete;
    }

    public void prepareFullPay() {
        fullPay = true;
    }

    public void dismiss() {
        if (window != null) {
            window.dismiss();
        }
    }

    public void close() {
        host.getSession().exit();
    }

    /**
     * Ends the pay call as paid, with the "result" of the Success action.
     */
    public void onSuccess() {
        // A missing extra, or one without "result", gives an empty string (optString's default);
        // the code returned is "9000".
        JSONObject extra = ActionType.Success.getExtra();
        host.getSession().returnData("9000", extra == null ? "" : extra.optString("result"));
    }

    /**
     * A named sub-page of the page slides in over it; any other uri is opened by the app that shows it.
     */
    public void openUri(ActionType action, String uri) {
        // A PageWindow that opens the uri as a sub-page handles it here. Otherwise an ACTION_VIEW
        // intent goes out, and if no app can take it the error is reported, not thrown.
        if (window instanceof PageWindow && ((PageWindow) window).openPage(uri)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            ErrorReporter.report(e);
        }
    }

    public void openWeb(ActionType action) {
        // The first param is the address passed to MiniWebActivity; null params open nothing.
        String[] params = ActionUtils.splitParams(action.getParams());
        if (params != null) {
            activity.startActivity(new Intent(activity, MiniWebActivity.class).putExtra("url", params[0]));
        }
    }

    public void findPassword(ActionType action) {
        // The first param goes through openUri, so it can be a sub-page name or an address.
        String[] params = ActionUtils.splitParams(action.getParams());
        if (params != null) {
            openUri(action, params[0]);
        }
    }

    public void showAlert(ActionRequest request) {
        // Shows the "message" param with one OK button that only closes the dialog.
        new AlertDialog.Builder(activity).setMessage(request.getParam("message"))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * This device has no card reader: the user types the card number.
     */
    public void readBankCard(ActionRequest request) {
    }
}
