/*
 * Writes bytes to RAM at a 16-bit address. The payload is the address and the data length, each as
 * 2 big-endian bytes, followed by the data. A reply with first byte 0x13 yields the echoed address
 * and length, which are reported to the config result holder.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

final public class WriteRam extends Base {

    public WriteRam(int ramAddress, List<Byte> writeData) {

        // Null or empty data leaves the action without a command or data.
        if (writeData == null || writeData.size() == 0) {
            return;
        }

        int size = writeData.size();

        super.setCommand(command);

        dat = new ArrayList<>();

        // Only the low 16 bits of the address are sent; address 0x0120 with 3 data bytes gives
        // 0x01, 0x20, 0x00, 0x03 and then the data.
        dat.add((byte) ((ramAddress >> 8) & 0xff));
        dat.add((byte) ((ramAddress) & 0xff));

        dat.add((byte) ((size >> 8) & 0xff));
        dat.add((byte) ((size) & 0xff));

        dat.addAll(writeData);

        super.setData(dat);

    }


    @Override
    protected void onPostExecute(List<Byte> objects) {
        super.onPostExecute(objects);

        if (deData == null) {
            // On error the last decoded address and length are reported, which are 0 before any
            // successful reply.
            bmsBtRes.getConfigRes().setWriteOverData(BaseRes.ResState.ERROR, res_address, res_length);
            return;
        }

        if (deData.get(0) != resCommand) {
            bmsBtRes.getConfigRes().setWriteOverData(BaseRes.ResState.ERROR, res_address, res_length);
            return;
        }

        // Bytes 3 and 4 hold the address and bytes 5 and 6 the length, both big-endian and masked
        // against sign extension.
        res_address = deData.get(3) & 0xff;
        res_address = (res_address << 8) | (deData.get(4) & 0xff);

        res_length = (deData.get(5) & 0xff);
        res_length = (res_length << 8) | (deData.get(6) & 0xff);


        if (bmsBtRes != null) {
            bmsBtRes.getConfigRes().setWriteOverData(BaseRes.ResState.OK, res_address, res_length);
        }


    }

    private byte command = 0x12;
    private byte resCommand = 0x13;
    private int res_address = 0;
    private int res_length = 0;
    List<Byte> dat;

}
