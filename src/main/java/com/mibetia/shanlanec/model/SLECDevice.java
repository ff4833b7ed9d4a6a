/*
 * Models one Bluetooth device on top of SillyDevice. It decodes incoming notification packets into
 * public state fields and builds command frames that it writes to the device.
 * updateCharacteristicValue dispatches on the packet's first byte. Some codes set fields and then
 * broadcast DEVICE_DATA_UPDATE, some trigger a matching read request, and a fault code is saved
 * through the application's DatabaseManager. Outgoing frames are laid out as command byte, payload
 * length, payload, then the payload's unsigned byte sum as two little-endian bytes. Every method
 * that builds a frame skips the write while writeGattCharacteristic is null.
 */
package com.mibetia.shanlanec.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mibetia.shanlanec.MyApplication;
import com.mibetia.shanlanec.sillyble.SillyDevice;

import java.util.Calendar;

public class SLECDevice extends SillyDevice
{

    public static final int EGS_20 = 20;
    public static final int EGS_50 = 50;
    public static final int EGS_120 = 120;
    public static final int EGS_ERROR = 255;

    public int temp;             //温度
    public int tcr;              //TCR
    public int power;            //功率
    public int atomizerType;     //雾化器类型
    public int atomizerRes;      //雾化芯电阻
    public int smoking;          //抽烟
    public boolean isHide;       //隐藏模式开启
    public int elect;            //电量
    public String name;          //名子
    public boolean isLock;
    public String id;
    public boolean isPreHeating;


    public SLECDevice(Context context, BluetoothDevice bluetoothDevice)
    {
        super(context, bluetoothDevice);
    }

    @Override
    protected void updateCharacteristicValue(byte[] bytes)
    {
        super.updateCharacteristicValue(bytes);
        switch (bytes[0])
        {
            // Byte literals at or above 0x80 need the cast because Java bytes are signed; (byte)
            // 0x81 is -127, which is what bytes[0] holds.
            case (byte) 0x81:
                sysnDeviceInfo(bytes);
                Log.i("----------", "");
                break;

            case (byte) 0x61:
                dealNotiyWithDeviceInfo(bytes);

                break;

            // This code carries no value of its own; it is answered by sending the temperature
            // read request. The codes 0x6b, 0x65, 0x6d and 0x6f work the same way for power, name,
            // lock and hide mode.
            case (byte) 0x67:
                getDeviceTemp();
                Log.i("----------", "");
                break;

            case (byte) 0x68:
                // Requires at least four bytes; the value is read from bytes 2 and 3, low byte
                // first.
                temp = (bytes[2] & 0xff) + (bytes[3] & 0xff) * 256;
                updateDeviceData();
                Log.i("----------", "" + temp);
                break;

            case (byte) 0x6b:
                getDevicePower();
                Log.i("----------", "");
                break;

            case (byte) 0x6c:
                power = (bytes[2] & 0xff) + (bytes[3] & 0xff) * 256;
                updateDeviceData();
                Log.i("----------", "" + power);
                break;

            case (byte) 0x65:
                Log.i("----------", "");
                getDeviceName();
                break;

            case (byte) 0x66:
                //去0值
                int len = 0;
                for (int idx = 0; idx + 2 < bytes.length; idx++)
                {
                    if (bytes[idx + 2] == 0x0)
                    {
                        break;
                    }
                    len++;
                }

                byte names[] = new byte[len];
                for (int i = 0; i < len; i++)
                {
                    names[i] = bytes[i + 2];
                }
                // Decoded with the platform default charset, the same charset setDeviceName
                // encodes with.
                name = new String(names);
                updateDeviceData();
                Log.i("----------", "" + name);
                break;

            case (byte) 0x6d:
                getDeviceLock();
                Log.i("----------", "");
                break;

            case (byte) 0x6e:
                // Only the value 1 means locked; any other byte reads as unlocked. The hide flag
                // below follows the same rule.
                isLock = ((bytes[2] & 0xff) == 1);
                updateDeviceData();
                Log.i("----------", "" + isLock);
                break;

            case (byte) 0x6f:
                getDeviceHideModel();
                Log.i("----------", "");
                break;

            case (byte) 0x70:
                isHide = ((bytes[2] & 0xff) == 1);
                updateDeviceData();
                Log.i("----------", "" + isHide);
                break;

            case (byte) 0x7c:
                updateDeviceData();
                Log.i("----------", "");
                break;

            case 0x62:
                Log.i("----------", "");
                break;

            case 0x63:
                Log.i("----------", "" + bytes);
                break;

            case 0x64:
                Log.i("----------", "");
                break;

            //设备异常
            case (byte) 0x80:
                // The fault code in byte 2 is stored with this device's address, and the Error
                // constructor supplies the current time as its date. The insert runs on the
                // calling thread before listeners are notified.
                int errorInfo = bytes[2] & 0xff;
                Log.i("----------", errorInfo + "");
                MyApplication.getInstance().databaseManager.insert(new Error(errorInfo, device.getAddress()));
                updateDeviceData();
                break;
        }
    }

