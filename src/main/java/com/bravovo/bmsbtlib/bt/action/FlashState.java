/*
 * Sends command 0x09 with a 16-bit size. The download-flash result holder gets OK when the reply's
 * first byte echoes 0x09, and ERROR otherwise or when there is no reply.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public final class FlashState extends Base {

    private byte command = (byte)0x09;

    private List<Byte> dat;

    public FlashState(int size) {

        // Sizes under 10 leave command and data unset. Only the low 16 bits are sent, high byte
        // first: 300 goes out as 01 2C.
        if (size < 10) {
            return;
        }

        super.setCommand(command);
        dat = new ArrayList<>();

        dat.add((byte)(size >> 8));
        dat.add((byte)size);

        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> result) {
        super.onPostExecute(result);


        if (deData == null) {
            bmsBtRes.getDownloadFlashRes().setStartDownloadFlashState(BaseRes.ResState.ERROR);
            return;
        }

        if (deData.get(0) != command) {
            bmsBtRes.getDownloadFlashRes().setStartDownloadFlashState(BaseRes.ResState.ERROR);
            return;
        }

        bmsBtRes.getDownloadFlashRes().setStartDownloadFlashState(BaseRes.ResState.OK);

    }

}
