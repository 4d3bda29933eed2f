// Stand-in for the Unity engine's host: one run of the game under Robolectric, the device. It gives
// what a device gives (the app's signing certificate, a connected network, the activities the app
// starts, gamepad input), starts the server stand-ins with their settings pointed at them, and runs
// one line at a time:
//   a Unity call, by the game activity's method name:  StartKeyAndStickListener Receiver
//                                                       pay Shop "Gold pack" gold01 6.0
//   key down|up <device> <key code>      a gamepad key
//   stick <device> <a0> <a1> <a2> <a3> <a4> <a5>   a stick move, six axis values
//   click <view id or text>              type <view id or text> <text>
//   back      home (leave the app and come back)      wait <milliseconds>
// After each line it prints the messages Unity received and the visible ids and texts of the top
// screen.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import com.brisato.lib.controller.StickEvent;
import com.brisato.payment.DriverInstaller;
import com.brisato.payment.gen.order.PayPalConfig;
import com.brisato.payment.gen.util.BrisatoSettings;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import environment.Environment;

import stubs.server.AlipayCashierServer;
import stubs.server.FileServer;
import stubs.server.PayPalServer;
import stubs.server.PaymentServer;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostSession {

    /** The app's signing certificate (X.509, DER), as the device gives it for the installed app. */
    public static final String SIGNING_CERTIFICATE = "MIIBzzCCATigAwIBAgIJALmj9wRvxGL4MA0GCSqGSIb3DQEBCwUAMBcxFTATBgNVBAMTDFNoYW5oYWkgRGVtbzAgFw0yNjEyMTUxNTM1MDJaGA8yMTI2MTEyMTE1MzUwMlowFzEVMBMGA1UEAxMMU2hhbmhhaSBEZW1vMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCxc+Am072ftDecq4phoOwForEo1Ecl0Knou+jNMjFNBkWgst3tzb1ytmIbn5g4yo0tq80N9jYwVOqpseEsl+rO6wjHojzXEMekTNI9Wypbo9b5iV6fbDiu8wKhEdLl4RvW/2QJ9QJ1qTv5nzocH08apCBk3NyA7HhUnuacNlLgsQIDAQABoyEwHzAdBgNVHQ4EFgQUPA3tFH3BbORK3ReusHdNYVkZ62YwDQYJKoZIhvcNAQELBQADgYEAK4wvU1wsycDavZTEvVOEsQSIBXRxjOb+qzaPKiSjp/7+vqYQhuwXmOjjB1nlhos1eLizvvQJwW56V8wzJv31M18n7r8ypPrvDEG/keiwuV5pW7PtUhto7HE+BCD2PpKMtPLQ/zZfEqbP1Io8rGZJDcHoDUsneW4JZ7WPIG/MUjY=";

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The screens, bottom first, and the intent that started each. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private final Map<ComponentName, Service> services = new HashMap<>();
    /** The game's activity: Unity calls go to it. */
    private final Activity game;
    private int toastsShown;

    public HostSession(PrintStream out) throws IOException {
        this.out = out;
        UnityPlayer.out = out;
        CloseGuard.setEnabled(false); // as on a release build: no reports of streams left open
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(Base64.getDecoder().decode(SIGNING_CERTIFICATE))};
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The server stand-ins, one line each: the setting = the stand-in's start() (and its stop() in close()).
        BrisatoSettings.payServerUrl = PaymentServer.start();
        BrisatoSettings.serviceClientKey = PaymentServer.PUBLIC_KEY;
        BrisatoSettings.driverUrl = FileServer.start() + "download/driver/driver.apk";
        Environment.getInstance().getConfig().setHost(AlipayCashierServer.start());
        PayPalConfig.configuration.environment(PayPalServer.start());
        // the install prompt that the game's start posts shows once the start is done
        holdInstallPrompts();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        releaseInstallPrompts();
        game = screens.get(0).get();
        settle();
        printScreen();
    }

    /** Runs one line, then prints what Unity received and the top screen. */
    public void run(String line) throws InterruptedException {
        List<String> words = new ArrayList<>();
        for (Matcher m = WORD.matcher(line); m.find(); ) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        if (words.isEmpty()) {
            return;
        }
        out.println("> " + line);
        try {
            if (!host(words)) {
                unity(words);
            }
        } catch (InvocationTargetException e) {
            out.println("error " + e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            out.println("error " + e);
        }
        settle();
        printScreen();
    }

    public void close() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss(); // on the thread that shows it, before the screens go
        }
        settle();
        while (!screens.isEmpty()) {
            screens.remove(screens.size() - 1).pause().stop().destroy();
        }
        PaymentServer.stop();
        FileServer.stop();
        AlipayCashierServer.stop();
        PayPalServer.stop();
    }

    private boolean host(List<String> w) throws InterruptedException {
        Activity top = screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
        if (top == null && Arrays.asList("key", "stick", "click", "type", "back", "home").contains(w.get(0))) {
            throw new IllegalStateException("no screen is open");
        }
        long now = SystemClock.uptimeMillis();
        switch (w.get(0)) {
            case "key":
                top.dispatchKeyEvent(new KeyEvent(now, now, w.get(1).equals("down") ? KeyEvent.ACTION_DOWN
                        : KeyEvent.ACTION_UP, Integer.parseInt(w.get(3)), 0, 0, gamepad(w.get(2)), 0, 0,
                        InputDevice.SOURCE_GAMEPAD));
                return true;
            case "stick":
                float[] axes = new float[6];
                for (int i = 0; i < axes.length; i++) {
                    axes[i] = Float.parseFloat(w.get(i + 2));
                }
                top.dispatchGenericMotionEvent(
                        StickEvent.getMotionEvent(gamepad(w.get(1)), MotionEvent.ACTION_MOVE, axes));
                return true;
            case "click":
                View view = find(w.get(1));
                if (view.getParent() instanceof AdapterView) {
                    // an item of a list or grid: a touch picks the item
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    view.performClick();
                }
                return true;
            case "type":
                ((TextView) find(w.get(1))).setText(w.get(2));
                return true;
            case "back":
                // Back goes to the top screen's dispatchKeyEvent even while a dialog shows on it;
                // on Android the dialog's focused window receives it first.
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return true;
            case "home":
                screens.get(screens.size() - 1).pause().stop().restart().resume();
                return true;
            case "wait":
                for (long end = now + Long.parseLong(w.get(1)); SystemClock.uptimeMillis() < end; ) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                }
                return true;
            default:
                return false;
        }
    }

    /** A gamepad's device id: the gamepad is plugged in the first time a line names it. */
    private int gamepad(String id) {
        int device = Integer.parseInt(id);
        if (InputDevice.getDevice(device) == null) {
            shadowOf(app.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder().setId(device)
                    .setName("Gamepad " + device).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                    .build());
        }
        return device;
    }

    /** Calls the game activity's public method of that name, as Unity does, and prints its answer. */
    private void unity(List<String> w) throws ReflectiveOperationException {
        for (Method m : game.getClass().getDeclaredMethods()) {
            if (m.getName().equals(w.get(0)) && Modifier.isPublic(m.getModifiers())
                    && m.getParameterCount() == w.size() - 1) {
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < args.length; i++) {
                    String s = w.get(i + 1);
                    args[i] = types[i] == int.class ? Integer.valueOf(s) : types[i] == float.class ? Float.valueOf(s)
                            : types[i] == boolean.class ? (Object) Boolean.valueOf(s) : s;
                }
                Object answer = m.invoke(game, args);
                if (m.getReturnType() != void.class) {
                    out.println("= " + (answer instanceof int[] ? Arrays.toString((int[]) answer) : answer));
                }
                return;
            }
        }
        out.println("no such line: " + String.join(" ", w));
    }

    /** Runs what is due on the main thread, creates the activities and services started and drops the activities finished. */
    private void settle() {
        for (boolean changed = true; changed; ) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle(); // the app's own threads, such as the driver check's
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                changed |= start(started);
            }
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                startService(started);
            }
            for (int i = screens.size() - 1; i >= 0; i--) {
                Activity finished = screens.get(i).get();
                if (finished.isFinishing()) {
                    changed = true;
                    screens.remove(i).pause().stop().destroy();
                    Intent intent = intents.remove(i);
                    out.println("finished " + finished.getClass().getSimpleName());
                    // Only a finished top screen hands back its result, to the screen right under
                    // it, and resumes it; on Android a finished activity's result goes to
                    // whichever activity started it for result, wherever that one stands.
                    if (i > 0 && i == screens.size()) {
                        ActivityController<? extends Activity> under = screens.get(i - 1);
                        try {
                            shadowOf(under.get()).receiveResult(intent, shadowOf(finished).getResultCode(),
                                    shadowOf(finished).getResultIntent());
                        } catch (RuntimeException notStartedForResult) {
                            // started with startActivity: no result goes back
                        }
                        under.restart().resume();
                    }
                }
            }
        }
    }

    private boolean start(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            out.println("started " + name(intent) + ": no activity here takes it");
            return false;
        }
        try {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            if (!screens.isEmpty()) {
                // The screen below is paused and stopped before the new one is created; on Android
                // it is stopped only after the new activity has resumed.
                screens.get(screens.size() - 1).pause().stop();
            }
            screens.add(Robolectric.buildActivity(type, intent).setup());
            intents.add(intent);
            out.println("started " + name(intent) + ": " + type.getSimpleName());
            return true;
        } catch (ClassNotFoundException | RuntimeException e) {
            out.println("error starting " + info.activityInfo.name + ": " + e);
            return false;
        }
    }

    private static String name(Intent intent) {
        return intent.getAction() != null ? intent.getAction() : String.valueOf(intent.getComponent());
    }

    /**
     * Creates a service the app starts or binds (PayPal's) once, as the device does, lets the app
     * bind to it, and hands it each start.
     */
    private void startService(Intent intent) {
        try {
            Service service = services.get(intent.getComponent());
            if (service == null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create().get();
                services.put(intent.getComponent(), service);
                // onBind runs once, at creation and with the start intent, whether or not the app
                // ever binds; Android calls it on the first bindService, with that bind intent.
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
            }
            // Every start gets start id 1 here; Android gives each new start of a running service
            // a higher id.
            service.onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException | RuntimeException e) {
            out.println("error starting service " + intent + ": " + e);
        }
    }

    /** The visible view, on the dialog or screen on top, with that id name or text. */
    private View find(String idOrText) {
        List<View> views = new ArrayList<>();
        collect(topView(), views);
        for (View v : views) {
            if (idOrText.equals(idName(v)) || v instanceof TextView && idOrText.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view " + idOrText);
    }

    private View topView() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get().getWindow().getDecorView();
    }

    /** DriverInstaller's thread, which shows the driver install prompt. */
    public static Looper installPromptThread() {
        return ReflectionHelpers.<HandlerThread>getStaticField(DriverInstaller.class, "checkThread").getLooper();
    }

    /** Holds the install prompts that the next steps post, until releaseInstallPrompts. */
    public static void holdInstallPrompts() {
        shadowOf(installPromptThread()).pause();
    }

    /** Shows the held prompts while this thread waits, then lets the installer's thread run free. */
    public static void releaseInstallPrompts() {
        shadowOf(installPromptThread()).idle();
        shadowOf(installPromptThread()).unPause();
    }

    /** The showing dialog of the screen on top (a dialog of a screen underneath is covered). */
    private Dialog topDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || screens.isEmpty()) {
            return dialog != null && dialog.isShowing() ? dialog : null;
        }
        Context owner = dialog.getContext();
        while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        return !(owner instanceof Activity) || owner == screens.get(screens.size() - 1).get() ? dialog : null;
    }

    private void collect(View v, List<View> views) {
        if (v == null || !v.isShown()) {
            return;
        }
        views.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), views);
            }
        }
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() >>> 24 == 0) {
            return v.getId() == View.NO_ID ? null : String.valueOf(v.getId());
        }
        return v.getResources().getResourcePackageName(v.getId()).equals("android") ? null
                : v.getResources().getResourceEntryName(v.getId());
    }

    private void printScreen() {
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        View root = topView();
        if (root == null) {
            out.println("screen: none");
            return;
        }
        out.println("screen " + (topDialog() != null ? "dialog"
                : screens.get(screens.size() - 1).get().getClass().getSimpleName()));
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            String id = idName(v);
            String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
            if (id != null || !text.isEmpty()) {
                out.println("  " + (id == null ? "" : text.isEmpty() ? id : id + " ") + (text.isEmpty() ? "" : '"' + text + '"'));
            }
        }
    }
}
