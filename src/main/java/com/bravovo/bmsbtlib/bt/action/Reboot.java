/*
 * Sends command 0x72 with a fixed six-byte payload. The config result holder gets OK when the
 * reply's first byte echoes 0x72, and ERROR when the reply is missing or differs.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public final class Reboot extends Base {

    private byte command = 0x72;

    private List<Byte> dat;

    public Reboot() {
        super.setCommand(command);
        dat = new ArrayList<>();
        // This payload is byte for byte the one SaveConfig sends; only the command byte differs.
        dat.add((byte)0x00);
        dat.add((byte)0x00);
        dat.add((byte)0x00);
        dat.add((byte)0x00);
        dat.add((byte)0x0C);
        dat.add((byte)0xF9);
        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> result) {
        super.onPostExecute(result);


        if (deData == null) {
            bmsBtRes.getConfigRes().setRebootResult(BaseRes.ResState.ERROR);
            return;
        }

        if (deData.get(0) != command) {

            bmsBtRes.getConfigRes().setRebootResult(BaseRes.ResState.ERROR);
            return;
        }

        if (bmsBtRes != null) {
            bmsBtRes.getConfigRes().setRebootResult(BaseRes.ResState.OK);
        }
    }
}
