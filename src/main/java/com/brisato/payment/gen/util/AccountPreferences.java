/*
 * Keeps the signed-in account's id, name, email-verified flag, token, device model and password in
 * three stores: the default shared preferences, a preferences file named "user", and a
 * PaymentPreferences key-value store. The static helpers loadSettings and initDeviceInfo each
 * build a short-lived instance, copy stored values into the static fields of BrisatoSettings, and
 * then close that instance's PaymentPreferences. Callers that keep an instance get the shared one
 * from getInstance. saveAccount and loadAccount round-trip the account through the default
 * preferences, while saveAccountToDb and loadAccountFromDb do the same through PaymentPreferences.
 * Passwords are stored with a fixed prefix and suffix around them, which getPassword strips.
 */
package com.brisato.payment.gen.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.payment.BrisatoAccount;
import com.brisato.payment.gen.manager.PaymentPreferences;
import com.brisato.payment.nodriver.model.DeviceInfo;

@SuppressLint("InlinedApi")
public final class AccountPreferences {
    /**
     * Created by the first getInstance call that has a non-null context; the contexts of later
     * calls are ignored.
     */
    private static AccountPreferences instance = null;
    /**
     * Stays null when the constructor gets a null context; getUserId, the user-id write in
     * saveAccount, and saveToken check for that case.
     */
    private SharedPreferences prefs;
    private Context context = null;
    /**
     * Opened in the constructor; loadSettings and initDeviceInfo close it on their short-lived
     * instances before returning.
     */
    private PaymentPreferences database;
    /**
     * Set only by markInitialized and read only by getInitState; nothing shown resets it.
     */
    private static boolean initialized = false;

    /**
     * Returns the language type of the device: 1 for Chinese locales, 3
     * otherwise.
     *
     * @param context
     *            a non-null Android context instance
     * @param update
     *            not used
     * @return the current language type
     */
    public static int getCurrentLangType(Context context, boolean update) {
        // Example: a zh_TW or zh_CN locale has language "zh" and gives 1; en or ja gives 3.
        String locacle = context.getResources().getConfiguration().locale.getLanguage();
        if (locacle != null) {
            if (locacle.startsWith("zh")) {
                return 1;
            } else {
                return 3;
            }
        } else {
            return 3;
        }
    }

    /**
     * With a null context, prefs, context and database all stay null; getInstance returns null in
     * that case rather than building such an instance.
     */
    public AccountPreferences(Context context) {
        if (context != null) {
            this.context = context;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            database = new PaymentPreferences(context);
        }
    }

