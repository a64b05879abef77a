/*
 * Requests a balance reading with command 0xA5 and an empty payload; on a matching 19-byte reply
 * it folds eight payload bytes, most significant first, into a long and publishes that value as
 * OK.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public final class Balance extends Base {
    private final byte command = (byte) 0xA5;
    private final int resMinLength = 19;
    private List<Byte> dat;
    private long balance;

    public Balance () {
        super.setCommand(command);
        dat = new ArrayList<>();
        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> list) {
        super.onPostExecute(list);
        if (deData == null) {
            return;
        }

        if (deData.get(0) != command) {
            return;
        }

        // A 19-byte frame carries nine payload bytes, so deData holds the command, two length
        // bytes and those nine. Indices 4 to 11 are therefore payload bytes 1 to 8, and the first
        // payload byte is skipped.
        if (list.size() == resMinLength) {
            balance = ((((((((((((((deData.get(4) & 0xffL) << 8) | (deData.get(5) & 0xff)) << 8) | (deData.get(6) & 0xff)) << 8) | (deData.get(7) & 0xff)) << 8) | (deData.get(8) & 0xff)) << 8) | (deData.get(9) & 0xff)) << 8) | (deData.get(10) & 0xff)) << 8) | (deData.get(11) & 0xff);
            if (bmsBtRes != null) {
                bmsBtRes.getAutoRefreshData().setBalance(BaseRes.ResState.OK, balance);
            }
        }
    }
}
