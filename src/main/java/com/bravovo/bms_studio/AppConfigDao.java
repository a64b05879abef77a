/*
 * Maps AppConfig objects to rows of the APP_CONFIG table for greenDAO's AbstractDao. AbstractDao
 * calls bindValues when writing, readKey and readEntity when reading a cursor, and
 * updateKeyAfterInsert once an insert returns its row id. Column order is fixed throughout: the id
 * is column 0 (bound as parameter 1) and the config text is column 1 (parameter 2).
 */
package com.bravovo.bms_studio;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "APP_CONFIG".
 */
public class AppConfigDao extends AbstractDao<AppConfig, Long> {

    public static final String TABLENAME = "APP_CONFIG";

    /**
     * Property ordinals 0 and 1 are the column offsets that readEntity adds to its cursor offset;
     * the id maps to the "_id" column and is marked as the primary key.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Config = new Property(1, String.class, "config", false, "CONFIG");
    }

    public AppConfigDao(DaoConfig config) {
        super(config);
    }

    public AppConfigDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Declaring "_id" as INTEGER PRIMARY KEY makes it an alias of the SQLite row id, so an
        // insert that leaves the id unbound gets a new one.
        db.execSQL("CREATE TABLE " + constraint + "\"APP_CONFIG\" (\"_id\" INTEGER PRIMARY KEY ,\"CONFIG\" TEXT);");
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APP_CONFIG\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AppConfig entity) {
        // Null fields are skipped rather than bound, so clearing first stops a reused statement
        // from carrying the previous entity's values; an unbound slot reads as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String config = entity.getConfig();
        if (config != null) {
            stmt.bindString(2, config);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AppConfig entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public AppConfig readEntity(Cursor cursor, int offset) {
        return new AppConfig(cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    public void readEntity(Cursor cursor, AppConfig entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setConfig(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected final Long updateKeyAfterInsert(AppConfig entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so an object inserted with a
        // null id carries its new key afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AppConfig entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(AppConfig entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
