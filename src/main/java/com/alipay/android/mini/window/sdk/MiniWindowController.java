/*
 * Turns action requests from the pay window into work on the panel, the session or system intents,
 * choosing the work by ActionType in handleAction. handleAction must run before the other methods,
 * because it stores the activity and a main-looper handler that they use. The wallet payment and
 * the WAP payment each run on their own thread and block on a monitor shared with
 * PayResultHolder.lock until they are notified. After that they set the session result and exit.
 * Plugin download and install use the same handler: download posts a timeout task, and install
 * registers a package-added receiver and posts a check task.
 */
package com.alipay.android.mini.window.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.alipay.android.app.PayResultHolder;
import com.alipay.android.app.PayResultInfo;
import com.alipay.android.mini.uielement.Action;
import com.alipay.android.mini.uielement.LinkElement;
import com.alipay.android.mini.uielement.SmsElement;
import com.alipay.android.mini.uielement.UIElement;
import com.alipay.android.mini.uielement.ViewElement;
import com.alipay.android.mini.util.ActionUtils;
import com.alipay.android.mini.util.StyleUtils;
import com.alipay.android.mini.widget.UncancelableProgressDialog;

import java.util.List;

import org.json.JSONObject;

import action.ActionRequest;
import action.ActionType;
import common.ApkInstaller;
import util.ErrorReporter;
import core.PayWindowHost;
import transaction.ServiceRegistry;
import download.DownloadTask;
import env.PayEnvironment;

public class MiniWindowController {

    boolean pending;
    /**
     * Shared monitor taken from PayResultHolder.lock. Both bindPayService and WapPayThread wait on
     * it, so whatever notifies this monitor can release either kind of waiting payment thread.
     */
    Object lock;
    /**
     * True while bindPayService is inside a payment. A second entry sees it set and starts from
     * the cancel result, and the finally block always clears it.
     */
    private boolean payRunning;
    Runnable timeoutTask;
    private ServiceConnection payConnection;
    private IRemoteServiceCallback payCallback;
    public static final String CERT_ACTION = "com.alipay.security.namecertified";
    public static final String CERTIFIED_KEY = "isCertified";

    IAlixPay payService;
    /**
     * Used as the download URL by downloadApk, while openWebPage takes its own cookie argument
     * instead.
     */
    String cookie;
    private com.alipay.android.mini.util.SmsReader smsReader;
    BroadcastReceiver packageAddedReceiver;
    Activity activity;
    Handler handler;
    Dialog dialog;

    /**
     * Back handling: backDisabled makes Back do nothing, and with no previous page closeOnBack
     * shows the exit dialog instead of delegating to the session. silent also suppresses the Alert
     * runnable.
     */
    private boolean closeOnBack;
    private String  url;
    private boolean backDisabled;
    private boolean silent;
    /**
     * Created and registered on the first Certificate action, then kept for the controller's
     * lifetime.
     */
    private BroadcastReceiver certReceiver = null;

    /**
     * Builds the helper receivers, connection, callback and timeout task up front, each holding
     * this controller. activity and handler stay null until handleAction runs.
     */
    public MiniWindowController(boolean closeOnBack, String url, boolean backDisabled, boolean silent){

        pending = false;
        lock = PayResultHolder.lock;
        payRunning = false;
        timeoutTask = new TimeoutTask(this);
        packageAddedReceiver = new PackageAddedReceiver(this);
        payConnection = new PayServiceConnection(this);
        payCallback = new RemotePayCallback(this);

        this.closeOnBack = closeOnBack;
        this.url = url;
        this.backDisabled = backDisabled;
        this.silent = silent;
    }

