/*
 * Stores device fault records in the smoking_error table through MySQLiteOpenHelper. Each write
 * method opens a writable database, runs one statement inside a transaction, returns 1 on success
 * or 0 if the statement throws, and closes the database. query reads rows back into Error objects.
 * No handle is kept between calls, so the methods need no particular call order.
 */
package com.mibetia.shanlanec.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mibetia.shanlanec.model.Error;

import java.util.ArrayList;
import java.util.Date;

public class DatabaseManager
{
    private MySQLiteOpenHelper dbHelper;

    public DatabaseManager(Context context)
    {
        dbHelper = new MySQLiteOpenHelper(context);
    }

    public int insert(Error error)
    {
        int success = 1;
        Log.e("SQLite", "----insert----");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // The positional values(?, ?, ?) relies on the table's column order (date, macStr,
            // type) from the helper's create statement; if either side is reordered, values land
            // in the wrong columns.
            db.execSQL("insert into " + Error.TABLENAME + " values(?, ?, ?)", new Object[]{error.date, error.macStr, error.type});
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            // The finally block ends the transaction without setTransactionSuccessful having run,
            // so the failed insert is rolled back before 0 is returned.
            return 0;
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
        return success;
    }

    public int delete(Error error)
    {
        int success = 1;
        Log.e("SQLite", "----delete----");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // Removes every row stamped strictly earlier than the given record's date; that record
            // and later ones stay. Example: a record with date 5000 deletes rows dated 4999 and
            // below.
            db.execSQL("delete from smoking_error where date < ?", new Object[]{error.date});
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            return 0;
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
        return success;
    }

    public int clear()
    {
        int success = 1;
        Log.e("SQLite", "----delete----");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // The cutoff is the current time in milliseconds, so all rows stamped before this call
            // are removed.
            db.execSQL("delete from smoking_error where date < ?", new Object[]{new Date().getTime()});
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            return 0;
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
        return success;
    }

    public int update(Error error)
    {
        int success = 1;
        Log.e("SQLite", "----update----");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try
        {
            // Rows are matched by their millisecond date, so date serves as the key; every row
            // sharing that date gets the new type and address.
            db.execSQL("update " + Error.TABLENAME + " set type=?, macStr=? where date=?", new Object[]{error.type, error.macStr, error.date});
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            return 0;
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
        return success;
    }

    public ArrayList<Error> query(String macStr)
    {
        Log.e("SQLite", "----query----");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<Error> list = new ArrayList<Error>();
        Cursor cursor;
        // A null or empty address returns every stored record; otherwise only the rows for that
        // address are returned.
        if (macStr == null || macStr.equals(""))
            cursor = db.rawQuery("select * from " + Error.TABLENAME, null);
        else
            cursor = db.rawQuery("select * from " + Error.TABLENAME + " where macStr=?", new String[]{macStr});

        while (cursor.moveToNext())
        {
            // The Error constructor stamps the current time, so the stored date is copied in right
            // after to keep the row's original timestamp.
            Error err = new Error(cursor.getInt(cursor.getColumnIndex("type")), cursor.getString(cursor.getColumnIndex("macStr")));
            err.date = cursor.getLong(cursor.getColumnIndex("date"));
            list.add(err);
        }
        cursor.close();
        db.close();
        if (list.size() == 0)
            Log.e("SQLite", "");
        return list;
    }
}
