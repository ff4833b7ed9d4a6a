/*
 * Drives the control tab end to end: each test passes the scan and connect screens of TestApp with
 * a StandInVaporizer, then acts on the tab's views and checks what the screen shows and what the
 * vaporizer holds or received. Fields set on the vaporizer shape its next answer or status push,
 * and its commands list keeps the command bytes it got, in order. idle(ms) lets that much
 * scheduled time pass; Thread.sleep is used where a countdown needs real time.
 */
package com.mibetia.shanlanec.activity;

import static com.mibetia.shanlanec.stubs.Start.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mibetia.shanlanec.R;
import com.mibetia.shanlanec.TestApp;
import com.mibetia.shanlanec.sillyble.SingleonBle;
import com.mibetia.shanlanec.stubs.StandInVaporizer;
import com.mibetia.shanlanec.view.MySeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ControlTabTest {

    private final StandInVaporizer vaporizer = new StandInVaporizer();
    private TabBarActivity tabs;

    /**
     * Fills tabs for view and text; set any vaporizer field that the start-up answer must carry
     * before calling it.
     */
    private TabBarActivity connect() throws Exception {
        tabs = TestApp.connect(TestApp.scan(vaporizer));
        return tabs;
    }

    private <T extends View> T view(int id) {
        return tabs.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The label that MySeekBar draws over the bar. */
    private static String label(MySeekBar bar) throws Exception {
        // MySeekBar only draws the label on the canvas and has no getter, so its private textValue
        // is read by reflection.
        Field textValue = MySeekBar.class.getDeclaredField("textValue");
        textValue.setAccessible(true);
        return (String) textValue.get(bar);
    }

    /** The user presses the bar near its start, drags it to 60 % and lets go. */
    private static void drag(MySeekBar bar) {
        long now = SystemClock.uptimeMillis();
        // Touches run along the bar's middle; ending with ACTION_UP makes MySeekBar's
        // onStopTrackingTouch report progressChanged.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.1f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.6f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, bar.getWidth() * 0.6f, y, 0));
    }

    private void showsType(int type, int label, int text, int infoVisibility) throws Exception {
        // The device is asked for its info again, so the tab redraws from an answer carrying the
        // new type.
        vaporizer.atomizerType = type;
        SingleonBle.getInstance().manager.usingDevice.getDeviceInfo();
        idle(100);
        assertEquals(tabs.getString(label), label(view(R.id.seekbar_two)));
        assertEquals(tabs.getString(text), text(R.id.device_toast));
        assertEquals(infoVisibility, view(R.id.device_toast_im).getVisibility());
        // Of the types tried, only 120 locks the temperature bar.
        assertEquals(type != 120, view(R.id.seekbar_two).isEnabled());
    }

    @Test
    public void showsTheDeviceStatusForEachAtomizerType() throws Exception {
        // Set before connecting so the start-up answer carries it; a battery of 5 must read 0.
        vaporizer.battery = 5;
        connect();
        assertEquals("0", text(R.id.main_battery));
        // By the mappings the power and temperature tests check, progress 20 stands for (20 + 5) *
        // 100 = 2500 power and 110 for 110 + 90 = 200 degrees.
        assertEquals(20, ((MySeekBar) view(R.id.seekbar_one)).getProgress());
        assertEquals(110, ((MySeekBar) view(R.id.seekbar_two)).getProgress());
        showsType(20, R.string.smoking_type_eliquid, R.string.temp_control, View.INVISIBLE);
        showsType(50, R.string.smoking_type_cbd, R.string.temp_control, View.INVISIBLE);
        // Type 7 is no known type and gets the unknown label.
        showsType(7, R.string.smoking_type_unkown, R.string.temp_control, View.INVISIBLE);
        showsType(120, R.string.smoking_type_concentrates, R.string.pre_heat, View.VISIBLE);
    }

    /** Drags the bar; the device gets one set command and is asked back; returns the final progress. */
    private int dragSends(int barId, int set, int get) throws Exception {
        connect();
        MySeekBar bar = view(barId);
        int before = bar.getProgress();
        drag(bar);
        idle(100);
        // One set command only shows that the release sends a value, not each step of the drag;
        // the get command asks the device back.
        assertTrue(bar.getProgress() != before);
        assertEquals(1, Collections.frequency(vaporizer.commands, set));
        assertTrue(vaporizer.commands.contains(get));
        return bar.getProgress();
    }

    @Test
    public void powerBarSendsItsFinalProgressAndShowsTheAnswer() throws Exception {
        int progress = dragSends(R.id.seekbar_one, 0x3B, 0x3C);
        // A release at 55, for example, must leave (55 + 5) * 100 = 6000 on the device.
        assertEquals((progress + 5) * 100, vaporizer.power);
        vaporizer.power = 1000;
        vaporizer.pushStatus();
        idle(100);
        // A pushed power of 1000 moves the bar to 1000 / 100 - 5 = 5, and the set count staying at
        // one shows that a change from the device is not sent back.
        assertEquals(5, ((MySeekBar) view(R.id.seekbar_one)).getProgress());
        assertEquals(1, Collections.frequency(vaporizer.commands, 0x3B));
    }

    @Test
    public void temperatureBarSendsItsFinalProgressAndShowsTheAnswer() throws Exception {
        int progress = dragSends(R.id.seekbar_two, 0x37, 0x38);
        assertEquals(progress + 90, vaporizer.temp);
    }

    @Test
    public void temperatureSwitchEnablesAndDisablesTheTemperatureBar() throws Exception {
        // The switch toggles the bar's enabled state; while it is off, a drag must not reach the
        // device as set command 0x37.
        connect();
        MySeekBar bar = view(R.id.seekbar_two);
        assertTrue(bar.isEnabled());
        view(R.id.seekbar_switch).performClick();
        assertFalse(bar.isEnabled());
        drag(bar);
        idle(100);
        assertFalse(vaporizer.commands.contains(0x37));
        view(R.id.seekbar_switch).performClick();
        assertTrue(bar.isEnabled());
    }

    @Test
    public void preheatSwitchSendsPreheatAndCountsDownToItsEnd() throws Exception {
        vaporizer.atomizerType = 120;
        connect();
        view(R.id.seekbar_switch).performClick();
        idle(100);
        // Turning preheat on sends power 2500 with time 180 and hides the info icon while the
        // countdown runs.
        assertEquals(2500, vaporizer.preheatPower);
        assertEquals(180, vaporizer.preheatTime);
        assertEquals(View.INVISIBLE, view(R.id.device_toast_im).getVisibility());
        Thread.sleep(1200);
        idle(10);
        // The pattern accepts two neighbouring values so the check does not hang on exactly when
        // the ticks land.
        assertTrue(text(R.id.device_toast), text(R.id.device_toast).matches("Preheating 01:5[89]"));

        view(R.id.seekbar_switch).performClick();
        idle(100);
        assertEquals(0, vaporizer.preheatTime);
        assertEquals(tabs.getString(R.string.pre_heat), text(R.id.device_toast));
        assertEquals(View.VISIBLE, view(R.id.device_toast_im).getVisibility());

        // Setting MainFragment's private time to 1 by reflection ends the new countdown within the
        // next 1.1 s of real time instead of the full time.
        view(R.id.seekbar_switch).performClick();
        Thread.sleep(100);
        Field time = MainFragment.class.getDeclaredField("time");
        time.setAccessible(true);
        time.set(tabs.getSupportFragmentManager().findFragmentById(R.id.layFrame1), 1);
        Thread.sleep(1100);
        idle(10);
        // At its own end the countdown restores the preheat text, deselects the switch and clears
        // the device's isPreHeating.
        assertEquals(tabs.getString(R.string.pre_heat), text(R.id.device_toast));
        assertFalse(view(R.id.seekbar_switch).isSelected());
        assertFalse(SingleonBle.getInstance().manager.usingDevice.isPreHeating);

        // Again at once, while the ended countdown's last tick is still due.
        view(R.id.seekbar_switch).performClick();
        // The pending tick of the ended countdown must not clear the flag of the preheat just
        // started.
        assertTrue(SingleonBle.getInstance().manager.usingDevice.isPreHeating);
        view(R.id.seekbar_switch).performClick();
    }

    @Test
    public void preheatInfoButtonShowsItsDialog() throws Exception {
        // The info icon is only shown for type 120, so that type is set before connecting.
        vaporizer.atomizerType = 120;
        connect();
        view(R.id.device_toast_im).performClick();
        assertEquals(tabs.getString(R.string.pre_heat_toast_content),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
    }

    @Test
    public void statusPushUpdatesTheControlTab() throws Exception {
        connect();
        // Values set after connecting only reach the tab through pushStatus: power 3000 gives 3000
        // / 100 - 5 = 25 and temperature 210 gives 210 - 90 = 120.
        vaporizer.battery = 55;
        vaporizer.power = 3000;
        vaporizer.temp = 210;
        vaporizer.pushStatus();
        idle(100);
        assertEquals("55", text(R.id.main_battery));
        assertEquals(25, ((MySeekBar) view(R.id.seekbar_one)).getProgress());
        assertEquals(120, ((MySeekBar) view(R.id.seekbar_two)).getProgress());
    }

    @Test
    public void lostLinkShowsDotsThenReconnectsWhenTheDeviceIsSeen() throws Exception {
        connect();
        vaporizer.dropLink();
        idle(100);
        assertEquals("• • •", text(R.id.main_battery));
        // After the drop an LE scan callback is registered again, so the app is scanning for the
        // device.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // Battery 64 is set before advertising so that seeing it proves the reconnect's start-up
        // answer arrived; the push of 63 then shows that status still flows.
        vaporizer.battery = 64;
        vaporizer.commands.clear();
        vaporizer.advertise();
        idle(2000);
        assertTrue(vaporizer.isConnected());
        assertEquals("64", text(R.id.main_battery));
        vaporizer.battery = 63;
        vaporizer.pushStatus();
        idle(100);
        assertEquals("63", text(R.id.main_battery));
    }
}
