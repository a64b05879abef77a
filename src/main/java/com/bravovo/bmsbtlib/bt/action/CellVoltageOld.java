/*
 * Decodes cell voltages the same way as CellVoltage, but for the older command 0x62: a count byte,
 * then that many 16-bit big-endian voltages, published as OK. Missing or mismatched replies
 * publish nothing.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public class CellVoltageOld extends Base {
    private byte command = (byte) 0x62;
    private int cell_count = 0;
    private final int resMinLength = 19;

    private List<Byte> dat;
    private List<Integer> voltages;

    public CellVoltageOld() {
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
        voltages.clear();
        // The loop reads 2 × cell_count bytes starting at deData index 4, so a count of 16 needs
        // indices 4 to 35.
        for (int i = 0, index = 4; i < cell_count; i++) {
            int vol = (deData.get(index++) << 8) & 0xff00;
            vol |= deData.get(index++) & 0x00ff;
            voltages.add(vol);
        }

        bmsBtRes.getAutoRefreshData().setCellVoltage(BaseRes.ResState.OK, voltages);
    }
}
