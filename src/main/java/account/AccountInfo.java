/*
 * An empty account type; the default configuration gives null where one is asked for.
 */
package account;

public class AccountInfo {
}
