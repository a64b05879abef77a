/*
 * Requests per-cell voltages with command 0xA1. The reply payload is a cell-count byte followed by
 * that many 16-bit big-endian voltages, which are published as OK. Missing or mismatched replies
 * publish nothing.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public final class CellVoltage extends Base {
    private byte command = (byte) 0xA1;
    private int cell_count = 0;
    private final int resMinLength = 19;

    private List<Byte> dat;
    private List<Integer> voltages;

    public CellVoltage() {
        super.setCommand(command);
        dat = new ArrayList<>();
        super.setData(dat);
        voltages = new ArrayList<>();
    }

    @Override
    protected void onPostExecute(List<Byte> list) {
        super.onPostExecute(list);
        if (deData == null) {
            return;
        }

        if (deData.get(0) != command) {
            return;
        }

        cell_count = deData.get(3) & 0xff;
        // The same list is cleared and refilled on each reply; with count 2 and bytes 0C E4 0C E0
        // it holds 3300 and 3296.
        voltages.clear();
        for (int i = 0, index = 4; i < cell_count; i++) {
            int vol = (deData.get(index++) << 8) & 0xff00;
            vol |= deData.get(index++) & 0x00ff;
            voltages.add(vol);
        }

        if (bmsBtRes != null) {
            bmsBtRes.getAutoRefreshData().setCellVoltage(BaseRes.ResState.OK, voltages);
        }
    }
}
