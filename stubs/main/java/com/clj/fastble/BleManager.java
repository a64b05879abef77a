// Stub: replacement of the FastBle BLE library, written from this project's calls, on android.bluetooth.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scan, connect, notify, write and MTU over android.bluetooth. Scan, connect and MTU results reach
 * their callbacks on the main thread; notifications and write results arrive on the thread that
 * the Bluetooth stack calls back on.
 */
public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private ScanCallback scanCallback;
    private Runnable scanTimeout;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
    }

    /**
     * Ignored, returning this; FastBle switches its log output with it.
     */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    /**
     * Ignored: a failed connection is reported and never retried, where FastBle retries it count
     * times, interval milliseconds apart.
     */
    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    /**
     * Ignored, so no operation here times out; FastBle fails an operation left unanswered this
     * long.
     */
    public BleManager setOperateTimeout(int timeout) {
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    private BluetoothAdapter getAdapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Scans for the rule's time out; each device is reported once. */
    public void scan(BleScanCallback callback) {
        cancelScan();
        BluetoothLeScanner scanner = isBlueEnable() ? getAdapter().getBluetoothLeScanner() : null;
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        List<BleDevice> found = new ArrayList<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                mainHandler.post(() -> {
                    for (BleDevice device : found) {
                        if (device.getMac().equals(result.getDevice().getAddress())) return;
                    }
                    BleDevice device = new BleDevice(result.getDevice(), result.getRssi());
                    found.add(device);
                    callback.onScanning(device);
                });
            }
        };
        scanTimeout = () -> {
            cancelScan();
            callback.onScanFinished(found);
        };
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
        mainHandler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanCallback == null) return;
        mainHandler.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = getAdapter().getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(scanCallback);
        scanCallback = null;
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BluetoothDevice device = getAdapter().getRemoteDevice(mac.toUpperCase());
        Link link = new Link(new BleDevice(device), callback);
        links.put(device.getAddress(), link);
        callback.onStartConnect();
        BluetoothGatt gatt = device.connectGatt(context, false, link);
        if (link.gatt == null) link.gatt = gatt;
        return gatt;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Link link = links.get(bleDevice.getMac());
        return link == null ? null : link.gatt;
    }

    /**
     * Links are marked closed first, so no onDisConnected comes for them, where FastBle reports
     * such a disconnect with isActiveDisConnected true.
     */
    public void disconnectAllDevice() {
        for (Link link : links.values()) {
            link.closed = true;
            if (link.gatt != null) {
                link.gatt.disconnect();
                link.gatt.close();
            }
        }
        links.clear();
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Link link = links.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, notifyUuid);
        if (characteristic == null || !link.gatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException(101, "this characteristic not support notify!"));
            return;
        }
        link.notifyCallbacks.put(characteristic.getUuid(), callback);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            callback.onNotifySuccess();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!link.gatt.writeDescriptor(descriptor)) {
            link.notifyCallbacks.remove(characteristic.getUuid());
            callback.onNotifyFailure(new BleException(101, "gatt writeDescriptor fail"));
        }
    }

    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        Link link = links.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.characteristic(serviceUuid, writeUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException(101, "this characteristic not support write!"));
            return;
        }
        characteristic.setValue(data);
        // Success comes as soon as the write is queued, the data sent whole as packet 1 of 1;
        // FastBle by default splits it into 20-byte packets and reports each once the stack
        // confirms it.
        if (link.gatt.writeCharacteristic(characteristic)) {
            callback.onWriteSuccess(1, 1, data);
        } else {
            callback.onWriteFailure(new BleException(101, "gatt writeCharacteristic fail"));
        }
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Link link = links.get(bleDevice.getMac());
        if (link == null) {
            callback.onSetMTUFailure(new BleException(102, "not connected"));
            return;
        }
        link.mtuCallback = callback;
        // With no timeout, a request the device never answers calls neither callback, where
        // FastBle reports a timeout failure.
        if (!link.gatt.requestMtu(mtu)) {
            link.mtuCallback = null;
            callback.onSetMTUFailure(new BleException(101, "gatt requestMtu fail"));
        }
    }

    /** One connection: its gatt and the callbacks registered on it. */
    private class Link extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback gattCallback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();
        volatile BluetoothGatt gatt;
        volatile BleMtuChangedCallback mtuCallback;
        volatile boolean connected;
        volatile boolean closed;

        Link(BleDevice bleDevice, BleGattCallback gattCallback) {
            this.bleDevice = bleDevice;
            this.gattCallback = gattCallback;
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String uuid) {
            BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            this.gatt = gatt;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !closed) {
                closed = true;
                links.remove(bleDevice.getMac());
                if (connected) {
                    mainHandler.post(() -> gattCallback.onDisConnected(false, bleDevice, gatt, status));
                } else {
                    mainHandler.post(() -> gattCallback.onConnectFail(bleDevice, new BleException(102, "Gatt Exception Occurred!")));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            this.gatt = gatt;
            // A failed discovery reports nothing and leaves the link in place, where FastBle
            // treats it as a failed connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                mainHandler.post(() -> gattCallback.onConnectSuccess(bleDevice, gatt, status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback callback = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
            if (callback == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onNotifySuccess();
            } else {
                callback.onNotifyFailure(new BleException(101, "gatt writeDescriptor fail"));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback callback = notifyCallbacks.get(characteristic.getUuid());
            if (callback != null) callback.onCharacteristicChanged(characteristic.getValue());
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BleMtuChangedCallback callback = mtuCallback;
            if (callback == null) return;
            mtuCallback = null;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mainHandler.post(() -> callback.onMtuChanged(mtu));
            } else {
                mainHandler.post(() -> callback.onSetMTUFailure(new BleException(101, "gatt requestMtu fail")));
            }
        }
    }
}
