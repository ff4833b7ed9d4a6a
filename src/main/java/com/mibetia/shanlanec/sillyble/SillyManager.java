/*
 * Finds nearby devices of one kind over BLE and picks one to connect. scan(true) starts a timed LE
 * scan. A result passes only if its advertisement lists a service UUID containing "5301" and its
 * manufacturer bytes pass checkResult; it is then posted to a Handler that records it in
 * allDevices and reports it to the BLEScanListener. When scanDuration runs out, the first named
 * device in allDevices is told to connect. A sighting of the disconnected usingDevice bypasses all
 * this and reconnects it directly. The three advertisement parsers walk the same length, type,
 * payload layout.
 */
package com.mibetia.shanlanec.sillyble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.mibetia.shanlanec.model.SLECDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

public final  class SillyManager {

    public interface BLEScanListener{
        void bleScanListener(BluetoothDevice device,int rssi,byte[] scanRecord);
        void bleStartScan();
        void bleStopScan();
        void bleTimeOutScan();
    }

    public static String TAG = "------------";

    public static boolean isShowLog = true;

    private Context context;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Keyed by Bluetooth address. allDevices holds what the current scan has seen and is reseeded
     * from usingDevices at each start, so those devices are never reported as new.
     */
    public Hashtable<String,SLECDevice> allDevices;
    public Hashtable<String,SLECDevice> usingDevices;

    public SLECDevice usingDevice;

    /**
     * In milliseconds: the delay before bleScanDurationRunable fires.
     */
    public int scanDuration = 10000;//扫描一定时间

    /**
     * Passed to startActivityForResult when the user is asked to turn Bluetooth on.
     */
    public static int REQUEST_CODE = 0x1001;



