/*
 * Builds the request that starts a flash download, carrying the download size as a 16-bit
 * big-endian value. It reports the reply to the download-flash result holder as OK only when the
 * decoded reply's first byte echoes command 0x09; a null reply gives ERROR.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

final public class StartDownloadFlashState extends Base {

    public StartDownloadFlashState(int size) {

        // Sizes below 10 leave the action without a command or data.
        if (size < 10) {
            return;
        }

        // Field initializers run before this body, so command already holds 0x09 here.
        super.setCommand(command);

        dat = new ArrayList<>();

            /*download code size*/
        dat.add((byte) ((size >> 8) & 0xff));
        // Only the low 16 bits are sent; size 0x1234 becomes 0x12, 0x34.
        dat.add((byte) ((size) & 0xff));

        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> objects) {

        super.onPostExecute(objects);

        if (deData == null) {

            bmsBtRes.getDownloadFlashRes().setStartDownloadFlashState(BaseRes.ResState.ERROR);
            return;
        }

        if ((deData.get(0)) != command) {

            bmsBtRes.getDownloadFlashRes().setStartDownloadFlashState(BaseRes.ResState.ERROR);
            return;
        }

        bmsBtRes.getDownloadFlashRes().setStartDownloadFlashState(BaseRes.ResState.OK);

    }

    private byte command = 0x09;
    private List<Byte> dat;
}
