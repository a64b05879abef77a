/*
 * Requests the device version with an empty payload and reports the decoded versions to the
 * auto-refresh result holder. A null reply, or one whose first byte is not 0x6a, is reported as
 * ERROR with all three versions set to 0.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

final public class Version extends Base {

    public Version() {

        super.setCommand(command);

        dat = new ArrayList<Byte>();
        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> objects) {

        super.onPostExecute(objects);

        if (deData == null) {

            bmsBtRes.getAutoRefreshData().setBmsVersion(BaseRes.ResState.ERROR, 0, 0, 0);
            return;
        }

        if (deData.get(0) != command) {

            bmsBtRes.getAutoRefreshData().setBmsVersion(BaseRes.ResState.ERROR, 0, 0, 0);
            return;
        }

        // Bytes 3 and 4 form a big-endian value; masking with 0xff stops sign extension, so 0x01,
        // 0x82 gives 0x0182 = 386 rather than a negative number.
        hardwareVersion = ((deData.get(3) & 0xff) << 8);
        hardwareVersion |= (deData.get(4) & 0xff);

        firmwareVersion = ((deData.get(5) & 0xff) << 8);
        firmwareVersion |= (deData.get(6) & 0xff);

        // A single byte, so the memory version is in 0..255.
        memoryVersion = (deData.get(7) & 0xff);

        bmsBtRes.getAutoRefreshData().setBmsVersion(BaseRes.ResState.OK, hardwareVersion, firmwareVersion, memoryVersion);

    }

    private void refresh() {
    }

    private byte command = 0x6a;

    private List<Byte> dat;

    /**
     * This initial value is overwritten before any OK report; the error paths pass literal zeros.
     */
    private int hardwareVersion = -1;
    private int firmwareVersion = 0;
    private int memoryVersion = 0;

}
