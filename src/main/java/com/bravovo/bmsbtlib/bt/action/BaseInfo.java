/*
 * Requests the main battery snapshot with command 0xA0 and an empty payload, then decodes the
 * reply into voltage, current, state, capacities, three temperatures, cycle count and a maximum
 * no-charge time. A missing or mismatched reply, or a payload under 31 bytes, is published as
 * ERROR with the current field values. Otherwise the fields are decoded and published as OK
 * through refresh. The last two fields are optional and are decoded only when the reply is long
 * enough to hold them.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public final class BaseInfo extends Base {
    private byte command = (byte) 0xA0;
    private int voltage = 0;
    private int current = 0;
    private int batteryState = 0;
    private int capacityPer = 0;
    private int capacityRemain = 0;
    private int capacityFull = 0;
    private int capacityDesign = 0;
    private float temperatureHigh = 0;
    private float temperatureLow = 0;
    private float temperatureMos = 0;
    private int cycleCount = 0;
    private int maxNoChargeTime = 0;

    List<Byte> dat;

    public BaseInfo() {
        super.setCommand(command);
        dat = new ArrayList<>();
        super.setData(dat);
    }

    /**
     * Publishes the current field values with OK state through the static result holder.
     */
    private void refresh() {
        this.bmsBtRes.getAutoRefreshData().setBaseInfo(BaseRes.ResState.OK, voltage, current, batteryState, capacityPer, capacityRemain, capacityFull, capacityDesign, temperatureHigh, temperatureLow, temperatureMos, cycleCount, maxNoChargeTime);
    }

    @Override
    protected void onPostExecute(List<Byte> list) {
        super.onPostExecute(list);

        if (deData == null) {
            bmsBtRes.getAutoRefreshData().setBaseInfo(BaseRes.ResState.ERROR, voltage, current, batteryState, capacityPer, capacityRemain, capacityFull, capacityDesign, temperatureHigh, temperatureLow, temperatureMos, cycleCount, maxNoChargeTime);
            return;
        }

        if (deData.get(0) != command) {
            bmsBtRes.getAutoRefreshData().setBaseInfo(BaseRes.ResState.ERROR, voltage, current, batteryState, capacityPer, capacityRemain, capacityFull, capacityDesign, temperatureHigh, temperatureLow, temperatureMos, cycleCount, maxNoChargeTime);
            return;
        }
        // A shorter payload is reported as an error, with the fields left at their previous values.
        if (deData.size() >= 34) {
            // Four bytes, most significant first, go into a signed int. Each byte is sign-extended
            // when unboxed, so the masks keep only its own eight bits; for example, 00 00 0C 80
            // gives 3200.
            voltage = (deData.get(3) << 24) & 0xff000000;
            voltage |= (deData.get(4) << 16) & 0x00ff0000;
            voltage |= (deData.get(5) << 8) & 0x0000ff00;
            voltage |= (deData.get(6) & 0xFF) & 0x000000ff;

            // Same layout as voltage; a top byte of 0x80 or above yields a negative value.
            current = (deData.get(7) << 24) & 0xff000000;
            current |= (deData.get(8) << 16) & 0x00ff0000;
            current |= (deData.get(9) << 8) & 0x0000ff00;
            current |= (deData.get(10) & 0xFF) & 0x000000ff;

            batteryState = (deData.get(11) << 24) & 0xff000000;
            batteryState |= (deData.get(12) << 16) & 0x00ff0000;
            batteryState |= (deData.get(13) << 8) & 0x0000ff00;
            batteryState |= (deData.get(14) & 0xFF) & 0x000000ff;
            // One unsigned byte, from 0 to 255.
            capacityPer = deData.get(15) & 0xff;

            capacityRemain = (deData.get(16) << 24) & 0xff000000;
            capacityRemain |= (deData.get(17) << 16) & 0x00ff0000;
            capacityRemain |= (deData.get(18) << 8) & 0x0000ff00;
            capacityRemain |= (deData.get(19) & 0xFF) & 0x000000ff;

            capacityFull = (deData.get(20) << 24) & 0xff000000;
            capacityFull |= (deData.get(21) << 16) & 0x00ff0000;
            capacityFull |= (deData.get(22) << 8) & 0x0000ff00;
            capacityFull |= (deData.get(23) & 0xFF) & 0x000000ff;

            capacityDesign = (deData.get(24) << 24) & 0xff000000;
            capacityDesign |= (deData.get(25) << 16) & 0x00ff0000;
            capacityDesign |= (deData.get(26) << 8) & 0x0000ff00;
            capacityDesign |= (deData.get(27) & 0xFF) & 0x000000ff;

            // Sixteen unsigned bits in tenths, offset by 273.15: 0x0BA6 = 2982 gives 298.2 -
            // 273.15 = 25.05.
            temperatureHigh = ((((deData.get(28) << 8) & 0xFF00) | (deData.get(29) & 0xFF))) / 10f - 273.15f;
            temperatureLow = ((((deData.get(30) << 8) & 0xFF00) | (deData.get(31) & 0xFF))) / 10f - 273.15f;
            temperatureMos = ((((deData.get(32) << 8) & 0xFF00) | (deData.get(33) & 0xFF))) / 10f - 273.15f;

            // Sizes 36 and 38 mark payloads with the cycle count, and then the no-charge time,
            // appended. Shorter replies leave those fields as they were.
            if (deData.size() >= 36) {
                cycleCount = ((deData.get(34) << 8) & 0xFF00) | (deData.get(35) & 0xFF);

                if (deData.size() >= 38) {
                    maxNoChargeTime = ((deData.get(36) << 8) & 0xFF00) | (deData.get(37) & 0xFF);
                }
            }
        } else {
            bmsBtRes.getAutoRefreshData().setBaseInfo(BaseRes.ResState.ERROR, voltage, current, batteryState, capacityPer, capacityRemain, capacityFull, capacityDesign, temperatureHigh, temperatureLow, temperatureMos, cycleCount, maxNoChargeTime);
            return;
        }

        // Reached only after every required field has been decoded.
        if (bmsBtRes != null) {
            refresh();
        }
    }
}
