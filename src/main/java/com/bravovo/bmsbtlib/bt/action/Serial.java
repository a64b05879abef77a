/*
 * Sends command 0x71 carrying a 32-bit serial, high byte first, followed by one byte for each
 * character of name. The reply handler reports no result.
 */
package com.bravovo.bmsbtlib.bt.action;

import java.util.ArrayList;
import java.util.List;

public final class Serial extends Base {

    private byte command = 0x71;

    private List<Byte> dat;

    public Serial(String name, int serial) {

        // Names over 16 characters leave command and data unset.
        if (name.length() > 16) {
            return;
        }

        super.setCommand(command);
        dat = new ArrayList<>();

        // A name of zero or one character sends an empty payload, and the serial is not sent
        // either.
        if (name.length() > 1) {

            dat.add((byte) (serial >> 24));
            dat.add((byte) (serial >> 16));
            dat.add((byte) (serial >> 8));
            dat.add((byte) serial);

            char[] tag = name.toCharArray();
            for (int i = 0; i < name.length(); i++) {
                // Each char keeps only its low 8 bits.
                dat.add((byte) tag[i]);
            }
        }
        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> result) {
        super.onPostExecute(result);


        if (deData == null) {
            return;
        }
    }

    private void refresh() {

    }
}
