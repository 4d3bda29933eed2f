/*
 * Holds one payment channel's settings and product list, filled in by
 * PaymentConfigLoader.parseConfig according to the root paymode. It also gathers static helpers
 * used around payments: resource lookup by name in the app's own package, screen-based integer
 * scaling, QR bitmap rendering, map-to-Base64 JSON, block-wise RSA with a Base64 X.509 public key,
 * and parsers that turn server JSON into PaymentResult, BrisatoAccount and PaymentOrder objects.
 * The instance fields and the static helpers share no state. The parsers catch JSONException
 * themselves, so on JSON errors a caller gets null, a partly filled object or a shorter list
 * rather than an exception.
 */
package com.brisato.payment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.brisato.payment.gen.util.Base64Codec;
import com.brisato.payment.gen.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfig {
    /**
     * Channel selector that the loader sets from the root paymode to 0, 1, 2 or 4; it stays 0
     * until a setter changes it.
     */
    private int type = 0;

    public final int getType() {
        return this.type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    /**
     * In mode 1 both come from the appid and appkey attributes of the mitv element, copied as raw
     * text.
     */
    private String appId;
    private String appKey;

    public final String getAppId() {
        return this.appId;
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }

    public final String getAppKey() {
        return this.appKey;
    }

    public final void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Parsed as an int from the mitv element's onlinemode attribute; a non-numeric value stops the
     * loader before this config reaches initWithConfig.
     */
    private int onlineMode;

    public final int getOnlineMode() {
        return this.onlineMode;
    }

    public final void setOnlineMode(int onlineMode) {
        this.onlineMode = onlineMode;
    }

    /**
     * Defaults to true, but mode 2 parsing always overwrites it with Boolean.parseBoolean of the
     * isrepeated attribute, so the default only survives in the other modes.
     */
    private boolean isRepeated = true;

    public final boolean isRepeated() {
        return this.isRepeated;
    }

    public final void setRepeated(boolean isRepeated) {
        this.isRepeated = isRepeated;
    }

    /**
     * In mode 2 this holds the raw usesms attribute text, with no parsing or validation applied.
     */
    private String useSms = "0";

    public final String getUseSms() {
        return this.useSms;
    }

    public final void setUseSms(String useSms) {
        this.useSms = useSms;
    }

    /**
     * Filled only in mode 4, from the gameid, gamename and cpcode attributes of the telecom
     * element.
     */
    private String gameId;
    private String gameName;
    private String cpCode;

    public final String getGameId() {
        return this.gameId;
    }

    public final void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public final String getGameName() {
        return this.gameName;
    }

    public final void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public final String getCpCode() {
        return this.cpCode;
    }

    public final void setCpCode(String cpCode) {
        this.cpCode = cpCode;
    }

    /**
     * Starts as an empty list. The getter returns this same list object and setProducts replaces
     * the reference, so changes made through either are seen by every holder of the list. The
     * loader passes in one list that collects products across matching channel elements.
     */
    private List<PayOrder> products = new ArrayList<PayOrder>();

    public final List<PayOrder> getProducts() {
        return this.products;
    }

    public final void setProducts(List<PayOrder> products) {
        this.products = products;
    }

    public PaymentConfig() {
    }

    /**
     * Reads an integer resource and multiplies it by 1.5 for screens judged closer to 1920 pixels
     * wide. Each distance is measured as a fraction of its own target. Example: width 1500 gives
     * 420/1920 ≈ 0.219 against 220/1280 ≈ 0.172, so it counts as 1280 and the value is returned
     * unchanged. Width 1600 gives 0.167 against 0.25, so it is scaled.
     */
    public static int getScaledInteger(int resId, Resources res) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        int scaleMode = 2;
        float deviceWidth = metrics.widthPixels;
        // values are scaled by 1.5 unless the width is nearer to 1280 than to 1920
        if (deviceWidth == 1280) {
            scaleMode = 1;
        } else {
            float distanceTo1920 = Math.abs((1920 - deviceWidth) / 1920);
            float distanceTo1280 = Math.abs((1280 - deviceWidth) / 1280);
            // Ties go to the 1.5 branch, because only a strictly larger distance to 1920 picks
            // mode 1. For example, width 1536 is 0.2 from both targets and is scaled.
            if (distanceTo1920 > distanceTo1280) {
                scaleMode = 1;
            } else {
                scaleMode = 2;
            }
        }

        if (scaleMode == 2) {
            int intValue = res.getInteger(resId);
            // The cast truncates, so 15 × 1.5 = 22.5 becomes 22.
            return (int) (intValue * 1.5);
        } else {
            return res.getInteger(resId);
        }
    }

    /**
     * These lookups resolve a resource by name and type in the context's own package through
     * Resources.getIdentifier, which returns 0 when no such resource exists. Callers must check
     * for 0 before inflating or reading the resource.
     */
    public static int getLayoutId(String layoutName, Context mContext) {
        return mContext.getResources().getIdentifier(layoutName, "layout", mContext.getPackageName());
    }

    public static int getStringId(String name, Context mContext) {
        return mContext.getResources().getIdentifier(name, "string", mContext.getPackageName());
    }

    public static int getViewId(String name, Context mContext) {
        return mContext.getResources().getIdentifier(name, "id", mContext.getPackageName());
    }

    public static int getDrawableId(String name, Context mContext) {
        return mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
    }

    public static int getIntegerId(String name, Context mContext) {
        return mContext.getResources().getIdentifier(name, "integer", mContext.getPackageName());
    }

    public static int getColorId(String name, Context mContext) {
        return mContext.getResources().getIdentifier(name, "color", mContext.getPackageName());
    }

    public static int getStyleId(String name, Context mContext) {
        return mContext.getResources().getIdentifier(name, "style", mContext.getPackageName());
    }


    /**
     * 生成二维码
     *
     * @param str    二维码中的内容
     * @param width  二维码图片大小
     * @return 二维码图片
     * @throws WriterException
     */
    public static Bitmap createQrCode(String str, int width)
            throws WriterException {
        // The UTF-8 character set hint makes non-ASCII content go into the QR data as UTF-8 bytes.
        Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix = new MultiFormatWriter().encode(str,
                BarcodeFormat.QR_CODE, width, width, hst);
        // The bitmap is sized from the returned matrix, not from the width argument, because the
        // encoder may produce a matrix of a different size.
        int imageWidth = matrix.getWidth();
        int imageHeight = matrix.getHeight();
        int[] pixels = new int[imageWidth * imageHeight];
        // 按照二维码的算法，逐个生成二维码的图片，
        // 两个for循环是图片横列扫描的结果
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                // Only dark modules are written, as opaque black at row-major index y × imageWidth
                // + x. Every other pixel keeps the array's zero value, which in ARGB is fully
                // transparent, so the code has a transparent background.
                if (matrix.get(x, y))
                    pixels[y * imageWidth + x] = 0xff000000;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        // 生成二维码图片的格式，使用ARGB_8888
        return bitmap;
    }

    /**
     * 用json和Base64编码map
     */
    public static String toEncodedJson(Map<String, String> map) {

        // Null or empty input returns null rather than an encoded empty object, so callers must
        // handle a null result.
        if (map == null || map.isEmpty()) {
            LogUtil.error("", "map is null");
            return null;
        }
        JSONObject jsonObject = new JSONObject();

        for (String key : map.keySet()) {
            String value = map.get(key);
            try {
                // An entry that put rejects is logged and skipped, so the encoded object can hold
                // fewer keys than the map.
                jsonObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // getBytes without a charset uses the platform default encoding. The resulting bytes are
        // turned into text by Base64Codec.
        return Base64Codec.encode(jsonObject.toString().getBytes());
    }

    public static byte[] encryptRsa(byte[] data, String publicKeyString) throws Exception {

        // The key string must be Base64 of an X.509 SubjectPublicKeyInfo structure, the format
        // X509EncodedKeySpec parses.
        byte[] keyBytes = Base64Codec.decode(publicKeyString);

        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);

        // A BouncyCastleProvider instance is passed directly to both the key factory and the
        // cipher, so the algorithms come from that provider whatever providers are registered.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

        Cipher cipher = Cipher.getInstance("RSA", new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        int inputLength = data.length;
        int offSet = 0;
        // Plaintext is cut into blocks of at most 117 bytes, each block is encrypted with its own
        // doFinal, and the outputs are concatenated. Example: 300 bytes become blocks at offsets
        // 0, 117 and 234, of lengths 117, 117 and 66.
        int bufferLength = 117;
        byte[] temp = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // The update step runs after the body increments blockCount, so the offset is always
        // blockCount × bufferLength. Empty data skips the loop and returns an empty array.
        for (int blockCount = 0; inputLength - offSet > 0; offSet = blockCount * bufferLength) {
            if (inputLength - offSet > bufferLength) {
                temp = cipher.doFinal(data, offSet, bufferLength);
            } else {
                temp = cipher.doFinal(data, offSet, inputLength - offSet);
            }
            bytes.write(temp, 0, temp.length);
            temp = null;
            blockCount++;
        }
        byte[] resultBytes = bytes.toByteArray();
        bytes.close();
        return resultBytes;
    }

    public static byte[] decryptRsa(byte[] data, String publicKeyString) throws Exception {

        byte[] keyBytes = Base64Codec.decode(publicKeyString);

        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

        Cipher cipher = Cipher.getInstance("RSA", new BouncyCastleProvider());
        // Decrypt mode with the public key reverses blocks that were produced with the matching
        // private key.
        cipher.init(Cipher.DECRYPT_MODE, publicKey);

        int inputLength = data.length;
        int offSet = 0;
        // Input is walked in 128-byte blocks, each decrypted separately. This lines up with the
        // ciphertext only when each encrypted block is exactly 128 bytes; for example, 256 bytes
        // are decrypted as two blocks at offsets 0 and 128.
        int bufferLength = 128;
        byte[] temp = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        for (int blockCount = 0; inputLength - offSet > 0; offSet = blockCount * bufferLength) {
            if (inputLength - offSet > bufferLength) {
                temp = cipher.doFinal(data, offSet, bufferLength);
            } else {
                temp = cipher.doFinal(data, offSet, inputLength - offSet);
            }
            bytes.write(temp, 0, temp.length);
            temp = null;
            blockCount++;
        }
        byte[] resultBytes = bytes.toByteArray();
        bytes.close();
        return resultBytes;
    }

    /**
     * orderId, paymentResult, coins and time are required; a missing or mistyped one makes the
     * whole result null. Example:
     * {"resCode":0,"orderId":"A1","paymentResult":1,"coins":5,"time":10} gives resCode 1, state 1
     * and payMethod 0.
     */
    public static com.brisato.payment.nodriver.strategy.PaymentResult parsePaymentResult(String json) {
        double coins = 0;
        long time = 0;
        String orderId;
        int paymentResulit, paymentState;
        com.brisato.payment.nodriver.strategy.PaymentResult paymentResult = null;
        try {
            JSONObject jo = new JSONObject(json);
            // the response must carry a resCode
            jo.getInt("resCode");

            paymentResult = new com.brisato.payment.nodriver.strategy.PaymentResult();
            orderId = jo.getString("orderId");
            paymentResulit = jo.getInt("paymentResult");
            coins = jo.getDouble("coins");
            time = jo.getLong("time");
            paymentState = paymentResulit;
            // isNull is true both for an absent key and for an explicit JSON null. Either case
            // keeps the fallbacks: paymentState falls back to paymentResult and paymentMethod to
            // 0.
            if (!jo.isNull("paymentState"))
                paymentState = jo.getInt("paymentState");
            int payMethod = 0;
            if (!jo.isNull("paymentMethod")) {
                payMethod = jo.getInt("paymentMethod");
            }
            paymentResult.setCoins(coins);
            // The response's paymentResult value, not its resCode, is stored as the result's
            // resCode.
            paymentResult.setResCode(paymentResulit);
            paymentResult.setOrderId(orderId);
            paymentResult.setTime(time);
            paymentResult.setState(paymentState);
            paymentResult.setPayMethod(payMethod);
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike parseAccount, an object that failed part-way through is discarded here.
            paymentResult = null;
        }
        return paymentResult;
    }

    /**
     * Only resCode 0 or 3 yields an account; 1, 2 and every other code give null. The account
     * object exists before its fields are read, so if a later field is missing the account is
     * still returned with only the earlier setters applied.
     */
    public static BrisatoAccount parseAccount(String json) {
        BrisatoAccount account = null;
        try {
            JSONObject jo = new JSONObject(json);
            int code = jo.getInt("resCode");
            switch (code) {
                case 1:
                    account = null;
                    break;
                case 2:
                    account = null;
                    break;
                case 0:
                case 3:
                    JSONObject accountObj = jo.getJSONObject("account");
                    account = new BrisatoAccount();
                    account.setCoins(accountObj.getDouble("coins"));
                    account.setUserId(accountObj.getInt("userId"));
                    // Login is marked true before the remaining fields are read. loginTime comes
                    // from this device's clock, not from the response.
                    account.setLogin(true);
                    account.setUsername(accountObj.getString("userName"));
                    // emailValidate and auth are numeric flags; only the value 1 maps to true.
                    account.setEmailState(accountObj.getInt("emailValidate") == 1);
                    account.setLoginTime(System.currentTimeMillis());
                    account.setAuth(accountObj.getInt("auth") == 1);
                    account.setEmail(accountObj.getString("email"));
                    account.setAccessToken(accountObj.getString("token"));
                    break;

                default:
                    account = null;
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return account;
    }

    /**
     * Always returns a PaymentOrder, even for malformed JSON or a missing payMent object. A
     * failure keeps the setters applied before it and leaves the rest at their defaults, so a
     * failed parse cannot be detected by checking for null.
     */
    public static PaymentOrder parsePaymentOrder(String json) {
        PaymentOrder order = new PaymentOrder();
        try {
            JSONObject jo = new JSONObject(json);
            JSONObject ordersObj = jo.getJSONObject("payMent");
            order.setProductName(ordersObj.getString("productName"));
            order.setProductId(ordersObj.getString("productId"));
            order.setOrderId(ordersObj.getString("orderId"));
            order.setPaymentOriginPrice(ordersObj.getDouble("originPrice"));
            order.setPaymentPrice(ordersObj.getDouble("price"));
            order.setPayMethod(ordersObj.getInt("paymentMethod"));
            // The server's state field is stored as payRes.
            order.setPayRes(ordersObj.getInt("state"));
            order.setCallbackPrice(ordersObj.getDouble("callbackPrice"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return order;
    }

    /**
     * The returned list is never null. Entries are read in array order and each needs all six
     * fields, so a bad entry ends parsing and only the orders before it are returned. Unlike
     * parsePaymentOrder, this does not read payMethod or callbackPrice.
     */
    public static List<PaymentOrder> parsePaymentOrderList(String json) {
        PaymentOrder order;
        List<PaymentOrder> orders = new ArrayList<PaymentOrder>();
        try {
            JSONObject jo = new JSONObject(json);
            JSONArray ordersObj = jo.getJSONArray("mPaymentList");
            if (ordersObj != null) {
                for (int i = 0; i < ordersObj.length(); i++) {
                    JSONObject js = ordersObj.getJSONObject(i);
                    order = new PaymentOrder();
                    order.setProductId(js.getString("productId"));
                    order.setProductName(js.getString("productName"));
                    order.setOrderId(js.getString("orderId"));
                    order.setPaymentOriginPrice(js.getDouble("originPrice"));
                    order.setPaymentPrice(js.getDouble("price"));
                    order.setPayRes(js.getInt("state"));
                    orders.add(order);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orders;
    }

}
