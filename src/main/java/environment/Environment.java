/*
 * Process-wide singleton created eagerly. getContext gives null until setContext is called, and
 * isDebugMode reads the debug flag of the one DefaultPayConfig this object owns.
 */
package environment;

import android.content.Context;

import com.alipay.android.app.DefaultPayConfig;

/**
 * The kit's process-wide settings: the application context and the pay configuration.
 */
public class Environment {

    private static final Environment instance = new Environment();

    private final DefaultPayConfig config = new DefaultPayConfig();
    private Context context;

    public static Environment getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        // Keeps the application context, not the one passed in, so an activity handed in here is
        // not held after it ends.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public boolean isDebugMode() {
        return config.isDebug();
    }

    public DefaultPayConfig getConfig() {
        return config;
    }
}
