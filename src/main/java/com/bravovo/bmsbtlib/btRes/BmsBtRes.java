/*
 * Gives access to the four result holders. They are static, so every BmsBtRes instance returns the
 * same objects and shares their callbacks and state.
 */
package com.bravovo.bmsbtlib.btRes;

import android.os.Handler;
import android.os.Looper;

public class BmsBtRes {
    /**
     * Created once when the class loads, and shared by every instance.
     */
    private static final AutoRefreshRes autoRefreshData = new AutoRefreshRes();
    private static final LogRes btLogRes = new LogRes();
    private static final DownloadFlashRes downloadFlashRes = new DownloadFlashRes();
    private static final ConfigRes configRes = new ConfigRes();


    public ConfigRes getConfigRes() {
        return configRes;
    }

    public DownloadFlashRes getDownloadFlashRes() {
        return downloadFlashRes;
    }

    public LogRes getBtLogRes() {
        return btLogRes;
    }

    public AutoRefreshRes getAutoRefreshData() {
        return autoRefreshData;
    }

    /**
     * Reports a timed-out link set-up as a failed connection, on the main thread like the other
     * results.
     */
    public void setBtTimeOut(){
        // Posting returns at once; the failure callback runs later, when the main looper processes
        // the message.
        new Handler(Looper.getMainLooper()).post(autoRefreshData::setBtTimeOut);
    }
}
