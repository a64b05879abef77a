/*
 * Checks frame decoding and the BLE links against a StandInBms reached through the fastble
 * library. frame builds frames the way the library does, and Base.Deal.decode is fed good and
 * broken ones. connect powers a board on and connects to it with BleManager, idling the looper so
 * the callback fires; the general-link test then sends split requests and reads reassembled
 * replies. later delivers a notification from another thread 500 ms after getRes starts waiting,
 * to show that both BtGeneral and BtUpdate wait for slow replies.
 */
package com.bravovo.bmsbtlib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bravovo.bmsbtlib.bt.BtGeneral;
import com.bravovo.bmsbtlib.bt.BtMiddle;
import com.bravovo.bmsbtlib.bt.BtUpdate;
import com.bravovo.bmsbtlib.bt.action.Base;
import com.bravovo.standin.StandInBms;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Frame decoding (Base.Deal) and the 20-byte frames of the general link (BtGeneral). */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    static List<Byte> bytes(int... values) {
        List<Byte> list = new ArrayList<>();
        for (int value : values) list.add((byte) value);
        return list;
    }

    /** A frame as the library sends it: start, addresses, command, length, data, sum, CR LF. */
    static List<Byte> frame(int source, int destination, int command, List<Byte> data) {
        // The length is two bytes, high then low, and the sum covers every byte after the 0x3A
        // start byte through the data.
        List<Byte> frame = bytes(0x3A, source, destination, command, data.size() >> 8, data.size());
        frame.addAll(data);
        int sum = Base.getSum(frame.subList(1, frame.size()));
        // The sum is appended high byte first, then CR LF.
        frame.addAll(bytes(sum >> 8, sum, 0x0D, 0x0A));
        return frame;
    }

    @Test
    public void decodeChecksFramingLengthAndSum() {
        // With no data the sum is 0x06 + 0x03 + 0xA5 = 0xAE.
        assertEquals(bytes(0x3A, 0x06, 0x03, 0xA5, 0, 0, 0, 0xAE, 0x0D, 0x0A), frame(0x06, 0x03, 0xA5, bytes()));
        List<Byte> reply = frame(0x06, 0x03, 0x11, bytes(0x02, 0x00, 0x00, 0x02, 0xF9, 0x0C));
        // decode keeps the command, both length bytes and the data, and drops the start byte,
        // addresses, sum and CR LF.
        assertEquals(bytes(0x11, 0, 6, 0x02, 0x00, 0x00, 0x02, 0xF9, 0x0C), Base.Deal.decode(reply));

        List<Byte> badSum = new ArrayList<>(reply);
        badSum.set(badSum.size() - 3, (byte) (badSum.get(badSum.size() - 3) + 1));
        List<Byte> badLength = new ArrayList<>(reply);
        badLength.set(5, (byte) 5);
        // The same frame with source and destination swapped counts as bad.
        List<Byte> request = frame(0x03, 0x06, 0x11, bytes(1, 2));
        List<Byte> badEnd = new ArrayList<>(reply);
        badEnd.set(badEnd.size() - 1, (byte) 0x0B);
        // Wrong sum, wrong length, swapped addresses, wrong end byte and a 9-byte truncation each
        // decode to an empty list.
        for (List<Byte> bad : Arrays.asList(badSum, badLength, request, badEnd, reply.subList(0, 9))) {
            assertTrue(Base.Deal.decode(bad).isEmpty());
        }
    }

    /** Connects to the board through the BLE library, as BmsInfoActivity does. */
    static BleDevice connect(StandInBms board) {
        board.powerOn();
        BleManager.getInstance().init(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous callback hand the device out.
        BleDevice[] connected = new BleDevice[1];
        BleManager.getInstance().connect(board.mac, new BleGattCallback() {
            @Override public void onStartConnect() { }
            @Override public void onConnectFail(BleDevice device, BleException exception) { }
            @Override public void onConnectSuccess(BleDevice device, android.bluetooth.BluetoothGatt gatt, int status) {
                connected[0] = device;
            }
            @Override public void onDisConnected(boolean active, BleDevice device, android.bluetooth.BluetoothGatt gatt, int status) { }
        });
        // Runs the connect callback; if the connection never succeeded, null comes back.
        shadowOf(getMainLooper()).idle();
        return connected[0];
    }

    @Test
    public void generalLinkSplitsRequestsAndReassemblesReplies() {
        StandInBms board = new StandInBms(StandInBms.Kind.OLD, "TBA21800042", "AA:BB:CC:00:00:02", -72);
        BleDevice device = connect(board);
        BtGeneral link = new BtGeneral(device);
        // Notifications must be on before send can collect replies.
        link.setNotify();
        assertTrue(link.isNotify());

        // 36 data bytes plus address and count: a 50-byte request in three frames
        List<Byte> write = bytes(0x03, 0x00, 0, 36);
        for (int i = 0; i < 36; i++) write.add((byte) (i + 1));
        link.setData(frame(0x03, 0x06, 0x12, write));
        link.send();
        // The write reply carries command 0x13, length 4, the address, and a zero count.
        assertEquals(bytes(0x13, 0, 4, 0x03, 0x00, 0, 0), Base.Deal.decode(link.getRes()));
        for (int i = 0; i < 36; i++) assertEquals(i + 1, board.ram[0x300 + i]);

        // a 40-byte read comes back as a 54-byte reply in three frames
        link.setData(frame(0x03, 0x06, 0x10, bytes(0x03, 0x00, 0, 40)));
        link.send();
        List<Byte> read = Base.Deal.decode(link.getRes());
        // The reply holds 44 data bytes; decode adds command and length for 47, and the read bytes
        // start at index 7, after the address and count.
        assertEquals(47, read.size());
        for (int i = 0; i < 36; i++) assertEquals(i + 1, (int) read.get(7 + i));

        // a reply that comes 500 ms later, well within the 2 s read timeout
        List<Byte> login = frame(0x06, 0x03, 0x32, bytes());
        byte[] notification = new byte[20];
        // Byte 0 gives how many frame bytes follow from byte 2, here all 10 bytes of the empty
        // login reply.
        notification[0] = 10;
        notification[1] = 0x11;
        for (int i = 0; i < 10; i++) notification[2 + i] = login.get(i);
        assertEquals(login, later(new BtGeneral(device), notification));
        BleManager.getInstance().disconnectAllDevice();
    }

    /** The update link too waits its whole 2 s for a reply. */
    @Test
    public void updateLinkWaitsForASlowReply() {
        BtUpdate link = new BtUpdate(connect(new StandInBms(StandInBms.Kind.NEW, "DXB23512345", "AA:BB:CC:00:00:01", -60)));
        // The whole 14-byte reply arrives in one notification on the update link.
        List<Byte> erased = frame(0x06, 0x03, 0x03, bytes(0x08, 0, 0x40, 0));
        byte[] notification = new byte[erased.size()];
        for (int i = 0; i < notification.length; i++) notification[i] = erased.get(i);
        assertEquals(erased, later(link, notification));
        BleManager.getInstance().disconnectAllDevice();
    }

    /** Reads the link's reply while the board's notification comes 500 ms later. */
    static List<Byte> later(BtMiddle link, byte[] notification) {
        // The worker sleeps 500 ms and then delivers, while getRes below blocks the test thread
        // waiting for it.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            link.onCharacteristicChanged(notification);
        }).start();
        return link.getRes();
    }
}
