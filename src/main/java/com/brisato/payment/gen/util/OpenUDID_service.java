/*
 * Bound service that hands out the OpenUDID saved in this app's private openudid_prefs file. Every
 * transaction, whatever its code, reads an int from the request and writes it back to the reply.
 * It then writes the stored string, or null when none is saved, and reports success.
 */
package com.brisato.payment.gen.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public class OpenUDID_service extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        final OpenUDID_service service = this;
        return new Binder()
        {
            @Override
            public final boolean onTransact(int code, Parcel data,
                    Parcel reply, int flags)
            {
                SharedPreferences preferences = service.getSharedPreferences(
                        "openudid_prefs",
                        Context.MODE_PRIVATE);
                int my_id = data.readInt();
                reply.writeInt(my_id);
                reply.writeString(preferences.getString(
                        "openudid", null));
                return true;
            }
        };
    }
}
