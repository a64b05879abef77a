/*
 * Writes a block of bytes to flash at a 32-bit address. The payload is a 2-byte length, a 4-byte
 * big-endian address, then the data. Success needs a reply whose first byte is the acknowledge
 * 0x14; the address echoed in that reply is reported to the download-flash result holder, and
 * errors report -1.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Write data to flash by address
 */
public class WriteFlash extends Base {

    public WriteFlash(long flashAddress, List<Byte> writeData) {
        // An address of -1 or empty data leaves the action without a command or data.
        if (flashAddress == -1 || writeData.isEmpty()) {
            return;
        }

        super.setCommand(command);
        super.setIsUpdate(isUpdate);

        dat = new ArrayList<>();

            /*data length*/
        dat.add((byte) ((writeData.size() >> 8) & 0xff));
        dat.add((byte) ((writeData.size()) & 0xff));
            /*address*/
        dat.add((byte) (flashAddress >> 24));
        dat.add((byte) (flashAddress >> 16));
        dat.add((byte) (flashAddress >> 8));
        dat.add((byte) (flashAddress));

        dat.addAll(writeData);

        super.setData(dat);
    }

    /**
     * Sets no command and no data.
     */
    public WriteFlash() {

    }

    @Override
    protected void onPostExecute(List<Byte> objects) {
        super.onPostExecute(objects);

        if (deData == null) {

            bmsBtRes.getDownloadFlashRes().setWriteRes(BaseRes.ResState.ERROR, -1);
            return;
        }

        // The reply carries the acknowledge code 0x14, not the 0x04 that was sent.
        if (deData.get(0) != ackCommand) {

            bmsBtRes.getDownloadFlashRes().setWriteRes(BaseRes.ResState.ERROR, -1);
            return;
        }

        // The masks strip the sign extension from shifting a Byte; byte 0x80 at index 6 widens to
        // 0xFFFFFF80 and becomes 0x80 after masking.
        address = (deData.get(3) << 24) & 0xFF000000;
        address |= (deData.get(4) << 16) & 0x00FF0000;
        address |= (deData.get(5) << 8) & 0x0000FF00;
        address |= (deData.get(6)) & 0x000000FF;

        if (bmsBtRes != null) {
            bmsBtRes.getDownloadFlashRes().setWriteRes(BaseRes.ResState.OK, address);
        }
    }

    private byte command = 0x04;
    private byte ackCommand = 0x14;
    private static final boolean isUpdate = true;
    private int address = 0;
    private List<Byte> dat;
}
