/*
 * Creates the SQLite file for the call history at version 1, with a single call_logs table.
 */
package com.pritelor.TpSmart;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The call history: one call_logs row per call, written by CallActivity.
 */
public class CallLogDatabase extends SQLiteOpenHelper {

    public CallLogDatabase(Context context) {
        super(context, "call_logs.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id values from being reused after deletes. date_time and duration
        // are stored as text, not as numbers.
        db.execSQL("CREATE TABLE call_logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, "
                + "date_time TEXT, call_type INTEGER, duration TEXT, thumbnail_uri TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
