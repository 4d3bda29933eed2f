/*
 * Lists the element kinds that a JSON control's "type" may name, each paired with the string used
 * in the JSON.
 */
package com.alipay.android.mini.uielement;

public enum ElementType {

    Label("label"), // 文本显示
    RichText("richtext"), // 文本显示
    Input("input"), // 文本输入框
    TextArea("textarea"), // 文本框
    Password("password"), // 密码输入框
    SimplePassword("spassword"), // 密码输入框
    CheckBox("checkbox"), // 复选框
    Radio("radio"), // 单选框
    Span("span"), // 个性化的文本显示
    Link("link"), // 链接
    Combox("combox"),
    Icon("icon"), // 图标
    Img("img"), // 图标
    Button("button"), // 按钮
    /**
     * The constant is spelled Sbmit, but its JSON value is "submit".
     */
    Sbmit("submit"), // 提交按钮
    Component("component"),
    WebView("web"), // 内嵌网页
    Line("line"), // 分割线
    SelectButton("selectButton"), Title("title"), Block("block");

    private String value;

    ElementType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
    
    /**
     * Linear, case-insensitive match on the JSON string, so "Label" and "LABEL" both give Label. A
     * null or unknown name returns null, because equalsIgnoreCase(null) is false.
     */
    public static ElementType fromValue(String name) {
        ElementType[] ets = ElementType.values();
        for (ElementType et : ets) {
            if (et.getValue().equalsIgnoreCase(name)) {
                return et;
            }
        }

        return null;
    }
}
