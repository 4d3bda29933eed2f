package action;

import com.alipay.android.mini.uielement.Action;
import com.alipay.android.mini.util.ActionUtils;

import org.json.JSONObject;

/**
 * The actions a page can ask for. An Action's "name" holds one type name or a JSON array of them;
 * each constant keeps the fields of the Action it was last read from.
 */
public enum ActionType {
    ValueChanged, Flush, Back, Finish, Cancel, Exit, Certificate, LocalDismiss, Alipay, WapPay, Redo,
    Refresh, SwitchFull, Fullpay, Dismiss, Update, DownLoad, Toast, Alert, Confirm, Success, OpenWeb,
    Submit, DisableConfirm, ReturnData, ShowSafeCode, ReadBankCard, ReadSms, OpenUri, Pick, Sheet,
    ChangeSubmitValue, ChangeHint, FindPwd, tel, OpenMenu;

    private Action action;

    /**
     * Names match case-insensitively; unknown names are left out.
     */
    public static ActionType[] parse(String names) {
        String[] list = ActionUtils.splitParams(names);
        if (list == null) {
            return new ActionType[0];
        }
        ActionType[] found = new ActionType[list.length];
        int count = 0;
        for (String name : list) {
            for (ActionType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    found[count++] = type;
                    break;
                }
            }
        }
        ActionType[] types = new ActionType[count];
        System.arraycopy(found, 0, types, 0, count);
        return types;
    }

    public static ActionType[] from(Action action) {
        if (action == null) {
            return new ActionType[0];
        }
        ActionType[] types = parse(action.getName());
        for (ActionType type : types) {
            type.action = action;
        }
        return types;
    }

    public static ActionType[] parse(Action action) {
        return from(action);
    }

    public static ActionType[] fromAction(Action action) {
        return from(action);
    }

    public String getName() {
        return action == null ? name() : action.getName();
    }

    public String getHost() {
        return action == null ? null : action.getHost();
    }

    public String getParams() {
        return action == null ? null : action.getParams();
    }

    public String getEnctype() {
        return action == null ? null : action.getEnctype();
    }

    public String getRequestParam() {
        return action == null ? null : action.getRequestParam();
    }

    public boolean isValidate() {
        return action == null || action.isValidate();
    }

    public boolean isHttps() {
        return action == null || action.isHttps();
    }

    public boolean isFormSubmit() {
        return action == null || action.isFormSubmit();
    }

    public String getNamespace() {
        return action == null ? "" : action.getNamespace();
    }

    public String getApiVersion() {
        return action == null ? "" : action.getApiVersion();
    }

    public String getApiName() {
        return action == null ? "" : action.getApiName();
    }

    public JSONObject getExtra() {
        return action == null ? null : action.getExtra();
    }
}
