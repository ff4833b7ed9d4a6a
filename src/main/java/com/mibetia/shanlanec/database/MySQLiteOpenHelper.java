/*
 * Creates and versions the local database that holds fault records in one smoking_error table with
 * date, address and type columns; an upgrade drops that table and recreates it empty.
 */
package com.mibetia.shanlanec.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper
{

    public static final String DBNAME = "android.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which
     * discards all stored records.
     */
    public static final int VERSION = 2;

    private static final String CREATETABLE = "create table smoking_error(date int, macStr string, type int)";

    public MySQLiteOpenHelper(Context context)
    {
        super(context, DBNAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATETABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        deleteDB(db);
        onCreate(db);
    }

    private void deleteDB(SQLiteDatabase db)
    {
        db.execSQL("drop table if exists smoking_error");
    }

}
