/*
 * Sends command 0xF1 with an empty payload. The reply handler only runs the superclass step and
 * forwards no result anywhere.
 */
package com.bravovo.bmsbtlib.bt.action;

import java.util.ArrayList;
import java.util.List;

public final class Sleep extends Base {

    private byte command = (byte)0xF1;

    private List<Byte> dat;

    public Sleep() {
        super.setCommand(command);
        dat = new ArrayList<>();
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
