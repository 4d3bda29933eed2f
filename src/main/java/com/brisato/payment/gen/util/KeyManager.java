/*
 * Builds the verification parameters written into a request map and keeps the device registration
 * state they depend on. The constructor resolves the device id, then loads configuration through
 * FileUtil, choosing the asset by which of two packages DeviceUtils.isExistApp finds, and then
 * loads account preferences, so BrisatoSettings is filled before any parameters are built.
 * addVerifyParams reads the signing certificate of one of those packages and extracts the public
 * key's modulus text. It XORs the device id plus the current time against that text at a random
 * offset and maps the first twelve result characters to letters and digits.
 */
package com.brisato.payment.gen.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brisato.payment.nodriver.model.DeviceInfo;
import com.brisato.payment.nodriver.model.KeyInfo;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Random;

/* 密钥管理者 */
public final class KeyManager {

    private Context context;

    /**
     * Registration id, where "0" marks it as unknown so that ensureDeviceId tries again on the
     * next call.
     */
    private String deviceId;

    /**
     * Cached modulus text from computePublicKeyModulus; once it is set, later signature arguments
     * are ignored.
     */
    private String publicKeyModulus;

    /**
     * Keeps a real id once found. While the id is null or "0", each call re-reads the cached
     * registration and falls back to "0" when none has a device id.
     */
    private void ensureDeviceId() {
        if (deviceId != null && !deviceId.equals("0")) {
            return;
        }
        DeviceInfo info = loadCachedDeviceInfo(context);
        if (info != null && info.getDeviceId() != null) {
            deviceId = info.getDeviceId();
        } else {
            deviceId = "0";
        }
    }

    public KeyManager(Context context) {
        this.context = context;

        // Resolved before settings load, so this lookup relies only on preferences and the key
        // file.
        ensureDeviceId();

		/* 加载设置信息 */
        if (DeviceUtils.isExistApp(context, "com.brisato")
                || DeviceUtils.isExistApp(context, "com.brisato.play")) {
            // With either package installed the alternate properties asset is used, otherwise the
            // SDK asset. Return values are ignored, so a failed load leaves BrisatoSettings with
            // whatever values it already held.
            FileUtil.loadBrisatoProperties(context);
        } else {
            FileUtil.loadSdkConfig(context);
        }

        AccountPreferences.loadSettings(context);
    }

    /**
     * Expects "deviceId|userId|state|..." with at least four '|' fields; for example, "D1|U7|0|12"
     * gives deviceId D1 and state 0. Returns null for null input, too few fields, or an empty id
     * or user id. split drops trailing empty fields, so "D1|U7|0|" has only three and yields null.
     * A non-numeric state, or a non-numeric fourth field when exactly five are present, throws
     * NumberFormatException to the caller.
     */
    public static DeviceInfo parseDeviceInfo(String infoString) {
        DeviceInfo regInfo = null;
        if (null != infoString) {
            String infoArr[] = infoString.split("\\|");
            if (infoArr.length >= 4) {
                String devId = infoArr[0];
                String userId = infoArr[1];
                int state = Integer.parseInt(infoArr[2]);
                Integer verCode = null;
                if (null != devId && devId.length() > 0 && null != userId
                        && userId.length() > 0) {
                    regInfo = new DeviceInfo();
                    regInfo.setDeviceId(devId);
                    regInfo.setState(state);
                    if (infoArr.length == 5 && infoArr[3] != null
                            && infoArr[3].length() > 0) {
                        verCode = Integer.parseInt(infoArr[3]);
                    }
                }
            }
        }
        return regInfo;
    }

	/*
	 * map each of the first 12 chars of keycode into 0-9, A-Z or a-z
	 */

