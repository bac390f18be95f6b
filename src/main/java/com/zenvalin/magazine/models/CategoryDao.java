/*
 * Maps Category objects to rows of the CATEGORY table and serves the lookup of all categories
 * stored for one article id. Writes bind fields by column position, and reads rebuild or refresh
 * objects from a cursor starting at a given offset. After an insert, the new row id is copied into
 * the entity. The per-article lookup builds one parameterised query on first use and reuses it,
 * giving each thread its own copy to fill in.
 */
package com.zenvalin.magazine.models;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "CATEGORY".
 */
public class CategoryDao extends AbstractDao<Category, Long> {

    public static final String TABLENAME = "CATEGORY";

    /**
     * Properties of entity Category.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * categoryId is a NOT NULL long with no unique constraint, so the same value can appear in
         * many rows, for example one row per article tagged with that category.
         */
        public final static Property CategoryId = new Property(1, long.class, "categoryId", false, "CATEGORY_ID");
        public final static Property CategoryTitle = new Property(2, String.class, "categoryTitle", false, "CATEGORY_TITLE");
        public final static Property CategoryColor = new Property(3, String.class, "categoryColor", false, "CATEGORY_COLOR");
        /**
         * The int position is stored in an INTEGER column, bound with bindLong (widening the int),
         * and read back with getInt.
         */
        public final static Property CategoryPosition = new Property(4, int.class, "categoryPosition", false, "CATEGORY_POSITION");
        public final static Property CategoryDate = new Property(5, long.class, "categoryDate", false, "CATEGORY_DATE");
        public final static Property CategoryUpdated = new Property(6, long.class, "categoryUpdated", false, "CATEGORY_UPDATED");
        public final static Property ArticleId = new Property(7, Long.class, "articleId", false, "ARTICLE_ID");
    }

    /**
     * Built lazily by _queryArticle_Categories and then reused for every article id; only the
     * parameter changes between calls.
     */
    private Query<Category> article_CategoriesQuery;

    public CategoryDao(DaoConfig config) {
        super(config);
    }

    public CategoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No index or unique constraint exists on ARTICLE_ID or CATEGORY_ID, so the per-article
        // lookup filters over the whole table.
        db.execSQL("CREATE TABLE " + constraint + "\"CATEGORY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CATEGORY_ID\" INTEGER NOT NULL ," + // 1: categoryId
                "\"CATEGORY_TITLE\" TEXT," + // 2: categoryTitle
                "\"CATEGORY_COLOR\" TEXT," + // 3: categoryColor
                "\"CATEGORY_POSITION\" INTEGER NOT NULL ," + // 4: categoryPosition
                "\"CATEGORY_DATE\" INTEGER NOT NULL ," + // 5: categoryDate
                "\"CATEGORY_UPDATED\" INTEGER NOT NULL ," + // 6: categoryUpdated
                "\"ARTICLE_ID\" INTEGER);"); // 7: articleId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CATEGORY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Category entity) {
        // Nullable fields are skipped when null, so clearing first leaves those slots NULL rather
        // than carrying over another entity's values.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound unconditionally because categoryId is a primitive stored in a NOT NULL column.
        stmt.bindLong(2, entity.getCategoryId());

        String categoryTitle = entity.getCategoryTitle();
        if (categoryTitle != null) {
            stmt.bindString(3, categoryTitle);
        }

        String categoryColor = entity.getCategoryColor();
        if (categoryColor != null) {
            stmt.bindString(4, categoryColor);
        }
        // Position, date and updated are all primitives in NOT NULL columns, so they are always
        // bound. The int position widens to long here.
        stmt.bindLong(5, entity.getCategoryPosition());
        stmt.bindLong(6, entity.getCategoryDate());
        stmt.bindLong(7, entity.getCategoryUpdated());

        Long articleId = entity.getArticleId();
        if (articleId != null) {
            stmt.bindLong(8, articleId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Category entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCategoryId());

        String categoryTitle = entity.getCategoryTitle();
        if (categoryTitle != null) {
            stmt.bindString(3, categoryTitle);
        }

        String categoryColor = entity.getCategoryColor();
        if (categoryColor != null) {
            stmt.bindString(4, categoryColor);
        }
        stmt.bindLong(5, entity.getCategoryPosition());
        stmt.bindLong(6, entity.getCategoryDate());
        stmt.bindLong(7, entity.getCategoryUpdated());

        Long articleId = entity.getArticleId();
        if (articleId != null) {
            stmt.bindLong(8, articleId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Category readEntity(Cursor cursor, int offset) {
        // Argument order must follow the Category constructor and the Properties ordinals. Only
        // id, title, color and articleId are nullable and checked with isNull.
        Category entity = new Category( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // categoryId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // categoryTitle
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // categoryColor
            cursor.getInt(offset + 4), // categoryPosition
            cursor.getLong(offset + 5), // categoryDate
            cursor.getLong(offset + 6), // categoryUpdated
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // articleId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Category entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCategoryId(cursor.getLong(offset + 1));
        entity.setCategoryTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCategoryColor(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCategoryPosition(cursor.getInt(offset + 4));
        entity.setCategoryDate(cursor.getLong(offset + 5));
        entity.setCategoryUpdated(cursor.getLong(offset + 6));
        entity.setArticleId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }

    @Override
    protected final Long updateKeyAfterInsert(Category entity, long rowId) {
        // Writing the row id back lets later updates or deletes of the same instance find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Category entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Category entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "categories" to-many relationship of Article. */
    public List<Category> _queryArticle_Categories(Long articleId) {
        // The lock covers only the one-time build, so two threads cannot both create the query.
        // Later calls read the cached field and run outside the lock.
        synchronized (this) {
            if (article_CategoriesQuery == null) {
                QueryBuilder<Category> queryBuilder = queryBuilder();
                // The null value only reserves parameter slot 0 in the built query. Each call
                // fills that slot with the real article id.
                queryBuilder.where(Properties.ArticleId.eq(null));
                article_CategoriesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so setting the parameter here does
        // not change the article id seen by a query running on another thread.
        Query<Category> query = article_CategoriesQuery.forCurrentThread();
        query.setParameter(0, articleId);
        // Runs the query and returns every row whose ARTICLE_ID equals the parameter. No order
        // clause is set, so callers get rows in whatever order SQLite returns them.
        return query.list();
    }

}
