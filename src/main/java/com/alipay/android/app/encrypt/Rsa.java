/*
 * Produces a Base64 SHA1withRSA signature for a text. Any failure, such as a bad key, is reported
 * to ErrorReporter and null is returned instead of an exception.
 */
package com.alipay.android.app.encrypt;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import util.ErrorReporter;

public class Rsa {

    /**
     * Signs content with SHA1withRSA. privateKey is a PKCS#8 key in Base64; the signature comes back
     * in Base64, or null when the key is not usable.
     */
    public static String sign(String content, String privateKey) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            // The content is hashed as UTF-8 bytes, so a verifier must use the same encoding.
            signature.update(content.getBytes("UTF-8"));
            // NO_WRAP keeps the signature on one line with no trailing newline.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            ErrorReporter.report(e);
            return null;
        }
    }
}
