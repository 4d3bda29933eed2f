/*
 * Gives a cashier window its PayTransaction and the Context it needs, through two getters.
 */
package core;

import android.content.Context;

import transaction.PayTransaction;

/**
 * What a cashier window works for: the pay session it shows and its context.
 */
public interface PayWindowHost {

    public PayTransaction getSession();

    public Context getContext();
}
