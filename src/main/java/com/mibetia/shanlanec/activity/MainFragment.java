/*
 * Drives the main control screen for the device held in SingleonBle's manager. A broadcast
 * receiver registered in onCreate handles two actions, device data updates and disconnects. It
 * copies battery level, power, temperature and atomizer type into the views. The two seek bars
 * send power and temperature back to the device from their progressChanged callbacks. For atomizer
 * type 120 the switch instead starts a two-minute preheat, counted down by a Timer thread that
 * posts ticks to refreshHandler so the text is changed on the main thread.
 */
package com.mibetia.shanlanec.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibetia.shanlanec.R;
import com.mibetia.shanlanec.model.SLECDevice;
import com.mibetia.shanlanec.sillyble.SillyDevice;
import com.mibetia.shanlanec.sillyble.SingleonBle;
import com.mibetia.shanlanec.tools.Utils;
import com.mibetia.shanlanec.view.MySeekBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MainFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key used by newInstance; onCreate only checks that arguments exist, never reads
     * this value.
     */
    private static final String ARG_PARAM1 = "param1";
    private TextView batteryNumberText;
    private MySeekBar seekBarOne;
    private MySeekBar seekbarTwo;
    private ImageView deviceInformationImage;
    private ImageView batteryPercent;
    private ImageView seekBarSwitch;
    private LinearLayout deviceInformationToast;
    private LinearLayout electlayout;
    private LinearLayout bottomLayout;
    private TextView deviceInformationText;
    private TimerTask timerTask;
    private Timer timer;
    private ReceiveBroadCast receiveBroadCast;
    private int bytteryOneBitWidth;
    /**
     * Asset path of the typeface that initView applies to the battery number only.
     */
    private String textStylePath = "fonts/battery_num_style.otf";
    /**
     * Message 1 is a countdown tick posted by the timer task once a second. Message 16 is posted
     * once by initView, 500 ms after the views are built, to start the entrance animation.
     */
    private Handler refreshHandler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:

                    // time is seconds left, shown as mm:ss, so 75 gives 01:15. When it reaches 0
                    // the preheat is marked finished. The timer posts one more tick before
                    // cancelling itself, so preHeated runs a second time and sets the same state
                    // again.
                    deviceInformationText.setText(getString(R.string.pre_heating)+" " + String.format("%02d:%02d",time/60,time%60));
                    if (time==0)preHeated();
                    break;
                case 16:
                    initAnimation();
                    break;
            }

        }
    };
    /**
     * Seconds left in the preheat countdown. preHeating resets it to 120 and only the timer task
     * decrements it, so it is written on the timer thread and read on the main thread.
     */
    private int time = 120;

    public MainFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment MainFragment.
     */
    public static MainFragment newInstance(String param1) {
        // Setting arguments is what makes onCreate register the receiver and connect to the
        // device; an instance built with the bare constructor does neither.
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver added in onCreate and cancels any running countdown so the
        // timer thread stops posting ticks once the fragment is gone; ticks and the entrance
        // animation still queued are dropped too.
        getContext().unregisterReceiver(receiveBroadCast);
        stopTimer();
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for the two actions handled by ReceiveBroadCast, then asks the manager's
        // current device to connect, so usingDevice must already be non-null at this point.
        if (getArguments() != null) {
            receiveBroadCast = new ReceiveBroadCast();
            IntentFilter filter = new IntentFilter();
            filter.addAction(SillyDevice.DEVICE_DATA_UPDATE);
            filter.addAction(SillyDevice.DEVICE_DISCONNECT);
            getContext().registerReceiver(receiveBroadCast,filter);
            SingleonBle.getInstance().manager.usingDevice.connect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        initView(v);

        return v;
    }

    private void  initView(View v){
        batteryNumberText = v.findViewById(R.id.main_battery);
        seekBarOne = v.findViewById(R.id.seekbar_one);
        seekbarTwo = v.findViewById(R.id.seekbar_two);
        deviceInformationToast = v.findViewById(R.id.laan_ec_toast_ll);
        deviceInformationText = v.findViewById(R.id.device_toast);
        deviceInformationImage = v.findViewById(R.id.device_toast_im);
        batteryPercent = v.findViewById(R.id.battery_percent);
        seekBarSwitch = v.findViewById(R.id.seekbar_switch);
        // The switch starts selected, so for atomizer types other than 120 seekbarTwo.setScroll
        // receives true until the user toggles it.
        seekBarSwitch.setSelected(true);
        electlayout = v.findViewById(R.id.main_elect_layout);
        bottomLayout = v.findViewById(R.id.main_bottom_layout);
        Typeface textStyle = Typeface.createFromAsset(getContext().getAssets(),textStylePath);
        batteryNumberText.setTypeface(textStyle);

        deviceInformationImage.setOnClickListener(this);
        seekBarSwitch.setOnClickListener(this);
        setSeekBarLisenter();
        // Sizes the battery text box to its initial text before any device data arrives.
        resetLayoutParams();
        refreshHandler.sendEmptyMessageDelayed(16,500);
    }
    /**
     * Called for each data update. It undoes the disconnect state (hidden icon, size-30 dots) by
     * showing the icon, restoring size 100 and resizing the box to the new digits.
     */
    private void setBatteryDisplay(int batteryNum){
        batteryPercent.setVisibility(View.VISIBLE);
        batteryNumberText.setVisibility(View.VISIBLE);
        batteryNumberText.setText(batteryNum+"");
        batteryNumberText.setTextSize(100f);
        resetLayoutParams();
      }

    /**
     * Sets the battery text's width to its measured width plus 20 px. It must run after any change
     * to the text or text size, because the width comes from the current paint. Empty text gives 0
     * + 20 = 20.
     */
    private void resetLayoutParams(){
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)batteryNumberText.getLayoutParams();
        linearParams.width = getTextWidth(batteryNumberText.getPaint(),batteryNumberText.getText().toString())+20;
        batteryNumberText.setLayoutParams(linearParams);
    }
    /**
     * 动画
     */
    private void initAnimation(){
        // electlayout runs the animation resource, while bottomLayout slides up from 50 dp below
        // (150 px at density 3) to its laid-out position over 500 ms. fillAfter keeps it at the
        // end position.
        electlayout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.main_alpha_translation_animation);
        electlayout.startAnimation(animation);
        bottomLayout.setVisibility(View.VISIBLE);

        TranslateAnimation ta = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 50*getResources().getDisplayMetrics().density,
                Animation.ABSOLUTE, 0f);
        ta.setDuration(500);
        ta.setFillAfter(true);
        bottomLayout.startAnimation(ta);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.device_toast_im:
                Utils.displayDialog(getActivity(),getString(R.string.pre_heat_toast_title),getString(R.string.pre_heat_toast_content),false);
                break;
            case R.id.seekbar_switch:
                // The switch is toggled first and its new state is what gets acted on. For
                // atomizer type 120, selected starts the preheat and deselected cancels it. For
                // any other type the state goes to seekbarTwo.setScroll, matching what the
                // receiver does for those types.
                seekBarSwitch.setSelected(!seekBarSwitch.isSelected());
                if (SingleonBle.getInstance().manager.usingDevice.atomizerType== SLECDevice.EGS_120){
                    if (seekBarSwitch.isSelected()){
                        preHeating();

                    }else {
                        endPreHeat();
                    }
                }else {
                    seekbarTwo.setScroll(seekBarSwitch.isSelected());
                }
                break;
        }
    }


    private void setSeekBarLisenter(){

        seekBarOne.setProgressValueChange(new MySeekBar.ProgressValueChange() {
            @Override
            public void progressChanging(int process) {

            }

            @Override
            public void progressChanged(int process) {
                // Only the final progress is sent, offset by 5 and scaled by 100, so progress 20
                // sends 2500. The call is skipped when no device is set.
                if (SingleonBle.getInstance().manager.usingDevice!=null){
                    SingleonBle.getInstance().manager.usingDevice.setDevicePower(getPowerForProcess(process)*100);
                }
            }
        });
        seekbarTwo.setProgressValueChange(new MySeekBar.ProgressValueChange() {
            @Override
            public void progressChanging(int process) {

            }

            @Override
            public void progressChanged(int process) {
                if (SingleonBle.getInstance().manager.usingDevice!=null){
                    // Progress plus 90 is sent as the temperature, so progress 110 sends 200.
                    SingleonBle.getInstance().manager.usingDevice.setDeviceTemp(getTempForProcess(process));
                }
            }
        });
    }

    /**
     * Sends the current power with 180 as the preheat value and marks the device as preheating, so
     * update broadcasts do not reset the switch. It then shows the countdown area, hides the info
     * button and restarts the count at 120 seconds.
     */
    private void  preHeating(){
        SingleonBle.getInstance().manager.usingDevice.setDevicePreHeat(SingleonBle.getInstance().manager.usingDevice.power, 180);
        SingleonBle.getInstance().manager.usingDevice.isPreHeating = true;
        deviceInformationToast.setVisibility(View.VISIBLE);
        deviceInformationImage.setVisibility(View.INVISIBLE);
        time = 120;
        launchTimer();
    }

    /**
     * Runs on the main thread when the countdown reaches 0. It clears the preheating flag,
     * restores the idle text and deselects the switch. Unlike endPreHeat, it sends nothing to the
     * device.
     */
    private void preHeated(){
        SingleonBle.getInstance().manager.usingDevice.isPreHeating = false;
        deviceInformationText.setText(getString(R.string.pre_heat));
        seekBarSwitch.setSelected(false);
    }

    /**
     * User cancel: sends 0 as the preheat value with the current power, clears the flag, and
     * restores the idle text and info button. It then stops the timer; time keeps its current
     * value until preHeating resets it.
     */
    private void endPreHeat(){
        SingleonBle.getInstance().manager.usingDevice.setDevicePreHeat(SingleonBle.getInstance().manager.usingDevice.power,0);
        SingleonBle.getInstance().manager.usingDevice.isPreHeating = false;
        deviceInformationText.setText(getString(R.string.pre_heat));
        deviceInformationImage.setVisibility(View.VISIBLE);
        stopTimer();
    }

    /**
     * Any timer still running, such as one whose final tick is still due, is stopped first, and
     * each preheat gets a fresh timer and task; a cancelled Timer cannot schedule again. The first
     * tick runs at once, then every 1000 ms on the timer's own thread, which is why the task only
     * posts to refreshHandler and touches no views. Both methods hold the fragment's lock, as the
     * timer thread and the main thread both call stopTimer.
     */
    private synchronized void launchTimer(){
        stopTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Once time is 0 the task cancels itself and the timer, but still posts a final
                // tick below.
                if (time<=0){
                    stopTimer();
                }else {
                    time--;
                }
                refreshHandler.sendEmptyMessage(1);

            }
        };
        timer.schedule(timerTask,0,1000);
    }

    private synchronized void stopTimer(){
        if (timerTask !=null){
            timerTask.cancel();
            timerTask = null;
        }
        if (timer!=null){
            timer.cancel();
            timer = null;
        }

    }

    /**
     * The pairs below are inverses: temperature = progress + 90 and power = progress + 5. A device
     * temp of 200 puts seekbarTwo at 110. Power 2500 puts seekBarOne at 2500/100 - 5 = 20, and
     * integer division drops any remainder below 100.
     */
    private int getTempForProcess(int process){
        return process+90;
    }
    private int getProcessForTemp(int temp){
        return temp-90;
    }
    private int getPowerForProcess(int process){
        return process+5;
    }
    private int getProcessForPower(int power){
        return power-5;
    }
    /**
     * Device data updates are moved to the UI thread through the hosting activity. The disconnect
     * branch changes views inside onReceive itself.
     */
    public class ReceiveBroadCast extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
          if (SillyDevice.DEVICE_DATA_UPDATE.equals(intent.getAction())){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The shared device is read when the runnable executes, so the values
                        // shown are the ones current then, not when the broadcast was sent.
                        SLECDevice slecDevice = SingleonBle.getInstance().manager.usingDevice;
                        setBatteryDisplay(slecDevice.elect);
                        seekBarOne.setProgress(getProcessForPower(slecDevice.power/100),true);
                        seekbarTwo.setProgress(getProcessForTemp(slecDevice.temp),true);
                        // Atomizer type picks seekbarTwo's label and what the switch means. For
                        // 120 the temperature bar is given setScroll(false). Unless a preheat is
                        // running, the text, button and switch are reset to the idle preheat
                        // state; the isPreHeating check keeps each update from clearing a running
                        // countdown. Every other type shows temperature-control text, hides the
                        // info button and lets the switch decide setScroll.
                        switch (slecDevice.atomizerType){
                            case SLECDevice.EGS_20:
                                seekbarTwo.setTextValue(getString(R.string.smoking_type_eliquid));
                                deviceInformationText.setText(R.string.temp_control);
                                deviceInformationImage.setVisibility(View.INVISIBLE);
                                seekbarTwo.setScroll(seekBarSwitch.isSelected());
                                break;
                            case SLECDevice.EGS_120:
                                seekbarTwo.setTextValue(getString(R.string.smoking_type_concentrates));
                                seekbarTwo.setScroll(false);
                                if (!SingleonBle.getInstance().manager.usingDevice.isPreHeating){
                                    deviceInformationText.setText(R.string.pre_heat);
                                    deviceInformationImage.setVisibility(View.VISIBLE);
                                    seekBarSwitch.setSelected(false);
                                }
                                break;
                            case SLECDevice.EGS_50:
                                seekbarTwo.setTextValue(getString(R.string.smoking_type_cbd));
                                deviceInformationText.setText(R.string.temp_control);
                                deviceInformationImage.setVisibility(View.INVISIBLE);
                                seekbarTwo.setScroll(seekBarSwitch.isSelected());
                                break;
                            default:
                                seekbarTwo.setTextValue(getString(R.string.smoking_type_unkown));
                                deviceInformationText.setText(R.string.temp_control);
                                deviceInformationImage.setVisibility(View.INVISIBLE);
                                seekbarTwo.setScroll(seekBarSwitch.isSelected());
                                break;
                        }
                    }
                });
          }else if (SillyDevice.DEVICE_DISCONNECT.equals(intent.getAction())){
              // Disconnect leaves the seek bars where they were and swaps the number for a
              // placeholder at size 30. The box is resized because the text changed.
              batteryPercent.setVisibility(View.GONE);
              batteryNumberText.setText("• • •");
              batteryNumberText.setTextSize(30f);
              resetLayoutParams();
          }


        }
    }



    /**
     * For each character, adds the glyph width rounded up plus the size_5_dp dimension in pixels;
     * the compound assignment truncates the running total to int each step. Glyphs of 40.3 and
     * 41.0 px with a 15 px dimension give 41+15+41+15 = 112. Null or empty text gives 0.
     */
    public int getTextWidth(TextPaint paint, String str) {
        int iRet = 0;
        if (str != null && str.length() > 0) {
            int len = str.length();
            float[] widths = new float[len];
            paint.getTextWidths(str, widths);
            for (int j = 0; j < len; j++) {
                iRet += (int) Math.ceil(widths[j])+getResources().getDimension(R.dimen.size_5_dp);
            }
        }
        return iRet;
    }
}
