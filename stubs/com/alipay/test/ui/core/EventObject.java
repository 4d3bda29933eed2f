// Stands in for the Alipay UI test robot's event kinds, which the kit reports to when logging is on.
package com.alipay.test.ui.core;

public enum EventObject {
    OnDestroy
}
