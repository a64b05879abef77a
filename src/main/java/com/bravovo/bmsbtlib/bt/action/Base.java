/*
 * Builds a request frame from a subclass's command and payload, sends it over a shared link on the
 * background thread, and unpacks the reply on the main thread. A subclass calls setCommand and
 * setData in its constructor. doInBackground frames them as start byte, two addresses, command,
 * 16-bit length, payload, 16-bit checksum and CR LF, then returns the reply read after send.
 * onPostExecute runs Deal.decode on that reply and leaves deData null for any rejected reply, so
 * subclasses call super first and then check deData.
 */
package com.bravovo.bmsbtlib.bt.action;

import android.content.Context;
import android.os.AsyncTask;

import com.bravovo.bmsbtlib.bt.BtMiddle;
import com.bravovo.bmsbtlib.btRes.BmsBtRes;

import java.util.ArrayList;
import java.util.List;

public abstract class Base extends AsyncTask<List<Byte>, Integer, List<Byte>> {
    private final static byte START = 0x3A;
    private final static byte DESTINATION_ADDRESS = 0x03;
    private final static byte SOURCE_ADDRESS = 0x06;
    private final static byte[] END = {0x0D, 0x0A};

    /**
     * These are static, so calling setBtMiddle, setBtUpdateMiddle or setBmsBtRes on any instance
     * applies to every action; isUpdate picks which link a task uses.
     */
    private static BtMiddle btMiddle;
    private static BtMiddle btUpdateMiddle;
    protected Context context;
    protected static BmsBtRes bmsBtRes;
    protected List<Byte> deData;

    private byte command = 0;
    private List<Byte> data;
    private int dataLength = 0;

    private boolean isUpdate = false;

    public void setIsUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public void setBtUpdateMiddle(BtMiddle btUpdateMiddle) {
        Base.btUpdateMiddle = btUpdateMiddle;
    }

    public void setBtMiddle(BtMiddle btMiddle) {
        Base.btMiddle = btMiddle;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    protected void setCommand(byte command) {
        this.command = command;
    }

    protected void setData(List<Byte> data) {
        this.data = data;
        // The length is fixed at this call, so the list must be filled before it is passed in.
        this.dataLength = data.size();
    }


    public static final void setBmsBtRes(BmsBtRes bmsBtRes) {
        Base.bmsBtRes = bmsBtRes;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<Byte> doInBackground(List<Byte>... lists) {
        List<Byte> dbList = new ArrayList<>();
        // A command of 0 means no request was set up; the empty list then fails decode and leaves
        // deData null.
        if (command == 0) {
            return dbList;
        }
        List<Byte> sfData = new ArrayList<>();

        sfData.add(START);
        sfData.add(DESTINATION_ADDRESS);
        sfData.add(SOURCE_ADDRESS);
        sfData.add(command);
        sfData.add((byte) (dataLength >> 8));
        sfData.add((byte) dataLength);
        sfData.addAll(data);

        // The checksum covers every byte after the start byte up to the end of the payload. For
        // command 0xA5 with no payload, 0x03 + 0x06 + 0xA5 = 174, which is sent as 0x00 0xAE.
        int sum = getSum(sfData.subList(1, sfData.size()));
        sfData.add((byte) (sum >> 8));
        sfData.add((byte) sum);

        sfData.add(END[0]);
        sfData.add(END[1]);

        if (isUpdate) {
            btUpdateMiddle.setData(sfData);
            btUpdateMiddle.send();

            return btUpdateMiddle.getRes();
        } else {
            btMiddle.setData(sfData);
            btMiddle.send();

            return btMiddle.getRes();
        }

    }

    @Override
    protected void onProgressUpdate(Integer... integers) {
        super.onProgressUpdate(integers);
    }

    @Override
    protected void onPostExecute(List<Byte> list) {
        super.onPostExecute(list);
        List<Byte> resByte = Deal.decode(list);
        if (resByte.isEmpty()) {
            deData = null;
        } else {
            deData = resByte;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }


    public static int getSum(List<Byte> data) {
        int sum = 0;

        for (Byte aByte : data) {
            sum += aByte & 0xff;
        }

        return sum;
    }


    public static class Deal {
        public static List<Byte> decode(List<Byte> data) {
            // 传入的数据不合法
            if (data.size() < 10) {
                return new ArrayList<>();
            }


            // Replies come back with the two address bytes swapped relative to the request.
            if ((data.get(0).byteValue() != START) || (data.get(1).byteValue() != SOURCE_ADDRESS) || (data.get(2).byteValue() != DESTINATION_ADDRESS)) {
                return new ArrayList<>();
            }

            int length = ((data.get(4) & 0xff) << 8) | (data.get(5) & 0xff);

            // There are ten bytes of framing: six header bytes, two checksum bytes and two
            // terminator bytes. A nine-byte payload therefore gives a 19-byte frame.
            if (data.size() != (length + 10)) {
                return new ArrayList<>();
            }

            if (data.get(data.size() - 1).byteValue() != END[1] || data.get(data.size() - 2).byteValue() != END[0]) {
                return new ArrayList<>();
            }

            int sum = getSum(data.subList(1, data.size() - 4));
            if ((data.get(data.size() - 3) != (byte) (sum & 0xff)) || (data.get(data.size() - 4) != (byte) ((sum >> 8) & 0xff))) {
                return new ArrayList<>();
            }

            // Returns a view of the passed list from the command byte through the payload. Index 0
            // is the command, 1 and 2 are the length, and 3 onward is the payload.
            return data.subList(3, data.size() - 4);
        }
    }
}
