/*
 * Declares listeners for the BMS config steps: reading the old version, reading and writing
 * config, saving it to flash and rebooting. The version read, config read and config write report
 * progress as an int before success or failure; save and reboot report only success or failure.
 */
package com.bravovo.bmsbtlib.callback;

import com.bravovo.bmsbtlib.BmsException;

/**
 * Bms设备config设置回调
 */
public interface ConfigCallback {

    /**
     * Bms读取旧版本号回调
     */
    interface BmsVersionReadOldCallback extends BmsBtBaseCallback{
        void onBmsVersionReadOldSuccess(int version);
        void onBmsVersionReadOldProgress(int progress);
        void onBmsVersionReadOldFailure(BmsException bmsException);
    }

    /**
     * Bms读取Config回调
     */
    interface BmsConfigReadCallback extends BmsBtBaseCallback{
        void onBmsConfigReadSuccess();
        void onBmsConfigReading(int Progress);
        void onBmsConfigReadFailure(BmsException bmsException);
    }

    /**
     * Bms写入Config回调
     */
    interface BmsConfigWriteCallback extends BmsBtBaseCallback{
        void onBmsConfigWriteSuccess();
        void onBmsConfigWriting(int Progress);
        void onBmsConfigWriteFailure(BmsException bmsException);
    }

    /**
     * Bms将Config存入flash回调
     */
    interface BmsConfigSaveToFlashCallback extends BmsBtBaseCallback{
        void onBmsConfigSaveToFlashSuccess();
        void onBmsConfigSaveToFlashFailure(BmsException bmsException);
    }

    /**
     * Bms重启回调
     */
    interface BmsRebootCallback extends BmsBtBaseCallback{
        void onBmsRebootSuccess();
        void onBmsRebootFailure(BmsException bmsException);
    }




}
