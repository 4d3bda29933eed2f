/*
 * Holds process-wide configuration as mutable static fields that other classes fill and read.
 * AccountPreferences writes userId, location, channelCode and MODEL, and DeviceUtils sets
 * isDeviceChecked. describeSettings formats some of the flags into a multi-line string, and init
 * starts DeviceIdHelper only when its initialization reports success.
 */
package com.brisato.payment.gen.util;

import android.content.Context;

public final class BrisatoSettings {
    public static int version = 1;
    /**
     * Empty unless AccountPreferences.initDeviceInfo finds a channel code;
     * DeviceUtils.getModelInfo appends it to the model when it is non-empty.
     */
    public static String channelCode = "";
    public static int type = 0;
    public static boolean isTV = false;
    public static boolean isVRMode = false;
    public static boolean isGoogle = false;
    public static boolean isOversea = false;
    /**
     * Flags declared without an initializer start as false.
     */
    public static boolean isPayEnabled;
    public static boolean isKillSelfService;
    public static boolean isSupportPayment;
    public static boolean isSupportDream;
    public static boolean isDreamGuide;
    public static boolean isRootEnable;
    public static boolean isOEM = false;
    public static boolean isSupportBestop = true;
    public static boolean isSupportBuy = true;
    public static boolean isDebug = false;
    public static boolean isDelayReg = false;
    public static boolean isTestServer = false;
    public static boolean isAutoConn;
    public static boolean isUseEmuPlugin = false;
    public static boolean isClearData = true;
    public static boolean isSupportEmu = false;
    public static int sdkType;
    public static boolean isOfflineMode = false;
    /**
     * Filled by AccountPreferences.initDeviceInfo and empty until then.
     */
    public static String MODEL = "";
    /**
     * -1 until loadSettings or saveAccount sets it from the stored id, which is an int widened to
     * long here.
     */
    public static long userId = -1;
    /**
     * Starts as "unknown", but loadSettings replaces it with the stored location or with the empty
     * string.
     */
    public static String location = "unknown";
    // the payment server's base URL ("http://host:port/"); null keeps the SDK's own addresses
    public static String payServerUrl = null;
    // the key of the payment service's own client, with which it logs a saved account in at its start
    public static String serviceClientKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCCD7wt2aFSecqRxdvNW4QxKeTgAgJV4X4KY0nwo2DO5SRhwnbMNujr2Ogbuoa+alGnIRUj9KKhGZ47G2e8I+8J9eN9atcEGOXJqlNmYVCdWK/ep7XfYPv8DZTSX16SOLj/uLDof+09/sH2X0UGmXn04RXTl+iUW3BNXOgRYJOalwIDAQAB";
    // set once the cached device info reports a success state
    public static boolean isDeviceChecked = false;
    // where DriverInstaller downloads the driver APK; nibirusdk.config key driver_url
    public static String driverUrl = "http://www.player-portal.example/download/driver/driver.apk";

    /**
     * Lists only part of the fields: the payment, mode, user and device fields are left out. Each
     * entry is a "name: value" line that ends with a newline.
     */
    public static String describeSettings() {
        String desc = "Brisato Settings Loaded: \n";
        desc += "version: " + version + "\n";
        desc += "channel_code: " + channelCode + "\n";
        desc += "isTV: " + isTV + "\n";
        desc += "isGoogle: " + isGoogle + "\n";
        desc += "isOversea: " + isOversea + "\n";
        desc += "isOEM: " + isOEM + "\n";
        desc += "isSupportBestop: " + isSupportBestop + "\n";
        desc += "isSupportBuy: " + isSupportBuy + "\n";
        desc += "isDebug: " + isDebug + "\n";
        desc += "isDelayReg: " + isDelayReg + "\n";
        desc += "isTestServer: " + isTestServer + "\n";
        desc += "isUseEmuPlugin: " + isUseEmuPlugin + "\n";
        desc += "isClearData: " + isClearData + "\n";
        desc += "isSupportEmu: " + isSupportEmu + "\n";
        desc += "TYPE: " + type + "\n";
        return desc;
    }

    /**
     * start is called only when isInitialized reports true after initialize, so a failed
     * initialization leaves DeviceIdHelper unstarted.
     */
    public static void init(Context context) {
        DeviceIdHelper.initialize(context);
        if (DeviceIdHelper.isInitialized()) {
            DeviceIdHelper.start();
        }
    }
}
