/*
 * Maps Asset objects to rows of the ASSET table. It mirrors the Article mapping, except that it
 * holds no session and stores the download flag as an integer. Schema creation, parameter binding
 * on writes, cursor reads and id write-back after insert are all split by column position, so the
 * Properties ordinals, the column list, the bind indices (ordinal + 1) and the cursor offsets must
 * stay in step.
 */
package com.zenvalin.magazine.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/**
 * DAO for table "ASSET".
 */
public class AssetDao extends AbstractDao<Asset, Long> {

    public static final String TABLENAME = "ASSET";

    /**
     * Properties of entity Asset.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is both the cursor offset and one less than the bind index. For example,
         * ArticleId has ordinal 4, so it is bound at index 5 and read at offset + 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AssetId = new Property(1, String.class, "assetId", false, "ASSET_ID");
        public final static Property AssetType = new Property(2, String.class, "assetType", false, "ASSET_TYPE");
        public final static Property AssetUrl = new Property(3, String.class, "assetUrl", false, "ASSET_URL");
        public final static Property ArticleId = new Property(4, Long.class, "articleId", false, "ARTICLE_ID");
        /**
         * The boolean is kept in an INTEGER NOT NULL column as 1 or 0, so it can never be NULL.
         */
        public final static Property AssetStatusDownload = new Property(5, boolean.class, "assetStatusDownload", false, "ASSET_STATUS_DOWNLOAD");
    }


    public AssetDao(DaoConfig config) {
        super(config);
    }

    /**
     * The session goes only to the base class; there is no field and no attachEntity override, so
     * Asset objects are not handed a session.
     */
    public AssetDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ARTICLE_ID is a plain nullable INTEGER with no foreign-key clause, so the database does
        // not tie assets to existing articles or remove them with one.
        db.execSQL("CREATE TABLE " + constraint + "\"ASSET\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ASSET_ID\" TEXT," + // 1: assetId
                "\"ASSET_TYPE\" TEXT," + // 2: assetType
                "\"ASSET_URL\" TEXT," + // 3: assetUrl
                "\"ARTICLE_ID\" INTEGER," + // 4: articleId
                "\"ASSET_STATUS_DOWNLOAD\" INTEGER NOT NULL );"); // 5: assetStatusDownload
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ASSET\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Asset entity) {
        // Nullable strings are skipped when null, so clearing first makes those slots NULL instead
        // of leaving another entity's values behind.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String assetId = entity.getAssetId();
        if (assetId != null) {
            stmt.bindString(2, assetId);
        }

        String assetType = entity.getAssetType();
        if (assetType != null) {
            stmt.bindString(3, assetType);
        }

        String assetUrl = entity.getAssetUrl();
        if (assetUrl != null) {
            stmt.bindString(4, assetUrl);
        }

        Long articleId = entity.getArticleId();
        if (articleId != null) {
            stmt.bindLong(5, articleId);
        }
        // true is written as 1 and false as 0. The value is always bound because the column is NOT
        // NULL.
        stmt.bindLong(6, entity.getAssetStatusDownload() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Asset entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String assetId = entity.getAssetId();
        if (assetId != null) {
            stmt.bindString(2, assetId);
        }

        String assetType = entity.getAssetType();
        if (assetType != null) {
            stmt.bindString(3, assetType);
        }

        String assetUrl = entity.getAssetUrl();
        if (assetUrl != null) {
            stmt.bindString(4, assetUrl);
        }

        Long articleId = entity.getArticleId();
        if (articleId != null) {
            stmt.bindLong(5, articleId);
        }
        // Must stay identical to the DatabaseStatement overload above, including the 1/0 encoding
        // of the flag.
        stmt.bindLong(6, entity.getAssetStatusDownload() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Asset readEntity(Cursor cursor, int offset) {
        // The flag is decoded as getShort != 0, so any non-zero stored value reads as true and
        // only 0 reads as false.
        Asset entity = new Asset( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // assetId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // assetType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // assetUrl
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // articleId
            cursor.getShort(offset + 5) != 0 // assetStatusDownload
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Asset entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAssetId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAssetType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAssetUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setArticleId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        // Same decoding as the constructor path: non-zero means true.
        entity.setAssetStatusDownload(cursor.getShort(offset + 5) != 0);
     }

    @Override
    protected final Long updateKeyAfterInsert(Asset entity, long rowId) {
        // Storing the new row id in the entity makes later updates and deletes of that instance
        // find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Asset entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Asset entity) {
        // True once the entity has an id, either read from the database or set by
        // updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
