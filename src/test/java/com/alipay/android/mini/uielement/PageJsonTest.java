/*
 * Checks the JSON page model on its own, without the cashier. ElementFactory.createFromJson builds
 * the element tree and parseAttributes reads its attributes. createView then builds views under a
 * plain FrameLayout, and toJson, isComplete and release are exercised on the built elements. The
 * Action and ActionType tests show how action JSON turns into types and parameters, and how each
 * ActionRequest keeps its parameters for the threads it starts.
 */
package com.alipay.android.mini.uielement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.alipay.android.app.pay.CashierTestSupport;
import com.alipay.android.mini.util.ActionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import action.ActionListener;
import action.ActionRequest;
import action.ActionType;
import environment.Environment;

@RunWith(RobolectricTestRunner.class)
public class PageJsonTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        // Elements and actions reach the context and the configured host through the Environment
        // singleton, so it is pointed at this test's activity before anything is built.
        Environment.getInstance().setContext(activity);
        // An action whose JSON has no host reports this one, as the action test reads back.
        Environment.getInstance().getConfig().setHost("http://127.0.0.1:1");
    }

    @Test
    public void aPageBuildsEachControlWithItsAttributesParentAndListener() throws Exception {
        // Of the five children, the unknown type yields no element and the nested block is
        // flattened: getElements gives label, input, checkbox and line, four in all, with the
        // input at index 1.
        JSONObject json = new JSONObject("{'type':'block','children':["
                + "{'type':'label','text':'Hello','onclick':{'name':'Toast','message':'hi'}},"
                + "{'type':'no such type'},"
                + "{'type':'block','color':'#112233','children':["
                + "{'type':'input','name':'code','value':'42','cursor':true,'params':{'biz':'x'}},"
                + "{'type':'checkbox','name':'agree','must':true}]},"
                + "{'type':'line'}]}");
        // Every test calls parseAttributes on the root right after creating it and before
        // createView.
        LayoutElement page = (LayoutElement) ElementFactory.createFromJson(json);
        page.parseAttributes(json);
        final List<ActionRequest> fired = new ArrayList<ActionRequest>();
        // The listener is set only on the root, yet the label's click reaches it, so setListener
        // passes it down to the children.
        page.setListener(new ActionListener() {
            public void onAction(Object uiData, ActionRequest request) {
                fired.add(request);
            }
        });
        ViewGroup root = new FrameLayout(activity);
        root.addView((android.view.View) page.createView(activity, root, false));

        List<UIElement> elements = page.getElements();
        assertEquals(4, elements.size());
        SmsElement code = (SmsElement) elements.get(1);
        assertEquals("#112233", code.getParent().getColor());
        // The input marked cursor true becomes the page's primary view.
        assertSame(code, page.getPrimaryView());
        assertEquals("42", code.getEditText().getText().toString());

        ((LabelElement) elements.get(0)).textView.performClick();
        assertEquals(ActionType.Toast, fired.get(0).getType());
        assertEquals("hi", fired.get(0).getParam("message"));

        assertFalse(page.isComplete()); // the "must" box is not ticked
        code.getEditText().setText("7");
        // toJson reads the field's current text, 7 rather than the initial 42, adds the entries of
        // the input's params, and leaves out the unticked checkbox.
        JSONObject sent = page.toJson();
        assertEquals("7", sent.getString("code"));
        assertEquals("x", sent.getString("biz"));
        assertFalse(sent.has("agree"));
    }

    @Test
    public void controlsWithoutOptionsBuildAndAReleasedComboboxSendsNothing() throws Exception {
        // The selectButton and the first combox have no options; the term combox maps the shown
        // label 3 months to the value 3.
        JSONObject json = new JSONObject("{'type':'block','children':[{'type':'selectButton','name':'bank'},"
                + "{'type':'combox','name':'card'},{'type':'combox','name':'term','value':{'3 months':'3'}}]}");
        LayoutElement page = (LayoutElement) ElementFactory.createFromJson(json);
        page.parseAttributes(json);
        ViewGroup root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView((android.view.View) page.createView(activity, root, false));
        // Idling the main looper runs the work the controls posted while they were built, before
        // toJson is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the combox with an option contributes, sending the value of its only entry.
        assertEquals("{\"term\":\"3\"}", page.toJson().toString());
        page.release();
        // After release the page sends an empty object, even for the combox that had a value.
        assertEquals(0, page.toJson().length());
    }

    @Test
    public void aButtonImageThatArrivesAfterTheButtonWasReleasedGoesNowhere() throws Exception {
        // A real 2x2 PNG in a temporary file gives the loader an image it can decode through a
        // file URI.
        File png = File.createTempFile("button", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String button = "{'type':'button','text':'Pay','image':'" + Uri.fromFile(png) + "'}";
        // Both buttons name the same image URI.
        JSONObject json = new JSONObject("{'type':'block','children':[" + button + "," + button + "]}");
        LayoutElement page = (LayoutElement) ElementFactory.createFromJson(json);
        page.parseAttributes(json);
        ViewGroup root = new FrameLayout(activity);
        root.addView((android.view.View) page.createView(activity, root, false));
        ButtonElement released = (ButtonElement) page.getElements().get(0);
        Button shown = ((ButtonElement) page.getElements().get(1)).button;
        released.release();
        // both loads are one, so the button still bound gets the image with the released one; the
        // loader delivers its batch after 200 ms of the device's clock
        CashierTestSupport.waitFor("image", () -> {
            // Each poll advances the paused main-looper clock; releasing one button must not stop
            // the shared load from reaching the button that is still bound.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shown.getBackground() instanceof BitmapDrawable;
        });
    }

    @Test
    public void actionsReadTheirFieldsAndTypeNames() throws Exception {
        // JSON with only a host parses to null.
        assertNull(Action.parse(new JSONObject("{'host':'h'}")));
        // Both name and params are JSON arrays written as strings. ActionType.from skips the
        // unknown entry nothing, so the types are Redo and Submit, in that order.
        Action action = Action.parse(new JSONObject(
                "{'name':'[\"Redo\",\"nothing\",\"submit\"]','params':'[\"a\",\"b=c\"]','https':false}"));
        assertFalse(action.isHttps());
        // isValidate is true although the JSON has no key for it.
        assertTrue(action.isValidate());
        assertEquals("http://127.0.0.1:1", action.getHost());

        ActionType[] types = ActionType.from(action);
        assertArrayEquals(new ActionType[] { ActionType.Redo, ActionType.Submit }, types);
        // Submit's params come back as the array string, which splitParams turns into its two
        // entries; a plain string gives a one-element array, and an empty string gives null.
        assertArrayEquals(new String[] { "a", "b=c" }, ActionUtils.splitParams(ActionType.Submit.getParams()));
        assertArrayEquals(new String[] { "6" }, ActionUtils.splitParams("6"));
        assertNull(ActionUtils.splitParams(""));
        // A null action yields an empty array, not null.
        assertEquals(0, ActionType.from(null).length);
    }

    @Test
    public void eachRequestKeepsTheFieldsOfItsOwnActionAlsoOnTheThreadsItStarts() throws Exception {
        // Both requests come from Toast actions and differ only in message and params.
        ActionRequest first = new ActionRequest(ActionType.from(Action.parse(new JSONObject("{'name':'Toast','message':'a','params':'1'}")))[0]);
        ActionRequest second = new ActionRequest(ActionType.from(Action.parse(new JSONObject("{'name':'Toast','message':'b','params':'2'}")))[0]);
        assertEquals("a", first.getParam("message"));
        assertEquals("1", first.getType().getParams());
        final String[] seen = new String[1];
        // The thread is created while the first request's params, 1, were the last ones read. It
        // is started only after the second request's params, 2, are read, and it must still see 1.
        Thread thread = new Thread(() -> seen[0] = ActionType.Toast.getParams());
        assertEquals("2", second.getType().getParams());
        thread.start();
        thread.join();
        assertEquals("1", seen[0]);
    }
}
