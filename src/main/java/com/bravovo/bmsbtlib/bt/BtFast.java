/*
 * Drives one request/reply exchange over the characteristics with short codes fff5 (write) and
 * fff6 (notify). send writes BtMiddle's data list as a single packet of at most 240 bytes.
 * Notification chunks arrive on the BLE callback thread and are appended to a shared buffer until
 * the decoder recognises a reply. getRes, called on the requesting thread after send, polls the
 * completion flag and then copies the buffer out. setNotify must have succeeded first, or send
 * does nothing.
 */
package com.bravovo.bmsbtlib.bt;

import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.bravovo.bmsbtlib.bt.action.Base;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BtFast extends BtMiddle {
    private static final String WRITE_UUID = "fff5";
    private static final String NOTIFY_UUID = "fff6";
    private static final String LOG_TAG = "BT_FAST";

    /**
     * Hides the inherited 2000 ms value, so getRes here gives up after 1000 ms, which is 100
     * sleeps of 10 ms.
     */
    protected int BT_RES_TIMEOUT = 1000;
    private static final int BT_MTU = 240;


    private volatile List<Byte> bleRes = new ArrayList<>();
    private volatile int data_count = 0;
    private volatile boolean read_over_flag = false;

    public BtFast(BleDevice bleDevice) {
        super(bleDevice);
        for (UUID uuid : all_uuid_chara) {
            String s = uuid.toString();
            // A characteristic matches when the short code first appears at index 1 to 6 of its
            // string form; "0000fff5-..." finds it at index 4. If several characteristics match,
            // the last one in the list wins.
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
        // The wait counts sleep time rather than wall-clock time. On timeout an empty list comes
        // back, the only outcome a caller sees, because the write callbacks do nothing.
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
            Log.i(LOG_TAG, "超时");

            return res;
        }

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
            // Clearing the buffer and resetting the flag together keep the previous exchange's
            // reply, and its still-true flag, from ending the next getRes at once.
            bleRes.clear();
        }
        read_over_flag = false;
        data_count = 0;
        send_work();
    }

    /**
     * Appends each notification chunk and re-decodes the whole buffer. The reply counts as
     * complete once Base.Deal.decode returns a non-empty list. The buffer is shared with the
     * caller's thread, so it is only touched while holding this object's lock.
     */
    private synchronized void saveRes(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            bleRes.add(data[i]);
        }
        //查看是否已经结束
        if (!Base.Deal.decode(bleRes).isEmpty())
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
        // A request longer than 240 bytes is dropped with no write and no error, so the following
        // getRes times out.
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