    /**
     * Decodes the full status packet, which needs at least 14 bytes: battery at 2, temperature at
     * 3–4, power at 5–6, smoking count at 7–8, lock flag at 9, hide flag at 10, atomizer type at
     * 11, atomizer resistance at 12–13.
     */
    private void dealNotiyWithDeviceInfo(byte[] bytes)
    {
        // Battery is first capped at 100, and then any reading under 10 becomes 0. Examples: raw
        // 200 becomes 100, raw 7 becomes 0, and raw 10 stays 10.
        elect = Math.min(bytes[2] & 0xff, 100);
        temp = (bytes[3] & 0xff) + (bytes[4] & 0xff) * 256;
        power = (bytes[5] & 0xff) + (bytes[6] & 0xff) * 256;
        smoking = (bytes[7] & 0xff) + (bytes[8] & 0xff) * 256;
        isLock = ((bytes[9] & 0xff) == 1);
        isHide = ((bytes[10] & 0xff) == 1);
        atomizerType = bytes[11] & 0xff;
        atomizerRes = (bytes[12] & 0xff) + (bytes[13] & 0xff) * 256;

        if (elect < 10)
        {
            elect = 0;
        }

        Log.i("--------", elect + "" + temp + "" + power + "" + smoking + "" + isLock + "" + isHide + "" + atomizerType + "" + atomizerRes);

        updateDeviceData();
    }

    /**
     * Reads a packet with different offsets: battery at 2, temperature at 7–8, power at 9–10,
     * smoking count at 16–17, so it needs at least 18 bytes. The lock, hide and atomizer fields
     * keep their previous values, which the log line reprints.
     */
    private void sysnDeviceInfo(byte[] bytes)
    {
        elect = Math.min(bytes[2] & 0xff, 100);
        temp = (bytes[7] & 0xff) + (bytes[8] & 0xff) * 256;
        power = (bytes[9] & 0xff) + (bytes[10] & 0xff) * 256;
        smoking = (bytes[16] & 0xff) + (bytes[17] & 0xff) * 256;

        if (elect < 10)
        {
            elect = 0;
        }

        Log.i("--------", elect + "" + temp + "" + power + "" + smoking + "" + isLock + "" + isHide + "" + atomizerType + "" + atomizerRes);


        updateDeviceData();

    }

    /**
     * 获取设备信息
     */
    public void getDeviceInfo()
    {
        if (writeGattCharacteristic != null)
        {
            // Requests with no payload have length 0 and a zero checksum, which is why the three
            // trailing bytes are zero.
            byte[] bytes = {(byte) 0x31, 0x00, 0x00, 0x00};
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
        }
    }

    /**
     * 设置设备信息
     */
    public void setDeviceId()
    {
    }

    /**
     * 获取设备信息
     */
    public void getDeviceId()
    {
        if (writeGattCharacteristic != null)
        {
            byte[] bytes = {(byte) 0x33, 0x00, 0x00, 0x00};
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
        }
    }

    /**
     * 校准系统时间
     */
    public void setDeviceSysTime()
    {
        // Calendar.HOUR runs 0–11, with AM_PM giving the half, so PM adds 12 below to produce a
        // 0–23 hour. Examples: 2 PM gives HOUR 2 and AM_PM 1 and is sent as 14; noon gives HOUR 0
        // and is sent as 12.
        Calendar ca = Calendar.getInstance();
        //年
        int currentYear = ca.get(Calendar.YEAR);
        //月
        int currentMonth = ca.get(Calendar.MONTH) + 1;
        //日
        int currentDate = ca.get(Calendar.DATE);
        //时
        int currentHour = ca.get(Calendar.HOUR);
        //分
        int currentMins = ca.get(Calendar.MINUTE);
        //秒
        int currentSec = ca.get(Calendar.SECOND);
        //     AM = 0 PM = 1
        int isDayTime = ca.get(Calendar.AM_PM);

        if (writeGattCharacteristic != null)
        {
            byte[] bytes = new byte[10];
            bytes[0] = (byte) 0x34;
            bytes[1] = (byte) 0x06;
            // The year is sent as its offset from 2000, in one byte.
            bytes[2] = (byte) ((currentYear - 2000) & 0xff);
            bytes[3] = (byte) ((currentMonth) & 0xff);
            bytes[4] = (byte) ((currentDate) & 0xff);
            if (isDayTime != 0)
            {
                currentHour += 12;
            }
            bytes[5] = (byte) ((currentHour) & 0xff);
            bytes[6] = (byte) ((currentMins) & 0xff);
            bytes[7] = (byte) ((currentSec) & 0xff);
            // Indexes 8 and 9 are the checksum slots and are overwritten below.
            bytes[8] = (byte) 0x00;
            bytes[9] = (byte) 0x00;
            // Sums the six unsigned payload bytes at indexes 2 to 7; the low byte of the sum goes
            // to index 8 and the high byte to index 9.
            int checkSum = 0;
            for (int i = 2; i < bytes[1] + 2; i++)
            {
                checkSum += bytes[i] & 0xff;
            }
            bytes[bytes[1] + 2] = (byte) ((checkSum) & 0xff);
            bytes[bytes[1] + 3] = (byte) ((checkSum >> 8) & 0xff);
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
        }
    }

