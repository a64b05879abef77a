/*
 * Builds a flash-clear request that carries a 32-bit address as command 0x03. On reply, it checks
 * that the first byte echoes 0x03, reads a 32-bit value from reply bytes 3 to 6 and hands it to
 * the download-flash result holder as OK. A missing or mismatched reply is reported as ERROR with
 * -1. The constructor must be given an address other than -1 for the command and data to be set at
 * all.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

/**
 * 清除flash，返回结果里面会有清除成功的flash大小
 */
public class ClearFlash extends Base {
    private static final boolean isUpdate = true;

    private byte command = 0x03;

    private List<Byte> dat;

    /**
     * Overwritten with the value decoded from the reply; it stays zero until a valid reply
     * arrives.
     */
    private int address = 0x0000;

    public ClearFlash(){

    }

    /**
     * An address of -1 leaves command and data unset. Otherwise the address goes out as four bytes,
     * high byte first; e.g. 0x00012345 becomes 00 01 23 45.
     */
    public ClearFlash (long flashAddress) {

        if (flashAddress == -1) {
            return;
        }

        super.setCommand(command);
        super.setIsUpdate(isUpdate);

        dat = new ArrayList<>();
        dat.add((byte)(flashAddress >> 24));
        dat.add((byte)(flashAddress >> 16));
        dat.add((byte)(flashAddress >> 8));
        dat.add((byte)flashAddress);

        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> result) {
        super.onPostExecute(result);


        // A missing reply and a wrong first byte are both reported as ERROR with -1.
        if (deData == null) {
            bmsBtRes.getDownloadFlashRes().setClearRes(BaseRes.ResState.ERROR, -1);
            return;
        }

        if (deData.get(0) != command) {
            bmsBtRes.getDownloadFlashRes().setClearRes(BaseRes.ResState.ERROR, -1);
            return;
        }
        // Rebuilds bytes 3 to 6 high byte first, and each mask drops the sign-extended bits of the
        // byte; e.g. reply bytes 00 01 23 45 give 0x00012345.
        address = deData.get(3) << 24 & 0xFF_00_00_00;
        address |= deData.get(4) << 16 & 0x00_FF_00_00;
        address |= deData.get(5) << 8 & 0x00_00_FF_00;
        address |= deData.get(6) & 0x00_00_00_FF;
        if (bmsBtRes != null) {
            bmsBtRes.getDownloadFlashRes().setClearRes(BaseRes.ResState.OK, address);
        }

    }

}
