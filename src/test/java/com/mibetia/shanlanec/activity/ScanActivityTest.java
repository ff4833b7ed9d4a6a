/*
 * Checks the scan screen from launch to the connect button: which advertisements the scanner
 * takes, when scanning starts and stops, and how missing location permission or a powered-off
 * adapter hold the scan back until the user agrees. Start.phone sets whether the permission is
 * held and Start.launch opens the launcher activity. Scanning is seen through the LE scan
 * callbacks that Robolectric's adapter shadow records.
 */
package com.mibetia.shanlanec.activity;

import static com.mibetia.shanlanec.stubs.Start.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.mibetia.shanlanec.MyApplication;
import com.mibetia.shanlanec.R;
import com.mibetia.shanlanec.TestApp;
import com.mibetia.shanlanec.sillyble.SillyManager;
import com.mibetia.shanlanec.sillyble.SingleonBle;
import com.mibetia.shanlanec.stubs.StandInVaporizer;
import com.mibetia.shanlanec.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private final StandInVaporizer vaporizer = new StandInVaporizer();

    /**
     * One registered callback means a scan is running; an empty set means none is.
     */
    private static Set<BluetoothAdapter.LeScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
    }

    @Test
    public void launcherOpensTheScanScreen() throws Exception {
        Start.phone(true);
        Activity activity = Start.launch();
        assertTrue(activity instanceof ScanActivity);
        // The application's onCreate has made the error database before the first activity starts.
        assertNotNull(MyApplication.getInstance().databaseManager);
        for (int id : new int[]{R.id.scan_cloud, R.id.scan_cloud_logo, R.id.connect_ble_device, R.id.scan_explain_text1,
                R.id.scan_explain_text2, R.id.scan_explain_text3, R.id.scan_explain_text4}) {
            assertNotNull(activity.findViewById(id));
        }
    }

    @Test
    public void scanTakesTheDeviceAndShowsItsButtonAfterSevenSeconds() throws Exception {
        Start.phone(true);
        Activity activity = Start.launch();
        assertEquals(1, scans().size());
        vaporizer.advertise();
        // Within a second the device is taken, its name is on the button and the scan has stopped,
        // yet the button stays hidden until seven seconds have passed in all.
        idle(1000);
        TextView connect = activity.findViewById(R.id.connect_ble_device);
        assertEquals(StandInVaporizer.ADDRESS, SingleonBle.getInstance().manager.usingDevice.device.getAddress());
        assertEquals(vaporizer.name, connect.getText().toString());
        assertEquals(View.GONE, connect.getVisibility());
        assertTrue(scans().isEmpty());
        idle(6000);
        assertEquals(View.VISIBLE, connect.getVisibility());
    }

    @Test
    public void scanTakesTheDeviceWhoseNameTheButtonShows() throws Exception {
        Start.phone(true);
        Activity activity = Start.launch();
        // A second device with its own address and name sends the same advertisement bytes to
        // every registered callback.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:53:07");
        shadowOf(other).setName("Vapor 07");
        vaporizer.advertise();
        for (BluetoothAdapter.LeScanCallback callback : scans()) {
            callback.onLeScan(other, -50, vaporizer.advertisement());
        }
        idle(1000);
        // The button and the kept device must agree; here both are the second device heard.
        assertEquals("Vapor 07", ((TextView) activity.findViewById(R.id.connect_ble_device)).getText().toString());
        assertEquals(other.getAddress(), SingleonBle.getInstance().manager.usingDevice.device.getAddress());
    }

    @Test
    public void scanIgnoresAdvertisementsWithoutTheServiceOrTheCheck() throws Exception {
        Start.phone(true);
        Start.launch();
        // Each copy changes one byte of a valid advertisement; neither may be taken, even after
        // eight seconds, and the scan keeps running.
        byte[] otherService = vaporizer.advertisement();
        otherService[6] = 0x18;
        byte[] failsCheck = vaporizer.advertisement();
        failsCheck[9] = 1;
        vaporizer.advertise(otherService);
        vaporizer.advertise(failsCheck);
        idle(8000);
        assertNull(SingleonBle.getInstance().manager.usingDevice);
        assertTrue(SingleonBle.getInstance().manager.allDevices.isEmpty());
        assertEquals(1, scans().size());
    }

    @Test
    public void withoutLocationPermissionTheAppAsksThenScansOnGrant() throws Exception {
        Start.phone(false);
        Activity activity = Start.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The location request uses code 107 and no scan starts while the answer is pending.
        assertEquals(107, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));
        assertTrue(scans().isEmpty());

        // A refusal shows the toast from PermissionsManager and starts no scan; a later grant with
        // the same code starts exactly one.
        activity.onRequestPermissionsResult(107, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().contains("location permission"));
        assertTrue(scans().isEmpty());

        activity.onRequestPermissionsResult(107, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, scans().size());
    }

    @Test
    public void withBluetoothOffTheAppAsksThenScansOnOk() throws Exception {
        Start.phone(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        Activity activity = Start.launch();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(SillyManager.REQUEST_CODE, asked.requestCode);
        assertTrue(scans().isEmpty());

        // The adapter is turned on by the test itself before RESULT_OK arrives, as it would be
        // once the user agreed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, scans().size());
    }

    @Test
    public void connectButtonOpensTheTabsAndStartsTheDevice() throws Exception {
        TabBarActivity tabs = TestApp.connect(TestApp.scan(vaporizer));
        assertTrue(vaporizer.isConnected());
        assertEquals(Arrays.asList(0x34, 0x31, 0x36), vaporizer.commands);
        // Calendar.MONTH counts from 0 while the clock sent to the device holds the month at index
        // 1 counted from 1, hence the + 1.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, vaporizer.clock[1]);
        assertEquals("" + vaporizer.battery, ((TextView) tabs.findViewById(R.id.main_battery)).getText().toString());
    }
}
