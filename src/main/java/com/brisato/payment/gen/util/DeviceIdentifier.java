/*
 * Produces a device identifier by trying sources in turn until one passes its length or value
 * check: the telephony device id, DeviceIdHelper's OpenUDID, Build.SERIAL, ANDROID_ID and finally
 * a random UUID. The method is synchronized, so the cached UUID is created once per process and
 * every later fallback returns the same string.
 */
package com.brisato.payment.gen.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdentifier
{
    /**
     * Cached only for the life of the process; a new process draws a new UUID.
     */
    private static UUID uuid = null;

    public static synchronized String getDeviceId(final Context context)
    {
        String uniqueId = null;
        String constantId = null;
        try
        {
            try
            {
                constantId = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (SecurityException e)
            {
                // no phone state for this app: the sources below give the id
            }
            // A telephony id shorter than five characters is ignored, while the OpenUDID checked
            // next must be longer than five.
            if (constantId == null || constantId.length() < 5)
            {
                DeviceIdHelper.initialize(context);
                if (DeviceIdHelper.isInitialized())
                {
                    constantId = DeviceIdHelper.getOpenUDID();
                }
                if (constantId == null||constantId.length()<=5)
                {
                    constantId = Build.SERIAL;
                    // A serial is kept only if it has at least eight characters and is neither the
                    // platform's unknown marker nor the text "null"; a kept serial falls through
                    // to the return at the end.
                    if (constantId == null
                            || TextUtils.isEmpty(constantId)
                            || TextUtils.equals(Build.UNKNOWN, constantId)
                            || TextUtils.equals("null", constantId)
                            || constantId.length()<=7) {
                        constantId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        // One fixed ANDROID_ID value is excluded, along with null and values
                        // shorter than five characters.
                        if (constantId != null&&!"9774d56d682e549c".equals(constantId)&&constantId.length() >= 5)
                        {
                            return constantId;
                        }
                        if (uuid == null)
                        {
                            uuid = UUID.randomUUID();
                        }
                        if (uuid!=null)
                        {
                            constantId = uuid.toString();
                            return constantId;
                        }
                    }   
                }
            }
            uniqueId = constantId;
        } catch (Exception e)
        {
            // Any other exception returns whichever id had been found so far, which may be null.
            uniqueId = constantId;
            e.printStackTrace();
        }
        return uniqueId;

    }
}
