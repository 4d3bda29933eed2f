/*
 * Pairs an action type with the Action that was bound to it on the constructing thread. getType
 * binds that Action to the type again, so the type's thread-local getters read this request's
 * fields.
 */
package action;

import com.alipay.android.mini.uielement.Action;

import org.json.JSONObject;

public class ActionRequest {

    private final ActionType type;
    /**
     * The type's thread-local Action at construction time, or null when none was bound.
     */
    private final Action action;

    public ActionRequest(ActionType type) {
        this.type = type;
        // Read at construction because a later parse on this thread can rebind the type before the
        // request is handled.
        this.action = type.action.get();
    }

    /**
     * The type, its getters giving this request's fields from now on on this thread.
     */
    public ActionType getType() {
        type.action.set(action);
        return type;
    }

    public ActionType getActionType() {
        return getType();
    }

    /**
     * A key of the action object the type was read from, or null.
     */
    public String getParam(String key) {
        JSONObject extra = action == null ? null : action.getExtra();
        return extra == null ? null : extra.optString(key, null);
    }
}
