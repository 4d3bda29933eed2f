/*
 * start registers the receiver for incoming SMS once. Each message body is searched for a run of
 * expectedNum digits, and the first match goes into the first SmsElement on the panel, after which
 * the receiver unregisters itself. The listening flag stops repeated start calls from registering
 * twice.
 */
package com.alipay.android.mini.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.alipay.android.mini.uielement.SmsElement;
import com.alipay.android.mini.uielement.UIElement;
import com.alipay.android.mini.window.sdk.ActionPanel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Waits for an SMS holding a code of the expected number of digits and puts it into the page's code
 * field, its first input. Made for the ReadSms action of that name.
 */
public class SmsReader extends BroadcastReceiver {

    private final Pattern code;
    private final Context context;
    private final ActionPanel panel;
    private boolean listening;

    public SmsReader(String name, String expectedNum, Context context, ActionPanel panel) {
        // expectedNum "6" gives \d{6}, which also matches the first six digits of a longer number.
        this.code = Pattern.compile("\\d{" + expectedNum + "}");
        this.context = context;
        this.panel = panel;
    }

    /**
     * Listens until a code comes; started again meanwhile, it goes on listening.
     */
    public void start() {
        if (!listening) {
            listening = true;
            // Registered with the stored context, which is also the one used to unregister.
            context.registerReceiver(this, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher matcher = code.matcher(message.getMessageBody());
            for (UIElement element : panel.getElements()) {
                // reset restarts the search each time. The first SmsElement ends the scan once the
                // body has a match, and a body without one moves on to the next message.
                if (element instanceof SmsElement && matcher.reset().find()) {
                    element.setText(matcher.group());
                    // Uses the context that registered the receiver, not the one passed to
                    // onReceive.
                    this.context.unregisterReceiver(this);
                    // Cleared so a later start registers again.
                    listening = false;
                    return;
                }
            }
        }
    }
}
