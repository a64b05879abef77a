/*
 * Fetches one log entry by 16-bit index with command 0x65 and decodes the reply into a LogInfo for
 * the log result holder. A zero length in reply bytes 1 to 2 means no entry is left; that case is
 * reported through setReadOver instead of as an entry. A missing reply or a first byte other than
 * 0x65 reports ERROR with a null entry.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.LogInfo;
import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class Log extends Base {

    private byte command = (byte)0x65;

    private List<Byte> dat;

    public Log(int index) {
        super.setCommand(command);
        dat = new ArrayList<>();

        dat.add((byte)(index >> 8));
        dat.add((byte)index);

        super.setData(dat);
    }

    @Override
    protected void onPostExecute(List<Byte> result) {
        super.onPostExecute(result);

        if (deData == null) {
            bmsBtRes.getBtLogRes().setOneLog(BaseRes.ResState.ERROR, null);
            return;
        }

        if (deData.get(0) != command) {
            bmsBtRes.getBtLogRes().setOneLog(BaseRes.ResState.ERROR, null);
            return;
        }

        int len = ((deData.get(1) & 0xFF) << 8) | (deData.get(2) & 0xFF);
        if (len == 0) {
            bmsBtRes.getBtLogRes().setReadOver();
            return;
        }

        // Minutes and seconds are zeroed because the entry carries only year, month, day and hour.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        byte y = deData.get(3);  //年 0-99  00：代表 2000年
        byte m = deData.get(4);  //月 1-12
        byte d = deData.get(5);  //日 1-31
        byte hh = deData.get(6); //时 0-23

        // The year byte is offset from 2000. Calendar months count from zero, so month byte 1
        // becomes index 0.
        c.set(Calendar.YEAR, y + 2000);
        c.set(Calendar.MONTH, m - 1);
        c.set(Calendar.DATE, d);
        c.set(Calendar.HOUR_OF_DAY, hh);

        byte series = deData.get(7); //序列
        byte type = deData.get(8);   //类型
        // Unsigned 16-bit value, high byte first, ranging from 0 to 65535.
        int mv = ((deData.get(9) & 0xFF) << 8) | (deData.get(10) & 0xFF); //mv

        LogInfo info = new LogInfo(c, series, mv, type);
        // The inherited context is passed along with the entry.
        info.context = context;

        if (bmsBtRes != null) {
            bmsBtRes.getBtLogRes().setOneLog(BaseRes.ResState.OK, info);
        }

    }
}
