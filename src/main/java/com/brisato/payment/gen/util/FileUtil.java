/*
 * Loads the app's runtime configuration into the static fields of BrisatoSettings and reads a
 * registration string from external storage. Two loaders parse key=value text assets line by line.
 * loadSdkConfig handles the SDK asset and its small set of keys. loadBrisatoProperties handles the
 * alternate asset, whose values apart from channel_code are all integers or integer flags. Both
 * write straight into shared static state, so whichever runs later overwrites overlapping fields
 * such as channelCode, version and isTV, and readKeyProperty supplies the '|'-separated text that
 * KeyManager parses.
 */
package com.brisato.payment.gen.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class FileUtil {
    /**
     * Every path below hangs off the external storage directory, and the trailing slash lets
     * subfolder names be appended directly.
     */
    private static final String storageRoot = Environment.getExternalStorageDirectory() + "/";

    /**
     * Folder holding key.property, the registration file read by readKeyProperty.
     */
    private static String dataDir = storageRoot + "usr/data/";
    private static String brisatoDir = storageRoot + "Brisato/";

    static {
        String iconCacheDir = brisatoDir + "Cache/Icon/";
        String localIconCacheDir = brisatoDir + "Cache/LocalIcon/";
        String vendorIconCacheDir = brisatoDir + "Cache/VendorIcon/";
        String guideCacheDir = brisatoDir + "Cache/Guide/";
        String activityCacheDir = brisatoDir + "Cache/Activity/";
        String logDir = brisatoDir + "Log/";
        String gamesDir = brisatoDir + "Games/";
        String str = brisatoDir + "Games/";
        String updateDir = brisatoDir + "Update/";
        String adIconCacheDir = brisatoDir + "Cache/ADIcon/";
        String keyMapDir = brisatoDir + "KeyMap/";
        String gameUsageDir = brisatoDir + "gameUsage/";
        String driverDir = storageRoot + "driver/";
    }

    /**
     * Returns the whole file as one string with line breaks dropped, so lines "a|b" and "|0|" come
     * back as "a|b|0|". It yields null when storage isn't mounted, the file is missing, or reading
     * throws, because regInfo is only assigned after the loop finishes.
     */
    public static String readKeyProperty() {
        String regInfo = null;
        // Compares against the literal value of Environment.MEDIA_MOUNTED, so read-only media fall
        // through and return null.
        if (Environment.getExternalStorageState().equals("mounted")) {
            File localFile = new File(dataDir + "key.property");
            if (localFile.exists()) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(localFile));
                    StringBuffer stringBuffer = new StringBuffer();
                    while (true) {
                        String str = reader.readLine();
                        if (str == null) {
                            break;
                        }
                        stringBuffer.append(str);
                    }
                    regInfo = stringBuffer.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block closes the reader on both success and failure, and a close
                    // error is only logged without changing the returned value.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return regInfo;
    }

    /**
     * Returns false if the asset can't be opened or any line fails to parse, and true otherwise.
     * Fields set by lines before a failing one stay set, because each is written as its line is
     * read.
     */
    public static boolean loadSdkConfig(Context context) {
        InputStream asset = null;
        BufferedReader reader = null;
        try {
            asset = context.getAssets().open("nibirusdk.config");
            if (asset == null) {
                return false;
            }
            reader = new BufferedReader(new
                    InputStreamReader(asset));
        } catch (java.io.IOException ioe) {
            return false;
        }

		
		/* 来自SDK的配置 */
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                String result[] = line.split("=");
                if (result.length >= 2) {
                    String item = result[0].trim();
                    String value = result[1].trim();
                    // An empty value leaves the earlier setting untouched instead of clearing it.
                    if (value.length() == 0) {
                        continue;
                    }
                    if (item.equals("channel_code")) {
                        BrisatoSettings.channelCode = value;
                    } else if (item.equals("class_version")) {
                        // Integer.parseInt throws on non-numeric text, and the catch below turns
                        // that into a false return.
                        BrisatoSettings.version = Integer.parseInt(value);
                    } else if (item.equals("vr_mode")) {
                        // Any non-zero number, negatives included, turns the flag on.
                        BrisatoSettings.isVRMode = (Integer.parseInt(value) != 0);
                    } else if (item.equals("isForTV")) {
                        BrisatoSettings.isTV = (Integer.parseInt(value) != 0);
                    } else if (item.equals("driver_url")) {
                        BrisatoSettings.driverUrl = value;
                    } else if (item.equals("pay_server_url")) {
                        BrisatoSettings.payServerUrl = value;
                    }
                }
            }
        } catch (Exception ene) {
            ene.printStackTrace();
            return false;
        } finally {
            // Both streams are closed whatever the parse outcome, and close failures are only
            // logged.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
            if (asset != null) {
                try {
                    asset.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

        // Reached only after a full, successful pass, so the log shows the final settings.
        LogUtil.debug("FileUtil", BrisatoSettings.describeSettings());

        if (BrisatoSettings.channelCode != null && BrisatoSettings.channelCode.length() > 0) {

        } else {

        }

        return true;
    }

    /**
     * Same line format as loadSdkConfig, but every key except channel_code must carry an integer.
     * A non-numeric value, even for a key not recognised below, makes parseInt throw and the
     * method return false.
     */
    public static boolean loadBrisatoProperties(Context context) {
        BufferedReader reader = null;
        InputStream asset = null;
        DeviceUtils.getVerCode(context);
        try {
            asset = context.getAssets().open("brisato.properties");
            if (asset == null) {
                return false;
            }
            reader = new BufferedReader(new
                    InputStreamReader(asset));
        } catch (java.io.IOException ioe) {
            return false;
        }
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                String result[] = line.split("=");
                if (result.length >= 2) {
                    String item = result[0].trim();
                    String value = result[1].trim();
                    if (value.length() == 0) {
                        continue;
                    }
                    if (item.equals("channel_code")) {
                        BrisatoSettings.channelCode = value;
                        // channel_code is the only string value, so it skips the integer parse
                        // below.
                        continue;
                    }
                    int val = Integer.parseInt(value);
                    if (item.equals("version_code")) {
                        BrisatoSettings.version = val;
                    } else if (item.equals("sys_type")) {
                        BrisatoSettings.type = val;
                    } else if (item.equals("sdk_support")) {
                        BrisatoSettings.sdkType = val;
                    }
                    // Unlike loadSdkConfig, only positive numbers set a flag: "isTV=-1" gives
                    // false here but true there.
                    boolean b = val > 0 ? true : false;
                    // Each line matches at most one name, so the numeric assignments above and
                    // this flag chain never both fire for the same key.
                    if (item.equals("isTV")) BrisatoSettings.isTV = b;
                    else if (item.equals("isGoogle")) BrisatoSettings.isGoogle = b;
                    else if (item.equals("isOversea")) BrisatoSettings.isOversea = b;
                    else if (item.equals("isOEM")) BrisatoSettings.isOEM = b;
                    else if (item.equals("isSupportBestop")) BrisatoSettings.isSupportBestop = b;
                    else if (item.equals("isSupportBuy")) BrisatoSettings.isSupportBuy = b;
                    else if (item.equals("isDebug")) BrisatoSettings.isDebug = b;
                    else if (item.equals("isDelayReg")) BrisatoSettings.isDelayReg = b;
                    else if (item.equals("isTestServer")) BrisatoSettings.isTestServer = b;
                    else if (item.equals("isUseEmuPlugin")) BrisatoSettings.isUseEmuPlugin = b;
                    else if (item.equals("isClearData")) BrisatoSettings.isClearData = b;
                    else if (item.equals("isSupportEmu")) BrisatoSettings.isSupportEmu = b;
                    else if (item.equals("isRootEnable")) BrisatoSettings.isRootEnable = b;
                    else if (item.equals("isSupportPayment")) BrisatoSettings.isSupportPayment = b;
                    else if (item.equals("isKillSelfService")) BrisatoSettings.isKillSelfService = b;
                    else if (item.equals("isAutoConn")) BrisatoSettings.isAutoConn = b;
                    else if (item.equals("isSupportDream")) BrisatoSettings.isSupportDream = b;
                    else if (item.equals("isDreamGuide")) BrisatoSettings.isDreamGuide = b;
                }
            }
        } catch (Exception ene) {
            ene.printStackTrace();
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
            if (asset != null) {
                try {
                    asset.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

        LogUtil.debug("FileUtil", BrisatoSettings.describeSettings());

        if (BrisatoSettings.channelCode != null && BrisatoSettings.channelCode.length() > 0) {

        } else {

        }
        return true;
    }
}