    /**
     * Returns false for a null request, for most one-shot actions and for the default case, which
     * exits the session. Navigation, refresh and submit cases return the outcome reported by the
     * session or panel.
     */
    protected boolean handleAction(Object element, ActionRequest request, ActionCallback callback, Activity activity,
            PayWindowHost context, ActionPanel panel, Object extra) {
        if (request == null)
            return false;

        this.activity = activity;
        handler = new Handler(this.activity.getMainLooper());
        ActionType action = request.getType();

        switch (action) {
            case Finish:
            case Cancel:
            case Exit:
                // The callback is optional here; the session exits whether or not it is set.
                if (callback != null) {
                    callback.onFinish();
                }
                context.getSession().exit();
                return false;
            case Certificate:
                // Registering only once keeps repeated Certificate actions from adding duplicate
                // receivers. LocalBroadcastManager limits delivery to broadcasts sent inside this
                // process.
                if (certReceiver == null) {
                    certReceiver = new CertificateReceiver(this, context);
                    LocalBroadcastManager.getInstance(this.activity).registerReceiver(certReceiver,
                            new IntentFilter(CERT_ACTION));
                }
                panel.openUri(action, "alipays://platformapi/startApp?appId=20000038");
                // The dismiss goes through dispatch, so the LocalDismiss case below runs with its
                // window reset and guide check.
                panel.dispatch(panel, new ActionRequest(ActionType.LocalDismiss));
                return true;

            case Alipay:
                // When the wallet app is not available, the session exits at once and no result is
                // set here.
                if (PayEnvironment.isAlipayAvailable(activity)) {
                    // waits for the wallet's service, whose connection comes on the main thread
                    new Thread() {
                        public void run() {
                            bindPayService(context);
                        }
                    }.start();
                } else
                    context.getSession().exit();
                return false;
            case WapPay:
                // The thread opens the web page and then blocks until notified, so this handler
                // returns immediately.
                new WapPayThread(this, action, context).start();
                return false;
            case Redo:
            case Refresh:
                // Only a successful refresh re-sends the page request, and the same flag is
                // returned.
                boolean ok = context.getSession().refresh();
                if (ok){
                    panel.sendRequest();
                }
                return ok;
            case SwitchFull:
            case Fullpay:
                // The panel is prepared before the session switches, and the request is re-sent
                // only if the switch succeeded.
                panel.prepareFullPay();
                ok = context.getSession().switchToFullPay();
                if (ok) {
                    panel.sendRequest();
                }
                return ok;
            case Dismiss:
            case LocalDismiss:
                StyleUtils.resetWindow(this.activity, 0);
                panel.dismiss();
                // While the guide is visible the panel is dismissed but not closed, and control
                // falls through to the final return false.
                if (!GuideManager.getInstance().isVisible()){
                    panel.close();
                    return false;
                }
                break;
            case Back:
                if (backDisabled)
                    return false;
                List<UIElement> elements = panel.getElements();
                // Hides the keyboard of every SMS input before leaving the page, so it does not
                // stay over the next page.
                for (UIElement pageElement : elements){
                    if (pageElement instanceof SmsElement) {
                        SmsElement sms = (SmsElement) pageElement;
                        StyleUtils.hideSoftInput(sms.getEditText());
                    }
                }
                // Fallback order: go to the previous page, else show the exit dialog when
                // closeOnBack is set, else return the session's own back result.
                if (panel.getPreviousPage() != null) {
                    panel.goBack();
                    return true;
                } else {
                    if (closeOnBack) {
                        StyleUtils.showExitDialog(this.activity,this.url, callback, this.silent);
                        return false;
                    } else {
                        return context.getSession().onBack();
                    }
                }
            case Update:
                ActionUtils.handleUpdate(action.getParams());
                return false;
            case DownLoad:
                new DownloadThread(this, action, context).start();
                return false;
            case Toast:
                String message = request.getParam("message");
                callback.showToast(message);
                return false;
            case Alert:
            case Confirm:
                if (!silent){
                    // The alert runnable is posted to the UI thread only when not silent, but the
                    // panel shows the alert in both cases.
                    this.activity.runOnUiThread(new AlertRunnable(this));
                }
                panel.showAlert(request);
                return false;
            case Success:
                callback.onFinish();
                panel.onSuccess();
                return true;
            case OpenWeb:
                panel.openWeb(action);
                return false;
            case Submit:
            case DisableConfirm:
                // beforeSubmit runs only after validation passes. Only when both pass is the
                // triggering element recorded and the request sent, and their combined result is
                // returned.
                boolean ret = panel.validate(action);
                if (ret) {
                    ret = panel.beforeSubmit(action);
                }

                if (ret) {
                    panel.setTrigger(element);
                    if (panel instanceof FormPanel) {
                        if (((FormPanel) panel).hasExtraParam()) {
                            // A FormPanel with an extra parameter sends it as a one-element array;
                            // otherwise the plain request is sent.
                            panel.sendRequest(new String[] { ((FormPanel) panel).getExtraParam() });
                        } else
                            panel.sendRequest();
                    } else {
                        panel.sendRequest();
                    }
                }
                return ret;
            case ReturnData:
                JSONObject ext = action.getExtra();
                String code = "";
                String result = "";
                // If a key is missing, the exception is printed and the values read so far, or the
                // empty defaults, are still passed to returnData.
                try {
                    code = ext.getString("code");
                    result = ext.getString("result");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                context.getSession().returnData(code, result);
                return false;
            case ValueChanged:
                return panel.onValueChanged();
            case ShowSafeCode:
                StyleUtils.showSafeCode(this.activity);
                return false;
            case ReadBankCard:
                panel.readBankCard(request);
                return false;
            case ReadSms:
                String[] array = ActionUtils.splitParams(action.getParams());
                if (array != null && array.length > 0) {
                    String expNum = array[0];
                    // The reader is built once, from the first request's name, number and panel.
                    // Later ReadSms actions restart that same reader.
                    if (smsReader == null) {
                        smsReader = new com.alipay.android.mini.util.SmsReader(action.getName(), expNum, context.getContext(), panel);
                    }
                    smsReader.start();
                }
                return true;
            case OpenUri:
                array = ActionUtils.splitParams(action.getParams());
                // Without a parameter no URI is opened, and both paths return false.
                if (array != null && array.length > 0) {
                    panel.openUri(action, array[0]);
                } else
                    return false;
                break;
            case Pick:
                array = ActionUtils.splitParams(action.getParams());
                // Exactly three parameters are required: the option string, the cancel label and
                // the confirm label.
                if (array == null || array.length != 3)
                    return false;
                // options come as "key=label" pairs joined by '&'
                String optionStr = array[0];
                String splitChar = "&";
                String splitSeparator = "=";
                String cancelLabel = array[1];
                String confirmLabel = array[2];
                String[] optionsArray = optionStr.split(splitChar);
                if (optionsArray == null)
                    return false;

                String[] options = new String[optionsArray.length];
                String[] labels = new String[optionsArray.length];
                // Example: "1=One&2=Two" gives options [1, 2] and labels [One, Two]. An entry that
                // does not split into exactly two parts leaves null at its index, so both arrays
                // stay aligned.
                for (int i = 0; i < optionsArray.length; i++) {
                    String option = optionsArray[i];
                    String[] sub = option.split(splitSeparator);
                    if (sub == null || sub.length != 2)
                        continue;
                    options[i] = sub[0];
                    labels[i] = sub[1];
                }

                // The picker is shown only for a LinkElement, with the link's text as its title;
                // for any other element nothing is displayed.
                if (element instanceof LinkElement) {
                    LinkElement link = (LinkElement)element;
                    CharSequence title = link.getText();
                    StyleUtils.showPicker(this.activity, labels, options, cancelLabel, confirmLabel, panel, title.toString());
                }

                return false;
            case Sheet:
                array = ActionUtils.splitParams(action.getParams());
                // An even count of at least two is needed so that every label has a value.
                if(array == null || array.length <= 1 || array.length % 2 != 0) { 
                    return false;
                }
                // even entries are labels, odd entries are values
                String[] labelsStr = new String[array.length / 2];
                String[] valuesStr = new String[array.length / 2];
                // Example: [A, a, B, b] fills labels [A, B] and values [a, b]; index i / 2 pairs
                // each label with the entry after it.
                for (int i = 0; i < array.length; i++) {
                    if (i % 2 == 0) {
                        labelsStr[i / 2] = array[i];
                    } else {
                        valuesStr[i / 2] = array[i];
                    }
                }
                StyleUtils.showSheet(this.activity, 0, null, valuesStr, labelsStr, panel);
                return false;
            case ChangeSubmitValue:
                array = ActionUtils.splitParams(action.getParams());
                // The two parameters are the element key and its new value; any other count is
                // ignored.
                if (array != null && array.length == 2) {
                    String key = array[0];
                    String value = array[1];
                    ViewElement ele = panel.findElement(key);
                    ele.setValue(value);
                }
                return false;
            case ChangeHint:
                array = ActionUtils.splitParams(action.getParams());
                if (array != null && array.length == 2) {
                    String key = array[0];
                    String hint = array[1];
                    ViewElement ele = panel.findElement(key);
                    // Only SMS inputs take the new hint, and their text is cleared so the hint
                    // becomes visible.
                    if (ele instanceof SmsElement) {
                        ((SmsElement) ele).getEditText().setHint(hint);
                        ((SmsElement) ele).getEditText().setText(null);
                    }
                }
                return false;
            case FindPwd:
                panel.findPassword(action);
                // As with Certificate, the dismiss is dispatched after the password flow is
                // opened.
                panel.dispatch(panel, new ActionRequest(ActionType.LocalDismiss));

                return true;
            case tel:
                array = ActionUtils.splitParams(action.getParams());
                if (array != null && array.length > 0) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the call itself
                    // is not placed.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + array[0]));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.activity.startActivity(intent);
                }
                return false;
            case OpenMenu:
                // Entries without text leave null slots in both arrays, so actions and texts keep
                // the menu's indexes.
                if (panel.menuItems == null)
                    return false;
                int length = panel.menuItems.length();
                Action[] actions = new Action[length];
                String[] texts = new String[length];
                for (int i = 0; i < length; i++) {
                    JSONObject object = panel.menuItems.optJSONObject(i);
                    if (object == null || !object.has("text"))
                        continue;
                    texts[i] = object.optString("text");
                    actions[i] = Action.parseField(object, "action");
                }
                StyleUtils.showMenu(this.activity, actions, texts, panel);
                break;
            default:
                context.getSession().exit();
                break;
        }

        return false;
    }

