package com.mibetia.shanlanec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mibetia.shanlanec.MyApplication;
import com.mibetia.shanlanec.R;
import com.mibetia.shanlanec.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void launcherOpensTheScanScreen() throws Exception {
        Start.phone(true);
        Activity activity = Start.launch();
        assertTrue(activity instanceof ScanActivity);
        assertNotNull(MyApplication.getInstance().databaseManager);
        for (int id : new int[]{R.id.scan_cloud, R.id.scan_cloud_logo, R.id.connect_ble_device, R.id.scan_explain_text1,
                R.id.scan_explain_text2, R.id.scan_explain_text3, R.id.scan_explain_text4}) {
            assertNotNull(activity.findViewById(id));
        }
    }
}
