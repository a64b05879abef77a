/*
 * Writes the single byte 0x5F at a 16-bit offset with command 0x12, then checks the 0x13 reply
 * before reporting the old-style save result. Success needs the reply to echo the offset in bytes
 * 3 to 4 and to hold zero in bytes 5 to 6. Any other outcome, including no reply, reports ERROR.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public class SaveConfigOld extends Base {
    private byte command = 0x12;
    private byte resCommand = 0x13;

    private byte REM_CAL_ARG = 0x5F;

    private int argOffset;

    public SaveConfigOld(int offset) {

        // A non-positive offset leaves command and data unset.
        if (offset <= 0) {
            return;
        }

        argOffset = offset;

        super.setCommand(command);
        List<Byte> dat = new ArrayList<>();

        dat.add((byte) (argOffset >> 8));
        dat.add((byte) argOffset);
        dat.add((byte) 0);
        // Bytes 0 and 1 form a length of 1, matching the single value byte that follows.
        dat.add((byte) 1);
        dat.add(REM_CAL_ARG);

        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> result) {
        super.onPostExecute(result);


        if (deData == null) {
            bmsBtRes.getConfigRes().setSaveToFlashOldResult(BaseRes.ResState.ERROR);
            return;
        }

        if (deData.get(0) != resCommand) {

            bmsBtRes.getConfigRes().setSaveToFlashOldResult(BaseRes.ResState.ERROR);
            return;
        }

        int off = (deData.get(3) & 0xFF) << 8;
        off |= (deData.get(4)) & 0xFF;
        if (off != argOffset) {
            bmsBtRes.getConfigRes().setSaveToFlashOldResult(BaseRes.ResState.ERROR);
            return;
        }

        // Bytes 5 to 6 are read as an error code, and only zero is accepted.
        int error = (deData.get(5) & 0xFF) << 8;
        error |= (deData.get(6)) & 0xFF;
        if (error != 0) {
            bmsBtRes.getConfigRes().setSaveToFlashOldResult(BaseRes.ResState.ERROR);
            return;
        }

        if (bmsBtRes != null) {
            bmsBtRes.getConfigRes().setSaveToFlashOldResult(BaseRes.ResState.OK);
        }
    }
}
