/*
 * Declares listeners for the stages of a firmware update: entering update mode, clearing flash,
 * downloading the file, checking it after download and writing it to flash. Only
 * GotoUpdateCallback extends BmsBtBaseCallback; the other four stand alone. Clear, download and
 * write report progress as an int, while the check stage reports waiting and checking states, and
 * the write stage also has a waiting state.
 */
package com.bravovo.bmsbtlib.callback;

import com.bravovo.bmsbtlib.BmsException;

/**
 * Bms设备在线更新相关回调
 */
public interface UpdateCallback {

    /**
     * Bms在线升级回调
     */
    interface GotoUpdateCallback extends  BmsBtBaseCallback{
        void onGotoUpdateSuccess();
        void onGotoUpdateFailure(BmsException bmsException);
    }

    /**
     * Bms更新清除flash回调
     */
    interface UpdateClearCallback  {
        void onUpdateClearSuccess();                //清除成功
        void onUpdateClearFailure(BmsException bmsException);   //清除失败
        void onUpdateClearProgress(int progress);               //清除进度
    }

    /**
     * Bms更新文件下载回调
     */
    interface UpdateDownloadCallback {
        void onUpdateDownloadSuccess();               //下载成功
        void onUpdateDownloadFailure(BmsException bmsException);    //下载失败
        void onUpdateDownloadProgress(int progress);                //下载进度
    }

    /**
     * Bms更新下载后比较回调
     */
    interface UpdateDownloadCheckCallback {
        void onUpdateDownloadCheckSuccess();                   //比较成功
        void onUpdateDownloadCheckFailure(BmsException bmsException);    //比较失败
        void onUpdateDownloadCheckWaiting();                             //等待比较中
        void onUpdateDownloadCheckChecking();                              //比较中
    }


    /**
     * 更新Bms文件写到flash回调
     */
    interface UpdateWriteCallback {
        void onUpdateWriteSuccess();                      //更新成功
        void onUpdateWriteFailure(BmsException bmsException);       //更新失败
        void onUpdateWriteWaiting();                                //等待开始
        void onUpdateWriteProgress(int progress);                   //更新进度
    }

}
