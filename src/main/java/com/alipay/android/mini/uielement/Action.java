/*
 * Describes one action taken from a JSON control: a name, request settings (host, params,
 * encoding, flags, API identifiers) and the raw JSON. parse reads each key only when it is present
 * and keeps a default otherwise, then passes everything to create. create yields null unless the
 * name is non-empty. fromAction fills create from an ActionType's getters instead. getHost falls
 * back to the environment's configured host, and getParamsJson parses params when asked.
 */
package com.alipay.android.mini.uielement;

import android.text.TextUtils;

import environment.Environment;

import org.json.JSONObject;

import action.ActionType;

/**
 * 触发动作
 */
public class Action {
    private String  name;
    private String  host;
    private String  params;
    private String  enctype;
    private String  requestParam;
    private boolean validate;
    private boolean https;
    private boolean formSubmit;
    private String  namespace;
    private String  apiVersion;
    private String  apiName;
    private JSONObject extra;

    public JSONObject getExtra() {
        return extra;
    }

    public String getApiName() {
        return apiName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * A null jsonCtrl, or one without a non-empty "name", yields null. Absent keys leave name
     * through requestParam null, make the three API identifiers "", and leave the three flags
     * true.
     */
    public static Action parse(JSONObject jsonCtrl) {
        String name = null;
        if (jsonCtrl != null && jsonCtrl.has("name")) {
            name = jsonCtrl.optString("name");
        }

        String host = null;
        if (jsonCtrl != null && jsonCtrl.has("host")) {
            host = jsonCtrl.optString("host");
        }

        String params = null;
        if (jsonCtrl != null && jsonCtrl.has("params")) {
            params = jsonCtrl.optString("params");
        }

        String enctype = null;
        if (jsonCtrl != null && jsonCtrl.has("enctype")) {
            enctype = jsonCtrl.optString("enctype");
        }

        String requestParam = null;
        if (jsonCtrl != null && jsonCtrl.has("request_param")) {
            requestParam = jsonCtrl.optString("request_param");
        }

        boolean validate = true;
        if (jsonCtrl != null && jsonCtrl.has("validate")) {
            validate = jsonCtrl.optBoolean("validate", true);
        }

        // validate passes true as its fallback, but a present, non-boolean "https" or "formSubmit"
        // makes optBoolean return false.
        boolean https = true;
        if (jsonCtrl != null && jsonCtrl.has("https")) {
            https = jsonCtrl.optBoolean("https");
        }

        boolean formSubmit = true;
        if (jsonCtrl != null && jsonCtrl.has("formSubmit")) {
            formSubmit = jsonCtrl.optBoolean("formSubmit");
        }

        String namespace = "";
        if (jsonCtrl != null && jsonCtrl.has("namespace")) {
            namespace = jsonCtrl.optString("namespace");
        }
        
        String apiVersion = "";
        if (jsonCtrl != null && jsonCtrl.has("apiVersion")) {
            apiVersion = jsonCtrl.optString("apiVersion");
        }
        
        String apiName = "";
        if (jsonCtrl != null && jsonCtrl.has("apiName")) {
            apiName = jsonCtrl.optString("apiName");
        }
        return create(name, host, params, enctype, requestParam, validate, https, formSubmit, namespace, apiVersion, apiName, jsonCtrl);
    }

    /**
     * A missing or non-object field makes optJSONObject return null, which parse turns into a null
     * Action. jsonCtrl itself must not be null.
     */
    public static Action parseField(JSONObject jsonCtrl, String field) {
        return parse(jsonCtrl.optJSONObject(field));
    }

    /**
     * Every Action returned has a name. An empty host is stored as null and any other host is
     * trimmed. A blank host such as "  " trims to "", which getHost still treats as empty and
     * replaces with the configured host.
     */
    public static Action create(String name, String host, String params, String enctype,
                                String requestParam, boolean validate, boolean https,
                                boolean formSubmit, String namespace, String apiVersion, String apiName, JSONObject jsonCtrl) {
        Action action = null;
        if (!TextUtils.isEmpty(name)) {
            action = new Action(name);
            action.name = name;
            if (!TextUtils.isEmpty(host)) {
                host = host.trim();
            } else {
                host = null;
            }
            action.host = host;
            action.params = params;
            action.enctype = enctype;
            action.requestParam = requestParam;
            action.validate = validate;
            action.https = https;
            action.formSubmit = formSubmit;
            action.namespace = namespace;
            action.apiVersion = apiVersion;
            action.apiName = apiName;
            action.extra = jsonCtrl;
        }

        return action;
    }

    /**
     * 用 ActionType 的值产生 Action 对象
     */
    public static Action fromAction(String name, ActionType actionType) {

        return create(name, actionType.getHost(), actionType.getParams(),
                      actionType.getEnctype(), actionType.getRequestParam(),
                      actionType.isValidate(), actionType.isHttps(),
                      actionType.isFormSubmit(), actionType.getNamespace(),
                      actionType.getApiVersion(), actionType.getApiName(),
                      actionType.getExtra());
    }

    /**
     * validate is left false here, unlike parse's default of true.
     */
    public Action(String name) {
        super();
        this.https = true;
        this.formSubmit = true;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The fallback is written back into host, so later calls return the cached config value.
     */
    public String getHost() {
        if (TextUtils.isEmpty(host)) {
            host = Environment.getInstance().getConfig().getHost();
        }

        return host;
    }

    public String getParams() {
        return params;
    }

    /**
     * Parses on every call. Missing or malformed params give null, whereas ViewElement.parseParams
     * returns an empty object.
     */
    public JSONObject getParamsJson() {

        JSONObject json = null;

        try {
            json = new JSONObject(params);
        } catch (Exception e) {
        }
        return json;
    }

    public String getEnctype() {
        return enctype;
    }

    public String getRequestParam() {
        return requestParam;
    }

    public boolean isValidate() {
        return validate;
    }

    public boolean isHttps() {
        return https;
    }

    public boolean isFormSubmit() {
        return formSubmit;
    }
}
