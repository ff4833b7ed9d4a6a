package com.mibetia.shanlanec;

import static com.mibetia.shanlanec.stubs.Start.idle;
import static org.robolectric.Shadows.shadowOf;

import com.mibetia.shanlanec.activity.ScanActivity;
import com.mibetia.shanlanec.activity.TabBarActivity;
import com.mibetia.shanlanec.stubs.Start;
import com.mibetia.shanlanec.stubs.StandInVaporizer;

import org.robolectric.Robolectric;

/** The user's way in, shared by the tests: the scan screen that found the stand-in, then the tab screen. */
public class TestApp {

    public static ScanActivity scan(StandInVaporizer vaporizer) throws Exception {
        Start.phone(true);
        ScanActivity activity = (ScanActivity) Start.launch();
        vaporizer.advertise();
        idle(7000);
        return activity;
    }

    /** Taps the connect button; returns the tab screen once the device's start-up sequence is answered. */
    public static TabBarActivity connect(ScanActivity scan) {
        scan.findViewById(R.id.connect_ble_device).performClick();
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class,
                shadowOf(scan).getNextStartedActivity()).setup().get();
        idle(2000);
        return tabs;
    }
}
