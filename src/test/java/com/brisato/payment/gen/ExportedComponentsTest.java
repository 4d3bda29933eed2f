/*
 * Uses the SDK's exported provider and UDID service the way an outside app would. The provider
 * test goes through ContentResolver on the pref table that PaymentPreferences writes. The service
 * test resolves the OpenUDID intent through PackageManager, binds the service and makes a raw
 * binder call. Both tests use the Robolectric application, so both components are found through
 * the app's manifest.
 */
package com.brisato.payment.gen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;

import com.brisato.payment.gen.manager.PaymentPreferences;
import com.brisato.payment.gen.util.DeviceIdHelper;
import com.brisato.payment.gen.util.OpenUDID_service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The provider and the id service, called the way another app calls them. */
@RunWith(RobolectricTestRunner.class)
public class ExportedComponentsTest {

    private static final Uri PREFS = Uri.parse("content://com.brisato.providers.PreferencesProvider/pref");

    @Test
    public void providerReadsAndWritesThePrefTableTheSdkKeeps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The uid row is written through the SDK's own class, so the provider has to read what the
        // SDK stores. It is the first row, so the later insert becomes row 2.
        new PaymentPreferences(app).putValue("uid", "42");
        ContentResolver resolver = app.getContentResolver();

        Cursor cursor = resolver.query(PREFS, new String[] {"save_value"}, "save_key=?", new String[] {"uid"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("42", cursor.getString(0));
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("save_key", "token");
        values.put("save_value", "t1");
        Uri row = resolver.insert(PREFS, values);
        // The returned URI is the table URI plus the new row id: the uid row came first, so the
        // token row is 2.
        assertEquals(PREFS + "/2", row.toString());
        // Even for a single row's URI, the provider answers the directory type.
        assertEquals("vnd.android.cursor.dir/pref", resolver.getType(row));

        values.put("save_value", "t2");
        // Exactly one row matches save_key token, so update and delete each report 1. The updated
        // value is also seen by a new PaymentPreferences reading the same store.
        assertEquals(1, resolver.update(PREFS, values, "save_key=?", new String[] {"token"}));
        assertEquals("t2", new PaymentPreferences(app).getValue("token", null));
        assertEquals(1, resolver.delete(PREFS, "save_key=?", new String[] {"token"}));
        // Only the uid row remains after the delete.
        assertEquals(1, resolver.query(PREFS, null, null, null, null).getCount());
    }

    @Test
    public void udidServiceAnswersAPeerWithTheStoredId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("org.OpenUDID.GETUDID");
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        assertEquals(1, found.size());
        assertEquals(OpenUDID_service.class.getName(), found.get(0).serviceInfo.name);
        assertTrue(found.get(0).serviceInfo.exported);

        // a new process: no id left in memory by earlier tests' applications
        ReflectionHelpers.setStaticField(DeviceIdHelper.class, "openUDID", null);
        // With the static id cleared, initialize has to produce it again for this application
        // before the service can answer with it.
        DeviceIdHelper.initialize(app);
        IBinder binder = Robolectric.buildService(OpenUDID_service.class, intent).create().get().onBind(intent);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The service writes this int back ahead of the id, so the reply is read as an int, then a
        // string.
        data.writeInt(7);
        assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        // The reply is read from its start, because transact leaves its position after the written
        // data.
        reply.setDataPosition(0);
        assertEquals(7, reply.readInt());
        String id = reply.readString();
        assertEquals(DeviceIdHelper.getOpenUDID(), id);
        assertFalse(id.isEmpty());
    }
}
