/*
 * Tab host holding a MainFragment and a SettingFragment, each placed once into its own frame
 * layout. Tabs are switched by toggling frame visibility rather than replacing fragments, so both
 * fragments stay alive and the settings receiver keeps updating while that tab is hidden. The
 * activity registers itself with MyApplication in onCreate and removes itself in onDestroy. onStop
 * and onResume together track, through isActive, whether the app left and later returned to the
 * foreground. The first back-key press is not forwarded to the superclass.
 */
package com.mibetia.shanlanec.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.mibetia.shanlanec.MyApplication;
import com.mibetia.shanlanec.R;

import java.util.ArrayList;
import java.util.List;

public class TabBarActivity extends AppCompatActivity implements View.OnClickListener {
    private ArrayList<Fragment> fragments;
    private FrameLayout mainFrameLayout, settingFrameLayout;
    private ImageButton tabBarControl;
    private ImageButton tabBarSetting;
    private LinearLayout bottomView;

    /** 是否在前台的标志 */
    private boolean isActive = true;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().finishActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbar);
        MyApplication.getInstance().addActivity(this);
        initMainView();
    }

    private void initMainView() {
        fragments = new ArrayList<>();
        // Both fragments get a non-null argument; SettingFragment needs one to register its update
        // receiver.
        fragments.add(MainFragment.newInstance("Main"));
        fragments.add(SettingFragment.newInstance("Setting"));

        mainFrameLayout = findViewById(R.id.layFrame1);
        settingFrameLayout = findViewById(R.id.layFrame2);

        tabBarControl = findViewById(R.id.main_tabbar_control);
        tabBarControl.setOnClickListener(this);
        tabBarControl.setSelected(true);
        tabBarSetting = findViewById(R.id.main_tabbar_setting);
        tabBarSetting.setOnClickListener(this);

        bottomView = findViewById(R.id.avtivity_bottom_button_ll);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Each fragment goes into its own container, and the synchronous commit runs the
        // transaction before the first tab is selected below.
        ft.replace(R.id.layFrame1, fragments.get(0));
        ft.replace(R.id.layFrame2, fragments.get(1));
        ft.commitNowAllowingStateLoss();

        // The initial bottom-bar colour matches tab 0; onClick sets the colour again on each tab
        // switch.
        bottomView.setBackgroundColor(getResources().getColor(R.color.seekbar_background));
        selectTabBarItem(0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 如果app不在前台
        if (!isAppOnForeground()) {
            // isActive drops to false only when no foreground process for this package is found.
            // onResume then sets it back and logs the return.
            isActive = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 如果app从后台重新进入
        if (!isActive) {
            // 标志程序已经进入到前台
            isActive = true;
            Log.i("-----", "app重新进入前台");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_tabbar_control:
                selectTabBarItem(0);
                bottomView.setBackgroundColor(getResources().getColor(R.color.seekbar_background));
                break;
            case R.id.main_tabbar_setting:
                selectTabBarItem(1);
                bottomView.setBackgroundColor(getResources().getColor(R.color.theme_clear));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A fresh back press (repeat count 0) returns false without reaching super.onKeyDown; only
        // repeated key events are passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Position 0 shows the main frame and 1 the settings frame, with the tab buttons' selected
     * state kept opposite. Any other value changes nothing.
     */
    private void selectTabBarItem(int postion) {
        switch (postion) {
            case 0:
                tabBarControl.setSelected(true);
                tabBarSetting.setSelected(false);

                mainFrameLayout.setVisibility(View.VISIBLE);
                settingFrameLayout.setVisibility(View.INVISIBLE);
                break;
            case 1:
                tabBarControl.setSelected(false);
                tabBarSetting.setSelected(true);

                mainFrameLayout.setVisibility(View.INVISIBLE);
                settingFrameLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 程序是否在前台运行
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the device
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        // A null process list is treated as not in the foreground. Otherwise the app counts as
        // foreground only if a process named after the package has IMPORTANCE_FOREGROUND.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
