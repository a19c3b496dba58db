/*
 * Maps VZelf entities to rows of the VZELF table for greenDAO. Properties fixes each field's
 * ordinal and column name, createTable and dropTable manage the schema, bindValues writes an
 * entity into a statement's 21 parameters, and readKey and readEntity read values back from a
 * cursor. The column order in the DDL, the Property ordinals, the bind indexes (ordinal plus one)
 * and the cursor offsets (offset plus ordinal) must all stay in step. Booleans are stored as 0/1
 * integers and the Date as its millisecond value, while null object fields are left unbound. After
 * an insert, the generated row id is written back into the entity.
 */
package com.tellazo.cn.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tellazo.cn.model.VZelf;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "VZELF".
*/
public class VZelfDao extends AbstractDao<VZelf, Long> {

    /**
     * Must match the quoted table name that createTable and dropTable put into their SQL.
     */
    public static final String TABLENAME = "VZELF";

    /**
     * Properties of entity VZelf.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's position: it equals the cursor offset added in
         * readEntity and is one less than the parameter index in bindValues. Id is the only
         * property flagged as primary key, and it maps to the "_id" column rather than "ID".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mid = new Property(1, String.class, "mid", false, "MID");
        public final static Property Info = new Property(2, String.class, "info", false, "INFO");
        public final static Property Path = new Property(3, String.class, "path", false, "PATH");
        public final static Property Oldpath = new Property(4, String.class, "oldpath", false, "OLDPATH");
        /**
         * Fields of primitive type, like this one, map to NOT NULL columns in createTable and are
         * always bound. Boxed and String fields map to nullable columns.
         */
        public final static Property Duration = new Property(5, long.class, "duration", false, "DURATION");
        public final static Property Thumbpath = new Property(6, String.class, "thumbpath", false, "THUMBPATH");
        public final static Property Compressflg = new Property(7, boolean.class, "compressflg", false, "COMPRESSFLG");
        /**
         * Stored in an INTEGER column as the Date's millisecond value, and nullable, unlike the
         * long time fields that follow.
         */
        public final static Property Addtime = new Property(8, java.util.Date.class, "addtime", false, "ADDTIME");
        public final static Property Momenttime = new Property(9, long.class, "momenttime", false, "MOMENTTIME");
        public final static Property Uoprtime = new Property(10, long.class, "uoprtime", false, "UOPRTIME");
        public final static Property Url = new Property(11, String.class, "url", false, "URL");
        public final static Property Status = new Property(12, boolean.class, "status", false, "STATUS");
        public final static Property Trycount = new Property(13, int.class, "trycount", false, "TRYCOUNT");
        public final static Property Uploadflg = new Property(14, boolean.class, "uploadflg", false, "UPLOADFLG");
        public final static Property VtusdFname = new Property(15, String.class, "vtusdFname", false, "VTUSD_FNAME");
        public final static Property Watermarkflg = new Property(16, boolean.class, "watermarkflg", false, "WATERMARKFLG");
        public final static Property Wmkcp = new Property(17, int.class, "wmkcp", false, "WMKCP");
        /**
         * A float field kept in a REAL column; it is widened to double when bound and read back
         * with getFloat.
         */
        public final static Property Progress = new Property(18, float.class, "progress", false, "PROGRESS");
        public final static Property Mode = new Property(19, int.class, "mode", false, "MODE");
        public final static Property Cancelflg = new Property(20, boolean.class, "cancelflg", false, "CANCELFLG");
    }


    /**
     * Builds the DAO from a config alone, with no owning session.
     */
    public VZelfDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The constructor DaoSession uses, tying the DAO to the session that owns its config.
     */
    public VZelfDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // For example, ifNotExists true gives "CREATE TABLE IF NOT EXISTS \"VZELF\" (...", so an
        // existing table is left alone instead of causing an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on "_id" makes SQLite assign ids that are not reused after a row is
        // deleted. The column list must keep the same order as the Property ordinals.
        db.execSQL("CREATE TABLE " + constraint + "\"VZELF\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MID\" TEXT," + // 1: mid
                "\"INFO\" TEXT," + // 2: info
                "\"PATH\" TEXT," + // 3: path
                "\"OLDPATH\" TEXT," + // 4: oldpath
                "\"DURATION\" INTEGER NOT NULL ," + // 5: duration
                "\"THUMBPATH\" TEXT," + // 6: thumbpath
                "\"COMPRESSFLG\" INTEGER NOT NULL ," + // 7: compressflg
                "\"ADDTIME\" INTEGER," + // 8: addtime
                "\"MOMENTTIME\" INTEGER NOT NULL ," + // 9: momenttime
                "\"UOPRTIME\" INTEGER NOT NULL ," + // 10: uoprtime
                "\"URL\" TEXT," + // 11: url
                "\"STATUS\" INTEGER NOT NULL ," + // 12: status
                "\"TRYCOUNT\" INTEGER NOT NULL ," + // 13: trycount
                "\"UPLOADFLG\" INTEGER NOT NULL ," + // 14: uploadflg
                "\"VTUSD_FNAME\" TEXT," + // 15: vtusdFname
                "\"WATERMARKFLG\" INTEGER NOT NULL ," + // 16: watermarkflg
                "\"WMKCP\" INTEGER NOT NULL ," + // 17: wmkcp
                "\"PROGRESS\" REAL NOT NULL ," + // 18: progress
                "\"MODE\" INTEGER NOT NULL ," + // 19: mode
                "\"CANCELFLG\" INTEGER NOT NULL );"); // 20: cancelflg
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // For example, ifExists true yields DROP TABLE IF EXISTS "VZELF", which does not fail when
        // the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VZELF\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VZelf entity) {
        // Null fields below are skipped rather than bound. Clearing first makes every skipped
        // parameter NULL, instead of a value left over from the previous entity bound to a reused
        // statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so on insert SQLite assigns the next id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mid = entity.getMid();
        if (mid != null) {
            stmt.bindString(2, mid);
        }
 
        String info = entity.getInfo();
        if (info != null) {
            stmt.bindString(3, info);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
 
        String oldpath = entity.getOldpath();
        if (oldpath != null) {
            stmt.bindString(5, oldpath);
        }
        // Primitive fields have no null case and are bound on every call.
        stmt.bindLong(6, entity.getDuration());
 
        String thumbpath = entity.getThumbpath();
        if (thumbpath != null) {
            stmt.bindString(7, thumbpath);
        }
        // Booleans become 1L or 0L; for example, a true compressflg stores 1, which readEntity
        // turns back into true with getShort != 0.
        stmt.bindLong(8, entity.getCompressflg() ? 1L: 0L);
 
        java.util.Date addtime = entity.getAddtime();
        if (addtime != null) {
            // Stores the millisecond value, which readEntity wraps again in a new Date.
            stmt.bindLong(9, addtime.getTime());
        }
        stmt.bindLong(10, entity.getMomenttime());
        stmt.bindLong(11, entity.getUoprtime());
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(12, url);
        }
        stmt.bindLong(13, entity.getStatus() ? 1L: 0L);
        stmt.bindLong(14, entity.getTrycount());
        stmt.bindLong(15, entity.getUploadflg() ? 1L: 0L);
 
        String vtusdFname = entity.getVtusdFname();
        if (vtusdFname != null) {
            stmt.bindString(16, vtusdFname);
        }
        stmt.bindLong(17, entity.getWatermarkflg() ? 1L: 0L);
        stmt.bindLong(18, entity.getWmkcp());
        // The float is widened to double because the statement binds real values as double.
        stmt.bindDouble(19, entity.getProgress());
        stmt.bindLong(20, entity.getMode());
        stmt.bindLong(21, entity.getCancelflg() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VZelf entity) {
        // The same mapping as the DatabaseStatement overload, written for Android's
        // SQLiteStatement. Any change to parameter indexes or conversions has to be made in both.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mid = entity.getMid();
        if (mid != null) {
            stmt.bindString(2, mid);
        }
 
        String info = entity.getInfo();
        if (info != null) {
            stmt.bindString(3, info);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
 
        String oldpath = entity.getOldpath();
        if (oldpath != null) {
            stmt.bindString(5, oldpath);
        }
        stmt.bindLong(6, entity.getDuration());
 
        String thumbpath = entity.getThumbpath();
        if (thumbpath != null) {
            stmt.bindString(7, thumbpath);
        }
        stmt.bindLong(8, entity.getCompressflg() ? 1L: 0L);
 
        java.util.Date addtime = entity.getAddtime();
        if (addtime != null) {
            stmt.bindLong(9, addtime.getTime());
        }
        stmt.bindLong(10, entity.getMomenttime());
        stmt.bindLong(11, entity.getUoprtime());
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(12, url);
        }
        stmt.bindLong(13, entity.getStatus() ? 1L: 0L);
        stmt.bindLong(14, entity.getTrycount());
        stmt.bindLong(15, entity.getUploadflg() ? 1L: 0L);
 
        String vtusdFname = entity.getVtusdFname();
        if (vtusdFname != null) {
            stmt.bindString(16, vtusdFname);
        }
        stmt.bindLong(17, entity.getWatermarkflg() ? 1L: 0L);
        stmt.bindLong(18, entity.getWmkcp());
        stmt.bindDouble(19, entity.getProgress());
        stmt.bindLong(20, entity.getMode());
        stmt.bindLong(21, entity.getCancelflg() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the primary key at the given offset and returns null for a NULL column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override    
    public VZelf readEntity(Cursor cursor, int offset) {
        // offset is the column where this entity's values begin in the cursor row. With offset 0,
        // id is read from column 0 and cancelflg from column 20; a larger offset lets the entity
        // sit after other columns in the same row.
        VZelf entity = new VZelf(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // info
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // path
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // oldpath
            cursor.getLong(offset + 5), // duration
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // thumbpath
            cursor.getShort(offset + 7) != 0, // compressflg
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // addtime
            cursor.getLong(offset + 9), // momenttime
            cursor.getLong(offset + 10), // uoprtime
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // url
            cursor.getShort(offset + 12) != 0, // status
            cursor.getInt(offset + 13), // trycount
            cursor.getShort(offset + 14) != 0, // uploadflg
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // vtusdFname
            cursor.getShort(offset + 16) != 0, // watermarkflg
            cursor.getInt(offset + 17), // wmkcp
            cursor.getFloat(offset + 18), // progress
            cursor.getInt(offset + 19), // mode
            cursor.getShort(offset + 20) != 0 // cancelflg
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, VZelf entity, int offset) {
        // Overwrites every field of an existing instance in place, with the same offsets and
        // conversions as the constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setInfo(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOldpath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDuration(cursor.getLong(offset + 5));
        entity.setThumbpath(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCompressflg(cursor.getShort(offset + 7) != 0);
        entity.setAddtime(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setMomenttime(cursor.getLong(offset + 9));
        entity.setUoprtime(cursor.getLong(offset + 10));
        entity.setUrl(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setStatus(cursor.getShort(offset + 12) != 0);
        entity.setTrycount(cursor.getInt(offset + 13));
        entity.setUploadflg(cursor.getShort(offset + 14) != 0);
        entity.setVtusdFname(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setWatermarkflg(cursor.getShort(offset + 16) != 0);
        entity.setWmkcp(cursor.getInt(offset + 17));
        entity.setProgress(cursor.getFloat(offset + 18));
        entity.setMode(cursor.getInt(offset + 19));
        entity.setCancelflg(cursor.getShort(offset + 20) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(VZelf entity, long rowId) {
        // Writes the id SQLite generated for the insert into the entity, so later updates and
        // deletes find its row. For example, rowId 7 makes getId return 7.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(VZelf entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(VZelf entity) {
        // True once an id is set, whether by the caller or by updateKeyAfterInsert. The entity
        // must not be null here, because getId is called on it without a check.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells greenDAO that VZelf rows may be changed in place, so update calls
        // on this DAO are allowed.
        return true;
    }

}
