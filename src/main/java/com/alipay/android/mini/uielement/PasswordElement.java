/*
 * Password variant of SmsElement that inflates its own layout and leaves initInput empty.
 */
package com.alipay.android.mini.uielement;

import common.ResourceIds;

public class PasswordElement extends SmsElement {
    @Override
    protected int getLayoutId() {
        return ResourceIds.layout("mini_ui_password");
    }

    @Override
    protected void initInput() {

    }
}
