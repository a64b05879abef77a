/*
 * Requests length bytes from a one-byte address with command 0x18, then validates the 0x19 reply
 * before passing its data to the log result holder. Reply bytes 3 to 4 must equal 0x55 in the high
 * byte and the requested address in the low byte. Bytes 5 to 6 must repeat the requested length.
 * The payload is then copied from reply index 7 onward.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public class I2CRead extends Base {

    private static final byte EN_PASSWORD = 0x55;

    private byte command = 0x18;
    private byte resCommand = 0x19;

    List<Byte> dat;

    private int address;
    private int length;

    public I2CRead(int address, int length) {
        // A non-positive length leaves command and data unset.
        if (length <= 0) {
            return;
        }

        this.address = address;
        this.length = length;

        super.setCommand(command);
        dat = new ArrayList<>();

        dat.add(EN_PASSWORD);
        // Only the low byte of address is sent.
        dat.add((byte) address);
        dat.add((byte)(length >> 8));
        dat.add((byte)length);

        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> result) {
        super.onPostExecute(result);

        // Every error path passes this empty list, not null.
        List<Byte> data = new ArrayList<>();

        if (deData == null) {
            bmsBtRes.getBtLogRes().I2CReadRes(BaseRes.ResState.ERROR, address, data);
            return;
        }

        if (deData.get(0) != resCommand) {
            bmsBtRes.getBtLogRes().I2CReadRes(BaseRes.ResState.ERROR, address, data);
            return;
        }

        int res_address = ((deData.get(3) & 0xFF) << 8) | (deData.get(4) & 0xFF);

        // e.g. address 0x12 expects 0x5512. On a mismatch, the address read from the reply is
        // reported rather than the requested one.
        if (res_address != (0x5500 | address)) {
            bmsBtRes.getBtLogRes().I2CReadRes(BaseRes.ResState.ERROR, res_address, data);
            return;
        }

        int res_len = ((deData.get(5) & 0xFF) << 8) | (deData.get(6) & 0xFF);
        if (res_len != length) {
            bmsBtRes.getBtLogRes().I2CReadRes(BaseRes.ResState.ERROR, res_address, data);
            return;
        }

        for (int i = 0; i < res_len; i++) {
            data.add(deData.get(7 + i));
        }

        bmsBtRes.getBtLogRes().I2CReadRes(BaseRes.ResState.OK, res_address, data);
    }
}
