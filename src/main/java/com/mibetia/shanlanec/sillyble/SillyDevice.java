/*
 * Wraps one BLE peripheral and drives its connection through the bound SillyServer. connect()
 * binds the service, and the binding callback hands this object to the service so it can open a
 * GATT link. The service then reports state changes and discovered services back here. After
 * discovery the device keeps the write characteristic and enables notifications on the read
 * characteristic. Half a second later it runs a start-up sequence on the manager's current device.
 * A disconnect restarts the shared manager's scan so the device can be found and reconnected.
 */
package com.mibetia.shanlanec.sillyble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class SillyDevice {

    public BluetoothDevice device;

    /**
     * Moves through connectting, connected and usable as SillyServer reports progress, and becomes
     * disconnect on a failed connect or a dropped link.
     */
    public ConnectState state = ConnectState.unkown;

    //与设备断开连接
    public static final String DEVICE_DISCONNECT = "device_disconnect";
    //更新数值
    public static final String DEVICE_DATA_UPDATE = "update_device_data";

    protected Context context;

    private SillyServer bleService;

    private static final String DEVICE_WRITE_UUID = "00005302-0000-0041-4c50-574953450000";
    private static final String DEVICE_READ_UUID = "00005303-0000-0041-4c50-574953450000";


    public SillyDevice(Context context,BluetoothDevice device){
        this.context = context;
        this.device = device;
    }

    /**
     * Called by SillyServer. Reaching disconnect also broadcasts DEVICE_DISCONNECT and unbinds
     * from the service. When the manager has a usingDevice, it also starts a new scan, so onLeScan
     * can reconnect that device once its address shows up again.
     */
    protected void setState(ConnectState state){
        this.state = state;
        //断开连接之后需发一个广播
        if(this.state == ConnectState.disconnect){
            Intent intent = new Intent();
            intent.setAction(DEVICE_DISCONNECT);
            context.sendBroadcast(intent);
            disconnect();
            if(SingleonBle.getInstance().manager.usingDevice != null){
                SingleonBle.getInstance().manager.scan(true);
                Log.i("----","重新扫描");
            }
        }
    }

    //服务建立连接
    public void connect(){
        // The GATT connection begins only once onServiceConnected runs, so nothing that needs
        // bleService may be called before then.
        context.bindService(new Intent(context,SillyServer.class),serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void disconnect(){
        unbindService();
    }

    public void unbindService(){
        // Closes the GATT link before dropping the binding; bleService must already have been set
        // by onServiceConnected.
        bleService.disconnect(this);
        context.unbindService(serviceConnection);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(SillyManager.isShowLog)Log.i(SillyManager.TAG,device.getName()+"的服务已启动");
            // writeValue, readValue and enableNotify all reach this device's BluetoothGatt through
            // this reference.
            bleService = ((SillyServer.LocalBinder) service).getService();
            bleService.connect(SillyDevice.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if(SillyManager.isShowLog)Log.i(SillyManager.TAG,device.getName()+"的服务已断开");
            bleService = null;
        }
    };


    //BluetoothGatt特征类
    protected BluetoothGattCharacteristic writeGattCharacteristic;


    public void discoveryBluetoothGattService(List<BluetoothGattService> gattServiceList){
        if(SillyManager.isShowLog)Log.i(SillyManager.TAG,"发现服务个数："+gattServiceList.size());
        for(BluetoothGattService service : gattServiceList){
            if(SillyManager.isShowLog)Log.i(SillyManager.TAG,"服务："+service.getUuid().toString());
            for(BluetoothGattCharacteristic ch : service.getCharacteristics()){
                // Matched as a substring of the UUID text, so the characteristic is found in
                // whichever service carries it.
                if(ch.getUuid().toString().contains(DEVICE_WRITE_UUID)){
                    writeGattCharacteristic = ch;
                }else if(ch.getUuid().toString().contains(DEVICE_READ_UUID)){
                    enableNotify(ch);
                    // Starts the start-up sequence 500 ms later, after the descriptor write that
                    // enableNotify issued.
                    myHandler.sendEmptyMessageDelayed(0,500);
                }
            }
        }
    }

    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Acts on the manager's usingDevice rather than on this object. The sleeps space the
            // three requests 500 ms apart and block this handler's thread meanwhile.
            SingleonBle.getInstance().manager.usingDevice.setDeviceSysTime();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            SingleonBle.getInstance().manager.usingDevice.getDeviceInfo();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            SingleonBle.getInstance().manager.usingDevice.getDeviceName();
        }
    };


    public void writeValue(BluetoothGattCharacteristic gattCharacteristic){
        // Uses the link SillyServer stored for this device; before it exists, or after the
        // disconnect callback removed it, nothing is written.
        BluetoothGatt gatt = bleService.deviceMap.get(this);
        if(gatt != null){
            gatt.writeCharacteristic(gattCharacteristic);
        }
    }
    public void readValue(BluetoothGattCharacteristic gattCharacteristic){
        BluetoothGatt gatt = bleService.deviceMap.get(this);
        if(gatt != null){
            gatt.readCharacteristic(gattCharacteristic);
        }
    }

    public void enableNotify(BluetoothGattCharacteristic gattCharacteristic){
        BluetoothGatt gatt = bleService.deviceMap.get(this);
        if(gatt != null){
            // 0x2902 is the standard Client Characteristic Configuration descriptor. Writing
            // ENABLE_NOTIFICATION_VALUE to it tells the peripheral to notify, while
            // setCharacteristicNotification makes Android deliver those notifications to
            // onCharacteristicChanged, so both steps are needed.
            UUID descriptor = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
            BluetoothGattDescriptor BGD = gattCharacteristic.getDescriptor(descriptor);
            BGD.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.setCharacteristicNotification(gattCharacteristic,true);
            gatt.writeDescriptor(BGD);
        }
    }




    protected void updateCharacteristicValue(byte[] bytes){
        // The single entry point SillyServer uses for both read results and notifications; here it
        // only logs them as hex.
        if(SillyManager.isShowLog)Log.i(SillyManager.TAG,"接收数据: "+SillyTools.bytesToHexString(bytes));

    }

    enum ConnectState{
        unkown,
        disconnect,
        connectting,
        connected,
        usable
    }


}