    public SillyManager(Context c){
        context = c;
        allDevices = new Hashtable<>();
        usingDevices = new Hashtable<>();

        // On either early return bluetoothAdapter stays null.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if(isShowLog)Log.i(TAG,"您的手机不支持BLE低功耗设备连接");
            return;
        }
        BluetoothManager  bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            if(isShowLog)Log.i(TAG,"您的手机不支持BLE低功耗设备连接");
            return;
        }
        if(!bluetoothAdapter.isEnabled()){
            openBluetoothAtForeground();
        }
    }

    /**
     * Created without a Looper argument, so the runnable runs on the thread that built the
     * manager, which must have a Looper.
     */
    private Handler bleScanDurationHander = new Handler();
    private Runnable bleScanDurationRunable = new Runnable() {
        @Override
        public void run() {
            bleScanDurationHander.removeCallbacks(bleScanDurationRunable);
            bluetoothAdapter.stopLeScan(scanCallback);
            if(bleScanListener != null)bleScanListener.bleTimeOutScan();
            if(SillyManager.isShowLog)Log.i(SillyManager.TAG,"扫描结束");

            // Hashtable iteration order is not insertion order, so the device chosen is not
            // necessarily the first one found. Unnamed devices are skipped, and the break means
            // only one connect is issued.
            for(SLECDevice smartDevice : allDevices.values()){
                if(smartDevice.device.getName() == null)continue;
                if(SillyManager.isShowLog)Log.i(SillyManager.TAG,"连接设备："
                        + smartDevice.device.getName());
                smartDevice.connect();
                break;
            }
        }
    };

    /**
     * 扫描
     * */
    public void scan(boolean enable){
        // Always cancels the pending timeout and stops the running scan first, so repeated calls
        // never leave two timers or two scans, and scan(false) just stops.
        bleScanDurationHander.removeCallbacks(bleScanDurationRunable);
        bluetoothAdapter.stopLeScan(scanCallback);
        if(bleScanListener != null)bleScanListener.bleStopScan();
        if (enable) {
            Log.i("-------","开始扫描");
            allDevices.clear();
            allDevices.putAll(usingDevices);
            bleScanDurationHander.postDelayed(bleScanDurationRunable, scanDuration);
            bluetoothAdapter.startLeScan(scanCallback);
            if(bleScanListener != null)bleScanListener.bleStartScan();
        }
    }

    /**扫描设备回调*/
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Reconnect path: a disconnected usingDevice seen again is reconnected at once,
            // without the service and manufacturer filter.
            if(usingDevice != null && usingDevice.device.getAddress().equals(device.getAddress())
                    && usingDevice.state == SillyDevice.ConnectState.disconnect){
                scan(false);
                usingDevice.connect();
            }else {
                boolean isSmoking = false;
                ArrayList<UUID> serverUUIDS = getServerUUIDs(scanRecord);
                for(UUID uuid : serverUUIDS){
                    // Matched as text, so both the expanded 16-bit form built by getServerUUIDs
                    // and full 128-bit UUIDs match when their string contains these digits.
                    if(uuid.toString().contains("5301")){
                        isSmoking = true;
                    }
                }
                if(isSmoking && checkResult(getManufacturer(scanRecord))){
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("device",device);
                    bundle.putInt("rssi",rssi);
                    bundle.putByteArray("scanRecord",scanRecord);
                    Message message = new Message();
                    message.setData(bundle);
                    // Moves the result onto the handler's thread, so allDevices and the listener
                    // are touched only there and not in the scan callback.
                    updateBluetoothDeviceHandler.sendMessage(message);
                }
            }
        }
    };

    private Handler updateBluetoothDeviceHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            BluetoothDevice device = bundle.getParcelable("device");
            int rssi = bundle.getInt("rssi");
            byte[] scanRecord = bundle.getByteArray("scanRecord");
            // Only the first sighting of an address creates an SLECDevice and reaches the
            // listener; later results for it, even with a new rssi, are dropped.
            if(!allDevices.containsKey(device.getAddress())){
                allDevices.put(device.getAddress(),new SLECDevice(context,device));
                if(isShowLog)Log.i(TAG,"扫描到蓝牙设备: "+device.getName());
                if(bleScanListener != null)bleScanListener.bleScanListener(device,rssi,scanRecord);
            }


        }
    };

    /**
     * Types 0x08 and 0x09 are the shortened and complete local name fields; if both appear, the
     * later one wins.
     */
    private String getName(byte[] scanRecord){
        String text = null;
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        // Each structure is a length byte that counts the type byte, then the type byte and the
        // payload. More than two bytes must remain to read a header, and a zero length ends the
        // data.
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xff;
            if (length == 0) break;
            byte type = buffer.get();
            --length;
            // Clamped so a truncated record never reads past the buffer.
            length = Math.min(length, buffer.remaining());
            switch (type) {
                case 0x08:
                case 0x09:
                    byte sub[] = new byte[length];
                    buffer.get(sub);
                    length = 0;
                    text = new String(sub).trim();
                    break;
                default:
                    break;
            }
            // Skips whatever payload the switch did not consume, landing on the next length byte.
            if (length > 0) {
                buffer.position(buffer.position() + length);
            }
        }
        return text;
    }


    //取出特征UUID
    private ArrayList<UUID> getServerUUIDs(byte[] scanRecord){
        ArrayList<UUID> uuids = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xff;
            if (length == 0) break;
            byte type = buffer.get();
            --length;
            length = Math.min(length, buffer.remaining());
            switch (type)
            {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                case 0x14: // List of 16-bit Service Solicitation UUIDs
                    while (length >= 2)
                    {
                        // Little-endian read: bytes 34 12 give 0x1234, formatted as
                        // 00001234-0000-1000-8000-00805f9b34fb, the value placed in the Bluetooth
                        // base UUID.
                        uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    break;

                case 0x04: // Partial list of 32 bit service UUIDs
                case 0x05: // Complete list of 32 bit service UUIDs
                    while (length >= 4)
                    {
                        uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getInt())));
                        length -= 4;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                case 0x15: // List of 128-bit Service Solicitation UUIDs
                    while (length >= 16) {
                        // 128-bit UUIDs arrive least significant half first, so the first eight
                        // bytes form the low half.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;

                default:
                    break;
            }
            if (length > 0) {
                buffer.position(buffer.position() + length);
            }
        }
        return uuids;
    }

    private byte[] getManufacturer(byte[] scanRecord){
        // Keeps at most the first eight payload bytes of a manufacturer-specific 0xFF structure.
        // If there is none, the array stays zero-filled, and a later 0xFF structure overwrites an
        // earlier one.
        byte[] bytes = new byte[8];
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xff;
            if (length == 0) break;
            byte type = buffer.get();
            --length;
            length = Math.min(length, buffer.remaining());
            switch (type) {
                case (byte) 0xff:
                    int count = Math.min(length, bytes.length);
                    buffer.get(bytes, 0, count);
                    length -= count;
                    break;
                default:
                    break;
            }
            if(length>0){
                buffer.position(buffer.position() + length);
            }

        }
        return bytes;
    }

    private boolean checkResult(byte[] manufacturer){
        byte[] data = new byte[7];
        for(byte i = 0;i<7;i++){
            // Each of bytes 1 to 7 is XORed with byte 0; for example, bytes 05 and 06 give 03.
            data[i] = (byte)(manufacturer[0] ^ manufacturer[i+1]);
        }
        // 校验用的密钥
        byte[] checkoutArr = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        byte result = 0;
        for(int i = 0;i<7;i++){
            byte each = data[i];
            // On step j the shift has brought bit j down to bit 0, and each set bit folds
            // checkoutArr[j] into result by XOR. For 03, bits 0 and 1 are set, so it adds
            // checkoutArr[0] ^ checkoutArr[1].
            for(int j = 0;j<8;j++){
                if((each & 0x01) != 0){
                        result ^= checkoutArr[j];
                }
                each = (byte) (each >>1);
            }
        }
        // Passes when the folded value equals byte 0, the same byte used to mask the others.
        return result == manufacturer[0];
    }






    /**
     * enable() turns the radio on without asking the user, unlike openBluetoothAtForeground.
     */
    private void openBluetoothAtBackground(){
        if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()){
            bluetoothAdapter.enable();
        }
    }

    private void closeBluetoothAtBackground(){
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
            bluetoothAdapter.disable();
        }
    }

    private void openBluetoothAtForeground(){
        if(context != null){
            // The context is cast to Activity to start the request, so it must be one; the answer
            // arrives in its onActivityResult with REQUEST_CODE.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity)context).startActivityForResult(intent,REQUEST_CODE);
        }
    }

    /**
     * Only opens the Bluetooth settings screen; switching off is left to the user.
     */
    private void closeBluetoothAtForeground(){
        if(context != null){
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            ((Activity)context).startActivity(intent);
        }
    }

    private BLEScanListener bleScanListener = null;
    /**
     * Every listener callback is skipped while this is null.
     */
    public void setBleScanListener(BLEScanListener listener){
        bleScanListener = listener;
    }
}
