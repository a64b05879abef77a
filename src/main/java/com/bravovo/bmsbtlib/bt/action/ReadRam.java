/*
 * Reads a block at a 16-bit address with command 0x10 and passes the data from the 0x11 reply to
 * the config result holder. On success, the address and length come from reply bytes 3 to 6 and
 * overwrite the values set by the constructor. Error paths report the requested address with an
 * empty list.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public final class ReadRam extends Base {

    private byte command = (byte) 0x10;
    private byte resCommand = (byte) 0x11;

    List<Byte> dat;

    private int address;
    private int length;

    /**
     * Both fields are stored before the length check, so a non-positive length keeps them but
     * leaves command and data unset.
     */
    public ReadRam(int address, int length) {
        this.address = address;
        this.length = length;
        if (length <= 0) {
            return;
        }

        super.setCommand(command);
        dat = new ArrayList<>();

        dat.add((byte) (address >> 8));
        dat.add((byte) address);
        dat.add((byte) (length >> 8));
        dat.add((byte) length);

        super.setData(dat);
    }


    @Override
    protected void onPostExecute(List<Byte> result) {
        super.onPostExecute(result);

        List<Byte> data = new ArrayList<>();

        if (deData == null) {
            bmsBtRes.getConfigRes().setRawData(BaseRes.ResState.ERROR, address, data);
            return;
        }

        if (deData.get(0) != resCommand) {
            bmsBtRes.getConfigRes().setRawData(BaseRes.ResState.ERROR, address, data);
            return;
        }

        address = deData.get(3) & 0xFF;
        address <<= 8;
        address |= deData.get(4) & 0xFF;

        length = deData.get(5) & 0xFF;
        length <<= 8;
        length |= deData.get(6) & 0xFF;


        // Copies as many bytes as the echoed length, starting at index 7; e.g. an echoed length of
        // 0x0004 copies indexes 7 to 10.
        for (int i = 0; i < length; i++) {
            data.add(deData.get(7 + i));
        }

        if (bmsBtRes != null) {
            bmsBtRes.getConfigRes().setRawData(BaseRes.ResState.OK, address, data);
        }
    }
}
