/*
 * Exposes the same pref table to other components through a ContentProvider, opening the shared
 * helper's writable database in onCreate and keeping it for every later call. Every operation acts
 * on pref whatever the URI is, and the caller's selection goes straight to SQLite. The URI only
 * decides getType's answer and which observers hear of a change. Writes call notifyChange after
 * the database call, and query registers the URI on its cursor so those notifications reach it.
 */
package com.brisato.payment.gen.manager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.brisato.payment.gen.util.LogUtil;

public class PaymentProvider extends ContentProvider
{
    private PaymentDbHelper dbHelper;
    private SQLiteDatabase database;
    
    private static Uri    CONTENT_URI = Uri
                                               .parse("content://com.brisato.providers.PreferencesProvider/pref/#");
    /**
     * Only this authority with the path pref/ followed by a number matches, giving code 2; any
     * other URI gives NO_MATCH.
     */
    private static final UriMatcher uriMatcher;
    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.brisato.providers.PreferencesProvider", "pref/#",
                2);
    }
    public PaymentProvider()
    {
        super();
    }
          
    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        int count = database.delete("pref", where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
        
    @Override
    public String getType(Uri uri)
    {
        switch (uriMatcher.match(uri))
        {
            case 2:
            return "vnd.android.cursor.dir/pref";
            default:
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        LogUtil.error("USER", "MATCH: "+uriMatcher.match(uri)+" uri: "+uri);
        // The row is inserted whether or not the URI matched; the match result above is only
        // logged.
        long rowId = database.insert("pref", null, values);      
        // A rowId of -1 means SQLite refused the row, and that is reported as an
        // IllegalArgumentException rather than as a null Uri.
        if (rowId > 0)
        {
            Uri insertUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        throw new IllegalArgumentException("unknown uri: " + uri);
    }
       
    @Override
    public boolean onCreate()
    {
        dbHelper = new PaymentDbHelper(getContext());
        database = dbHelper.getWritableDatabase();
        
        // Returning false here tells the platform that the provider failed to start.
        return database != null;
    }
      
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("pref");
        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }
       
    @Override
    public int update(Uri uri, ContentValues values, String where,
        String[] whereArgs)
    {
        int count = database.update("pref", values, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
