/*
 * Runs the application's DatabaseManager through insert, query, update, delete and clear.
 */
package com.mibetia.shanlanec.database;

import static org.junit.Assert.assertEquals;

import com.mibetia.shanlanec.MyApplication;
import com.mibetia.shanlanec.model.Error;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private final DatabaseManager db = MyApplication.getInstance().databaseManager;

    /**
     * Fixed dates keep the ordering and the date cut below predictable.
     */
    private Error error(int type, String macStr, long date) {
        Error error = new Error(type, macStr);
        error.date = date;
        db.insert(error);
        return error;
    }

    @Test
    public void insertsQueriesUpdatesAndDeletes() {
        Error old = error(3, "AA", 1000);
        error(4, "BB", 2000);
        error(5, "AA", 3000);

        // A null or an empty address returns every row; an address only its own, the oldest first
        // here.
        assertEquals(3, db.query(null).size());
        assertEquals(3, db.query("").size());
        ArrayList<Error> byAddress = db.query("AA");
        assertEquals(2, byAddress.size());
        assertEquals(1000, byAddress.get(0).date);
        assertEquals(3, byAddress.get(0).type);

        old.type = 9;
        old.macStr = "BB";
        // The update finds the row although type and address changed, moving it from AA to BB.
        db.update(old);
        assertEquals(1, db.query("AA").size());
        assertEquals(9, db.query("BB").get(0).type);

        Error cut = new Error(0, null);
        cut.date = 2500;
        // Only the cut's date counts: rows dated 1000 and 2000, both before 2500, go, and the row
        // dated 3000 stays.
        db.delete(cut);
        assertEquals(1, db.query(null).size());
        assertEquals(3000, db.query(null).get(0).date);

        db.clear();
        assertEquals(0, db.query(null).size());
    }
}
