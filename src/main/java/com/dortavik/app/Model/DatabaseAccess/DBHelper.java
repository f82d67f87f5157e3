/*
 * Creates the schema when the database is first made, switches on foreign key checks each time a
 * writable connection opens, and upgrades older databases by replaying the ALTER strings.
 */
package com.dortavik.app.Model.DatabaseAccess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "DortaVik" at DB_VERSION and builds or upgrades the schema from DBConstants.
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        super(context, DBConstants.DB_NAME, null, DBConstants.DB_VERSION );
    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite leaves foreign key enforcement off by default and the setting applies per
        // connection, so it is set on every open; read-only connections are skipped.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys = ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBConstants.CREATE_BOOK_DETAIL_TABLE);
        db.execSQL(DBConstants.CREATE_CHAPTER_DETAIL_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 4 get the summary table dropped and all seven column
        // additions, eight statements in total. A version 4 database runs only the four book-table
        // additions.
        if(oldVersion < 4){
            db.execSQL(DBConstants.DROP_SUMMARY_TABLE_v4);
            db.execSQL(DBConstants.ALTER_CHAPTER_TABLE_V4_1);
            db.execSQL(DBConstants.ALTER_CHAPTER_TABLE_V4_2);
            db.execSQL(DBConstants.ALTER_CHAPTER_TABLE_V4_3);
            db.execSQL(DBConstants.ALTER_BOOK_DETAILS_TABLE_V5_1);
            db.execSQL(DBConstants.ALTER_BOOK_DETAILS_TABLE_V5_2);
            db.execSQL(DBConstants.ALTER_BOOK_DETAILS_TABLE_V5_3);
            db.execSQL(DBConstants.ALTER_BOOK_DETAILS_TABLE_V5_4);

        } else {
            if(oldVersion == 4){
                db.execSQL(DBConstants.ALTER_BOOK_DETAILS_TABLE_V5_1);
                db.execSQL(DBConstants.ALTER_BOOK_DETAILS_TABLE_V5_2);
                db.execSQL(DBConstants.ALTER_BOOK_DETAILS_TABLE_V5_3);
                db.execSQL(DBConstants.ALTER_BOOK_DETAILS_TABLE_V5_4);
            }
        }
    }
}
