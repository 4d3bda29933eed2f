/*
 * Builds a tree. parseAttributes reads this element's name, mode, color and action, then creates,
 * parses and adopts each child control, while addChild and setListener keep one listener shared
 * across the tree. createView inflates the block layout, applies the background and click action,
 * then builds the child views recursively. getElements flattens the tree to its leaf controls,
 * which toJson, isComplete, checkValue and getPrimaryView walk. release and reset pass down to the
 * children.
 */
package com.alipay.android.mini.uielement;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.android.app.exception.AppErrorException;
import com.alipay.android.mini.util.StyleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import action.ActionListener;
import common.ResourceIds;
import util.ErrorReporter;

/**
 * An element that holds others. Its "children" array holds the controls, each built by
 * ElementFactory with its attributes, this element as parent and this element's listener.
 */
public abstract class LayoutElement extends Container {

    /**
     * Insertion order is page order. Every entry is cast to UIElement, so only UIElements belong
     * here.
     */
    List children = new ArrayList();
    /**
     * The click action; when it is set, inflate makes the container clickable.
     */
    Action action;
    private String name;
    private String mode;
    private String color;

    @Override
    public void parseAttributes(JSONObject source) {
        super.parseAttributes(source);
        // optString gives "" for a missing key, so after parsing, name, mode and color are never
        // null.
        name = source.optString("name");
        mode = source.optString("mode");
        color = source.optString("color");
        action = Action.parseField(source, "action");
        JSONArray controls = source.optJSONArray("children");
        // A missing children array gives null and the loop does not run; an entry that is not an
        // object gives a null control.
        for (int i = 0; controls != null && i < controls.length(); i++) {
            JSONObject control = controls.optJSONObject(i);
            // A null result is skipped, so that control is left out of the page.
            UIElement child = ElementFactory.createFromJson(control);
            if (child != null) {
                // Attributes are parsed before addChild, so the listener reaches a fully parsed
                // child, including any children of its own.
                child.parseAttributes(control);
                if (child instanceof ViewElement) {
                    ((ViewElement) child).setParent(this);
                }
                addChild(child);
            }
        }
    }

    @Override
    public void addChild(UIElement child) {
        children.add(child);
        // The child takes this element's current listener, which may still be null; a later
        // setListener pushes the new one down.
        child.setListener(listener);
    }

    @Override
    public void setListener(ActionListener listener) {
        // Reaches every existing child, and grandchildren through nested LayoutElements.
        super.setListener(listener);
        for (Object child : children) {
            ((UIElement) child).setListener(listener);
        }
    }

    protected int getBlockLayoutId() {
        return ResourceIds.layout("mini_ui_block");
    }

    protected int getLayoutId() {
        return getBlockLayoutId();
    }

    @Override
    public Object createView(Activity activity, ViewGroup mainView, boolean inCell) {
        // Inflated without attaching to mainView; the caller adds the returned group itself, as
        // buildChildViews does.
        ViewGroup group = (ViewGroup) LayoutInflater.from(activity).inflate(getLayoutId(), mainView, false);
        try {
            inflate(group, activity, inCell);
            // Children count as in a cell when this element or an ancestor is one; with inCell
            // false and isCell true, every descendant gets true.
            buildChildViews(group, activity, inCell || isCell());
        } catch (AppErrorException e) {
            ErrorReporter.report(e);
        }
        return group;
    }

    /**
     * Gives the container this element's background and click action.
     */
    public void inflate(ViewGroup container, Activity activity, boolean inCell) throws AppErrorException {
        // Here the value is the color string, but an override may give a Drawable or a resource
        // id, so all three cases are handled.
        Object data = getBackground();
        if (data instanceof Drawable) {
            container.setBackgroundDrawable((Drawable) data);
        } else if (data instanceof Integer) {
            container.setBackgroundResource((Integer) data);
        } else if (data != null && !"".equals(data)) {
            try {
                container.setBackgroundColor(StyleUtils.parseColor(data.toString()));
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
        if (action != null) {
            container.setOnClickListener(new ElementClickListener(this));
        }
    }

    protected void buildChildViews(ViewGroup mainView, Activity act, boolean inCell) throws AppErrorException {
        for (Object child : children) {
            // Each child's view is created with this group as parent and appended in children
            // order.
            mainView.addView((View) ((UIElement) child).createView(act, mainView, inCell));
        }
    }

    /**
     * Every control below this element, containers left out, in page order.
     */
    public List<UIElement> getElements() {
        List<UIElement> elements = new ArrayList<UIElement>();
        for (Object child : children) {
            // Containers are expanded recursively; [A, Block[B, C], D] gives [A, B, C, D].
            if (child instanceof LayoutElement) {
                elements.addAll(((LayoutElement) child).getElements());
            } else {
                elements.add((UIElement) child);
            }
        }
        return elements;
    }

    /**
     * The control that has the cursor ("cursor": true), or null.
     */
    public ViewElement getPrimaryView() {
        for (UIElement element : getElements()) {
            if (element instanceof ViewElement && ((ViewElement) element).isCursor()) {
                return (ViewElement) element;
            }
        }
        return null;
    }

    /**
     * What the controls below send: their objects merged into one.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (UIElement element : getElements()) {
            JSONObject part = element.toJson();
            // Null parts are skipped. On a duplicate key, a later control overwrites an earlier
            // one.
            for (Iterator keys = part == null ? null : part.keys(); keys != null && keys.hasNext();) {
                String key = (String) keys.next();
                try {
                    json.put(key, part.get(key));
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        }
        return json;
    }

    @Override
    public boolean isComplete() {
        // Stops at the first incomplete control; a tree with no controls counts as complete.
        for (UIElement element : getElements()) {
            if (!element.isComplete()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean checkValue() {
        // The first control that fails its check ends the loop; with no controls the result is
        // true.
        for (UIElement element : getElements()) {
            if (!element.checkValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only ViewElement and LayoutElement children are released, and nested layouts recurse.
     */
    public void release() {
        for (Object child : children) {
            if (child instanceof ViewElement) {
                ((ViewElement) child).release();
            } else if (child instanceof LayoutElement) {
                ((LayoutElement) child).release();
            }
        }
    }

    @Override
    public void reset() {
        // Clears this element's listener; each child's reset then clears its own state.
        listener = null;
        for (Object child : children) {
            ((UIElement) child).reset();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMode() {
        return mode;
    }

    @Override
    public String getCaption() {
        return name;
    }

    @Override
    public Object getBackground() {
        // The color string is also the background value that inflate reads.
        return color;
    }

    @Override
    public String getColor() {
        return color;
    }

    @Override
    public void setText(String string) {
    }

    @Override
    public void setMargin(int left, int top, int right, int bottom) {
    }

    @Override
    public int getViewId() {
        // A container reports 0 as its view id.
        return 0;
    }
}
