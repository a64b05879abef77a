/*
 * Groups the listener interfaces for periodic BMS reads and for the connect result. Each pairs a
 * success method carrying decoded values with a failure method taking a BmsException, and all of
 * them extend BmsBtBaseCallback.
 */
package com.bravovo.bmsbtlib.callback;

import com.bravovo.bmsbtlib.BmsException;
import com.bravovo.bmsbtlib.btRes.AutoRefreshRes;

import java.util.List;

public interface AutoRefreshCallback {

    /**
     * Bms设备基本信息回调
     */
    interface BmsBaseInfoCallback extends BmsBtBaseCallback {
        void onBaseInfoReadSuccess(AutoRefreshRes.BaseInfoSet baseInfoSet);    //基本信息读取成功
        void onBaseInfoReadFailure(BmsException bmsException);    //基本信息读取失败
    }

    /**
     * Bms设备基平衡信息回调
     */
    interface BmsBalanceCallback extends BmsBtBaseCallback {
        /**
         * The balance state arrives as a single long code, not as a list per cell.
         */
        void onBalanceReadSuccess(long balanceCode);    //平衡信息读取成功
        void onBalanceReadFailure(BmsException bmsException);    //平衡信息息读取失败
    }

    /**
     * Bms设备基单体电压信息回调
     */
    interface BmsCellVoltageCallback extends BmsBtBaseCallback {
        void onCellVoltageReadSuccess(List<Integer> voltages);    //单体电压信息信息读取成功
        void onCellVoltageReadFailure(BmsException bmsException);    //单体电压信息读取失败
    }

    /**
     * Bms设备版本信息回调
     */
    interface BmsVersionCallback extends BmsBtBaseCallback {
        /**
         * Hardware, firmware and memory versions arrive as three separate ints in one call.
         */
        void onVersionReadSuccess(int hardwareVersion, int firmwareVersion, int memoryVersion);    //版本信息读取成功
        void onVersionReadFailure(BmsException bmsException);    //版本信息读取失败
    }

    /**
     * Bms设备连接回调
     */
    interface BmsConnectResultCallback extends BmsBtBaseCallback {
        /**
         * The connect result carries the board's BLE version.
         */
        void onBmsConnectSuccess(int bleVersion);   //连接Bms设备成功回调
        void onBmsConnectFailure(BmsException bmsException);   //连接Bms设备失败回调
    }

}
