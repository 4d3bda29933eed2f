/*
 * Opens the SQLite file brisato_payment.db and keeps one table, pref, made of key and text value
 * rows that the preference store and the content provider both read and write. onCreate builds the
 * table on a fresh install. onUpgrade replays each version step between the stored and the current
 * version, so installs from before version 13 also gain the table.
 */
package com.brisato.payment.gen.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PaymentDbHelper extends SQLiteOpenHelper
{
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs with the old
     * and new numbers, so any schema change for the new number needs its own case in the switch.
     */
    private static final int DATABASE_VERSION = 14;
    public PaymentDbHelper(Context context)
    {
        super(context, "brisato_payment.db", null, DATABASE_VERSION);
    }
    /**
     * Counts rows of sqlite_master whose type is table and whose name is the trimmed argument; a
     * null name, an empty result or any exception from the query all give false.
     */
    private static boolean tableExists(SQLiteDatabase db, String tableName)
    {
        if (tableName == null)
        {
            return false;
        }
        int count = 0;
        try
        {
            Cursor cursor = db
                    .rawQuery(
                            "select count(*) as c from Sqlite_master  where type ='table' and name ='"
                                + tableName.trim() + "' ", null);
            if (cursor.moveToNext())
            {
                count = cursor.getInt(0);
                if (count > 0)
                {
                    return true;
                }
            }
        } catch (Exception e)
        {
        }
        return false;
    }

    
    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        if (!tableExists(db, "pref"))
        {
            db.execSQL("DROP TABLE IF EXISTS pref");
            db.execSQL("Create table pref"
                            + "(id integer primary key autoincrement,"
                            + "save_key text,"
                            + "save_value text"
                            + ");");
        }
    }
    
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Steps one version at a time, so an install at 12 moving to 14 runs step 13 and then step
        // 14; only step 13 does work, and every other number falls to default.
        for (int version = oldVersion + 1; version <= newVersion; version++)
        {
            switch (version)
            {
            case 13:
                if (!tableExists(db, "pref"))
                {
                    db.execSQL("Create table pref"
                            + "(id integer primary key autoincrement,"
                            + "save_key text,"
                            + "save_value text"
                            + ");");
                }
                break;
            default:
                break;
            }
        }    
    }
}
