/*
 * Stands in for the Bluetooth LE vaporizer, a device that these machines lack. It plays the
 * peripheral through Robolectric's Bluetooth shadows: it advertises to the app's scan callbacks,
 * accepts the app's GATT connections with the device's write and notify characteristics, keeps the
 * device's state and answers the app's command frames as the device does, and can push a status or
 * an error, drop the link and come back. Like Android, it hands every GATT event to the app's
 * callback later, on the main looper, and none for a link that the app has closed.
 */
package com.mibetia.shanlanec.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class StandInVaporizer {

    public static final String ADDRESS = "C0:FF:EE:00:53:01";
    private static final UUID SERVICE = UUID.fromString("00005301-0000-0041-4c50-574953450000");
    private static final UUID WRITE = UUID.fromString("00005302-0000-0041-4c50-574953450000");
    private static final UUID READ = UUID.fromString("00005303-0000-0041-4c50-574953450000");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public String name = "Vapor 01";
    public int battery = 80;
    public int temp = 200;
    public int power = 2500;
    public int puffs = 12;
    public boolean lock;
    public boolean stealth;
    public int atomizerType = 20;
    public int coilResistance = 150;
    public int preheatPower;
    public int preheatTime = -1;
    /** The clock as the app last set it: year - 2000, month 1 to 12, day, hour 0 to 23, minute, second. */
    public byte[] clock;
    /** The command byte of every frame received, in order. */
    public final List<Integer> commands = new ArrayList<>();

    public final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic read;
    private final Handler main = new Handler(Looper.getMainLooper());

    public StandInVaporizer() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The advertisement: the 16-bit service 0x5301, manufacturer data that pass the app's check, the name. */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06, 3, 0x03, 0x01, 0x53, 9, (byte) 0xff, 0, 0x4d, 0x42, 0, 0, 0, 0, 0});
        byte[] nameBytes = name.getBytes();
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.writeBytes(nameBytes);
        return out.toByteArray();
    }

    /** Advertises once to every scan callback that the adapter holds; also how it comes back. */
    public void advertise(byte[] scanRecord) {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, scanRecord);
        }
    }

    public void advertise() {
        advertise(advertisement());
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Drops the link as a device out of range does. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /** The unasked status push, 0x81. */
    public void pushStatus() {
        byte[] payload = new byte[16];
        payload[0] = (byte) battery;
        putShort(payload, 5, temp);
        putShort(payload, 7, power);
        putShort(payload, 14, puffs);
        send(0x81, payload);
    }

    /** The error push, 0x80. */
    public void pushError(int code) {
        send(0x80, new byte[]{(byte) code});
    }

    private void accept(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        BluetoothGattCallback appCallback = shadowOf(newGatt).getGattCallback();
        gatt = newGatt;
        read = notify;
        app = appCallback;
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notify);
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                later(g, () -> appCallback.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                later(g, () -> appCallback.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                later(g, () -> appCallback.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                later(g, () -> appCallback.onCharacteristicWrite(g, c, status));
                answer(frame);
            }
        });
        shadowOf(newGatt).notifyConnection(ADDRESS);
    }

    private void later(BluetoothGatt g, Runnable event) {
        main.post(() -> {
            if (!shadowOf(g).isClosed()) {
                event.run();
            }
        });
    }

    /** Does what the device does with a frame [command, n, payload, sum & 0xff, sum >> 8]. */
    private void answer(byte[] frame) {
        int n = frame[1] & 0xff;
        byte[] p = Arrays.copyOfRange(frame, 2, 2 + n);
        int sum = checkSum(p);
        if (frame.length != n + 4 || frame[n + 2] != (byte) sum || frame[n + 3] != (byte) (sum >> 8)) {
            return;
        }
        int command = frame[0] & 0xff;
        commands.add(command);
        byte[] reply = {};
        switch (command) {
            case 0x31:
                reply = new byte[12];
                reply[0] = (byte) battery;
                putShort(reply, 1, temp);
                putShort(reply, 3, power);
                putShort(reply, 5, puffs);
                reply[7] = (byte) (lock ? 1 : 0);
                reply[8] = (byte) (stealth ? 1 : 0);
                reply[9] = (byte) atomizerType;
                putShort(reply, 10, coilResistance);
                break;
            case 0x35:
                name = new String(p);
                shadowOf(device).setName(name);
                break;
            case 0x36:
                reply = Arrays.copyOf(name.getBytes(), 16);
                break;
            case 0x37:
                temp = getShort(p, 0);
                break;
            case 0x38:
                reply = shortBytes(temp);
                break;
            case 0x3B:
                power = getShort(p, 0);
                break;
            case 0x3C:
                reply = shortBytes(power);
                break;
            case 0x3D:
                lock = p[0] == 1;
                break;
            case 0x3E:
                reply = new byte[]{(byte) (lock ? 1 : 0)};
                break;
            case 0x3F:
                stealth = p[0] == 1;
                break;
            case 0x40:
                reply = new byte[]{(byte) (stealth ? 1 : 0)};
                break;
            case 0x4C:
                preheatPower = getShort(p, 0);
                preheatTime = getShort(p, 2);
                break;
            case 0x34:
                clock = p;
                break;
            case 0x33:
                break;
            default:
                return;
        }
        send(command + 0x30, reply);
    }

    private void send(int command, byte[] payload) {
        byte[] frame = Arrays.copyOf(new byte[]{(byte) command, (byte) payload.length}, payload.length + 4);
        System.arraycopy(payload, 0, frame, 2, payload.length);
        int sum = checkSum(payload);
        frame[payload.length + 2] = (byte) sum;
        frame[payload.length + 3] = (byte) (sum >> 8);
        BluetoothGatt link = gatt;
        BluetoothGattCallback to = app;
        BluetoothGattCharacteristic characteristic = read;
        later(link, () -> {
            characteristic.setValue(frame);
            to.onCharacteristicChanged(link, characteristic);
        });
    }

    /** Adds the payload bytes, each taken as 0 to 255. */
    private static int checkSum(byte[] payload) {
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xff;
        }
        return sum;
    }

    private static int getShort(byte[] b, int at) {
        return (b[at] & 0xff) + (b[at + 1] & 0xff) * 256;
    }

    private static byte[] shortBytes(int value) {
        byte[] b = new byte[2];
        putShort(b, 0, value);
        return b;
    }

    private static void putShort(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }
}
