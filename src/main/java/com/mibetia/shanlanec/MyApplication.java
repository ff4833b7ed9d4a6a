/*
 * Keeps one process-wide reference to the application, set in onCreate, with the DatabaseManager
 * made there and a list of activities that callers register and later finish through it.
 */
package com.mibetia.shanlanec;

import android.app.Activity;
import android.app.Application;

import com.mibetia.shanlanec.database.DatabaseManager;

import java.util.ArrayList;

/**
 * Holds the error database for the whole app and the activities that are open.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public DatabaseManager databaseManager;

    private ArrayList<Activity> activities = new ArrayList<>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        databaseManager = new DatabaseManager(getApplicationContext());
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void finishActivity(Activity activity) {
        activities.remove(activity);
        // Finish is called only if the activity is not already finishing, so an activity closing
        // itself can still be dropped here.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
