/*
 * Maps SubjectInfo entities to the SUBJECT_INFO SQLite table for greenDAO. Static methods create
 * and drop the table and its index, bindValues writes an entity's four fields into a statement,
 * and the two readEntity methods read a cursor row into a new or existing entity. The table
 * declares no primary key, so the key type is Void and the key methods return null.
 */
package com.velnovo.laoshibang.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "SUBJECT_INFO".
*/
public class SubjectInfoDao extends AbstractDao<SubjectInfo, Void> {

    public static final String TABLENAME = "SUBJECT_INFO";

    /**
     * Properties of entity SubjectInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's first argument is its column ordinal; bindValues uses ordinal+1 as the
         * bind index and the readEntity methods use offset+ordinal as the cursor column, so the
         * four must stay in this order.
         */
        public final static Property SubjectId = new Property(0, Integer.class, "subjectId", false, "SUBJECT_ID");
        public final static Property SubjectName = new Property(1, String.class, "subjectName", false, "SUBJECT_NAME");
        public final static Property ClsId = new Property(2, String.class, "clsId", false, "CLS_ID");
        public final static Property UserId = new Property(3, String.class, "userId", false, "USER_ID");
    };


    public SubjectInfoDao(DaoConfig config) {
        super(config);
    }
    
    public SubjectInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, both the table and the index statements get IF NOT EXISTS, so the
        // call can repeat without error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'SUBJECT_INFO' (" + //
                "'SUBJECT_ID' INTEGER," + // 0: subjectId
                "'SUBJECT_NAME' TEXT," + // 1: subjectName
                "'CLS_ID' TEXT," + // 2: clsId
                "'USER_ID' TEXT);"); // 3: userId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_SUBJECT_INFO_SUBJECT_ID_CLS_ID_USER_ID" +
                " ON SUBJECT_INFO" +
                " (SUBJECT_ID,CLS_ID,USER_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SUBJECT_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SubjectInfo entity) {
        // A null field leaves its slot unbound, which SQLite stores as NULL; clearing first drops
        // any value bound earlier on this statement.
        stmt.clearBindings();
 
        Integer subjectId = entity.getSubjectId();
        if (subjectId != null) {
            // Bind indexes start at 1, so subjectId (column 0) goes to slot 1.
            stmt.bindLong(1, subjectId);
        }
 
        String subjectName = entity.getSubjectName();
        if (subjectName != null) {
            stmt.bindString(2, subjectName);
        }
 
        String clsId = entity.getClsId();
        if (clsId != null) {
            stmt.bindString(3, clsId);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // No key column exists, so no key is read.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public SubjectInfo readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward, e.g. offset 0 reads columns 0 to 3; a NULL column
        // becomes a null field.
        SubjectInfo entity = new SubjectInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // subjectId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // subjectName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // clsId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // userId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SubjectInfo entity, int offset) {
        entity.setSubjectId(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setSubjectName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setClsId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(SubjectInfo entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(SubjectInfo entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
