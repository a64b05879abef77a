/*
 * Requests the second older info block with command 0x61. It decodes no-charge time, cycle count
 * and design capacity as 16-bit unsigned values, plus a temperature and a 32-bit serial. It
 * publishes ERROR with the current fields when the reply is missing or mismatched.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public class BaseInfoOld2 extends Base {
    private byte command = (byte) 0x61;
    private int noChargeTime = 0;
    private int cycleCount = 0;
    private int capacityDesign = 0;
    private float temperature = 0;
    private long serial = 0;

    List<Byte> dat;

    public BaseInfoOld2() {
        super.setCommand(command);
        dat = new ArrayList<>();
        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> list) {
        super.onPostExecute(list);

        if (deData == null) {
            bmsBtRes.getAutoRefreshData().setBaseInfoOld2(BaseRes.ResState.ERROR, noChargeTime, cycleCount, capacityDesign, temperature, serial);
            return;
        }

        if (deData.get(0) != command) {
            bmsBtRes.getAutoRefreshData().setBaseInfoOld2(BaseRes.ResState.ERROR, noChargeTime, cycleCount, capacityDesign, temperature, serial);
            return;
        }

        noChargeTime = ((deData.get(3) << 8) & 0xff00) | (deData.get(4) & 0xff);
        cycleCount = ((deData.get(5) << 8) & 0xff00) | (deData.get(6) & 0xff);
        capacityDesign = ((deData.get(7) << 8) & 0xff00) | (deData.get(8) & 0xff);

        // Tenths above an offset of 273.15, as in BaseInfo: 0x0BA6 = 2982 gives 25.05.
        temperature = (((deData.get(9) << 8) & 0xff00) | (deData.get(10) & 0xff)) / 10f - 273.15f;

        // Four bytes, most significant first, as an unsigned value.
        serial = (deData.get(11) << 24) & 0xff000000L;
        // For example, bytes FF 00 00 01 give 4278190081, because the long mask on the top byte
        // stops sign extension.
        serial |= (deData.get(12) << 16) & 0x00ff0000;
        serial |= (deData.get(13) << 8) & 0x0000ff00;
        serial |= deData.get(14) & 0x000000ff;

        bmsBtRes.getAutoRefreshData().setBaseInfoOld2(BaseRes.ResState.OK, noChargeTime, cycleCount, capacityDesign, temperature, serial);
    }
}
