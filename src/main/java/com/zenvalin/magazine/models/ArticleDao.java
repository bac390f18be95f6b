/*
 * Maps Article objects to rows of the ARTICLE table and back, for the greenDAO base class that
 * runs the actual SQL. createTable and dropTable manage the schema. The two bindValues overloads
 * copy an entity's fields into statement parameters on insert and update. The readEntity methods
 * and readKey turn cursor rows back into objects, and updateKeyAfterInsert writes the new row id
 * back into the entity. Column order is shared by the Properties ordinals, the CREATE TABLE column
 * list, the bind indices and the cursor offsets, so all four must change together.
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
 * DAO for table "ARTICLE".
 */
public class ArticleDao extends AbstractDao<Article, Long> {

    /**
     * The SQL in createTable and dropTable repeats this name as a literal rather than using the
     * constant, so renaming the table means editing all three places.
     */
    public static final String TABLENAME = "ARTICLE";

    /**
     * Properties of entity Article.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds an ordinal, Java type, field name, primary-key flag and column name.
         * The ordinal is the column's position in CREATE TABLE and its cursor offset, and the bind
         * index is ordinal + 1. For example, ArticleHtml has ordinal 10, so it is bound at index
         * 11 and read at offset + 10.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ArticleId = new Property(1, Long.class, "articleId", false, "ARTICLE_ID");
        public final static Property ArticleCover = new Property(2, String.class, "articleCover", false, "ARTICLE_COVER");
        /**
         * The primitive long type here and on ArticleUpdated matches the NOT NULL columns: these
         * two values are always bound and are read without an isNull check.
         */
        public final static Property ArticleDate = new Property(3, long.class, "articleDate", false, "ARTICLE_DATE");
        public final static Property ArticleUpdated = new Property(4, long.class, "articleUpdated", false, "ARTICLE_UPDATED");
        public final static Property ArticleInfo = new Property(5, String.class, "articleInfo", false, "ARTICLE_INFO");
        public final static Property ArticleThumb = new Property(6, String.class, "articleThumb", false, "ARTICLE_THUMB");
        public final static Property ArticleTitle = new Property(7, String.class, "articleTitle", false, "ARTICLE_TITLE");
        public final static Property ArticleUrl = new Property(8, String.class, "articleUrl", false, "ARTICLE_URL");
        public final static Property ArticleUnlockType = new Property(9, String.class, "articleUnlockType", false, "ARTICLE_UNLOCK_TYPE");
        public final static Property ArticleHtml = new Property(10, String.class, "articleHtml", false, "ARTICLE_HTML");
    }

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and attachEntity passes that null on.
     */
    private DaoSession daoSession;


    public ArticleDao(DaoConfig config) {
        super(config);
    }

    /**
     * Unlike the Asset and Category DAOs, this DAO keeps the session so that attachEntity can give
     * it to each Article it handles.
     */
    public ArticleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With the IF NOT EXISTS prefix, calling this on a database that already has the table
        // does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id makes SQLite assign a new, increasing id whenever an insert leaves
        // that parameter NULL, and old ids are not reused after a delete.
        db.execSQL("CREATE TABLE " + constraint + "\"ARTICLE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ARTICLE_ID\" INTEGER," + // 1: articleId
                "\"ARTICLE_COVER\" TEXT," + // 2: articleCover
                "\"ARTICLE_DATE\" INTEGER NOT NULL ," + // 3: articleDate
                "\"ARTICLE_UPDATED\" INTEGER NOT NULL ," + // 4: articleUpdated
                "\"ARTICLE_INFO\" TEXT," + // 5: articleInfo
                "\"ARTICLE_THUMB\" TEXT," + // 6: articleThumb
                "\"ARTICLE_TITLE\" TEXT," + // 7: articleTitle
                "\"ARTICLE_URL\" TEXT," + // 8: articleUrl
                "\"ARTICLE_UNLOCK_TYPE\" TEXT," + // 9: articleUnlockType
                "\"ARTICLE_HTML\" TEXT);"); // 10: articleHtml
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // The IF EXISTS prefix keeps the drop from failing when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ARTICLE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Article entity) {
        // Null fields are skipped rather than bound, and a reused statement would otherwise keep
        // the previous entity's value in those slots. Clearing first turns every skipped parameter
        // into SQL NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so an insert gets a fresh autoincrement id.
            stmt.bindLong(1, id);
        }

        Long articleId = entity.getArticleId();
        if (articleId != null) {
            stmt.bindLong(2, articleId);
        }

        String articleCover = entity.getArticleCover();
        if (articleCover != null) {
            stmt.bindString(3, articleCover);
        }
        // The primitive date fields are bound every time, with no null check, because their
        // columns are NOT NULL.
        stmt.bindLong(4, entity.getArticleDate());
        stmt.bindLong(5, entity.getArticleUpdated());

        String articleInfo = entity.getArticleInfo();
        if (articleInfo != null) {
            stmt.bindString(6, articleInfo);
        }

        String articleThumb = entity.getArticleThumb();
        if (articleThumb != null) {
            stmt.bindString(7, articleThumb);
        }

        String articleTitle = entity.getArticleTitle();
        if (articleTitle != null) {
            stmt.bindString(8, articleTitle);
        }

        String articleUrl = entity.getArticleUrl();
        if (articleUrl != null) {
            stmt.bindString(9, articleUrl);
        }

        String articleUnlockType = entity.getArticleUnlockType();
        if (articleUnlockType != null) {
            stmt.bindString(10, articleUnlockType);
        }

        String articleHtml = entity.getArticleHtml();
        if (articleHtml != null) {
            stmt.bindString(11, articleHtml);
        }
    }

    /**
     * Same mapping for the platform SQLiteStatement type. Both overloads must keep identical
     * indices, or writes will differ depending on which statement type is used.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Article entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long articleId = entity.getArticleId();
        if (articleId != null) {
            stmt.bindLong(2, articleId);
        }

        String articleCover = entity.getArticleCover();
        if (articleCover != null) {
            stmt.bindString(3, articleCover);
        }
        stmt.bindLong(4, entity.getArticleDate());
        stmt.bindLong(5, entity.getArticleUpdated());

        String articleInfo = entity.getArticleInfo();
        if (articleInfo != null) {
            stmt.bindString(6, articleInfo);
        }

        String articleThumb = entity.getArticleThumb();
        if (articleThumb != null) {
            stmt.bindString(7, articleThumb);
        }

        String articleTitle = entity.getArticleTitle();
        if (articleTitle != null) {
            stmt.bindString(8, articleTitle);
        }

        String articleUrl = entity.getArticleUrl();
        if (articleUrl != null) {
            stmt.bindString(9, articleUrl);
        }

        String articleUnlockType = entity.getArticleUnlockType();
        if (articleUnlockType != null) {
            stmt.bindString(10, articleUnlockType);
        }

        String articleHtml = entity.getArticleHtml();
        if (articleHtml != null) {
            stmt.bindString(11, articleHtml);
        }
    }

    @Override
    protected final void attachEntity(Article entity) {
        // The base behaviour runs first, then the entity gets the session this DAO was built with,
        // which is null when the one-argument constructor was used.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the first of this entity's columns. The offset lets the caller point at
        // a row where those columns start later than column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Article readEntity(Cursor cursor, int offset) {
        // The arguments follow Article's constructor order and the Properties ordinals. Nullable
        // columns are checked with isNull and become Java null, and the two NOT NULL longs are
        // read directly.
        Article entity = new Article( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // articleId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // articleCover
            cursor.getLong(offset + 3), // articleDate
            cursor.getLong(offset + 4), // articleUpdated
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // articleInfo
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // articleThumb
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // articleTitle
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // articleUrl
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // articleUnlockType
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // articleHtml
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Article entity, int offset) {
        // Refreshes an existing instance in place, using the same offsets as the constructor path,
        // so that identity stays the same.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setArticleId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setArticleCover(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setArticleDate(cursor.getLong(offset + 3));
        entity.setArticleUpdated(cursor.getLong(offset + 4));
        entity.setArticleInfo(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setArticleThumb(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setArticleTitle(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setArticleUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setArticleUnlockType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setArticleHtml(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }

    @Override
    protected final Long updateKeyAfterInsert(Article entity, long rowId) {
        // Copying the SQLite row id into the entity makes hasKey return true afterwards, so the
        // entity can then be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Article entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Article entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class run updates on Article rows.
        return true;
    }

}
