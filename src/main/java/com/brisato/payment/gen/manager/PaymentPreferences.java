/*
 * Offers a key-to-text store on the pref table, opening a writable database once in the
 * constructor and holding it until close. putValue reads the current value through getValue to
 * choose between insert, update and delete, so a key written only through this class occupies at
 * most one row.
 */
package com.brisato.payment.gen.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class PaymentPreferences
{
    private PaymentDbHelper dbHelper;
    private SQLiteDatabase database;
    public PaymentPreferences(Context context)
    {
        dbHelper = new PaymentDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }
    /**
     * Deletes every row with this key and reports whether at least one row went.
     */
    public final boolean removeValue(String key)
    {
        int deletedRows = 0;
        deletedRows += database.delete("pref",
                "save_key=?", new String[] 
                {
                    key
                });
        if (deletedRows > 0)
        {
            return true;
        }
        return false;
    }
    /**
     * A null value means remove: for an absent key it returns true with nothing written, and for a
     * present key it returns whether the delete removed a row. A null key is rejected with false
     * before any query runs.
     */
    public final boolean putValue(String key, String value)
    {
        if (key == null)
            return false;
        ContentValues values;
        String oldValue = getValue(key, null);
        if (oldValue == null)
        {
            if (value == null)
                return true;
            else
            {
                values = new ContentValues();
                values.put("save_key", key);
                values.put("save_value", value);
                database.insert("pref", null, values);
                return true;
            }
        } else
        {
            if (value == null)
                return removeValue(key);
            else
            {
                values = new ContentValues();
                values.put("save_key", key);
                values.put("save_value", value);
                database.update("pref", values,
                        "save_key=?", new String[] { key });
                return true;
            }
        }
    }
    /**
     * Leaves database null afterwards, so the other methods must not be called on this instance
     * once it is closed.
     */
    public final void close()
    {
        if (database != null)
        {
            database.close();
            database = null;
        }
    }
    /**
     * Reads only the first matching row; a missing key, a stored null or an exception while
     * reading all give defValue, and the cursor is closed in every case.
     */
    public final String getValue(String key, String defValue)
    {
        Cursor cursor = database
        .rawQuery(
                "SELECT save_value FROM pref WHERE save_key=? ",new String[]
                { key });
        String value = null;
        try
        {
            if (cursor.moveToNext())
            {
                value = cursor.getString(0);
            }
        } catch (Exception e)
        {
        } finally
        {
            cursor.close();
        }
        return value == null ? defValue : value;
    }
}
