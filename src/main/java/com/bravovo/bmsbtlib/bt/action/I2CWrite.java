/*
 * Writes data to a one-byte address with command 0x20. The payload is 0x55, the address byte, a
 * 16-bit length, then the data. The 0x21 reply must echo 0x55 and the address in bytes 3 to 4, and
 * the written length in bytes 5 to 6. The log result holder then gets OK with that address and
 * length, or ERROR with -1, -1.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public class I2CWrite extends Base {

    private static final byte EN_PASSWORD = 0x55;

    private byte command = 0x20;
    private byte resCommand = 0x21;

    List<Byte> dat;

    private int address = 0x0000;
    private int length = 0x0000;

    public I2CWrite(int address, List<Byte> data) {
        // A non-positive address or null or empty data leaves command and data unset.
        if (address <= 0 || data == null || data.size() == 0) {
            return;
        }

        this.address = address;
        this.length = data.size();

        super.setCommand(command);
        dat = new ArrayList<>();

        dat.add(EN_PASSWORD);
        dat.add((byte) address);
        // Length goes high byte first: 300 data bytes give 01 2C.
        dat.add((byte)(length >> 8));
        dat.add((byte)length);

        dat.addAll(data);

        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> result) {
        super.onPostExecute(result);

        if (deData == null) {
            bmsBtRes.getBtLogRes().I2CWriteRes(BaseRes.ResState.ERROR, -1, -1);
            return;
        }

        if (deData.get(0) != resCommand) {
            bmsBtRes.getBtLogRes().I2CWriteRes(BaseRes.ResState.ERROR, -1, -1);
            return;
        }

        int res_address = ((deData.get(3) & 0xFF) << 8) | (deData.get(4) & 0xFF);

        if (res_address != (0x5500 | address)) {
            bmsBtRes.getBtLogRes().I2CWriteRes(BaseRes.ResState.ERROR, -1, -1);
            return;
        }

        int res_len = ((deData.get(5) & 0xFF) << 8) | (deData.get(6) & 0xFF);
        if (res_len != length) {
            bmsBtRes.getBtLogRes().I2CWriteRes(BaseRes.ResState.ERROR, -1, -1);
            return;
        }

        bmsBtRes.getBtLogRes().I2CWriteRes(BaseRes.ResState.OK, res_address, res_len);
    }
}
