/*
 * Base for elements backed by one inflated view. parseAttributes copies a JSON control's text,
 * style, spacing and action settings into fields. inflateView then inflates the subclass's layout,
 * reused until reset, applies size, visibility, padding and margins, lets bindView fill it, adds
 * click and first-layout listeners and gives the view an id. Clicks and the first layout fire
 * onclick/action and onload to the page listener. reset drops the view and the listener so the
 * element can be inflated again.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import util.ErrorReporter;

import org.json.JSONObject;

import action.ActionType;

/**
 * View类型控件
 */
public abstract class ViewElement extends UIElement {

    protected Action onLoad;

    protected Action onClick;

    /**
     * Set by LayoutListener so onload fires once. reset does not clear it, so a re-inflated
     * element does not fire onload again.
     */
    boolean loaded = false;
    private String content;
    private String name;
    private String text;
    private String tip;
    private String params;
    private String hint;
    private String margin;

    private Object value;
    private Action action;
    protected boolean inCell = false;
    private View view;
    private boolean display = true;

    private boolean underline = false;
    private boolean crossline;
    private boolean overline;

    private float size;
    private String color;
    private String image;
    private String width;
    private String height;

    private boolean cursor = false;
    /**
     * Defaults of wrap-content width and match-parent height. They replace the layout's params
     * only when the matching width or height attribute is set.
     */
    private int widthPx = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int heightPx = ViewGroup.LayoutParams.MATCH_PARENT;
    private Container parent;
    private int[] offset = new int[2];
    /**
     * Zero until parseAttributes or setMargin fills them. paddingValues uses the same top, left,
     * bottom, right order, as applyPadding reads it.
     */
    private int[] marginValues = new int[4];
    private int[] paddingValues = new int[4];
    private boolean hasPadding = false;
    /**
     * Shared by all elements. inflateView increments it before use, so the first view gets id 1
     * and ids keep rising across inflations.
     */
    private static int nextViewId = 0;

    protected abstract void bindView(Activity activity, View view) throws AppErrorException;

    protected abstract int getLayoutId();

    /**
     * 元素创建View对象
     * 
     * @see com.alipay.android.mini.uielement.UIElement#createView(Activity, ViewGroup, boolean)
     */
    @Override
    public Object createView(Activity activity, ViewGroup mainView, boolean inCell) {
        return inflateView(activity, mainView, inCell);
    }

    public void setOffset(int left, int top) {
        offset[0] = left;
        offset[1] = top;
    }

    /**
     * 返回控件的名字
     */
    @Override
    public String getName() {
        return name;
    }

    public void setParent(Container parent) {
        this.parent = parent;
    }

    public Container getParent() {
        return parent;
    }

    @Override
    public void setText(String text) {
    }

    @Override
    public boolean checkValue() {
        return true;
    }

    public void requestFocus() {
        if (null != view) {
            view.requestFocus();
        }
    }

    public void release() {
    }

    /**
     * optString turns missing keys into "", so name, text, color and the other string fields are
     * not null after parsing, while width and height stay null when absent. value keeps its JSON
     * type. The three action keys go through Action.parseField and give null when absent or
     * nameless.
     */
    @Override
    public void parseAttributes(JSONObject jsonCtrl) {
        super.parseAttributes(jsonCtrl);

        name = jsonCtrl.optString("name");
        value = jsonCtrl.opt("value");
        text = jsonCtrl.optString("text");
        display = jsonCtrl.optBoolean("display", true);

        size = StyleUtils.parseFontSize(jsonCtrl.optString("size"));
        color = jsonCtrl.optString("color");
        tip = jsonCtrl.optString("tip");
        hint = jsonCtrl.optString("hint");

        underline = jsonCtrl.optBoolean("underline", false);
        crossline = jsonCtrl.optBoolean("crossline", false);
        overline = jsonCtrl.optBoolean("overline", false);

        image = jsonCtrl.optString("image");
        action = Action.parseField(jsonCtrl, "action");
        params = jsonCtrl.optString("params");

        String padding = jsonCtrl.optString("padding");
        margin = jsonCtrl.optString("margin");

        content = jsonCtrl.optString("content");
        onClick = Action.parseField(jsonCtrl, "onclick");
        onLoad = Action.parseField(jsonCtrl, "onload");

        cursor = jsonCtrl.optBoolean("cursor");

        // has() keeps width null when absent; inflateView treats null and "" alike.
        if (jsonCtrl.has("width")) {
            width = jsonCtrl.optString("width");
        }
        if (jsonCtrl.has("height")) {
            height = jsonCtrl.optString("height");
        }

        // Padding is applied only when given, so otherwise the layout's own padding survives.
        // Margins have no such flag: applyMargins always writes marginValues, which are zeros by
        // default.
        if (!TextUtils.isEmpty(padding)) {
            hasPadding = true;
            paddingValues = StyleUtils.parsePadding(padding);
        }
        if (!TextUtils.isEmpty(margin)) {
            marginValues = StyleUtils.parseMargin(margin);
        }
    }

    /**
     * 判断控件是否有设置光标
     */
    public boolean isCursor() {
        return cursor;
    }

    /**
     * 返回控件的值
     */
    public Object getValue() {
        return value;
    }

    /**
     * Only replaces the field; the new value shows up at the next bind, not in an already bound
     * view.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 返回控件上显示的text
     */
    public String getText() {
        return text;

    }

    protected boolean isDisplay() {
        return display;
    }

