/*
 * Sends command 0xA3 with a 32-bit value split high byte first; e.g. 0x00000102 goes out as 00 00
 * 01 02.
 */
package com.bravovo.bmsbtlib.bt.action;

import java.util.ArrayList;
import java.util.List;

/**
 * 电流零点校准
 */
public  final class CurrentCal extends Base {

    private final byte command = (byte)0xA3;
    private List<Byte> dat;

    public CurrentCal (int addr) {

        super.setCommand(command);
        dat = new ArrayList<>();
        dat.add((byte)(addr >> 24));
        dat.add((byte)(addr >> 16));
        dat.add((byte)(addr >> 8));
        dat.add((byte)addr);
        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> result) {
        super.onPostExecute(result);


        // No result is forwarded, whether or not a reply arrived.
        if (deData == null) {
            return;
        }
    }

    private void refresh() {

    }
}
