/*
 * Reads device and app facts for the SDK: the API level, the app's version code, a device id,
 * whether a package is installed, a label made of model and channel, and the phone number.
 * getVerCode and getDeviceId remember their last result, which a call with a null context returns.
 * getDeviceId prefers the id in KeyManager's cached device info once that info reports state 0,
 * records the check in BrisatoSettings.isDeviceChecked, and otherwise falls back to
 * DeviceIdentifier.
 */
package com.brisato.payment.gen.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.brisato.payment.nodriver.model.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public final class DeviceUtils {
    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Last result of getVerCode with a context; -1 before any such call or after a failed lookup.
     */
    private static int cachedVersionCode = -1;

    /**
     * Last id that getDeviceId computed with a context; null before that.
     */
    private static String cachedDeviceId = null;

    static {
        Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
        Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * To get application version code .
     *
     * @param context
     *            Application context
     * @return application version code.
     */
    public static int getVerCode(Context context) {
        if (context == null) {
            return cachedVersionCode;
        }
        // A NameNotFoundException keeps -1, and that -1 is still cached.
        int version = -1;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        cachedVersionCode = version;
        return version;
    }

    /**
     * To get device id.
     *
     * @param context
     *            Application context
     * @return device id.
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return cachedDeviceId;
        }
        String deviceId = null;
        // Once the flag is set, the cached info is not checked again. When there is no info, or
        // its state is not 0, the check repeats on every call.
        boolean isInitialized = BrisatoSettings.isDeviceChecked;
        if (!BrisatoSettings.isDeviceChecked) {
            DeviceInfo deviceInfo = KeyManager.loadCachedDeviceInfo(context);
            if (deviceInfo == null || deviceInfo.getState() != 0) {
                BrisatoSettings.isDeviceChecked = false;
                isInitialized = false;
            } else {
                BrisatoSettings.isDeviceChecked = true;
                isInitialized = true;
            }
        }
        if (isInitialized) {
            DeviceInfo deviceInfo = KeyManager.loadCachedDeviceInfo(context);
            if (deviceInfo != null) {
                deviceId = deviceInfo.getDeviceId();
            }
        }
        // Ids shorter than five characters, an empty one among them, count as missing and are
        // replaced by DeviceIdentifier's id.
        if (deviceId == null || deviceId.length() < 5) {
            deviceId = DeviceIdentifier.getDeviceId(context);
        }
        cachedDeviceId = deviceId;
        return deviceId;
    }

    /**
     * To get whether application is install.
     *
     * @param context
     *            Application context
     * @param pkgName
     *            application package name
     * @return result of whether application is exist. Return true if application is
     *         installed, or return false.
     */
    public static boolean isExistApp(Context context, String pkgName) {
        // Returns false for a null context, a null PackageManager or a package that is not found.
        // GET_SIGNATURES only changes what the PackageInfo holds, not the answer.
        if (context != null) {
            final PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo pkgInfo = null;
                try {
                    pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                } catch (PackageManager.NameNotFoundException e) {
                }
                if (pkgInfo != null)
                    return true;
            }
        }
        return false;
    }



    /**
     * Example: model "A100" with channel code "c7" gives "A100 - c7", and a null or empty code
     * gives just "A100". Calling initDeviceInfo first also stores the model on first use.
     */
    public static String getModelInfo(Context context) {
        AccountPreferences.initDeviceInfo(context);
        if (BrisatoSettings.channelCode != null && BrisatoSettings.channelCode.length() != 0) {
            return BrisatoSettings.MODEL + " - " + BrisatoSettings.channelCode;
        } else {
            return BrisatoSettings.MODEL;
        }
    }

    public static String getPhoneNumber(Context context) {
        String phoneNum = null;
        try {
            phoneNum = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (SecurityException e) {
            // no phone state for this app: no number
        }
        // Returns "" instead of null when no number is available.
        return phoneNum == null ? "" : phoneNum;
    }
}
