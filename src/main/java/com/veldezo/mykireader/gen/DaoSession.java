/*
 * Per-database session that builds and holds the DAO for users and the DAO for cards, each with
 * its own copy of the shared configuration and its own identity scope.
 */
package com.veldezo.mykireader.gen;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
* DaoSession
* Master class to manage all DAO objects for the given schema. You can retrieve DAO objects of a particular entity by calling the respective getter method.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig userDaoConfig;
    private final DaoConfig mykiCardDaoConfig;

    private final UserDao userDao;
    private final MykiCardDao mykiCardDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The configuration is cloned so this session's identity cache is separate from any other
        // session built from the same map.
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        mykiCardDaoConfig = daoConfigMap.get(MykiCardDao.class).clone();
        mykiCardDaoConfig.initIdentityScope(type);

        userDao = new UserDao(userDaoConfig, this);
        mykiCardDao = new MykiCardDao(mykiCardDaoConfig, this);

        // Registering maps each entity class to its DAO so the base session can route generic
        // calls by class.
        registerDao(User.class, userDao);
        registerDao(MykiCard.class, mykiCardDao);
    }
    
    public void clear() {
        // Empties both identity caches, so later loads read rows from the database instead of
        // returning cached objects.
        userDaoConfig.getIdentityScope().clear();
        mykiCardDaoConfig.getIdentityScope().clear();
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public MykiCardDao getMykiCardDao() {
        return mykiCardDao;
    }

}
