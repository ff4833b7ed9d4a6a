/*
 * Runs a scan of fixed duration on its own SillyManager: the listener hears the start, the device
 * and then a time-out, and the device heard is connected only once the scan times out.
 */
package com.mibetia.shanlanec.sillyble;

import static com.mibetia.shanlanec.stubs.Start.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.mibetia.shanlanec.stubs.StandInVaporizer;
import com.mibetia.shanlanec.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SillyManagerTest {

    @Test
    public void scanTimeOutReportsAndConnectsTheFirstNamedDevice() {
        Start.phone(true);
        StandInVaporizer vaporizer = new StandInVaporizer();
        SillyManager manager = new SillyManager(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        manager.setBleScanListener(new SillyManager.BLEScanListener() {
            @Override
            public void bleScanListener(BluetoothDevice device, int rssi, byte[] scanRecord) {
                heard.add(device.getAddress());
            }

            @Override
            public void bleStartScan() {
                heard.add("start");
            }

            @Override
            public void bleStopScan() {
            }

            @Override
            public void bleTimeOutScan() {
                heard.add("time-out");
            }
        });
        // With a 1000 ms scan, at 900 ms nothing has timed out or connected; 200 ms later, past
        // the duration, both have happened.
        manager.scanDuration = 1000;
        manager.scan(true);
        vaporizer.advertise();
        idle(900);
        assertFalse(heard.contains("time-out"));
        assertFalse(vaporizer.isConnected());

        idle(200);
        // bleStopScan records nothing, so the list holds only the start, the one address heard and
        // the time-out, in that order; no scan callback is left on the adapter.
        assertEquals(List.of("start", StandInVaporizer.ADDRESS, "time-out"), heard);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(vaporizer.isConnected());
    }
}
