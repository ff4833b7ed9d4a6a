/*
 * Settings screen for the BLE device held in SingleonBle's manager.usingDevice, covering renaming,
 * child-lock and stealth-mode switches, clearing stored error records, and disconnecting. Every
 * button click goes through the one onClick switch. Switching a feature on first shows a
 * confirmation dialog from Utils.displayDialog and acts only in that dialog's click callback;
 * switching it off acts at once. A receiver registered in onCreate repaints the widgets on each
 * SillyDevice.DEVICE_DATA_UPDATE broadcast, reading the device's lock, hide and name fields and
 * its error count from the database. That repaint uses the views bound in onCreateView, so it
 * relies on the view having been created.
 */
package com.mibetia.shanlanec.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mibetia.shanlanec.MyApplication;
import com.mibetia.shanlanec.R;
import com.mibetia.shanlanec.sillyble.SillyDevice;
import com.mibetia.shanlanec.sillyble.SingleonBle;
import com.mibetia.shanlanec.tools.Utils;
import com.mibetia.shanlanec.view.MyDialog;

import java.util.ArrayList;

public class SettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Key for the string that newInstance stores; onCreate only checks that some arguments exist,
     * so only instances built through newInstance register the receiver.
     */
    private static final String ARG_PARAM1 = "param1";

    private EditText nameEditText;
    private ImageButton editImageButton, lockImageButton, lockExplainButton, modeImageButton, modeExplainButton;
    private TextView errorTextView, quitTextView;
    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private ReceiveBroadCast receiveBroadCast;

    public SettingFragment() {
        // Required empty public constructor
    }

    /**
     * @param param1 Parameter 1.
     * @return A new instance of fragment SettingFragment.
     */
    public static SettingFragment newInstance(String param1) {
        // The argument string is never read back; its only effect is to make getArguments
        // non-null.
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration made in onCreate.
        getContext().unregisterReceiver(receiveBroadCast);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is gated on the arguments bundle being present.
        if (getArguments() != null) {
            receiveBroadCast = new ReceiveBroadCast();
            IntentFilter filter = new IntentFilter();
            filter.addAction(SillyDevice.DEVICE_DATA_UPDATE);
            getContext().registerReceiver(receiveBroadCast, filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        nameEditText = rootView.findViewById(R.id.setting_edit_text);

        editImageButton = rootView.findViewById(R.id.setting_btn_edit);
        lockImageButton = rootView.findViewById(R.id.setting_switch_lock);
        lockExplainButton = rootView.findViewById(R.id.setting_lock_explain);
        modeImageButton = rootView.findViewById(R.id.setting_switch_mode);
        modeExplainButton = rootView.findViewById(R.id.setting_model_explain);
        errorTextView = rootView.findViewById(R.id.setting_error);
        quitTextView = rootView.findViewById(R.id.setting_quit);

        // All seven widgets share this fragment as listener and are told apart by view id in
        // onClick.
        editImageButton.setOnClickListener(this);
        lockImageButton.setOnClickListener(this);
        lockExplainButton.setOnClickListener(this);
        modeImageButton.setOnClickListener(this);
        modeExplainButton.setOnClickListener(this);
        errorTextView.setOnClickListener(this);
        quitTextView.setOnClickListener(this);
        return rootView;
    }

    public void onAttach(Context c) {
        super.onAttach(c);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The button's selected state mirrors whether the name field is editable. Pressing
            // while editing tries to save: if setDeviceName returns false, a toast is shown and
            // the field stays editable. With no device connected, nothing is sent and editing
            // simply ends. Pressing while not editing just enables the field.
            case R.id.setting_btn_edit:
                if (nameEditText.isEnabled()) {
                    if (SingleonBle.getInstance().manager.usingDevice != null) {
                        if (!SingleonBle.getInstance().manager.usingDevice.setDeviceName(nameEditText.getText().toString())) {
                            Toast.makeText(getActivity(), "The name is too long!", Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    editImageButton.setSelected(!editImageButton.isSelected());
                    nameEditText.setEnabled(editImageButton.isSelected());
                } else {
                    editImageButton.setSelected(!editImageButton.isSelected());
                    nameEditText.setEnabled(editImageButton.isSelected());
                }

                // On entering edit mode, the cursor is placed after the last character, e.g. at
                // index 4 for the name "Lamp".
                if (nameEditText.isEnabled()) {
                    nameEditText.requestFocus();
                    nameEditText.setSelection(nameEditText.length());
                }
                break;
            case R.id.setting_switch_lock:
                // Turning the lock on (button not yet selected) needs confirmation, so the toggle
                // and setDeviceLock run only in the dialog callback. Turning it off applies
                // immediately.
                if (!lockImageButton.isSelected()) {
                    showLockToast(true).setDiglogClickOnListener(new MyDialog.DiglogClickOnListener() {
                        @Override
                        public void click() {
                            lockImageButton.setSelected(!lockImageButton.isSelected());
                            if (SingleonBle.getInstance().manager.usingDevice != null) {
                                SingleonBle.getInstance().manager.usingDevice.setDeviceLock(lockImageButton.isSelected());
                            }
                        }
                    });
                } else {
                    lockImageButton.setSelected(!lockImageButton.isSelected());
                    if (SingleonBle.getInstance().manager.usingDevice != null) {
                        SingleonBle.getInstance().manager.usingDevice.setDeviceLock(lockImageButton.isSelected());
                    }
                }
                break;
            // Same confirm-on, immediate-off pattern as the lock switch, sending
            // setDeviceHideModel instead.
            case R.id.setting_switch_mode:
                if (!modeImageButton.isSelected()) {
                    showModeToast(true).setDiglogClickOnListener(new MyDialog.DiglogClickOnListener() {
                        @Override
                        public void click() {
                            modeImageButton.setSelected(!modeImageButton.isSelected());
                            if (SingleonBle.getInstance().manager.usingDevice != null) {
                                SingleonBle.getInstance().manager.usingDevice.setDeviceHideModel(modeImageButton.isSelected());
                            }
                        }
                    });
                } else {
                    modeImageButton.setSelected(!modeImageButton.isSelected());
                    if (SingleonBle.getInstance().manager.usingDevice != null) {
                        SingleonBle.getInstance().manager.usingDevice.setDeviceHideModel(modeImageButton.isSelected());
                    }
                }
                break;
            // The explain buttons show the same dialogs with isClick false and attach no listener,
            // so they only inform.
            case R.id.setting_model_explain:
                showModeToast(false);
                break;
            case R.id.setting_lock_explain:
                showLockToast(false);
                break;
            case R.id.setting_error:
                // After confirmation, the database manager's clear() is called with no device
                // argument, and the error badge is reset to "0" and hidden.
                showErrorToast(true).setDiglogClickOnListener(new MyDialog.DiglogClickOnListener() {
                    @Override
                    public void click() {
                        MyApplication.getInstance().databaseManager.clear();
                        errorTextView.setText("0");
                        errorTextView.setVisibility(View.INVISIBLE);
                    }
                });
                break;
            case R.id.setting_quit:
                // usingDevice is null after a first tap, which already disconnected it. It is
                // cleared after disconnecting, and "rescan_broadcast" asks listeners to start
                // scanning again before this activity closes.
                if (SingleonBle.getInstance().manager.usingDevice != null) {
                    SingleonBle.getInstance().manager.usingDevice.disconnect();
                }
                // Cleared whether or not a device was connected.
                SingleonBle.getInstance().manager.usingDevice = null;
                Intent intent = new Intent();
                intent.setAction(ScanActivity.RESCAN_BROADCAST);
                getContext().sendBroadcast(intent);
                // Closes the hosting activity, not just this fragment.
                ActivityCompat.finishAfterTransition(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * The three dialog helpers differ only in their string resources. Each returns the MyDialog so
     * the caller can attach a confirm listener.
     */
    private MyDialog showLockToast(boolean isClick) {
        return Utils.displayDialog(getActivity(), getString(R.string.child_lock_toast_title),
                getString(R.string.child_lock_toast_content), isClick);
    }

    private MyDialog showModeToast(boolean isClick) {
        return Utils.displayDialog(getActivity(), getString(R.string.stealth_mode_toast_title),
                getString(R.string.stealth_mode_toast_content), isClick);
    }

    private MyDialog showErrorToast(boolean isClick) {
        return Utils.displayDialog(getActivity(), getString(R.string.error_report_toast_title),
                getString(R.string.error_report_toast_content), isClick);
    }

    /**
     * Refreshes the settings widgets from the current device whenever
     * SillyDevice.DEVICE_DATA_UPDATE is broadcast.
     */
    public class ReceiveBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The widget updates are posted through runOnUiThread on the hosting activity.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lockImageButton.setSelected(SingleonBle.getInstance().manager.usingDevice.isLock);
                    modeImageButton.setSelected(SingleonBle.getInstance().manager.usingDevice.isHide);
                    nameEditText.setText(SingleonBle.getInstance().manager.usingDevice.name);

                    String macStr = SingleonBle.getInstance().manager.usingDevice.device.getAddress();
                    // Error records are looked up by the device's MAC address. The badge is
                    // visible only when the count is above zero, e.g. 3 records show "3", while 0
                    // records hide it.
                    ArrayList<com.mibetia.shanlanec.model.Error> errors = MyApplication.getInstance().databaseManager.query(macStr);
                    errorTextView.setVisibility(errors.size() > 0 ? View.VISIBLE : View.INVISIBLE);
                    if (errors != null) {
                        errorTextView.setText("" + errors.size());
                    }
                }
            });
        }
    }
}
