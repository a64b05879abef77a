// Stand-in: a simulated battery-management board (BMS) for runs under Robolectric. The real boards
// are Bluetooth LE devices these machines lack; this one advertises, takes the connection and
// answers every command the library sends, holding its state in the plain fields below.
package com.bravovo.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInBms {
    public enum Kind {
        /** fff5/fff6 fast link and fff7/fff8 update link, BLE version 1, new commands */
        NEW,
        /** fff3/fff4 only: 20-byte frames with ACKs, no BLE version, old commands */
        OLD
    }

    public static final int CONFIG_ADDRESS = 0x0200;
    private static final int OLD_SAVE_ADDRESS = 0x158;
    private static final int I2C_LOG_DEVICE = 80;

    public final String name;
    public final String mac;
    public final int rssi;
    public final Kind kind;

    /** A board that stops answering ignores every frame and the MTU request. */
    public volatile boolean answering = true;
    public String password;
    public int voltage = 52300;              // mV
    public int current = 1500;               // mA
    public int capacityFull = 100000;        // mAh
    public int capacityRemain = 80000;       // mAh
    public int capacityDesign = 100000;      // mAh
    public int percent = 80;
    public int temperatureHigh = 2981;       // 0.1 K
    public int temperatureLow = 2971;        // 0.1 K
    public int temperatureMos = 2991;        // 0.1 K
    public long status = 0;
    public int cycleCount = 12;
    public int noChargeTime = 3;             // the maximum no-charge time on the new board
    public long serial = 23512345;
    public int[] cells = {3300, 3310, 3320, 3330};
    public long balance = 0;
    public int hardwareVersion = 0x0103;
    public int firmwareVersion = 0x0205;
    public int memoryVersion;
    /** 8-byte records, newest first: year after 2000, month, day, hour, event, location, value (2 bytes). */
    public final List<byte[]> logs = new ArrayList<>();
    public final byte[] ram = new byte[0x10000];
    public final Map<Integer, Byte> flash = new HashMap<>();
    public int flashSaves;
    public int reboots;
    /** Every command byte the board received, in order. */
    public final List<Integer> commands = new CopyOnWriteArrayList<>();

    private int i2cPointer;
    private int checkStep;

    public StandInBms(Kind kind, String name, String mac, int rssi) {
        this.kind = kind;
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
        this.password = name.length() < 4 ? "0000" : name.substring(name.length() - 4);
        this.memoryVersion = kind == Kind.NEW ? 5 : 2;
        logs.add(new byte[]{24, 5, 17, 10, 0x11, 3, 0x10, 0x68});   // over voltage, 4200 mV, cell 3
        logs.add(new byte[]{24, 5, 16, 22, 0x18, 1, 0x0B, (byte) 0xE5}); // charge over temperature, 3045 = 31.4 ℃
        logs.add(new byte[]{24, 4, 2, 8, 0x13, 0, 0, 120});           // charge over current, 1200 mA
        writeConfig(4200, 2800, 1000, 1, 0);
    }

    public static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** Byte counts of the config items in every layout: flag, layout, four values, then the reserves. */
    private static final int[] ITEM_SIZES = {2, 1, 2, 2, 2, 1, 4, 4};

    /** Writes the board's config RAM in the layout of its memory version (config_limit_N). */
    public void writeConfig(int overVoltage, int underVoltage, int chargeOverCurrent, int batteryType, int reserve) {
        long[] values = {3321, memoryVersion, overVoltage, underVoltage, chargeOverCurrent, batteryType, reserve, reserve};
        int address = CONFIG_ADDRESS;
        for (int i = 0; i < 6 + memoryVersion % 3; i++) address = put(address, values[i], ITEM_SIZES[i], memoryVersion % 2 == 1);
    }

    /** Reads a value of the config RAM: index counts the layout's items from 0. */
    public long configValue(int index) {
        boolean big = memoryVersion % 2 == 1;
        int address = CONFIG_ADDRESS;
        for (int i = 0; i < index; i++) address += ITEM_SIZES[i];
        long value = 0;
        for (int i = 0; i < ITEM_SIZES[index]; i++) {
            int b = ram[address + (big ? i : ITEM_SIZES[index] - 1 - i)] & 0xff;
            value = (value << 8) | b;
        }
        return value;
    }

    private int put(int address, long value, int size, boolean big) {
        for (int i = 0; i < size; i++) {
            int shift = big ? 8 * (size - 1 - i) : 8 * i;
            ram[address + i] = (byte) (value >> shift);
        }
        return address + size;
    }

    /** Makes the board scannable and connectable. */
    public void powerOn() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac.toUpperCase());
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        Map<UUID, BluetoothGattCharacteristic> notifyOf = new HashMap<>();
        String[][] pairs = kind == Kind.NEW ? new String[][]{{"fff5", "fff6"}, {"fff7", "fff8"}} : new String[][]{{"fff3", "fff4"}};
        for (String[] pair : pairs) {
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid(pair[0]),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid(pair[1]),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            notifyOf.put(write.getUuid(), notify);
        }
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic notify : notifyOf.values()) shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), notifyOf));
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(mac.toUpperCase()));
    }

    /** Sits between the shadow and the app's callback: forwards everything, answers the writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final Map<UUID, BluetoothGattCharacteristic> notifyOf;
        private final Map<Integer, byte[]> frames = new HashMap<>();

        Link(BluetoothGattCallback app, Map<UUID, BluetoothGattCharacteristic> notifyOf) {
            this.app = app;
            this.notifyOf = notifyOf;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (answering) app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue().clone();
            app.onCharacteristicWrite(gatt, characteristic, status);
            BluetoothGattCharacteristic notify = notifyOf.get(characteristic.getUuid());
            if (!answering || notify == null) return;
            if (kind == Kind.NEW) {
                byte[] reply = answer(written);
                if (reply != null) send(gatt, notify, reply);
                return;
            }
            // 20-byte frames: byte 0 the length (bit 7 marks an ACK), byte 1 index << 4 | count
            if ((written[0] & 0x80) != 0) return;
            byte[] ack = written.clone();
            ack[0] |= (byte) 0x80;
            Arrays.fill(ack, 2, ack.length, (byte) 0);
            send(gatt, notify, ack);
            int count = written[1] & 0x0f;
            frames.put((written[1] >> 4) & 0x0f, Arrays.copyOfRange(written, 2, 2 + (written[0] & 0x1f)));
            if (frames.size() < count) return;
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            for (int i = 1; i <= count; i++) message.writeBytes(frames.getOrDefault(i, new byte[0]));
            frames.clear();
            byte[] reply = answer(message.toByteArray());
            if (reply == null) return;
            int total = (reply.length + 17) / 18;
            for (int i = 0; i < total; i++) {
                byte[] frame = new byte[20];
                int length = Math.min(18, reply.length - 18 * i);
                frame[0] = (byte) length;
                frame[1] = (byte) (((i + 1) << 4) | total);
                System.arraycopy(reply, 18 * i, frame, 2, length);
                send(gatt, notify, frame);
            }
        }

        /**
         * Replies reach the app's onCharacteristicChanged at once, inside the write callback that
         * caused them, while on a device Android delivers each notification later as a callback of
         * its own; they also go out whether or not the app has written the 2902 descriptor,
         * whereas a GATT server sends notifications only to a client that has enabled them there.
         */
        private void send(BluetoothGatt gatt, BluetoothGattCharacteristic notify, byte[] value) {
            notify.setValue(value);
            app.onCharacteristicChanged(gatt, notify, value.clone());
        }
    }

    /** Checks one request frame as the library's decoder does and builds the reply frame, or null. */
    byte[] answer(byte[] frame) {
        int n = frame.length;
        if (n < 10 || frame[0] != 0x3A || frame[1] != 0x03 || frame[2] != 0x06) return null;
        int length = ((frame[4] & 0xff) << 8) | (frame[5] & 0xff);
        if (n != length + 10 || frame[n - 2] != 0x0D || frame[n - 1] != 0x0A) return null;
        int sum = 0;
        for (int i = 1; i < n - 4; i++) sum += frame[i] & 0xff;
        if (frame[n - 4] != (byte) (sum >> 8) || frame[n - 3] != (byte) sum) return null;
        int command = frame[3] & 0xff;
        commands.add(command);
        byte[] data = Arrays.copyOfRange(frame, 6, 6 + length);
        Reply reply = new Reply(command);
        if (!handle(command, data, reply)) return null;
        byte[] payload = reply.bytes.toByteArray();
        byte[] out = new byte[payload.length + 10];
        out[0] = 0x3A;
        out[1] = 0x06;
        out[2] = 0x03;
        out[3] = (byte) reply.command;
        out[4] = (byte) (payload.length >> 8);
        out[5] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 6, payload.length);
        sum = 0;
        for (int i = 1; i < payload.length + 6; i++) sum += out[i] & 0xff;
        int end = payload.length + 6;
        out[end] = (byte) (sum >> 8);
        out[end + 1] = (byte) sum;
        out[end + 2] = 0x0D;
        out[end + 3] = 0x0A;
        return out;
    }

    private static class Reply {
        int command;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Reply(int command) {
            this.command = command;
        }

        Reply put(long value, int size) {
            for (int i = size - 1; i >= 0; i--) bytes.write((int) (value >> (8 * i)));
            return this;
        }

        Reply put(byte[] data) {
            bytes.writeBytes(data);
            return this;
        }
    }

    private static int get(byte[] data, int index, int size) {
        int value = 0;
        for (int i = 0; i < size; i++) value = (value << 8) | (data[index + i] & 0xff);
        return value;
    }

    private boolean handle(int command, byte[] data, Reply reply) {
        switch (command) {
            case 0x64: // login with the BCD of the password's four digits
                boolean ok = get(data, 0, 2) == Integer.parseInt(password, 16);
                reply.command = ok ? 0x32 : 0x33;
                if (ok && kind == Kind.NEW) reply.put(1, 1);
                return true;
            case 0x6A:
                reply.put(hardwareVersion, 2).put(firmwareVersion, 2).put(memoryVersion, 1);
                return true;
            case 0xA0:
                reply.put(voltage, 4).put(current, 4).put(status, 4).put(percent, 1).put(capacityRemain, 4)
                        .put(capacityFull, 4).put(capacityDesign, 4).put(temperatureHigh, 2).put(temperatureLow, 2)
                        .put(temperatureMos, 2).put(cycleCount, 2).put(noChargeTime, 2);
                return true;
            case 0xA1:
            case 0x62:
                reply.put(cells.length, 1);
                for (int cell : cells) reply.put(cell, 2);
                return true;
            case 0xA5:
                reply.put(cells.length, 1).put(balance, 8);
                return true;
            case 0x60:
                reply.put(voltage / 100, 2).put(current / 100, 2).put(capacityFull, 2).put(capacityRemain, 2)
                        .put(percent, 1).put(status, 1);
                return true;
            case 0x61:
                reply.put(noChargeTime, 2).put(cycleCount, 2).put(capacityDesign, 2).put(temperatureHigh, 2).put(serial, 4);
                return true;
            case 0x65: { // one log record, counted from 1; an empty reply after the last
                int index = get(data, 0, 2);
                if (index >= 1 && index <= logs.size()) reply.put(logs.get(index - 1));
                return true;
            }
            case 0x10: { // RAM read; the old board keeps its log length in RAM, little-endian
                if (kind == Kind.OLD) put(memoryVersion == 8 ? 714 : 191, 64 + 8 * logs.size(), 2, false);
                int address = get(data, 0, 2), length = get(data, 2, 2);
                reply.command = 0x11;
                reply.put(address, 2).put(length, 2).put(Arrays.copyOfRange(ram, address, address + length));
                return true;
            }
            case 0x12: { // RAM write; 0x5F at 0x158 is the old save to flash
                int address = get(data, 0, 2), length = get(data, 2, 2);
                System.arraycopy(data, 4, ram, address, length);
                if (address == OLD_SAVE_ADDRESS && length == 1 && data[4] == 0x5F) flashSaves++;
                reply.command = 0x13;
                reply.put(address, 2).put(0, 2);
                return true;
            }
            case 0x71:
                flashSaves++;
                reply.put(data);
                return true;
            case 0x72:
                reboots++;
                reply.put(data);
                return true;
            case 0x20: { // I2C write: the log store takes a 2-byte record address
                int device = data[1] & 0xff, length = get(data, 2, 2);
                if (device == I2C_LOG_DEVICE && length == 2) i2cPointer = get(data, 4, 2);
                reply.command = 0x21;
                reply.put(0x55, 1).put(device, 1).put(length, 2);
                return true;
            }
            case 0x18: { // I2C read from the record address; records sit at 64, 72, ... oldest first
                int device = data[1] & 0xff, length = get(data, 2, 2);
                int slot = (i2cPointer - 64) / 8;
                byte[] record = new byte[length];
                Arrays.fill(record, (byte) 0xff);
                if (device == I2C_LOG_DEVICE && i2cPointer >= 64 && slot < logs.size()) {
                    byte[] stored = logs.get(logs.size() - 1 - slot);
                    System.arraycopy(stored, 0, record, 0, Math.min(length, stored.length));
                }
                reply.command = 0x19;
                reply.put(0x55, 1).put(device, 1).put(length, 2).put(record);
                return true;
            }
            case 0x09: // enter update
                checkStep = 0;
                return true;
            case 0x03: { // erase a 64 KiB block
                int address = get(data, 0, 4);
                flash.keySet().removeIf(a -> a >= address && a < address + 0x10000);
                reply.put(address, 4);
                return true;
            }
            case 0x04: { // flash write: length, address, data
                int length = get(data, 0, 2), address = get(data, 2, 4);
                for (int i = 0; i < length; i++) flash.put(address + i, data[6 + i]);
                reply.command = 0x14;
                reply.put(address, 4);
                return true;
            }
            case 0x06: { // check: CRC state then write state, each 1 waiting, 2 running, 3 success, 4 failure
                int start = get(data, 10, 4), length = get(data, 18, 4), crc = get(data, 22, 4);
                byte[] written = new byte[length];
                for (int i = 0; i < length; i++) written[i] = flash.getOrDefault(start + i, (byte) 0xff);
                checkStep++;
                int crcState = checkStep < 3 ? checkStep : (crc(written) == crc ? 3 : 4);
                int writeState = crcState != 3 || checkStep < 4 ? 1 : (checkStep == 4 ? 2 : 3);
                reply.command = 0x16;
                reply.put(crcState, 1).put(writeState, 1).put(writeState == 2 ? 50 : 0, 1);
                return true;
            }
            default:
                return false;
        }
    }

    /** CRC-32 (polynomial 0x04C11DB7, no reflection) over 32-bit words, each byte-reversed, 0xFF padded. */
    static int crc(byte[] data) {
        int crc = -1;
        int words = (data.length + 3) / 4;
        for (int w = 0; w < words; w++) {
            for (int k = 3; k >= 0; k--) {
                int i = 4 * w + k;
                crc ^= (i < data.length ? data[i] & 0xff : 0xff) << 24;
                for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }
}
