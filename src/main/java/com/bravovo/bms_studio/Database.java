/*
 * Wraps a greenDAO session on config.db to load and store AppConfig rows keyed by id. The public
 * constructor opens the database at once, and each lookup reads every row.
 */
package com.bravovo.bms_studio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class Database {
    private DaoSession daoSession;
    Context context;

    private void initDatabases(){
        // DevOpenHelper drops and recreates the tables on a schema version change, so saved
        // configs do not survive one.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "config.db");
        SQLiteDatabase db = helper.getWritableDatabase();
        daoSession = new DaoMaster(db).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public Database(Context context){
        this.context = context;
        initDatabases();
    }

    private Database(){
    }

    public AppConfig getAppConfig(long id){
        // Loads the whole table and scans it; the result is null both for an empty table and for
        // an id with no row.
        List<AppConfig> appConfigs = daoSession.loadAll(AppConfig.class);
        if (appConfigs.isEmpty()){
            return null;
        }else {
            for (AppConfig temp:appConfigs) {
                if (temp.getId()==id){
                    return temp;
                }
            }
            return null;
        }
    }

    public void setAppConfig(long id,String config){
        AppConfig appConfig = new AppConfig();
        appConfig.setId(id);
        appConfig.setConfig(config);
        // Replaces any row already holding this id, so a second call with the same id overwrites
        // the stored config.
        daoSession.insertOrReplace(appConfig);
    }
}
