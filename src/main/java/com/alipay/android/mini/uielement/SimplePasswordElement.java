/*
 * Six-digit password element shown as a row of dot images over an edit text. bindLayout finds the
 * container, the six images and the edit text, sizes the row, and installs the click listener that
 * opens the keyboard. PasswordTextWatcher masks typed characters, passes real edits to
 * EditTextPostProcessor under the edit text's id, updates the dots and fires actions. checkValue,
 * toJson and getPassword read the recorded input back from that processor and rely on a bound edit
 * text.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alipay.android.app.encrypt.MD5;
import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.EditTextPostProcessor;
import com.alipay.android.mini.util.StyleUtils;
import com.alipay.android.mini.widget.CustomSimplePasswordEditText;
import com.alipay.android.mini.widget.MessageToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import common.ResourceIds;
import util.ErrorReporter;
import action.ActionType;
import action.ActionRequest;
import guide.GuideLauncher;

public class SimplePasswordElement extends ViewElement {
    /**
     * When true, reaching six digits fires the element's action right away.
     */
    private boolean autoSubmit;

    /**
     * When set, its MD5 is compared with the MD5 of the recorded input in checkValue.
     */
    private String format;
    private String formatType;
    /**
     * Shown on a format mismatch. If empty, it is filled from the hint plus a default string the
     * first time that is needed.
     */
    private String formatMessage;
    private boolean verifyWeak;
    CustomSimplePasswordEditText passwordEditText;
    Activity activity;
    private List digitViews;
    /**
     * Created on click or delayed focus; dismissed on a failed check, in toJson and in reset.
     */
    GuideLauncher passwordKeyboard;
    /**
     * Masked text of the edit text. Its length drives the dots and isComplete, while the real
     * digits are held by EditTextPostProcessor.
     */
    private String inputText = "";
    /**
     * Checked only by requestFocus; a click on the container still opens the keyboard.
     */
    private boolean inputEnabled = true;

    LinearLayout containerLayout;

    @Override
    protected void bindView(Activity activity, View view) throws AppErrorException {
        bindLayout(activity, (LinearLayout) view);
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    @Override
    public void parseAttributes(JSONObject jsonObject) {
        super.parseAttributes(jsonObject);

        autoSubmit = jsonObject.optBoolean("auto", false);

        format = jsonObject.optString("format");
        formatType = jsonObject.optString("format_type");
        formatMessage = jsonObject.optString("format_msg");
        verifyWeak = jsonObject.optBoolean("verifyweak", false);
    }

    public boolean isAutoSubmit() {
        return autoSubmit;
    }

    public boolean isVerifyWeak() {
        return verifyWeak;
    }

    @Override
    public void requestFocus() {
        if (passwordEditText != null && inputEnabled) {
            // Opens the keyboard after 200 ms through the edit text's message queue; nothing
            // happens if the element is unbound or disabled.
            passwordEditText.postDelayed(new SimplePasswordInitTask(this), 200);
        }
    }

    @Override
    public void release() {
        if (passwordEditText != null) {
            // Clearing runs the watcher, which updates inputText and the dots. The processor's
            // record is then cleared too, so the shown input and the stored input are both empty.
            passwordEditText.getText().clear();
            inputText = "";
            updateDigits(inputText.length());
            EditTextPostProcessor.clear(passwordEditText.getId());
        }
    }

    @Override
    public boolean isComplete() {
        // Complete when unbound, hidden, or holding exactly six characters; five digits on a shown
        // element is incomplete.
        return containerLayout == null || !isDisplay() || inputText.length() == 6;
    }

    @Override
    public boolean checkValue() {
        if (isComplete()) {
            Activity activity = (Activity) passwordEditText.getContext();

            // With a format set, the recorded input's MD5 must equal the format's MD5. A mismatch
            // dismisses the keyboard, shows the message, clears the input and returns false.
            if (!TextUtils.isEmpty(format)) {
                try {
                    String md5NoCheck = EditTextPostProcessor.getTextMD5(passwordEditText.getId());
                    String md5Origin = MD5.encryptMd5_32(format);

                    if (!TextUtils.equals(md5NoCheck, md5Origin)) {
                        if (TextUtils.isEmpty(formatMessage)) {
                            // The default message is prefixed with the hint and cached in
                            // formatMessage, so later failures reuse it.
                            String defaultMessage = activity.getString(ResourceIds
                                .string("mini_format_error"));
                            formatMessage = getHint() + defaultMessage;
                        }

                        if (passwordKeyboard != null) {
                            passwordKeyboard.dismiss();
                        }
                        MessageToast.show(activity, formatMessage);
                        release();

                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    // the format could not be checked, so the input does not pass
                    return false;
                }

            }
        }

        // Without a format, or when the input is incomplete, the result is just isComplete().
        return isComplete();
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = parseParams();
        try {
            // The recorded input, not the masked text, goes under the element's name with an
            // encryptType of RSA. The processor's record is cleared right after it is read.
            result.put(getName(), EditTextPostProcessor.getText(passwordEditText.getId()));
            result.put("encryptType", "RSA");

            // clear the stored input
            EditTextPostProcessor.clear(passwordEditText.getId());
            if (passwordKeyboard != null) {
                passwordKeyboard.dismiss();
            }
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
        return result;
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_simple_password");
    }

    @Override
    public int getViewId() {
        ElementFactory.assignId(passwordEditText);
        return passwordEditText == null ? 0 : passwordEditText.getId();
    }

    protected void bindLayout(Activity activity, LinearLayout layout) {
        this.activity = activity;
        this.containerLayout = (LinearLayout) layout
            .findViewById(ResourceIds.id("mini_linSimplePwdComponent"));

        ImageView iv1 = (ImageView) layout.findViewById(ResourceIds.id("mini_spwd_iv_1"));
        ImageView iv2 = (ImageView) layout.findViewById(ResourceIds.id("mini_spwd_iv_2"));
        ImageView iv3 = (ImageView) layout.findViewById(ResourceIds.id("mini_spwd_iv_3"));
        ImageView iv4 = (ImageView) layout.findViewById(ResourceIds.id("mini_spwd_iv_4"));
        ImageView iv5 = (ImageView) layout.findViewById(ResourceIds.id("mini_spwd_iv_5"));
        ImageView iv6 = (ImageView) layout.findViewById(ResourceIds.id("mini_spwd_iv_6"));

        digitViews = new ArrayList();
        digitViews.add(iv1);
        digitViews.add(iv2);
        digitViews.add(iv3);
        digitViews.add(iv4);
        digitViews.add(iv5);
        digitViews.add(iv6);

        passwordEditText = (CustomSimplePasswordEditText) layout.findViewById(ResourceIds
            .id("mini_spwd_input"));
        containerLayout.setOnClickListener(new SimplePasswordClickListener(this));
        passwordEditText.addTextChangedListener(new PasswordTextWatcher());

        // calculate the size of the layout.
        int width = (int) ((inCell ? StyleUtils.getContentWidth(activity) : StyleUtils
            .getScreenWidth(activity)) - StyleUtils.getDensity(activity) * 14.0F * 2.0F);

        // The row width is the content width (in a cell) or the screen width, minus 14dp on each
        // side, and the height is a sixth of that. For example, 1080px at density 3 gives 1080 -
        // 84 = 996 and a height of 166.
        layout.getLayoutParams().height = width / 6;

        // Numeric input with password masking and a monospace font.
        passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEditText.setTypeface(Typeface.MONOSPACE);
    }

    @Override
    public EditText getEditText() {
        return passwordEditText;
    }

    /**
     * Left empty, so nothing runs on load; the keyboard opens through requestFocus or a click.
     */
    @Override
    protected void runOnLoad() {
    }

    @Override
    public void reset() {
        // Drops the views, the typed text and the keyboard, so the next bind starts fresh.
        super.reset();

        if (digitViews != null) {
            digitViews.clear();
        }
        inputText = "";
        passwordEditText = null;
        containerLayout = null;
        if (passwordKeyboard != null) {
            passwordKeyboard.dismiss();
        }
    }

    /**
     * Shows the first images up to the given count and hides the rest; 3 shows images 1 to 3 and
     * hides 4 to 6.
     */
    private void updateDigits(int digits) {
        for (int i = 0; i < digitViews.size(); i++) {
            if (i < digits) {
                ((ImageView) digitViews.get(i)).setVisibility(View.VISIBLE);
            } else {
                ((ImageView) digitViews.get(i)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the real input recorded by the processor, not the masked text.
     */
    public String getPassword() {
        return EditTextPostProcessor.getText(passwordEditText.getId());
    }

    @Override
    public String getDescription() {
        // optString gives an empty string when "format_msg" is missing, until checkValue fills it.
        return formatMessage;
    }

    public class PasswordTextWatcher implements TextWatcher {
        private boolean ignoreChange = false;

        @Override
        public void afterTextChanged(Editable s) {
            int len = s.length();

            // Each character is overwritten with '0' so the field never holds real digits.
            // ignoreChange makes the onTextChanged caused by this replace skip the processor, so
            // only the user's own edits are recorded. The replace calls this watcher again, which
            // goes on with the rest, so this call ends there.
            for (int i = 0; i < len; i++) {
                char ch = s.charAt(i);
                if (ch != '0') {
                    ignoreChange = true;
                    s.replace(i, i + 1, "0");
                    return;
                }
            }

            // Reached only when every character is '0'. For example, typing '7' into "00" replaces
            // it, and this part runs on the nested call with "000".
            inputText = passwordEditText.getText().toString();
            updateDigits(inputText.length());

            // Auto-submit fires when the sixth digit arrives; ValueChanged is fired afterwards on
            // every completed change.
            if (inputText.length() == 6 && autoSubmit) {
                fireAll(SimplePasswordElement.this, ActionType.fromAction(getAction()));
            }
            // The watcher itself, not the element, is passed as the source.
            fireWith(this, new ActionRequest(ActionType.ValueChanged));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Real edits go to the processor with TextWatcher's start, before and count values.
            // The flag is reset after every call, so only the single change caused by masking is
            // skipped.
            if (!ignoreChange) {
                EditTextPostProcessor.onTextChanged(passwordEditText.getId(), s.toString(), start,
                    before, count);
            }
            ignoreChange = false;
        }
    }
}
