package environment;

import android.content.Context;

import com.alipay.android.app.DefaultPayConfig;

/**
 * The kit's process-wide settings: the application context and the pay configuration.
 */
public class Environment2 {

    private static final Environment2 instance = new Environment2();

    private final DefaultPayConfig config = new DefaultPayConfig();
    private Context context;

    public static Environment2 getInstance() {
        return instance;
    }

    public void setContext(Context context) {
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
