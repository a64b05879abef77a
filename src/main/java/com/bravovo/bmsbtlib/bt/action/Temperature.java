/*
 * Sends command 0xa2 with an empty payload; the reply is only checked for null and is not reported
 * anywhere.
 */
package com.bravovo.bmsbtlib.bt.action;

import java.util.ArrayList;
import java.util.List;

/**
 * Temperature data
 */
final public class Temperature extends Base {

    public Temperature() {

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
     * Same byte value as the command used by Time.
     */
    private byte command = (byte) 0xa2;
    private List<Byte> dat;
}
