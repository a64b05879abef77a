/*
 * Sends command 0x64 with a two-byte password and turns the first byte of the reply into a connect
 * result. A first byte of 0x32 or 0x2D counts as success, and anything else counts as failure. On
 * success, the version byte is read from reply index 3 only when the reply is exactly four bytes
 * long; otherwise it stays -1. The outcome is kept for getConnectState and getBtVersion.
 */
package com.bravovo.bmsbtlib.bt.action;

import com.bravovo.bmsbtlib.btRes.BaseRes;

import java.util.ArrayList;
import java.util.List;

public final class Connect extends Base {

    private final byte command = (byte)0x64;

    private final byte INVALID_CMD          = 0x2D;    // 已经进入透传模式
    private final byte password_ok          = 0x32;    // 密码正确
    private final byte password_err         = 0x33;    // 密码错误

    List<Byte> dat;

    private byte bt_version = -1;
    private boolean connect_state = false; // 没有连接蓝牙模块   true：成功   false：失败

    /**
     * Only pass[0] and pass[1] are sent, so pass needs at least two elements.
     */
    public Connect(byte[] pass) {

        bt_version = -1;

        super.setCommand(command);

        dat = new ArrayList<>();

        dat.add(pass[0]);
        dat.add(pass[1]);

        super.setData(dat);

    }

    @Override
    protected void onPostExecute(List<Byte> result) {
        super.onPostExecute(result);

        // No reply: the connection counts as failed and the version is reported as -1.
        if (deData == null) {
            connect_state = false;
            bmsBtRes.getAutoRefreshData().setConnectResult(BaseRes.ResState.ERROR,bt_version);
            return;
        }


        if(deData.get(0) == password_ok || deData.get(0) == INVALID_CMD){
            //密码正确
            connect_state = true;

            if(deData.size() == 4){
                bt_version = deData.get(3);
            }

            bmsBtRes.getAutoRefreshData().setConnectResult(BaseRes.ResState.OK,bt_version);
            return;
        }else{
            connect_state = false;
            //密码错误
            bmsBtRes.getAutoRefreshData().setConnectResult(BaseRes.ResState.ERROR,bt_version);
            return;
        }
    }

    public boolean getConnectState() {
        return connect_state;
    }

    public byte getBtVersion() {
        return bt_version;
    }
}
