/*
 * Sends command 0x73 with a fixed payload of two ASCII 'w' bytes. The reply handler only runs the
 * superclass step and reports no result anywhere.
 */
package com.bravovo.bmsbtlib.bt.action;

import java.util.ArrayList;
import java.util.List;

public final class ClearLog extends Base {

    private byte command = 0x73;

    private List<Byte> dat;

    public ClearLog() {
        super.setCommand(command);
        dat = new ArrayList<>();
        dat.add((byte)'w');
        dat.add((byte)'w');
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