    protected String getColor() {
        return color;
    }

    protected boolean isCrossline() {
        return crossline;
    }

    public Action getAction() {
        return action;
    }

    protected float getSize() {
        return size;
    }

    protected String getTip() {
        return tip;
    }

    protected String getHint() {
        return hint;
    }

    protected boolean isUnderline() {
        return underline;
    }

    protected boolean isOverline() {
        return overline;
    }

    protected String getImage() {
        return image;
    }

    /**
     * 返回控件的 content 属性
     */
    public String getContent() {
        return content;
    }

    /**
     * 将 params 解析为 JSON，解析失败时返回空对象
     */
    public JSONObject parseParams() {

        JSONObject json;

        try {
            json = new JSONObject(params);
        } catch (Exception e2) {
            json = new JSONObject();
        }

        return json;
    }

    protected int[] getPaddingValues() {
        return paddingValues;
    }

    /**
     * 显示控件
     * 
     * @see com.alipay.android.mini.uielement.UIElement#createView(Activity, ViewGroup, boolean)
     */
    public final View inflateView(Activity activity, ViewGroup mainView, boolean inCell) {
        this.inCell = inCell;

        // Inflates only while no view is held, so later calls reuse the same view and reapply
        // attributes to it. Because attachToRoot is false, mainView only supplies layout params
        // and the caller must add the view.
        if (view == null && getLayoutId() != 0) {
            view = LayoutInflater.from(activity).inflate(getLayoutId(), mainView, false);
        }

        // Either onClick or action is enough to install a listener; ClickListener then prefers
        // onClick.
        if (onClick != null || getAction() != null) {
            view.setOnClickListener(new ClickListener(this));
        }

        // Width is resolved against offset, so setOffset must run before this call to take effect.
        if (!TextUtils.isEmpty(this.width)) {
            widthPx = StyleUtils.toWidthPx(this.width, activity, offset);
        }

        if (!TextUtils.isEmpty(this.height)) {
            heightPx = StyleUtils.toHeightPx(this.height, activity);
        }

        int visibility = isDisplay() ? View.VISIBLE : View.GONE;
        view.setVisibility(visibility);

        // With attachToRoot false, params come from mainView, so a null mainView leaves lp null
        // and skips both sizing and margins.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            if (!TextUtils.isEmpty(this.width)) {
                lp.width = widthPx;
            }
            if (!TextUtils.isEmpty(this.height)) {
                lp.height = heightPx;
            }
        }

        applyPadding();

        applyMargins(view.getLayoutParams());

        // bind view and data
        try {
            // Runs after sizing, so a subclass may override the sizes set above, as WebViewElement
            // does. Failures are reported, not thrown.
            bindView(activity, view);
        } catch (AppErrorException e) {
            ErrorReporter.report(e);
        }

        // 首次布局完成后触发 onload
        view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));

        // set view id
        nextViewId++;
        view.setId(nextViewId);

        return view;
    }

    /**
     * Makes this element the one the user works in: it takes the focus.
     */
    public void onLoad() {
        requestFocus();
    }

    /**
     * Called from LayoutListener. It does nothing without an onload action, and its fires do
     * nothing without a listener.
     */
    protected void runOnLoad() {
        if (onLoad != null) {
            fireAll(this, ActionType.from(onLoad));
        }
    }

    /**
     * Only LinearLayout and RelativeLayout params get margins here; other params, such as
     * FrameLayout's, are left untouched.
     */
    private void applyMargins(ViewGroup.LayoutParams vlp) {
        if (vlp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) vlp;
            // setMargins takes left, top, right, bottom, so indices 1, 0, 3, 2 reorder the stored
            // values. For example, {4,8,12,16} gives left 8, top 4, right 16 and bottom 12.
            lp2.setMargins(marginValues[1], marginValues[0], marginValues[3], marginValues[2]);
        } else if (vlp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) vlp;
            lp2.setMargins(marginValues[1], marginValues[0], marginValues[3], marginValues[2]);
        }
    }

    /**
     * marginValues 顺序为 top, left, bottom, right
     */
    @Override
    public void setMargin(int left, int top, int right, int bottom) {
        marginValues[0] = top;
        marginValues[1] = left;
        marginValues[2] = bottom;
        marginValues[3] = right;
    }

    private void applyPadding() {
        if (hasPadding) {
            // Same reordering as for margins: the stored top, left, bottom, right become
            // setPadding's left, top, right, bottom.
            view.setPadding(paddingValues[1], paddingValues[0], paddingValues[3], paddingValues[2]);
        }
    }

    @Override
    public void reset() {
        // The next inflateView inflates a fresh view. Clicks and onLoad stop reaching the page once
        // listener is null.
        view = null;
        if (listener != null) {
            listener = null;
        }
    }

    public void setWidthPx(int width) {
        this.widthPx = width;
    }

    public boolean hasUnderline() {
        return underline;
    }

    public String getDescription() {
        return "";
    }

    /**
     * 默认输入完整
     */
    @Override
    public boolean isComplete() {
        return true;
    }

    /**
     * Valid only between inflateView and reset, while view is non-null.
     */
    public void setEnabled(boolean enable) {
        view.setEnabled(enable);
    }

    /**
     * Like setEnabled, this needs an inflated view.
     */
    public void setVisibility(int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * 返回edittext，如果类型是edittext，则返回实例，否则返回null
     */
    public EditText getEditText() {
        return null;
    }

}
