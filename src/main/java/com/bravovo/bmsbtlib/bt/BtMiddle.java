/*
 * Base for the BLE transports. The constructor collects every service and characteristic UUID the
 * device's GATT reports and picks the service with short code fff0; each subclass then picks its
 * own write and notify characteristics from the collected list. Callers construct a subclass, call
 * setNotify and wait for isNotify, set the request with setData, then call send and getRes. The
 * two static probes report which characteristic pairs a device offers, so a caller can choose a
 * transport.
 */
package com.bravovo.bmsbtlib.bt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BtMiddle extends BleNotifyCallback {
    public static final int GENERAL_MTU = 23;
    public static final int FAST_MTU = 270;

    private static final String SERVICE_UUID = "fff0";

    /**
     * These are milliseconds passed to Thread.sleep or counted against sleep time.
     * BT_SEND_FRAME_TIMEOUT is instead a count of failed frame sends.
     */
    protected int BT_SEND_INTERVAL = 80;//包间发送间隔
    protected int BT_SEND_TIMEOUT = 200;//包发送超时
    protected int BT_SEND_FRAME_TIMEOUT = 5;//发送帧超时
    protected int BT_RES_TIMEOUT = 2000;//数据读取超时

    /**
     * These lists are static, so each constructor replaces them for every instance. A subclass
     * constructor reads them right after super has filled them for its own device.
     */
    protected static List<UUID> all_uuid_service = new ArrayList<>();
    protected static List<UUID> all_uuid_chara = new ArrayList<>();

    /**
     * Static and shared by all instances. It is overwritten only when a device offers a matching
     * service; otherwise it keeps the last value set, or stays empty.
     */
    protected static String uuid_service = "";
    protected String uuid_notify = "";
    protected String uuid_write = "";

    protected boolean is_notify = false;

    /**
     * Must be set before send, which reads its size. The caller's list itself is held, not a copy.
     */
    protected List<Byte> data;
    protected BleDevice bleDevice;

    public void setData(List<Byte> data) {
        this.data = data;
    }

    public abstract void setNotify();//设置通知

    public abstract void send();//发送数据

    public abstract List<Byte> getRes();//获取返回数据

    public abstract boolean isNotify();//是否已打开通知

    public BtMiddle(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
        all_uuid_chara = new ArrayList<>();
        all_uuid_service = new ArrayList<>();
        // Only services the GATT currently reports are seen, so service discovery must be complete
        // before construction.
        for (BluetoothGattService service : BleManager.getInstance().getBluetoothGatt(bleDevice).getServices()) {
            UUID service_uuid = service.getUuid();
            all_uuid_service.add(service_uuid);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                UUID characteristic_uuid = characteristic.getUuid();
                all_uuid_chara.add(characteristic_uuid);
            }
        }
        for (UUID uuid : all_uuid_service) {
            String s = uuid.toString();
            if (s.indexOf(SERVICE_UUID) > 0 && s.indexOf(SERVICE_UUID) < 7) {
                uuid_service = s;
            }
        }
    }

    /**
     * Returns true only when the device has characteristics carrying both fff5 and fff6, the pair
     * BtFast uses.
     */
    public static final boolean supportFast(BleDevice bleDevice) {
        boolean ret = false;
        boolean is_write = false;
        boolean is_notify = false;
        List<UUID> uuids_chara = new ArrayList<>();
        List<UUID> uuids_service = new ArrayList<>();
        for (BluetoothGattService service : BleManager.getInstance().getBluetoothGatt(bleDevice).getServices()) {
            uuids_service.add(service.getUuid());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                uuids_chara.add(characteristic.getUuid());
            }
        }
        for (UUID uuid : uuids_service) {
            String s = uuid.toString();
            if (s.indexOf(SERVICE_UUID) > 0 && s.indexOf(SERVICE_UUID) < 7) {
            }
        }
        for (UUID uuid : uuids_chara) {
            String s = uuid.toString();
            if (s.indexOf("fff5") > 0 && s.indexOf("fff5") < 7)
                is_write = true;
            else if (s.indexOf("fff6") > 0 && s.indexOf("fff6") < 7)
                is_notify = true;
        }
        if (is_write && is_notify) {
            ret = true;
        }
        return ret;
    }

    /**
     * The same probe for the fff7/fff8 pair that BtUpdate uses.
     */
    public static final boolean supportUpdate(BleDevice bleDevice) {
        boolean ret = false;
        boolean is_write = false;
        boolean is_notify = false;
        List<UUID> uuids_chara = new ArrayList<>();
        List<UUID> uuids_service = new ArrayList<>();
        for (BluetoothGattService service : BleManager.getInstance().getBluetoothGatt(bleDevice).getServices()) {
            uuids_service.add(service.getUuid());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                uuids_chara.add(characteristic.getUuid());
            }
        }
        for (UUID uuid : uuids_service) {
            String s = uuid.toString();
            if (s.indexOf(SERVICE_UUID) > 0 && s.indexOf(SERVICE_UUID) < 7) {
            }
        }
        for (UUID uuid : uuids_chara) {
            String s = uuid.toString();
            if (s.indexOf("fff7") > 0 && s.indexOf("fff7") < 7)
                is_write = true;
            else if (s.indexOf("fff8") > 0 && s.indexOf("fff8") < 7)
                is_notify = true;
        }
        if (is_write && is_notify) {
            ret = true;
        }
        return ret;
    }
}
