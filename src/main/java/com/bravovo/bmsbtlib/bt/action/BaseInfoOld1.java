/*
 * Requests the older battery summary with command 0x60 and decodes 16-bit voltage, current and
 * capacities, plus a percentage byte and a state byte. It publishes ERROR with the current fields
 * on a missing or mismatched reply, and OK after decoding.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public class BaseInfoOld1 extends Base {
    private byte command = (byte) 0x60;
    private int voltage = 0;
    private int current = 0;
    private int capacityFull = 0;
    private int capacityRemain = 0;
    private int capacityPer = 0;
    private long state = 0;

    List<Byte> dat;

    public BaseInfoOld1() {

        super.setCommand(command);
        dat = new ArrayList<>();
        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> list) {
        super.onPostExecute(list);

        if (deData == null) {
            bmsBtRes.getAutoRefreshData().setBaseInfoOld1(BaseRes.ResState.ERROR, voltage, current, capacityFull, capacityRemain, capacityPer, state);
            return;
        }

        if (deData.get(0) != command) {
            bmsBtRes.getAutoRefreshData().setBaseInfoOld1(BaseRes.ResState.ERROR, voltage, current, capacityFull, capacityRemain, capacityPer, state);
            return;
        }

        // Voltage and current are 16-bit unsigned values scaled by 100; for example, 0x01 0x4A =
        // 330 becomes 33000.
        voltage = ((deData.get(3) << 8) & 0xFF00) | (deData.get(4) & 0xFF);
        voltage *= 100;

        current = ((deData.get(5) << 8) & 0xFF00) | (deData.get(6) & 0xFF);
        current *= 100;

        capacityFull = ((deData.get(7) << 8) & 0xFF00) | (deData.get(8) & 0xFF);
        capacityRemain = ((deData.get(9) << 8) & 0xFF00) | (deData.get(10) & 0xFF);
        capacityPer = deData.get(11) & 0xFF;

        // The state byte is stored unsigned in a long, from 0 to 255.
        state = deData.get(12) & 0xff;

        bmsBtRes.getAutoRefreshData().setBaseInfoOld1(BaseRes.ResState.OK, voltage, current, capacityFull, capacityRemain, capacityPer, state);
    }
}
