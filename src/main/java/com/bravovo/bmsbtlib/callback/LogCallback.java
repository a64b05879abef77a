/*
 * Declares the listener for log reads: one call per decoded record, then the full list on success,
 * or a failure with a BmsException.
 */
package com.bravovo.bmsbtlib.callback;

import com.bravovo.bmsbtlib.BmsException;
import com.bravovo.bmsbtlib.LogInfo;

import java.util.List;

/**
 * Bms设备日志回调
 */
public interface LogCallback {


    /**
     * Bms设备log读取回调
     */
    interface BmsLogReadCallback extends BmsBtBaseCallback {
        void onLogReadSuccess(List<LogInfo> logInfos);    //log读取成功
        void onLogReading(LogInfo logInfo);           //log读取中
        void onLogReadFailure(BmsException bmsException);    //log读取失败
    }


}
