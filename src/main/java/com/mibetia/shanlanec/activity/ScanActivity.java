/*
 * Shows a scanning animation while the shared BLE manager searches, then reveals a connect button
 * that opens TabBarActivity. Scanning starts once coarse-location permission is held, either at
 * creation or from the permission result. The end animation needs both a device chosen from scan
 * results and at least seven seconds of cloud animation; whichever happens second triggers it,
 * through isAnimationFinshed and the delayed message 17. A rescan broadcast reverses the end
 * animation and restarts scanning one second later via message 33.
 */
package com.mibetia.shanlanec.activity;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetia.shanlanec.MyApplication;
import com.mibetia.shanlanec.R;
import com.mibetia.shanlanec.sillyble.SillyManager;
import com.mibetia.shanlanec.sillyble.SingleonBle;
import com.mibetia.shanlanec.tools.PermissionsManager;

public class ScanActivity extends AppCompatActivity {

    /**
     * Action string matched by the filter registered in onCreate; any broadcast with it runs
     * restoreAnimation.
     */
    public static final String RESCAN_BROADCAST = "rescan_broadcast";
    private ImageView scanCloud;
    private ImageView scanRealLogo;
    private TextView connectBle;
    private TextView explainTextView1;
    private TextView explainTextView2;
    private TextView explainTextView3;
    private TextView explainTextView4;