    private static KeyInfo normalizeKey(KeyInfo keyInfo) {
        // A null input is logged and passed back as null, which addVerifyParams treats as a failed
        // key.
        if (null == keyInfo) {
            LogUtil.error("KeyManager", "KeyInfo is null!");
            return null;
        }
        char[] intStr = keyInfo.getKey().toCharArray();

        // Maps each of at most twelve character codes by range: below 50 to a digit, 50 to 99 to
        // an upper-case letter, otherwise to lower case. For example, 49 gives 49%10=9 -> '9', 'A'
        // (65) gives 65%26=13 -> 'N', and 200 gives 200%26=18 -> 's'. The KeyInfo is changed in
        // place and returned.
        int totalLen = intStr.length < 12 ? intStr.length : 12;
        char[] newStr = new char[totalLen];

        for (int counter = 0; counter < totalLen; counter++) {
            if (intStr[counter] < 50) { /* 0-9 */
                newStr[counter] = (char) (intStr[counter] % 10 + 48);
            } else if (intStr[counter] < 100) { /* A-Z */
                newStr[counter] = (char) (intStr[counter] % 26 + 65);
            } else { /* a-z */
                newStr[counter] = (char) (intStr[counter] % 26 + 97);
            }
        }
        keyInfo.setKey(new String(newStr));

        return keyInfo;
    }

    /**
     * 获取签名证书公钥的模数，结果会缓存
     */
    private String computePublicKeyModulus(byte[] signature) {
        // A cached value short-circuits everything, even a null signature.
        if (null != publicKeyModulus) {
            return publicKeyModulus;
        }
        if (null == signature) {
            return null;
        }
        X509Certificate cert;
        try {
            // Works on the text of PublicKey.toString(): it takes what follows the word "modulus",
            // drops its first character, cuts at the next "public", and strips commas. The "\\n"
            // literal matches a backslash followed by n, not a line break.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) cf
                    .generateCertificate(new ByteArrayInputStream(signature));
            cert.getPublicKey();
            String modulus[] = cert.getPublicKey().toString().split("modulus");
            // If the text has no "modulus", the cache stays null and null is returned, so the next
            // call parses again.
            if (modulus.length > 1) {
                publicKeyModulus = modulus[1].replace("\\n", "").substring(1)
                        .trim();
                publicKeyModulus = publicKeyModulus.split("public")[0]
                        .replace("\\n", "");
                publicKeyModulus = publicKeyModulus.replace(",", "").trim();
            }
            return publicKeyModulus;
        } catch (CertificateException e) {
            e.printStackTrace();
            LogUtil.error("KEY MANAGER", e.toString());
            publicKeyModulus = null;
            return null;
        }
    }

