/*
 * Reads a two-byte length stored at a 16-bit address, using command 0x10 and a fixed request
 * length of 2. The 0x11 reply must echo the address in bytes 3 to 4 and a length of 2 in bytes 5
 * to 6. The value in bytes 7 to 8 is then reported to the log result holder, byte-swapped when
 * swap was set. Any failed check reports ERROR with -1.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public class LogLengthRead extends Base {

    private byte command = 0x10;
    private byte resCommand = 0x11;
    private boolean swapFlag = false;

    List<Byte> dat;

    private int address;

    public LogLengthRead(int address, boolean swap) {
        // A non-positive address leaves command and data unset and the swap flag false.
        if (address <= 0) {
            return;
        }

        this.swapFlag = swap;

        this.address = address;

        super.setCommand(command);
        dat = new ArrayList<>();

        dat.add((byte) (this.address >> 8));
        dat.add((byte) this.address);
        dat.add((byte) 0);
        dat.add((byte) 2);

        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> result) {
        super.onPostExecute(result);

        if (deData == null) {
            bmsBtRes.getBtLogRes().setLogLengthReadRes(BaseRes.ResState.ERROR, -1);
            return;
        }

        if (deData.get(0) != resCommand) {
            bmsBtRes.getBtLogRes().setLogLengthReadRes(BaseRes.ResState.ERROR, -1);
            return;
        }

        int res_address = ((deData.get(3) & 0xFF) << 8) | (deData.get(4) & 0xFF);
        if (res_address != address) {
            bmsBtRes.getBtLogRes().setLogLengthReadRes(BaseRes.ResState.ERROR, -1);
            return;
        }

        int res_len = ((deData.get(5) & 0xFF) << 8) | (deData.get(6) & 0xFF);
        if (res_len != 2) {
            bmsBtRes.getBtLogRes().setLogLengthReadRes(BaseRes.ResState.ERROR, -1);
            return;
        }

        int len_raw = ((deData.get(7) & 0xFF) << 8) | (deData.get(8) & 0xFF);
        int len = 0;

        if (swapFlag) {
            // Swaps the two bytes, e.g. a raw value of 0x3412 becomes 0x1234.
            len = ((len_raw & 0x00FF) << 8) | ((len_raw & 0xFF00) >> 8);

        } else {
            len = len_raw;
        }


        bmsBtRes.getBtLogRes().setLogLengthReadRes(BaseRes.ResState.OK, len);
    }
}