    /**
     * 获取设备名称
     */
    public void getDeviceName()
    {
        if (writeGattCharacteristic != null)
        {
            byte[] bytes = {(byte) 0x36, 0x00, 0x00, 0x00};
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
        }
    }

    /**
     * 设置设备名称
     *
     * @param deviceName
     */
    public boolean setDeviceName(String deviceName)
    {
        if (writeGattCharacteristic != null)
        {
            // The 15-byte limit counts encoded bytes, so multi-byte characters lower the number of
            // characters allowed.
            byte[] nameBytes = deviceName.getBytes();
            if (nameBytes.length > 15)
            {
                return false;
            }

            // The frame is command, length, name bytes, then two checksum bytes. A 15-byte name
            // gives a 19-byte frame; an empty name gives {0x35, 0, 0, 0}.
            byte[] bytes = new byte[nameBytes.length + 4];
            bytes[0] = (byte) 0x35;
            bytes[1] = (byte) ((nameBytes.length) & 0xff);
            for (int i = 0; i < nameBytes.length; i++)
            {
                bytes[i + 2] = nameBytes[i];
            }

            int checkSum = 0;
            for (int i = 2; i < bytes[1] + 2; i++)
            {
                checkSum += bytes[i] & 0xff;
            }
            bytes[bytes[1] + 2] = (byte) ((checkSum) & 0xff);
            bytes[bytes[1] + 3] = (byte) ((checkSum >> 8) & 0xff);
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
            return true;
        }
        // Returns false both for an overlong name and when no write characteristic exists, so
        // callers cannot tell the two cases apart.
        return false;
    }

    /**
     * 获取温度
     */
    public void getDeviceTemp()
    {
        if (writeGattCharacteristic != null)
        {
            byte[] bytes = {(byte) 0x38, 0x00, 0x00, 0x00};
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
        }
    }

    /**
     * 设置温度
     */
    public void setDeviceTemp(int temp)
    {
        if (writeGattCharacteristic != null)
        {
            byte[] bytes = new byte[6];
            bytes[0] = (byte) 0x37;
            bytes[1] = (byte) 0x02;
            // Only the low 16 bits of temp are sent. Example: temp 300 gives payload 0x2C, 0x01
            // and checksum 44 + 1 = 45, so the frame is {0x37, 0x02, 0x2C, 0x01, 0x2D, 0x00}.
            bytes[2] = (byte) (temp & 0xff);
            bytes[3] = (byte) ((temp >> 8) & 0xff);
            int checkSum = 0;
            for (int i = 2; i < bytes[1] + 2; i++)
            {
                // Masking with 0xff sums bytes as unsigned, so bytes above 0x7F do not count as
                // negative numbers.
                checkSum += bytes[i] & 0xff;
            }
            bytes[bytes[1] + 2] = (byte) ((checkSum) & 0xff);
            bytes[bytes[1] + 3] = (byte) ((checkSum >> 8) & 0xff);
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
        }
    }

    /**
     * 获取TCR
     */
    public void getDeviceTCR()
    {
    }

    /**
     * 设置TCR
     */
    public void setDeviceTCR()
    {
    }

    /**
     * 获取功率
     */
    public void getDevicePower()
    {
        if (writeGattCharacteristic != null)
        {
            byte[] bytes = {(byte) 0x3C, 0x00, 0x00, 0x00};
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
        }
    }