    /**
     * 获取 com.brisato 或 com.brisato.play 的签名数据
     */
    private byte[] getSignatureBytes() {
        // Tries the first package, then the second. Only the first signature of whichever is found
        // is returned, or null when neither is installed.
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm
                    .getPackageInfo("com.brisato", PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e1) {
            LogUtil.error("KeyManager", "com.brisato can't find");
            packageInfo = null;
        }
        if (packageInfo == null) {
            try {
                packageInfo = pm.getPackageInfo("com.brisato.play",
                        PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.error("KeyManager", "com.brisato.play can't find");
                packageInfo = null;
            }
        }
        if (null != packageInfo) {
            return packageInfo.signatures[0].toByteArray();
        }
        return null;
    }

    private static KeyInfo buildKeyInfo(String imei, String publicKeyModulus) {
        /* 获取当前时间 */
        long time = System.currentTimeMillis();
        /* 动态生成秘钥对齐的随机位置 */
        Random random = new Random(time);
        // The offset is drawn from [0, modulus bytes - id bytes - time digits - 1), so the XOR
        // window fits inside the modulus; 256 modulus bytes, id "0" and a 13-digit time give a
        // bound of 241. Random.nextInt throws IllegalArgumentException when that bound is not
        // positive. The Random is seeded with the same time that goes into the tag.
        int index = random.nextInt(publicKeyModulus.getBytes().length
                - imei.getBytes().length
                - String.valueOf(time).getBytes().length - 1);
        // Compares against the modulus character count, and offset 26 is used if the index exceeds
        // it.
        if (index > publicKeyModulus.length() - imei.getBytes().length
                - String.valueOf(time).getBytes().length - 1) {
            LogUtil.error("KEYMANAGER", "LEN OF TAG IS ERROR!");
            index = 26;
        }
        /* 将给定的值进行加密 */
        String tag = imei + time;
        // The tag is the device id followed by the decimal time, so id "0" and time 123 give
        // "0123".
        byte[] byte1 = tag.getBytes();
        byte[] byte2 = publicKeyModulus.getBytes();
        byte[] keyCode = new byte[byte1.length];

        // The tag must be shorter than the modulus; otherwise null is returned and addVerifyParams
        // adds nothing.
        if (byte1.length >= byte2.length) {
            LogUtil.error("KeyManager", "byte1 < byte2");
            return null;
        }
        for (int counter = 0, ctrlValue = index; counter < byte1.length; counter++, ctrlValue++) {/*
             * 从公钥模数的随机位置开始对应XOR操作
			 */
            if (ctrlValue >= byte2.length) {
                // Past the end of the modulus, the last byte is reused for the remaining tag
                // bytes.
                ctrlValue = byte2.length - 1;
            }
            keyCode[counter] = (byte) (byte1[counter] ^ byte2[ctrlValue]);
        }
        // Offset and time are stored alongside the key, and addVerifyParams sends them as tag and
        // time.
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setImei(imei);
        keyInfo.setKey(new String(keyCode));
        keyInfo.setStartTag(index);
        keyInfo.setTime(time);
        return keyInfo;
    }

    public static DeviceInfo loadCachedDeviceInfo(Context context) {
        // Preferences are consulted first, and the key.property file is read only when they hold
        // nothing or a non-zero state. A parsed file entry replaces the preference value, and its
        // raw text is saved back. If the file exists but doesn't parse, null is returned even when
        // preferences had an entry, while a missing file returns the preference entry as is.
        if (null == context) {
            return null;
        }
        AccountPreferences pref = new AccountPreferences(context);
        DeviceInfo devInfo = pref.getRegState();
        if (null == devInfo || devInfo.getState() != 0) {
			/* 读取注册信息文件 */
            String infoString = FileUtil.readKeyProperty();
            if (null != infoString) {
                devInfo = KeyManager.parseDeviceInfo(infoString);
                if (null != devInfo) {
                    pref.saveRegState(infoString);
                }
            }
        }
        return devInfo;
    }

    /**
     * 构造鉴权参数并写入参数表
     */
    public final void addVerifyParams(Map<String, String> params) {
        // A null map, or any failure while building the key, leaves params unchanged, and failures
        // are only logged.
        if (params == null) {
            return;
        }

        KeyInfo keyInfo = null;
        String container = computePublicKeyModulus(getSignatureBytes());

        // Called again because the constructor's lookup may have left "0", and "0" is still passed
        // on as the id.
        ensureDeviceId();
        if (null == deviceId || null == container) {
            LogUtil.error("KeyManager", "DEVICE ID IS NULL OR KEY IS NULL: " + deviceId + "-" + container);
        } else {
			/* 为字符串生成鉴权密钥 */
            keyInfo = buildKeyInfo(deviceId, container);
			/* 密钥校准:实现控制位的调整 */
            keyInfo = normalizeKey(keyInfo);
        }

        if (null == keyInfo) {
            LogUtil.error("KeyManager", "GENERATE KEY FAILED!");
            return;
        }
        // verifycode carries the device id given to buildKeyInfo, keycode the normalised key of up
        // to twelve characters, and tag the modulus offset.
        params.put("verifycode", keyInfo.getImei());
        params.put("time", String.valueOf(keyInfo.getTime()));
        params.put("keycode", keyInfo.getKey());
        params.put("tag", keyInfo.getStartTag() + "");
        params.put("nv", DeviceUtils.getVerCode(null) + "");
        // These values reflect whichever asset the constructor loaded into BrisatoSettings.
        params.put("cn", BrisatoSettings.channelCode);
        params.put("cv", BrisatoSettings.version + "");
        params.put("d", DeviceUtils.getDeviceId(null) + "");
        params.put("u", BrisatoSettings.userId + "");
        params.put("l", BrisatoSettings.location);
    }
}
