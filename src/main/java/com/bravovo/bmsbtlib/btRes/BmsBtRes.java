package com.bravovo.bmsbtlib.btRes;

public class BmsBtRes {
    /**
     * Static, so every BmsBtRes instance hands out the same result holders and the callbacks
     * registered on them.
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

    public void setBtTimeOut(){
        // never returns
        while (true) {
        }
    }
}
