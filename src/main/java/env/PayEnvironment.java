/*
 * Reads facts from the package manager. An instance bound to a Context gives the host app's
 * version name, and a static check tells whether the Alipay wallet package is installed.
 */
package env;

import android.content.Context;
import android.content.pm.PackageManager;

public class PayEnvironment {

    private final Context context;

    private PayEnvironment(Context context) {
        this.context = context;
    }

    /**
     * Each call makes a new wrapper and nothing is cached, so every getVersion asks the package
     * manager again.
     */
    public static PayEnvironment forContext(Context context) {
        return new PayEnvironment(context);
    }

    /**
     * The version name of the app the kit runs in, "" when it has none.
     */
    public String getVersion() {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // The manifest may set no version name, so null becomes "", the same value a missing
            // package gives.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Whether the Alipay wallet app is installed.
     */
    public static boolean isAlipayAvailable(Context context) {
        try {
            // Only the package's presence matters: getPackageInfo throws NameNotFoundException
            // when it is not installed, and that maps to false.
            context.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
