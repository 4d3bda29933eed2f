/*
 * Trims surrounding whitespace from a string and turns null into "".
 */
package util;

public class PayStringUtils {

    public static String normalize(String data) {
        return data == null ? "" : data.trim();
    }
}
