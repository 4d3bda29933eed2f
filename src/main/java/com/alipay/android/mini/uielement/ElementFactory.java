/*
 * Turns a JSON control into a blank UIElement by mapping its "type" string to an ElementType, and
 * that type to a concrete element class. Attributes are not parsed here. The class also gives
 * sequential ids to views that have none, from one counter shared by every caller in the process.
 */
package com.alipay.android.mini.uielement;

import android.view.View;

import org.json.JSONObject;

public class ElementFactory {

    /**
     * Static, so ids keep rising across every page built in the process.
     */
    private static int nextId = 0;

    public static UIElement createFromJson(JSONObject ctrl) {
        if (ctrl == null)
            return null;

        // optString gives "" for a missing type, which matches no ElementType, so the result is
        // null.
        String name = ctrl.optString("type");

        ElementType type = ElementType.fromValue(name);

        return createByType(type);
    }

    /**
     * Returns null for a null type; every enum constant has a case. Some types share a class: Icon
     * and Img both give EventElement, Input gives SmsElement and Component gives ImageElement.
     */
    public static UIElement createByType(ElementType type) {

        UIElement uiElement = null;

        if (type != null) {
            switch (type) {
                case Label: // 文本显示
                    uiElement = new LabelElement();
                    break;
                case RichText: // 文本显示
                    uiElement = new RichTextElement();
                    break;
                case Input: // 文本输入框
                    uiElement = new SmsElement();
                    break;
                case TextArea: // 文本框
                    uiElement = new TextAreaElement();
                    break;
                case Password: // 密码输入框
                    uiElement = new PasswordElement();
                    break;
                case SimplePassword: // 密码输入框
                    uiElement = new SimplePasswordElement();
                    break;
                case CheckBox: // 复选框
                    uiElement = new CheckboxElement();
                    break;
                case Radio: // 单选框
                    uiElement = new RadioElement();
                    break;
                case Span: // 个性化的文本显示
                    uiElement = new SpanElement();
                    break;
                case Link: // 链接
                    uiElement = new LinkElement();
                    break;
                case Combox: // 下拉框
                    uiElement = new ComboboxElement();
                    break;
                case Icon: // 图标
                case Img: // 图标
                    uiElement = new EventElement();
                    break;
                case Button: // 按钮
                    uiElement = new ButtonElement();
                    break;
                case Sbmit: // 提交按钮
                    uiElement = new SubmitElement();
                    break;
                case Component:
                    uiElement = new ImageElement();
                    break;
                case WebView: // 内嵌网页
                    uiElement = new WebViewElement();
                    break;
                case Line: // 分割线
                    uiElement = new LineElement();
                    break;
                case Block: // 布局容器元素
                    uiElement = new ElementView();
                    break;
                case Title:
                    uiElement = new TitleElement();
                    break;
                case SelectButton:
                    uiElement = new SelectButtonElement();
                    break;
            }
        }

        return uiElement;

    }

    /**
     * Gives view the current counter value and then advances it; a null view is ignored. For
     * example, the first two id-less views get 0 and 1.
     */
    public static void assignId(View view) {
        // Only views without an id get one, so ids set by inflateView or the layout are kept.
        if (view != null && view.getId() == View.NO_ID) {
            view.setId(nextId);
            nextId++;
        }

    }
}
