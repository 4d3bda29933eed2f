// Stands in for the Alipay UI test robot's message handler: no robot watches here, so events go
// nowhere.
package com.alipay.trobot.external;

import com.alipay.test.ui.core.EventObject;

public class DefaultMesssageHandler {

    private static final DefaultMesssageHandler instance = new DefaultMesssageHandler();

    public static DefaultMesssageHandler getInstance() {
        return instance;
    }

    public void onChangeEvent(EventObject event, String data) {
    }
}
