/*
 * Sends command 0x3E with an empty payload. The reply handler only runs the superclass step and
 * reports no result.
 */
package com.bravovo.bmsbtlib.bt.action;

import java.util.ArrayList;
import java.util.List;

public final class ReFactory extends Base {

    private byte command = 0x3E;

    private List<Byte> dat;

    public ReFactory() {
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
