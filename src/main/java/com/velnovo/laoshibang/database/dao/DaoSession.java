/*
 * Builds the greenDAO session that owns the SubjectInfo DAO: it clones the SubjectInfoDao config
 * from the passed map, sets up its identity scope of the given type, and registers the DAO for
 * SubjectInfo entities; clear() empties that scope's cache.
 */
package com.velnovo.laoshibang.database.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig subjectInfoDaoConfig;

    private final SubjectInfoDao subjectInfoDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Without a SubjectInfoDao entry, get returns null and clone throws NullPointerException.
        subjectInfoDaoConfig = daoConfigMap.get(SubjectInfoDao.class).clone();
        subjectInfoDaoConfig.initIdentityScope(type);

        subjectInfoDao = new SubjectInfoDao(subjectInfoDaoConfig, this);

        registerDao(SubjectInfo.class, subjectInfoDao);
    }
    
    public void clear() {
        subjectInfoDaoConfig.getIdentityScope().clear();
    }

    public SubjectInfoDao getSubjectInfoDao() {
        return subjectInfoDao;
    }

}
