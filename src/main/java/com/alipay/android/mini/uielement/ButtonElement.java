package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import util.ErrorReporter;
import common.ResourceIds;

import org.json.JSONObject;

/**
 * Configures a Button from JSON attributes: semicolon-separated image and color lists become the
 * background and text color, then applyButton sets size, text and a click listener. With the sms
 * flag set, runOnLoad disables the button and starts a one-minute ButtonCountDownTimer, and
 * postCountdown can start it again later through CountdownStarter. The background target, click
 * listener and timer all read the bound Button through this element, so release cancels the timer
 * and clears the field to stop late updates.
 */
public class ButtonElement extends ViewElement {

    /**
     * Bound view, read by the helper classes; null before binding and after release.
     */
    Button button;

    private boolean  submit      = false;
    private String[] imageUrls;
    private String[] colorValues;
    private boolean  sms         = false;

    /**
     * Stays 0 until an SMS countdown has started; postCountdown checks it.
     */
    private int      totalTime   = 0;
    /**
     * Read from "time" (default 1000 ms), but runOnLoad sets it to 1000 before it creates the
     * timer.
     */
    private int      interval;
    private CountDownTimer timer;
    /**
     * Actions that replace the "action" of a click when set; null reads the action.
     */
    String actionNames;

    protected ButtonElement() {}

    @Override
    public void parseAttributes(JSONObject source) {
        super.parseAttributes(source);

        interval = source.optInt("time", 1000);
        imageUrls = null;
        colorValues = null;
        submit = source.optBoolean("submit");
        String image = source.optString("image");
        String color = source.optString("color");
        sms = source.optBoolean("sms");
        if (!TextUtils.isEmpty(image)) {
            // For example "a.png;b.png" gives two entries, while a lone ";" gives an empty array,
            // since split drops trailing empty strings.
            imageUrls = image.split(";");
        }

        if (!TextUtils.isEmpty(color)) {
            colorValues = color.split(";");
        }
    }

    public boolean isSubmit() {
        return submit;
    }

    @Override
    public JSONObject toJson() {
        return parseParams();
    }

    @Override
    protected int getLayoutId() {
        return ResourceIds.getLayout("mini_ui_button");
    }

    @Override
    public int getViewId() {
        ElementFactory.assignId(button);
        return button != null ? button.getId() : 0;
    }

    @Override
    protected void bindView(Activity context, View view) throws AppErrorException {
        // The layout root must be a Button, or this cast throws ClassCastException.
        Button button = (Button) view;
        applyButton(context, button);
    }

    /**
     * 赋值给button设置大小样式
     * 
     * @param context
     * @param button
     */
    protected void applyButton(Activity context, Button button) {
        this.button = button;
        if (imageUrls != null) {
            // Several URLs build one state drawable. A single URL is loaded asynchronously and
            // applied by ButtonBackgroundTarget when it arrives. An empty array clears the
            // background.
            if (imageUrls.length > 1) {
                StateListDrawable state = StyleUtils.createStateDrawable(context, imageUrls);
                if (state != null) {
                    this.button.setBackgroundDrawable(state);
                }
            } else if (imageUrls.length == 1) {
                StyleUtils.loadImage(getImage(), new ButtonBackgroundTarget(this));
            } else {
                this.button.setBackgroundDrawable(null);
            }
        } else {
            this.button.setBackgroundDrawable(null);
        }
        // A single color, or none, falls back to getColor(). A parse failure is reported but does
        // not stop the rest of the setup.
        if (colorValues != null && colorValues.length > 1) {
            ColorStateList colors = StyleUtils.createColorStateList(context, colorValues);
            if (colors != null) {
                this.button.setTextColor(colors);
            }
        } else {
            if (!TextUtils.isEmpty(getColor())) {
                try {
                    button.setTextColor(StyleUtils.parseColor(getColor()));
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        }

        // getSize() is taken as density-independent pixels.
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getSize());

        if (getText() != null) {
            button.setText(getText());
        }
        button.setOnClickListener(new ButtonClickListener(this));
    }
    
    @Override
    protected void runOnLoad(){
        if(sms){
            // style the first SMS input of the parent, then lock the button for a one-minute countdown
            LayoutElement layout = (LayoutElement) getParent();
            if(layout != null){
                for(Object child: layout.children){
                    if(child instanceof SmsElement){
                        StyleUtils.applyEditTextStyle(((SmsElement)child).getEditText());
                        break;
                    }
                }
            }
            totalTime = 60000;
            interval = 1000;
            // The button must already be bound here; ButtonCountDownTimer.onFinish enables it
            // again after 60 seconds.
            button.setEnabled(false);
            timer = new ButtonCountDownTimer(this, totalTime, interval);
            timer.start();
        }
    }
    
    public void postCountdown(){
        // Posts only once a countdown has run (totalTime set) and a button is bound; the post
        // makes runOnLoad run on the button's UI thread, which starts a fresh 60-second countdown.
        if(button != null && totalTime != 0){
            button.post(new CountdownStarter(this));
        }
    }

    @Override
    public void release() {
        super.release();
        // Cancelling before clearing button stops further ticks, and any callback still pending
        // sees null and skips its work.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        button = null;
    }

    public View getButton() {
        return button;
    }
}
