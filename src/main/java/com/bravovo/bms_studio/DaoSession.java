/*
 * Holds the AppConfig DAO for one greenDAO session, with its own copy of the DAO config and
 * identity scope.
 */
package com.bravovo.bms_studio;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig appConfigDaoConfig;

    private final AppConfigDao appConfigDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so the identity scope set up below belongs to this session alone, not to the map
        // shared by every session of the master.
        appConfigDaoConfig = daoConfigMap.get(AppConfigDao.class).clone();
        appConfigDaoConfig.initIdentityScope(type);

        appConfigDao = new AppConfigDao(appConfigDaoConfig, this);

        // Registering by entity class lets generic session calls such as loadAll(AppConfig.class)
        // and insertOrReplace reach this DAO.
        registerDao(AppConfig.class, appConfigDao);
    }
    
    /**
     * Only empties the entity cache; stored rows are unchanged.
     */
    public void clear() {
        appConfigDaoConfig.clearIdentityScope();
    }

    public AppConfigDao getAppConfigDao() {
        return appConfigDao;
    }

}
