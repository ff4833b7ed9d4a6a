/*
 * Exercises the settings tab after connecting: switching between the two tab frames, the name
 * editor, the child lock and stealth switches with their dialogs, the stored error count and
 * quitting back to scanning. Each test connects through TestApp and taps the settings tab; click
 * and answer idle 100 ms after each tap so the StandInVaporizer's replies reach the screen before
 * the next assertion.
 */
package com.mibetia.shanlanec.activity;

import static com.mibetia.shanlanec.stubs.Start.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetia.shanlanec.MyApplication;
import com.mibetia.shanlanec.R;
import com.mibetia.shanlanec.TestApp;
import com.mibetia.shanlanec.sillyble.SingleonBle;
import com.mibetia.shanlanec.stubs.StandInVaporizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    private final StandInVaporizer vaporizer = new StandInVaporizer();
    /**
     * Kept so the quit test can check that this same scan screen finds the device again.
     */
    private ScanActivity scan;
    private TabBarActivity tabs;

    private void connect() throws Exception {
        scan = TestApp.scan(vaporizer);
        tabs = TestApp.connect(scan);
        // Every test starts on the settings tab, which is why the frame test first sees layFrame2
        // shown.
        tabs.findViewById(R.id.main_tabbar_setting).performClick();
    }

    private void click(int id) {
        tabs.findViewById(id).performClick();
        idle(100);
    }

    /**
     * Robolectric's record of the last shown dialog; after a tap that shows nothing new it still
     * returns the older one, which the identity check in asksBeforeTurningOn relies on.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void answer(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle(100);
    }

    private int bottomColor() {
        // The bottom bar's ColorDrawable colour tells which tab is active.
        return ((ColorDrawable) tabs.findViewById(R.id.avtivity_bottom_button_ll).getBackground()).getColor();
    }

    @Test
    public void tabButtonsSwitchFramesAndBackIsConsumed() throws Exception {
        connect();
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.layFrame2).getVisibility());
        assertEquals(View.INVISIBLE, tabs.findViewById(R.id.layFrame1).getVisibility());
        assertTrue(tabs.findViewById(R.id.main_tabbar_setting).isSelected());
        assertEquals(tabs.getColor(R.color.theme_clear), bottomColor());

        click(R.id.main_tabbar_control);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.layFrame1).getVisibility());
        assertEquals(View.INVISIBLE, tabs.findViewById(R.id.layFrame2).getVisibility());
        assertFalse(tabs.findViewById(R.id.main_tabbar_setting).isSelected());
        assertEquals(tabs.getColor(R.color.seekbar_background), bottomColor());

        // A full back press is dispatched; the tab screen consumes it and stays open.
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tabs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(tabs.isFinishing());
    }

    @Test
    public void showsTheDeviceSettings() throws Exception {
        // Set before connecting so the start-up settings show the lock on, while stealth, left
        // unset, must show off.
        vaporizer.lock = true;
        connect();
        assertEquals(vaporizer.name, ((EditText) tabs.findViewById(R.id.setting_edit_text)).getText().toString());
        assertTrue(tabs.findViewById(R.id.setting_switch_lock).isSelected());
        assertFalse(tabs.findViewById(R.id.setting_switch_mode).isSelected());
        assertEquals(View.INVISIBLE, tabs.findViewById(R.id.setting_error).getVisibility());
    }

    @Test
    public void renameReachesTheDeviceAndTooLongStaysEditable() throws Exception {
        connect();
        EditText name = tabs.findViewById(R.id.setting_edit_text);
        assertFalse(name.isEnabled());
        // The field is read-only until the edit button is tapped; the second tap sends the name
        // and locks the field again.
        click(R.id.setting_btn_edit);
        assertTrue(name.isEnabled());
        name.setText("Evening");
        click(R.id.setting_btn_edit);
        assertEquals("Evening", vaporizer.name);
        assertFalse(name.isEnabled());
        assertTrue(vaporizer.commands.contains(0x36));

        click(R.id.setting_btn_edit);
        // Sixteen characters are refused with a toast while seven were accepted, so the limit lies
        // between; the field stays editable and the device keeps its name.
        name.setText("Sixteen bytes!!!");
        click(R.id.setting_btn_edit);
        assertEquals("The name is too long!", ShadowToast.getTextOfLatestToast());
        assertTrue(name.isEnabled());
        assertEquals("Evening", vaporizer.name);
    }

    /** Turning on asks first (cancel changes nothing), turning off is at once, explaining only shows. */
    private void asksBeforeTurningOn(int switchId, int explainId, BooleanSupplier device) throws Exception {
        connect();
        View button = tabs.findViewById(switchId);
        // Turning on shows a dialog first; cancelling leaves both the switch and the device off.
        click(switchId);
        answer(dialog(), R.id.dialog_cancel);
        assertFalse(button.isSelected());
        assertFalse(device.getAsBoolean());

        click(switchId);
        answer(dialog(), R.id.dialog_confirm);
        assertTrue(button.isSelected());
        assertTrue(device.getAsBoolean());

        // Turning off must show no new dialog, checked by the latest dialog staying the same
        // object.
        Dialog asked = dialog();
        click(switchId);
        assertTrue(asked == dialog());
        assertFalse(button.isSelected());
        assertFalse(device.getAsBoolean());

        // The explain button opens a dialog without confirm; closing it dismisses it and leaves
        // the switch alone.
        click(explainId);
        assertEquals(View.GONE, dialog().findViewById(R.id.dialog_confirm).getVisibility());
        answer(dialog(), R.id.dialog_cancel);
        assertFalse(dialog().isShowing());
        assertFalse(button.isSelected());
    }

    @Test
    public void childLockAsksBeforeTurningOn() throws Exception {
        // The supplier reads the vaporizer's field at each call, so it sees changes made after the
        // lambda was built.
        asksBeforeTurningOn(R.id.setting_switch_lock, R.id.setting_lock_explain, () -> vaporizer.lock);
    }

    @Test
    public void stealthModeAsksBeforeTurningOn() throws Exception {
        asksBeforeTurningOn(R.id.setting_switch_mode, R.id.setting_model_explain, () -> vaporizer.stealth);
    }

    @Test
    public void errorPushIsStoredCountedAndCleared() throws Exception {
        connect();
        // An error of type 3 from the device shows a count of 1 and is stored under the device's
        // address.
        vaporizer.pushError(3);
        idle(100);
        TextView count = tabs.findViewById(R.id.setting_error);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());
        assertEquals(3, MyApplication.getInstance().databaseManager.query(StandInVaporizer.ADDRESS).get(0).type);

        // Lets at least 2 ms pass after the error was stored, so the clear happens at a later
        // millisecond.
        Thread.sleep(2);
        click(R.id.setting_error);
        answer(dialog(), R.id.dialog_confirm);
        assertEquals(View.INVISIBLE, count.getVisibility());
        // Confirming clears the count and every stored error, for all addresses.
        assertTrue(MyApplication.getInstance().databaseManager.query(null).isEmpty());
    }

    @Test
    public void quitDisconnectsClosesTheTabsAndScansAgain() throws Exception {
        connect();
        click(R.id.setting_quit);
        click(R.id.setting_quit);
        assertFalse(vaporizer.isConnected());
        assertTrue(tabs.isFinishing());
        assertNull(SingleonBle.getInstance().manager.usingDevice);

        // After quitting, the same scan screen scans again: a device advertised a second later is
        // taken and, after the seven-second wait, its button shows.
        idle(1000);
        vaporizer.advertise();
        idle(7000);
        assertEquals(StandInVaporizer.ADDRESS, SingleonBle.getInstance().manager.usingDevice.device.getAddress());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.connect_ble_device).getVisibility());
    }
}