    /**
     * Runs on a worker thread and blocks until the remote payment returns. The bind is skipped
     * when a service is already held. The thread waits on the shared lock only if the bind was
     * accepted and no service has been set yet.
     */
    private void bindPayService(PayWindowHost window) {
        Intent intent = new Intent("com.eg.android.AlipayGphone.IAlixPay");
        intent.setPackage("com.eg.android.AlipayGphone");
        String result = null;
        // A re-entrant call starts from the cancel result, which is what gets reported if the
        // payment call then throws.
        if (payRunning) {
            result = buildCancelResult();
        }
        payRunning = true;
        boolean bound = true;
        if (payService == null){
            bound = activity.getApplicationContext().bindService(intent, payConnection, Context.BIND_AUTO_CREATE);
        }

        try {
            // the service connects asynchronously, so wait until it is available, if it can be bound
            synchronized (lock) {
                if (payService == null && bound) {
                    lock.wait();
                }
            }

            // The callback stays registered for the whole Pay call, so the remote side can reach
            // RemotePayCallback, for example to start an activity.
            payService.registerCallback(payCallback);
            result = payService.Pay(window.getSession().getOrderInfo());
            payService.unregisterCallback(payCallback);

        } catch (Exception e) {
            ErrorReporter.report(e);

        } finally {
            // Unbinding is always attempted. If it throws, the held service is dropped so that the
            // next call binds again.
            try {
                activity.getApplicationContext().unbindService(payConnection);
            } catch (Exception e) {
                payService = null;
            }
            payRunning = false;
        }

        // Whatever result was reached, including null when nothing was produced, is set before the
        // session exits.
        window.getSession().setResult(result);
        window.getSession().exit();
    }

