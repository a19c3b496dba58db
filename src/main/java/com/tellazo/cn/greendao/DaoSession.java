/*
 * Builds a session over one database that owns a single VZelfDao. The DAO's shared DaoConfig is
 * cloned, given an identity scope of the requested type, and registered under the VZelf entity
 * class so generic session calls reach it.
 */
package com.tellazo.cn.greendao;

import com.tellazo.cn.model.VZelf;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig vZelfDaoConfig;

    private final VZelfDao vZelfDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own config and identity scope, so entities cached here
        // are not shared with other sessions built from the same map.
        vZelfDaoConfig = daoConfigMap.get(VZelfDao.class).clone();
        vZelfDaoConfig.initIdentityScope(type);

        vZelfDao = new VZelfDao(vZelfDaoConfig, this);

        registerDao(VZelf.class, vZelfDao);
    }
    
    /**
     * Empties the identity scope, so later loads read rows again instead of returning VZelf
     * instances already cached by this session.
     */
    public void clear() {
        vZelfDaoConfig.clearIdentityScope();
    }

    public VZelfDao getVZelfDao() {
        return vZelfDao;
    }

}
