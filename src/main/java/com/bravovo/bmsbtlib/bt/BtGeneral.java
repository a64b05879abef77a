/*
 * Sends a request over the fff3/fff4 characteristics in 20-byte frames, each acknowledged by the
 * peer, and reassembles a framed reply. send splits BtMiddle's data into frames with a two-byte
 * header and writes them one at a time, blocking until an acknowledgement changes ack_count.
 * Notifications on the BLE callback thread are either acks (bit 7 of byte 0 set) or reply frames,
 * which are stored by frame number and acknowledged back. getRes waits until every announced frame
 * is present and joins their payloads in frame order.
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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BtGeneral extends BtMiddle {

    private static final String WRITE_UUID = "fff3";
    private static final String NOTIFY_UUID = "fff4";
    private static final String LOG_TAG = "BLE_General";

    private static final int BT_MTU = 20;

    private volatile int data_count;

    /**
     * Reply frames keyed by their 1-based sequence number, each stored with its two header bytes.
     * A repeated number replaces the earlier frame.
     */
    private volatile Map<Integer, byte[]> bleRes;
    private volatile int ack_count;

    private volatile boolean read_over_flag = false;


    public BtGeneral(BleDevice bleDevice) {
        super(bleDevice);
        bleRes = new ConcurrentHashMap<>();
        for (UUID uuid : all_uuid_chara) {
            String s = uuid.toString();
            if (s.indexOf(WRITE_UUID) > 0 && s.indexOf(WRITE_UUID) < 7)
                uuid_write = s;
            else if (s.indexOf(NOTIFY_UUID) > 0 && s.indexOf(NOTIFY_UUID) < 7)
                uuid_notify = s;
        }
    }

    @Override
    public void send() {
        if (!is_notify)
            return;
        ack_count = 0;

        read_over_flag = false;

        Log.i(LOG_TAG, "开始发送");

        bleRes.clear();
        send_work();
    }


    @Override
    public void onCharacteristicChanged(byte[] data) {
        if (data == null || data.length == 0)
            return;
        // The comparison is on signed bytes; any first byte with bit 7 set, such as 0x92, is
        // counted as an ack and carries no payload.
        if ((byte) (data[0] & 0x80) == (byte) 0x80) {
            ack_count++;
        } else {
            if (data.length < 2)
                return;
            data_count++;
            // saveRes copies the frame before returnBtAck overwrites this same array with the ack,
            // so these two calls must stay in this order.
            saveRes(data);
            returnBtAck(data);
        }
    }

    @Override
    public void setNotify() {
        BleManager.getInstance().notify(bleDevice, uuid_service, uuid_notify, this);
    }

    @Override
    public void onNotifySuccess() {
        is_notify = true;
    }

    @Override
    public void onNotifyFailure(BleException exception) {
        is_notify = false;
    }

    private int send_work() {
        int frame_amount;
        int count;
        int data_pointer;

        if (data.size() == 0)
            return -1;

        // This is ceiling division by 18 payload bytes per frame. For 40 bytes, 40 / 18 = 2
        // remainder 4, giving 3 frames holding 18, 18 and 4 bytes, with the rest of each 20-byte
        // frame left zero.
        frame_amount = data.size() / (BT_MTU - 2);
        frame_amount = data.size() % (BT_MTU - 2) != 0 ? frame_amount + 1 : frame_amount;
        byte[][] frames = new byte[frame_amount][BT_MTU];
        data_pointer = 0;
        //帧头：第0字节为数据长度，第1字节高4位为帧序号、低4位为总帧数
        for (int i = 0; i < frame_amount; i++) {
            count = data.size() - data_pointer;
            frames[i][0] = (byte) (count > (BT_MTU - 2) ? BT_MTU - 2 : count);
            // Frame 2 of 3 gets 0x23. Each nibble holds only 0 to 15, so larger counts or sequence
            // numbers keep just their low four bits.
            frames[i][1] = (byte) ((frame_amount & 0x0F) | (((i + 1) << 4) & 0xF0));
            for (int j = 0; j < frames[i][0]; j++, data_pointer++) {
                frames[i][2 + j] = data.get(data_pointer);
            }
        }

        int i = 0;
        int count_to = 0;
        // count_to is not reset between frames, so the whole send stops at the sixth failed frame
        // attempt in total. The method returns 0 either way.
        while (true) {
            if (!sendBt(frames[i])) {
                count_to++;
                if (count_to > BT_SEND_FRAME_TIMEOUT)
                    break;
            } else {
                i++;
            }
            if (i >= frame_amount) {//发送完成
                break;
            }
        }

        return 0;
    }

    @Override
    public boolean isNotify() {
        return is_notify;
    }

    @Override
    public List<Byte> getRes() {
        List<Byte> res = new ArrayList<>();

        Log.i(LOG_TAG, "读取数据");
        boolean time_out = false;
        int count = 0;
        // Uses the inherited 2000 ms limit, up to 200 sleeps of 10 ms. A timeout returns an empty
        // list even if some frames did arrive.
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

        try {
            // Reads keys 1 to size and skips each frame's two header bytes. If a key in that range
            // is absent, get returns null, and the caught NullPointerException ends the copy with
            // the bytes gathered so far.
            for (int i = 1; i <= bleRes.size(); i++) {
                for (int j = 2; j < bleRes.get(i).length; j++) {
                    res.add(bleRes.get(i)[j]);
                }
            }
        } catch (NullPointerException e) {
            Log.i(LOG_TAG, e.toString());
        }
        return res;
    }

    private boolean sendBt(byte[] data) {
        if (data.length > BT_MTU) {
            return false;
        }
        int last_ack_count = ack_count;
        int count_time = 0;
        // Rewrites the same frame every BT_SEND_INTERVAL until the ack count moves. With 80 ms and
        // a 200 ms limit, that is three writes before returning false.
        while (true) {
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
            //等待包返回
            try {
                Thread.sleep(BT_SEND_INTERVAL);
                count_time += BT_SEND_INTERVAL;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (ack_count != last_ack_count) {
                return true;
            } else if (count_time >= BT_SEND_TIMEOUT) {
                return false;
            }
        }

    }

    private synchronized void saveRes(byte[] data) {
        // The mask after the shift drops the sign bits extended from a negative byte, so 0xF3
        // gives ID 15 rather than -1.
        int frame_ID = (data[1] >> 4) & 0x0F;
        int frame_amount = data[1] & 0x0F;

        // The low five bits of byte 0 give the payload length, capped by what the packet holds.
        // For example, 0x12 on a 20-byte packet keeps 18 bytes.
        int payload_length = Math.min(data[0] & 0x1F, data.length - 2);
        byte[] temp = new byte[2 + payload_length];
        for (int i = 0; i < temp.length; i++)
            temp[i] = data[i];
        bleRes.put(frame_ID, temp);

        Log.i(LOG_TAG, frame_ID + "  " + HexUtil.formatHexString(temp));
        if (bleRes.size() == frame_amount) {
            read_over_flag = true;
            Log.i(LOG_TAG, "读取完成");
        } else {
            read_over_flag = false;
            Log.i(LOG_TAG, "读取未完成");
        }
    }

    private void returnBtAck(byte[] data) {
        Log.i(LOG_TAG, "ACK发送");
        // The ack echoes the received header with bit 7 of byte 0 set and the payload zeroed, at
        // the received length.
        data[0] |= (byte) 0x80;
        for (int i = 2; i < data.length; i++) {
            data[i] = (byte) 0x00;
        }

        Log.i(LOG_TAG, HexUtil.formatHexString(data));
        BleManager.getInstance().write(
                bleDevice,
                uuid_service,
                uuid_write,
                data,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.i(LOG_TAG, "ACK发送成功");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.i(LOG_TAG, "ACK发送失败 " + exception.getDescription());
                    }
                });
    }
}