    /**
     * Packs the URL, the cookie and a flag marking the launch as coming from the cashier, then
     * hands them to startInWebActivity.
     */
    void openWebPage(String url, String cookie){

        Intent intent = new Intent(activity, MiniWebActivity.class);
        // 传递 url 参数
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("cookie", cookie);
        bundle.putBoolean("from_mcashier", true);
        startInWebActivity(intent, bundle);
    }

    void startInWebActivity(Intent intent, Bundle bundle) {
        // Asks the remote callback registered for the calling process to start the web activity.
        // Any failure there, including no registered callback, falls back to starting it directly
        // from this activity in a new task.
        IRemoteServiceCallback service = ServiceRegistry.getInstance().getRemoteService(Binder.getCallingPid());
        try {
            service.startActivity(this.activity.getPackageName(), MiniWebActivity.class.getCanonicalName(), Binder.getCallingPid(),
                    bundle);
        } catch (Exception ex) {
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    final String buildCancelResult() {
        // Formats the memo for code 6001 with an empty third field; payment paths use it when they
        // have no other result.
        PayResultInfo result = PayResultInfo.fromCode(6001);

        return PayResultHolder.formatResult(result.getCode(), result.getMemo(), "");
    }

    final void downloadPlugin() {
        downloadApk(this.activity.getCacheDir().getAbsolutePath() + "/temp.apk");
    }

    private void downloadApk(String path) {
        // The user cannot cancel the progress dialog; DownloadCallback receives it together with
        // the target path.
        UncancelableProgressDialog progress = new UncancelableProgressDialog(activity);
        progress.show();
        DownloadTask task = new DownloadTask();
        // The cookie field is the value used as the download URL.
        task.setUrl(cookie);
        task.setFilePath(path);
        task.setCallback(new DownloadCallback(this, progress, path));
        task.start();

        // The timeout task is posted 35000 ms (35 s) after the download starts, on the handler
        // created in handleAction.
        handler.postDelayed(timeoutTask, 35000L);
    }

    final void installApk(String path) {
        ApkInstaller.install(activity, path);
        // Package-added broadcasts carry a package: data URI, so the filter needs that scheme to
        // match them.
        IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        filter.addDataScheme("package");
        activity.registerReceiver(packageAddedReceiver, filter);

        // The check task is posted right away on the main-looper handler, after the receiver is
        // registered.
        postCheckTask();
    }

    private void postCheckTask() {
        PostCheckTask task = new PostCheckTask(this);
        handler.post(task);
    }
}
