/*
 * Runs a single-packet request/reply exchange over the fff7 and fff8 characteristics. send clears
 * the shared reply buffer, then writes BtMiddle's data as one packet of at most 240 bytes. Each
 * notification appends its bytes to that buffer on the BLE callback thread. getRes polls for up to
 * 2000 ms and returns a copy of whatever has arrived.
 */
package com.bravovo.bmsbtlib.bt;

import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BtUpdate extends BtMiddle {
    private static final String WRITE_UUID = "fff7";
    private static final String NOTIFY_UUID = "fff8";
    private static final String LOG_TAG = "BT_UPDATE";

    /**
     * Hides the base field with the same value. getRes reads this copy, so changing the inherited
     * field has no effect here.
     */
    protected int BT_RES_TIMEOUT = 2000;
    private static final int BT_MTU = 240;


    private volatile List<Byte> bleRes = new ArrayList<>();
    private volatile int data_count = 0;
    private volatile boolean read_over_flag = false;

    public BtUpdate(BleDevice bleDevice) {
        super(bleDevice);
        for (UUID uuid : all_uuid_chara) {
            String s = uuid.toString();
            if (s.indexOf(WRITE_UUID) > 0 && s.indexOf(WRITE_UUID) < 7)
                uuid_write = s;
            else if (s.indexOf(NOTIFY_UUID) > 0 && s.indexOf(NOTIFY_UUID) < 7)
                uuid_notify = s;
        }
    }

    @Override
    public void setNotify() {
        BleManager.getInstance().notify(bleDevice, uuid_service, uuid_notify, this);
    }

    @Override
    public List<Byte> getRes() {
        List<Byte> res = new ArrayList<>();

        Log.i(LOG_TAG, "读取数据");
        boolean time_out = false;
        int count = 0;
        // Sleeps in 10 ms steps, at most 200 of them. On timeout the returned list is empty.
        while (!read_over_flag) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count += 10;
            if (count >= BT_RES_TIMEOUT) {//读取超时
                time_out = true;
                break;
            }
        }
        if (time_out) {
            return res;
        }

        // Returns a copy, so later notifications never change the list handed out. The copy and the
        // clear in send take the lock that saveRes holds.
        synchronized (this) {
            res.addAll(bleRes);
        }
        return res;
    }

    @Override
    public void send() {
        if (!is_notify)
            return;
        synchronized (this) {
            bleRes.clear();
        }
        read_over_flag = false;
        data_count = 0;
        send_work();
    }

    private synchronized void saveRes(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            bleRes.add(data[i]);
        }
        // Any notification, however short, ends the wait. getRes may therefore return after the
        // first chunk while later chunks are still arriving and being appended.
        read_over_flag = true;
    }

    @Override
    public void onNotifySuccess() {
        is_notify = true;
    }

    @Override
    public void onNotifyFailure(BleException exception) {
        is_notify = false;
    }

    @Override
    public boolean isNotify() {
        return is_notify;
    }

    @Override
    public void onCharacteristicChanged(byte[] data) {
        data_count++;
        saveRes(data);
    }

    private int send_work() {//发送消息
        byte[] write_data;
        // Returns -1 with nothing written for an empty request; otherwise returns 0 whatever the
        // write's outcome.
        if (data.size() == 0)
            return -1;
        write_data = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            write_data[i] = data.get(i);
        }
        sendBt(write_data);
        return 0;
    }

    private void sendBt(byte[] data) {
        // A request over 240 bytes is dropped silently, and getRes then times out with an empty
        // list.
        if (data.length > BT_MTU) {
            return;
        }

        Log.i(LOG_TAG, "蓝牙发送");
        Log.i(LOG_TAG, HexUtil.formatHexString(data));

        BleManager.getInstance().write(
                bleDevice,
                uuid_service,
                uuid_write,
                data,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                    }
                });
    }
}
