/*
 * Makes a session key from order text through String.hashCode; null gives 0.
 */
package util;

public class PayHashUtils {

    /**
     * The session key of an order: equal orders give equal keys.
     */
    public static int toId(String data) {
        return data == null ? 0 : data.hashCode();
    }
}
