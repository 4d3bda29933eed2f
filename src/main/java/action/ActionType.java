/*
 * Maps action names from page JSON to enum constants and keeps, per constant and thread, the
 * Action each constant was last bound to. The getters read that binding and fall back to defaults
 * when nothing is bound. The binding lives on the shared enum constant, so a later from() on the
 * same thread replaces what earlier readers see; ActionRequest keeps its own copy for that reason.
 */
package action;

import com.alipay.android.mini.uielement.Action;
import com.alipay.android.mini.util.ActionUtils;

import org.json.JSONObject;

/**
 * The actions a page can ask for. An Action's "name" holds one type name or a JSON array of them.
 * The getters give the fields of the Action of the request being handled on the calling thread (and
 * on the threads it starts): each ActionRequest keeps the Action its type was read from.
 */
public enum ActionType {
    ValueChanged, Flush, Back, Finish, Cancel, Exit, Certificate, LocalDismiss, Alipay, WapPay, Redo,
    Refresh, SwitchFull, Fullpay, Dismiss, Update, DownLoad, Toast, Alert, Confirm, Success, OpenWeb,
    Submit, DisableConfirm, ReturnData, ShowSafeCode, ReadBankCard, ReadSms, OpenUri, Pick, Sheet,
    ChangeSubmitValue, ChangeHint, FindPwd, tel, OpenMenu;

    /**
     * One slot per constant and thread; a thread started after a set inherits the value its parent
     * held at that moment.
     */
    final InheritableThreadLocal<Action> action = new InheritableThreadLocal<Action>();

    /**
     * Names match case-insensitively; unknown names are left out.
     */
    public static ActionType[] parse(String names) {
        String[] list = ActionUtils.splitParams(names);
        // Null input or empty input gives null from splitParams, and so no types.
        if (list == null) {
            return new ActionType[0];
        }
        // Sized for the case where every name matches; count tracks how many actually did.
        ActionType[] found = new ActionType[list.length];
        int count = 0;
        for (String name : list) {
            for (ActionType type : values()) {
                // Names are trimmed first, so " back" matches Back. A name matching no constant is
                // skipped, and a repeated name yields the constant twice.
                if (type.name().equalsIgnoreCase(name.trim())) {
                    found[count++] = type;
                    break;
                }
            }
        }
        // Copies only the matched prefix, so the result has no null tail; e.g. ["Back","Nope"]
        // fills found as [Back, null] with count 1, giving [Back].
        ActionType[] types = new ActionType[count];
        System.arraycopy(found, 0, types, 0, count);
        return types;
    }

    /**
     * Parses the action's name and binds this Action, on the calling thread, to every type it
     * names; a null action binds nothing and gives an empty array.
     */
    public static ActionType[] from(Action action) {
        if (action == null) {
            return new ActionType[0];
        }
        ActionType[] types = parse(action.getName());
        for (ActionType type : types) {
            type.action.set(action);
        }
        return types;
    }

    public static ActionType[] parse(Action action) {
        return from(action);
    }

    public static ActionType[] fromAction(Action action) {
        return from(action);
    }

    /**
     * With no bound Action, the name is the constant's own name.
     */
    public String getName() {
        return action.get() == null ? name() : action.get().getName();
    }

    public String getHost() {
        return action.get() == null ? null : action.get().getHost();
    }

    public String getParams() {
        return action.get() == null ? null : action.get().getParams();
    }

    public String getEnctype() {
        return action.get() == null ? null : action.get().getEnctype();
    }

    public String getRequestParam() {
        return action.get() == null ? null : action.get().getRequestParam();
    }

    /**
     * With no bound Action, this and the next two flags report true; with one bound, they report
     * its values.
     */
    public boolean isValidate() {
        return action.get() == null || action.get().isValidate();
    }

    public boolean isHttps() {
        return action.get() == null || action.get().isHttps();
    }

    public boolean isFormSubmit() {
        return action.get() == null || action.get().isFormSubmit();
    }

    /**
     * With no bound Action, this and the next two give an empty string rather than null.
     */
    public String getNamespace() {
        return action.get() == null ? "" : action.get().getNamespace();
    }

    public String getApiVersion() {
        return action.get() == null ? "" : action.get().getApiVersion();
    }

    public String getApiName() {
        return action.get() == null ? "" : action.get().getApiName();
    }

    public JSONObject getExtra() {
        return action.get() == null ? null : action.get().getExtra();
    }
}
