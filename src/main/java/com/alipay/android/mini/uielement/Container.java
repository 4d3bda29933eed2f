/*
 * Abstract base for elements that hold child elements and expose a mode, caption, background and
 * text color.
 */
package com.alipay.android.mini.uielement;

/**
 * 嵌套控件：一个控件中可以包含其他控件
 */
public abstract class Container extends UIElement {
    public abstract void addChild(UIElement child);
    
    public abstract String getMode();
    
    public abstract String getCaption();
    
    public abstract Object getBackground();

    public abstract String getColor();
}
