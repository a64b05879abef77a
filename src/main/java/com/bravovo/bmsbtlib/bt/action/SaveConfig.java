/*
 * Sends command 0x71 with a fixed six-byte payload and reports the save-to-flash outcome. The
 * result is OK when the reply's first byte echoes 0x71, and ERROR otherwise or when no reply
 * arrived.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public final class SaveConfig extends Base {

    private byte command = 0x71;

    private List<Byte> dat;

    public SaveConfig() {
        super.setCommand(command);
        dat = new ArrayList<>();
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


        // Both failure cases report the same ERROR, so the result alone does not say whether the
        // reply was missing or wrong.
        if (deData == null) {
            bmsBtRes.getConfigRes().setSaveToFlashResult(BaseRes.ResState.ERROR);
            return;
        }

        if (deData.get(0) != command) {

            bmsBtRes.getConfigRes().setSaveToFlashResult(BaseRes.ResState.ERROR);
            return;
        }

        if (bmsBtRes != null) {
            bmsBtRes.getConfigRes().setSaveToFlashResult(BaseRes.ResState.OK);
        }
    }
}
