/*
 * Sends command 0xa2 with an empty payload; the reply is not decoded or reported.
 */
package com.bravovo.bmsbtlib.bt.action;

import java.util.ArrayList;
import java.util.List;

/**
 * Time
 */
final public class Time extends Base {

    public Time() {
        super.setCommand(command);
        dat = new ArrayList<>();
        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> objects) {
        super.onPostExecute(objects);

        if (deData == null) {
            return;
        }

    }


    private void refresh() {

    }

    /**
     * Same byte value as Temperature's command.
     */
    private byte command = (byte) 0xa2;
    private List<Byte> dat;
}