    /**
     * The class lock means concurrent first calls build only one instance, and the context of that
     * first call is kept for the life of the process.
     */
    public static synchronized AccountPreferences getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            instance = new AccountPreferences(context);
        }
        return instance;
    }


    /**
     * Copies the stored user id from the default preferences and the location from the "user" file
     * into BrisatoSettings. A missing location becomes the empty string.
     */
    public static void loadSettings(Context context) {
        AccountPreferences account = new AccountPreferences(context);
        BrisatoSettings.userId = account.getUserId();
        BrisatoSettings.location = account.getUserPrefs().getString("location", "");
        if (BrisatoSettings.location == null) {
            BrisatoSettings.location = "";
        }
        account.database.close();
    }

    /**
     * Publishes the channel code and device model to BrisatoSettings. The model comes from
     * Build.MODEL only on the first run and is stored, so later runs read back the stored value;
     * an empty Build.MODEL is stored as "Unknown".
     */
    public static void initDeviceInfo(Context context) {
        if (context != null) {
            // A null channel code leaves BrisatoSettings.channelCode at its previous value.
            if (ChannelCodeReader.getChannelCode(context) != null) {
                BrisatoSettings.channelCode = ChannelCodeReader.getChannelCode(context);
            }
            AccountPreferences account = new AccountPreferences(context);
            if (account.getModel() == null || account.getModel().equals("")) {
                String model = Build.MODEL;
                if (model == null || model.length() == 0) {
                    model = "Unknown";
                }
                SharedPreferences.Editor editor = account.prefs.edit();
                editor.putString("model", model);
                editor.apply();
            }
            // apply updates the in-memory preferences at once, even though the disk write is
            // asynchronous, so getModel here already sees the value just written.
            BrisatoSettings.MODEL = account.getModel();
            account.database.close();
        }
    }

    /**
     * Sets the initialized flag.
     */
    public static void markInitialized() {
        initialized = true;
    }

    public static int getInitState() {
        // 0 once markInitialized has run, -1 before that.
        return initialized ? 0 : -1;
    }

    public static boolean isOffline() {
        // Always false, whatever BrisatoSettings.isOfflineMode holds.
        return false;
    }

    /**
     * -1 means no stored user; loadAccount treats any negative id as no account.
     */
    private int getUserId() {
        if (prefs != null) {
            return prefs.getInt("user_id", -1);
        }
        return -1;
    }

    public String getUserName() {
        return prefs.getString("user_name", "");
    }

    private String getModel() {
        return prefs.getString("model", "");
    }

    /**
     * Writes the user id to both BrisatoSettings and the default preferences, then the email flag,
     * the name and the token, each through its own apply. A null username removes the stored name,
     * so loadAccount later returns an empty name.
     */
    public void saveAccount(BrisatoAccount account) {
        int userId = account.getUserId();
        BrisatoSettings.userId = userId;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("user_id", userId);
            editor.apply();
        }

        saveEmailValid(account.isEmailVerified());

        String userName = account.getUsername();
        SharedPreferences.Editor editor = prefs.edit();
        if (userName == null) {
            editor.remove("user_name");
        } else {
            editor.putString("user_name", userName);
        }
        editor.apply();
        saveToken(account.getAccessToken());
        Log.e("USER", "SAVE ACCOUNT: " + account);
    }

    private void saveToken(String token) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("token", token);
            editor.apply();
        }
    }

    public void saveVerifyEmail(String email) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("verify_email", email);
        editor.apply();
    }

    public void saveRegState(String state) {
        SharedPreferences.Editor editor = getUserPrefs().edit();
        editor.putString("reg_state", state);
        editor.apply();
    }

    /**
     * Returns null when no state was saved by saveRegState; otherwise KeyManager.parseDeviceInfo
     * decides the result.
     */
    public DeviceInfo getRegState() {
        String state = getUserPrefs().getString("reg_state", null);
        if (state != null) {
            return KeyManager.parseDeviceInfo(state);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the stored id is negative, which includes the case where none is stored.
     * Otherwise it builds the account from the stored id, name and email flag, with login set to
     * false and coins and login time set to -1. The token is not restored here.
     */
    public BrisatoAccount loadAccount() {
        BrisatoAccount account = new BrisatoAccount();
        if (getUserId() < 0) {
            LogUtil.error("USER", "USER ID IS: " + getUserId());
            account = null;
        } else {
            account.setUserId(getUserId());
            account.setUsername(getUserName());
            account.setLogin(false);
            account.setCoins(-1);
            account.setEmailState(prefs.getBoolean("email_valid_boolean", false));
            account.setLoginTime(-1);
        }
        return account;
    }

    /**
     * Copies a password kept under pass_word in the default preferences into the "user" file. It
     * does so only when the "user" file has none and the old value is non-empty. Going through
     * savePassword wraps the value; the old entry is left in place.
     */
    public void migratePassword() {
        String password = prefs.getString("pass_word", "");
        if ("".equals(getUserPrefs().getString("pass_word", "")) && password != null && !"".equals(password)) {
            savePassword(password);
        }
    }

    /**
     * Null removes the entry. Example: "abc" is stored as "uribin=abc[euyiur", while a value that
     * already starts with "uribin=" is stored unchanged.
     */
    public void savePassword(String password) {
        SharedPreferences.Editor editor = getUserPrefs().edit();
        if (password == null) {
            editor.remove("pass_word");
        } else {
            // wrap the password in markers unless it is already wrapped
            String rp = !password.startsWith("uribin=") ? "uribin=" + password + "[euyiur" : password;
            editor.putString("pass_word", rp);
        }
        editor.apply();
    }

    /**
     * Reverses savePassword by dropping the 7-character prefix and the 7-character suffix, so
     * "uribin=abc[euyiur" gives "abc". A value without the prefix, including the empty default
     * when nothing is stored, is returned as it is.
     */
    public String getPassword() {
        String rp = getUserPrefs().getString("pass_word", "");
        // return the value without the markers
        return rp.startsWith("uribin=") ? rp.substring("uribin=".length(), rp.length() - "[euyiur".length()) : rp;
    }

    private void saveEmailValid(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("email_valid_boolean", value);
        editor.apply();
    }

    /**
     * Putting a null string removes a key, so this resets the email flag and removes the password
     * and the token. The user id and name stay, so loadAccount still returns an account
     * afterwards.
     */
    public void clearAccount() {
        saveEmailValid(false);
        savePassword(null);
        saveToken(null);
    }

    /**
     * Above API level 9 it opens the "user" file with MODE_MULTI_PROCESS so that writes from other
     * processes are reloaded; otherwise it uses MODE_PRIVATE. It needs the non-null context from
     * the constructor.
     */
    private SharedPreferences getUserPrefs() {
        LogUtil.debug("Brisato Payment Prences", "sdk int " + Build.VERSION.SDK_INT);
        return Build.VERSION.SDK_INT > 9 ? context.getSharedPreferences("user", Context.MODE_MULTI_PROCESS) : context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no username is stored. Otherwise the account gets the stored uid, or -1 if
     * none, and the stored token, or "" if none. The uid is read back from the decimal string that
     * saveAccountToDb writes.
     */
    public BrisatoAccount loadAccountFromDb() {
        String username = database.getValue("username", null);
        String uidStr = database.getValue("uid", null);
        String token = database.getValue("token", "");
        int uid = -1;
        if (uidStr != null) {
            uid = Integer.parseInt(uidStr);
        }
        BrisatoAccount account = null;
        if (username != null) {
            account = new BrisatoAccount(uid, username, token);
        }
        return account;
    }

    /**
     * A null account writes nothing. The uid is stored as its decimal string, and the password is
     * written only when non-empty, so an empty one keeps any password stored earlier.
     */
    public void saveAccountToDb(BrisatoAccount account, String password) {
        Log.e("PaymentPreferences", String.valueOf(account));
        if (account != null) {
            database.putValue("uid", account.getUserId() + "");
            database.putValue("username", account.getUsername());
            database.putValue("token", account.getAccessToken());
            if (!TextUtils.isEmpty(password)) {
                // wrap the password in markers unless it is already wrapped
                String rp = !password.startsWith("uribin=") ? "uribin=" + password + "[euyiur" : password;
                database.putValue("password", rp);
                Log.e("USER", "SAVE ACCOUNT in DB: " + account);
            }
        }
    }

    /**
     * Leaves uid and username in place, so loadAccountFromDb still returns an account, now with an
     * empty token.
     */
    public void clearDbCredentials() {
        database.removeValue("password");
        database.removeValue("token");
    }

    /**
     * Below API level 19 this is always false; otherwise it is the stored full_screen flag in the
     * "user" file, which defaults to true when unset.
     */
    public boolean isFullScreen() {
        if (DeviceUtils.getAndroidVersion() < 19) {
            return false;
        } else {
            return getUserPrefs().getBoolean("full_screen", true);
        }
    }
}
