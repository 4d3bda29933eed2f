package action;

import org.json.JSONObject;

public class ActionRequest {

    private final ActionType type;

    public ActionRequest(ActionType type) {
        this.type = type;
    }

    public ActionType getType() {
        return type;
    }

    public ActionType getActionType() {
        return type;
    }

    /**
     * A key of the action object the type was read from, or null.
     */
    public String getParam(String key) {
        JSONObject extra = type.getExtra();
        return extra == null ? null : extra.optString(key, null);
    }
}
