/*
 * Bound service that owns the GATT connections for SillyDevice objects. connect opens a link and
 * records it in two maps that mirror each other: deviceMap from device to link, and gattMap from
 * link to device. The GATT callback uses gattMap to find the device an event belongs to, then
 * passes it the new state, the discovered services or the received bytes. disconnect, which a
 * disconnect event reaches through the device, removes both entries and closes the link.
 */
package com.mibetia.shanlanec.sillyble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public final class SillyServer extends Service {

    /**
     * Filled together in connect and emptied together in disconnect; every lookup
     * elsewhere assumes the two stay in step.
     */
    public HashMap<SillyDevice,BluetoothGatt> deviceMap = new HashMap<>();
    public HashMap<BluetoothGatt,SillyDevice> gattMap = new HashMap<>();

    public class LocalBinder extends Binder {
        public SillyServer getService() {
            return SillyServer.this;
        }
    }

    private final IBinder kBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return kBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {

    }

    public boolean connect(SillyDevice sillyDevice){
        if(sillyDevice.device == null){
            return false;
        }
        BluetoothGatt gatt = deviceMap.get(sillyDevice);
        // An existing link is reused, so a second connect for the same device opens nothing new,
        // leaves its state as it is and still returns true.
        if(gatt == null){
            // Set before connectGatt, so the device reads connectting while the link is being opened.
            sillyDevice.setState(SillyDevice.ConnectState.connectting);
            // autoConnect false asks for a direct connection attempt instead of a background wait.
            gatt = sillyDevice.device.connectGatt(this,false,gattCallback);
            if(gatt != null){
                //开始连接设备
                if(SillyManager.isShowLog)Log.i(SillyManager.TAG,"正在连接: "+sillyDevice.device.getName() + Thread.currentThread());
                deviceMap.put(sillyDevice,gatt);
                gattMap.put(gatt,sillyDevice);
            }else {
                //连接失败
                sillyDevice.setState(SillyDevice.ConnectState.disconnect);
                if(SillyManager.isShowLog)Log.i(SillyManager.TAG,"连接失败："+sillyDevice.device.getName());
                sillyDevice.unbindService();
            }
        }

        return gatt != null;
    }

    /**
     * After close no disconnect event arrives for the link, so both entries are removed here and
     * the next connect calls connectGatt again.
     */
    public void disconnect(SillyDevice sillyDevice){
        deviceMap.get(sillyDevice).disconnect();
        deviceMap.get(sillyDevice).close();
        gattMap.remove(deviceMap.remove(sillyDevice));
    }






    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState){
                case BluetoothProfile.STATE_CONNECTED: //连接成功
                    // Discovery starts only after the device is marked connected; its result
                    // arrives in onServicesDiscovered.
                    gattMap.get(gatt).setState(SillyDevice.ConnectState.connected);
                    if(SillyManager.isShowLog)Log.i(SillyManager.TAG,"设备连接成功："
                            +gatt.getDevice().getName() + "  "+gatt.getDevice().getAddress()  );
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED: //断开连接
                    gattMap.get(gatt).setState(SillyDevice.ConnectState.disconnect);
                    if(SillyManager.isShowLog)Log.i(SillyManager.TAG,"设备断开连接"
                            + gatt.getDevice().getName() + "  " + gatt.getDevice().getAddress()  );
                    // setState has already unbound the service, and through disconnect closed the
                    // link and removed both entries, so the next connect calls connectGatt again.
                    refreshDeviceCache(gatt);
                    break;
                default:
                    if(SillyManager.isShowLog)Log.i(SillyManager.TAG,"设备断开状态："+newState);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if(status == BluetoothGatt.GATT_SUCCESS){
                // Set before the services are handed over, so discoveryBluetoothGattService runs
                // with the device already usable.
                gattMap.get(gatt).setState(SillyDevice.ConnectState.usable);
                Log.i("------","发现服务===");
                gattMap.get(gatt).discoveryBluetoothGattService(gatt.getServices());
            }else if(status == 129){
                try {
                    refreshDeviceCache(gatt);
                    Thread.sleep(1000);
                    gatt.discoverServices();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }else {
                if(SillyManager.isShowLog)Log.i(SillyManager.TAG,"发现服务状态："+status);
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Reads and notifications for a link no longer in gattMap are ignored.
            if(gattMap.get(gatt) != null){
                gattMap.get(gatt).updateCharacteristicValue(characteristic.getValue());
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if(gattMap.get(gatt) != null){
                gattMap.get(gatt).updateCharacteristicValue(characteristic.getValue());
            }
        }
    };


    // 刷新蓝牙缓存
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                // refresh is reached by reflection because it is not part of the public
                // BluetoothGatt API; any failure, including its absence, is caught and yields
                // false.
                Method refresh = gatt.getClass().getMethod(
                        "refresh");
                if (refresh != null) {
                    return (Boolean) refresh.invoke(gatt);
                }
            } catch (Exception e) {
                Log.i("--------", "An exception occured while refreshing device");
            }
        }
        return false;
    }
}