    /**
     * Set false when a scan animation starts and true by message 17 seven seconds later. The scan
     * callback reads it to decide whether to end the animation now or leave that to message 17.
     */
    private boolean isAnimationFinshed;
    private Animation virtualCloudAnimation;
    private Animation realCloudAnimation;
    private ReceiveBroadCast receiveBroadCast;
    /**
     * Message 17 marks the minimum animation time as passed and ends the animation if a device is
     * already set. It only tests usingDevice for null, so a device kept from an earlier scan also
     * qualifies. Message 33 restarts scanning after restoreAnimation.
     */
    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==17){
                isAnimationFinshed = true;
                if (SingleonBle.getInstance().manager.usingDevice != null){
                    scanEndAnimation();
                }
            }else if (msg.what == 33){
                startScan();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_scan);
        scanCloud = findViewById(R.id.scan_cloud);
        scanRealLogo = findViewById(R.id.scan_cloud_logo);
        connectBle = findViewById(R.id.connect_ble_device);
        explainTextView1 = findViewById(R.id.scan_explain_text1);
        explainTextView2 = findViewById(R.id.scan_explain_text2);
        explainTextView3 = findViewById(R.id.scan_explain_text3);
        explainTextView4 = findViewById(R.id.scan_explain_text4);
        scanCloud.setOnClickListener(myOnClickListene);
        connectBle.setOnClickListener(myOnClickListene);

        // The manager gets this activity as context and its scan listener before any scan starts,
        // so results reach myBLEScanListener.
        SingleonBle.getInstance().setContext(this);
        SingleonBle.getInstance().manager.setBleScanListener(myBLEScanListener);
        // requestPermissions returning true lets scanning start at once; otherwise scanning waits
        // for onRequestPermissionsResult with request code 107.
        if (PermissionsManager.requestPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION,107)){
            startScan();
        }
        // The receiver is registered on the activity context and unregistered in onDestroy.
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RESCAN_BROADCAST);
        registerReceiver(receiveBroadCast,intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Drops the receiver and the pending messages 17 and 33, so neither reaches this activity
        // once it is gone.
        unregisterReceiver(receiveBroadCast);
        myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single permission requested in onCreate;
        // a refusal, or a cancelled request with no results, is handed to PermissionsManager.
        if (requestCode == 107){
            if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
               startScan();
            }else {
               PermissionsManager.requestPermissionsResult(this,requestCode,permissions,grantResults);
            }
        }
    }
    private View.OnClickListener myOnClickListene = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.connect_ble_device:
                    // Opens the tab screen with a shared-element transition on the logo view named
                    // app_logo. scanCloud shares this listener but has no case here, so its clicks
                    // do nothing.
                    ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(ScanActivity.this,scanRealLogo,"app_logo");
                    ActivityCompat.startActivity(ScanActivity.this,new Intent(ScanActivity.this,TabBarActivity.class),optionsCompat.toBundle());
                    break;
            }
        }
    };

    private Animation.AnimationListener myAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the SillyManager request returns OK, scanning resumes without restarting the cloud
        // animation or the seven-second timer.
        if (requestCode == SillyManager.REQUEST_CODE && resultCode == RESULT_OK){
            SingleonBle.getInstance().manager.scan(true);
        }
    }

    /**
     * The animation starts before scanning so the seven-second timer is already running when a
     * result arrives. The scan listener stops the scan with scan(false) on the first result.
     */
    private void startScan(){

        cloudScanningAnimation();
        SingleonBle.getInstance().manager.scanDuration = Integer.MAX_VALUE;
        SingleonBle.getInstance().manager.scan(true);
    }
    private void cloudScanningAnimation(){
        isAnimationFinshed = false;
        myHandler.sendEmptyMessageDelayed(17,7000);
        // The cloud moves horizontally from 70% of the screen width left to 70% right, so width
        // 1080 gives -756 to 756 px. Each pass takes 12 s and repeats up to 1000 times;
        // scanEndAnimation clears it.
        int defaultTranslationX = (int) (getWindowManager().getDefaultDisplay().getWidth()*0.7);
         virtualCloudAnimation = new TranslateAnimation(-defaultTranslationX,defaultTranslationX,0,0);
        virtualCloudAnimation.setDuration(12000);
        virtualCloudAnimation.setRepeatCount(1000);
        virtualCloudAnimation.setRepeatMode(0);
        virtualCloudAnimation.setAnimationListener(myAnimationListener);
        scanCloud.startAnimation(virtualCloudAnimation);
    }

    /**
     * Only result callbacks are handled; the start, stop and timeout callbacks do nothing.
     */
    private SillyManager.BLEScanListener myBLEScanListener = new SillyManager.BLEScanListener() {

        @Override
        public void bleStartScan() {
        }

        @Override
        public void bleStopScan() {
        }

        @Override
        public void bleTimeOutScan() {
        }

        @Override
        public void bleScanListener(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // On the UI thread, takes the manager's entry for the device passed to this callback as
            // the device to use and stops scanning. The button shows that device's name. Each
            // result overwrites usingDevice.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SingleonBle.getInstance().manager.usingDevice = SingleonBle.getInstance().manager.allDevices.get(bluetoothDevice.getAddress());
                    SingleonBle.getInstance().manager.scan(false);
                    connectBle.setText(bluetoothDevice.getName());
                    if (isAnimationFinshed)scanEndAnimation();
                }
            });
        }
    };

    /**
     * Reverses scanEndAnimation: hides the connect button and fades the logo out over 1 s. The
     * four texts slide from 60 dp above (180 px at density 3) back into place, taking 300 ms for
     * the first down to 150 ms for the fourth. Message 33 restarts scanning after 1 s, once the
     * fade is done.
     */
    private void restoreAnimation(){
        connectBle.setVisibility(View.GONE);

        scanRealLogo.setVisibility(View.VISIBLE);
        realCloudAnimation = new AlphaAnimation(1f, 0.0f);
        realCloudAnimation.setDuration(1000);
        realCloudAnimation.setRepeatCount(0);
        realCloudAnimation.setFillAfter(true);
        scanRealLogo.startAnimation(realCloudAnimation);

        TranslateAnimation ta = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -60*getResources().getDisplayMetrics().density,
                Animation.ABSOLUTE, 0f);
        ta.setDuration(300);
        ta.setFillAfter(true);
        explainTextView1.startAnimation(ta);


        TranslateAnimation ta2 = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -60*getResources().getDisplayMetrics().density,
                Animation.ABSOLUTE, 0f);
        ta2.setDuration(250);
        ta2.setFillAfter(true);
        explainTextView2.startAnimation(ta2);

        TranslateAnimation ta3 = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -60*getResources().getDisplayMetrics().density,
                Animation.ABSOLUTE, 0f);
        ta3.setDuration(200);
        ta3.setFillAfter(true);
        explainTextView3.startAnimation(ta3);

        TranslateAnimation ta4 = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -60*getResources().getDisplayMetrics().density,
                Animation.ABSOLUTE, 0f);
        ta4.setDuration(150);
        ta4.setFillAfter(true);
        explainTextView4.startAnimation(ta4);
        myHandler.sendEmptyMessageDelayed(33,1000);
    }
    /**
     * The logo fades in over 300 ms and the four texts rise by 60 dp, held there by fillAfter.
     * Their durations run from 150 ms for the first to 300 ms for the fourth, the reverse order of
     * restoreAnimation. Then the connect button appears with its animation resource and the cloud
     * animation is stopped.
     */
    private void scanEndAnimation(){

        scanRealLogo.setVisibility(View.VISIBLE);
        realCloudAnimation = new AlphaAnimation(0f, 1.0f);

        realCloudAnimation.setDuration(300);
        realCloudAnimation.setRepeatCount(0);


        realCloudAnimation.setFillAfter(true);
        scanRealLogo.startAnimation(realCloudAnimation);

        TranslateAnimation ta = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -60*getResources().getDisplayMetrics().density);
        ta.setDuration(150);
        ta.setFillAfter(true);
        explainTextView1.startAnimation(ta);

        TranslateAnimation ta2 = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -60*getResources().getDisplayMetrics().density);
        ta2.setDuration(200);
        ta2.setFillAfter(true);
        explainTextView2.startAnimation(ta2);

        TranslateAnimation ta3 = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -60*getResources().getDisplayMetrics().density);
        ta3.setDuration(250);
        ta3.setFillAfter(true);
        explainTextView3.startAnimation(ta3);

        TranslateAnimation ta4 = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -60*getResources().getDisplayMetrics().density);
        ta4.setDuration(300);
        ta4.setFillAfter(true);
        explainTextView4.startAnimation(ta4);

        connectBle.setVisibility(View.VISIBLE);
        Animation connectBleAnim = AnimationUtils.loadAnimation(this,R.anim.connect_alpha_transltion_anim);
        connectBle.startAnimation(connectBleAnim);
        scanCloud.clearAnimation();
    }


    /**
     * Any broadcast matching the filter registered in onCreate triggers a rescan; the intent's
     * content is ignored.
     */
    public class ReceiveBroadCast extends  BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
          restoreAnimation();
        }
    }

}