    /**
     * 设置功率
     */
    public void setDevicePower(int power)
    {
        if (writeGattCharacteristic != null)
        {
            byte[] bytes = new byte[6];
            bytes[0] = (byte) 0x3B;
            bytes[1] = (byte) 0x02;
            // Power is packed like temperature: low byte, high byte, then the two-byte payload
            // sum.
            bytes[2] = (byte) (power & 0xff);
            bytes[3] = (byte) ((power >> 8) & 0xff);
            int checkSum = 0;
            for (int i = 2; i < bytes[1] + 2; i++)
            {
                checkSum += bytes[i] & 0xff;
            }
            bytes[bytes[1] + 2] = (byte) ((checkSum) & 0xff);
            bytes[bytes[1] + 3] = (byte) ((checkSum >> 8) & 0xff);
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
        }
    }

    /**
     * 获取设备锁定
     */
    private void getDeviceLock()
    {
        // Private, and reached only from the 0x6d case of updateCharacteristicValue.
        if (writeGattCharacteristic != null)
        {
            byte[] bytes = {(byte) 0x3E, 0x00, 0x00, 0x00};
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
        }
    }

    /**
     * 设置设备锁定
     *
     * @param isLock
     */
    public void setDeviceLock(boolean isLock)
    {
        if (writeGattCharacteristic != null)
        {
            byte[] bytes = new byte[5];
            bytes[0] = (byte) 0x3D;
            bytes[1] = (byte) 0x01;
            // The payload is a single byte, 1 or 0, so the checksum equals the flag itself.
            bytes[2] = (byte) (isLock ? 1 : 0);
            bytes[3] = (byte) 0x00;
            bytes[4] = (byte) 0x00;
            int checkSum = 0;
            for (int i = 2; i < bytes[1] + 2; i++)
            {
                checkSum += bytes[i] & 0xff;
            }
            bytes[bytes[1] + 2] = (byte) ((checkSum) & 0xff);
            bytes[bytes[1] + 3] = (byte) ((checkSum >> 8) & 0xff);
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
        }
    }

    /**
     * 获取隐藏模式
     */
    public void getDeviceHideModel()
    {
        if (writeGattCharacteristic != null)
        {
            byte[] bytes = {(byte) 0x40, 0x00, 0x00, 0x00};
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
        }
    }

    /**
     * 设置隐藏模式
     *
     * @param isHide
     */
    public void setDeviceHideModel(boolean isHide)
    {
        if (writeGattCharacteristic != null)
        {
            byte[] bytes = new byte[5];
            bytes[0] = (byte) 0x3F;
            bytes[1] = (byte) 0x01;
            // Packed like the lock command: one flag byte, and a checksum equal to that flag.
            bytes[2] = (byte) (isHide ? 1 : 0);
            bytes[3] = (byte) 0x00;
            bytes[4] = (byte) 0x00;
            int checkSum = 0;
            for (int i = 2; i < bytes[1] + 2; i++)
            {
                checkSum += bytes[i] & 0xff;
            }
            bytes[bytes[1] + 2] = (byte) ((checkSum) & 0xff);
            bytes[bytes[1] + 3] = (byte) ((checkSum >> 8) & 0xff);
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
        }
    }

    /**
     * 验证设备密码
     */
    public void checkDevicePwd()
    {
    }

    /**
     * 设置设备密码
     */
    public void setDevicePwd()
    {
    }

    /**
     * 设置设备预热
     */
    public void setDevicePreHeat(int power, int time)
    {
        if (writeGattCharacteristic != null)
        {
            // The payload holds power and then time, each as two little-endian bytes, and the
            // checksum covers all four. Example: power 10 and time 3 give checksum 13.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) 0x4C;
            bytes[1] = (byte) 0x04;
            bytes[2] = (byte) (power & 0xff);
            bytes[3] = (byte) ((power >> 8) & 0xff);
            bytes[4] = (byte) (time & 0xff);
            bytes[5] = (byte) ((time >> 8) & 0xff);
            int checkSum = 0;
            for (int i = 2; i < bytes[1] + 2; i++)
            {
                checkSum += bytes[i] & 0xff;
            }
            bytes[bytes[1] + 2] = (byte) ((checkSum) & 0xff);
            bytes[bytes[1] + 3] = (byte) ((checkSum >> 8) & 0xff);
            writeGattCharacteristic.setValue(bytes);
            writeValue(writeGattCharacteristic);
        }

    }

    /**
     * 固件升级
     */
    public void updateFireware()
    {
    }

    private void updateDeviceData()
    {
        // The broadcast carries no extras; receivers must read the new values from this object's
        // public fields.
        Intent intent = new Intent();
        intent.setAction(DEVICE_DATA_UPDATE);
        context.sendBroadcast(intent);
        Log.i("-------", "");
    }

}
