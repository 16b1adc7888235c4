/*
 * Maps MykiCard entities to and from rows of the MYKI_CARD SQLite table for greenDAO's AbstractDao
 * base class. Each column's position in Properties is used in three places: in the CREATE TABLE
 * column order, as the 1-based parameter index (position + 1) in bindValues, and as the cursor
 * index (offset + position) in both readEntity methods. Booleans are stored as 0/1 integers and
 * Dates as epoch milliseconds. When built with a DaoSession, the DAO hands that session to every
 * entity it attaches. _queryUser_Mykis lazily builds one shared USER_ID query and gives each
 * calling thread its own copy.
 */
package com.veldezo.mykireader.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

/** 
 * DAO for table "MYKI_CARD".
*/
public class MykiCardDao extends AbstractDao<MykiCard, Long> {

    /**
     * The DDL in createTable and dropTable spells out this same name, so renaming the table means
     * changing all three strings.
     */
    public static final String TABLENAME = "MYKI_CARD";

    /**
     * Properties of entity MykiCard.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position that the bind and read code relies on; Id is
         * the only property flagged as primary key, and it maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MykiId = new Property(1, String.class, "mykiId", false, "MYKI_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property NfcId = new Property(3, String.class, "nfcId", false, "NFC_ID");
        /**
         * A boxed Integer, unlike the int thresholds, so that a missing widget can be held as null
         * to match the nullable WIDGET_ID column.
         */
        public final static Property WidgetId = new Property(4, Integer.class, "widgetId", false, "WIDGET_ID");
        public final static Property AccountHolder = new Property(5, String.class, "accountHolder", false, "ACCOUNT_HOLDER");
        public final static Property Balance = new Property(6, String.class, "balance", false, "BALANCE");
        public final static Property Type = new Property(7, String.class, "type", false, "TYPE");
        public final static Property Status = new Property(8, String.class, "status", false, "STATUS");
        public final static Property Expiry = new Property(9, String.class, "expiry", false, "EXPIRY");
        public final static Property InProgress = new Property(10, String.class, "inProgress", false, "IN_PROGRESS");
        public final static Property Pass = new Property(11, String.class, "pass", false, "PASS");
        public final static Property LastTransactionDate = new Property(12, String.class, "lastTransactionDate", false, "LAST_TRANSACTION_DATE");
        public final static Property PassNotYetActive = new Property(13, String.class, "passNotYetActive", false, "PASS_NOT_YET_ACTIVE");
        /**
         * Primitive booleans cannot be null, which matches the NOT NULL INTEGER columns that hold
         * them as 1 or 0.
         */
        public final static Property IsHidden = new Property(14, boolean.class, "isHidden", false, "IS_HIDDEN");
        public final static Property IsFavourite = new Property(15, boolean.class, "isFavourite", false, "IS_FAVOURITE");
        public final static Property NotifyOnLowBalance = new Property(16, boolean.class, "notifyOnLowBalance", false, "NOTIFY_ON_LOW_BALANCE");
        public final static Property NotifyOnPassExpiry = new Property(17, boolean.class, "notifyOnPassExpiry", false, "NOTIFY_ON_PASS_EXPIRY");
        public final static Property NotifyOnCardExpiry = new Property(18, boolean.class, "notifyOnCardExpiry", false, "NOTIFY_ON_CARD_EXPIRY");
        public final static Property LowBalanceThreshold = new Property(19, int.class, "lowBalanceThreshold", false, "LOW_BALANCE_THRESHOLD");
        public final static Property PassExpiryThreshold = new Property(20, int.class, "passExpiryThreshold", false, "PASS_EXPIRY_THRESHOLD");
        /**
         * Dates have no SQLite type, so these three are persisted as INTEGER milliseconds and may
         * be null.
         */
        public final static Property LastBalanceNotification = new Property(21, java.util.Date.class, "lastBalanceNotification", false, "LAST_BALANCE_NOTIFICATION");
        public final static Property LastPassExpiryNotification = new Property(22, java.util.Date.class, "lastPassExpiryNotification", false, "LAST_PASS_EXPIRY_NOTIFICATION");
        public final static Property LastCardNotification = new Property(23, java.util.Date.class, "lastCardNotification", false, "LAST_CARD_NOTIFICATION");
        /**
         * Nullable link to an owning user; _queryUser_Mykis filters on this column.
         */
        public final static Property UserId = new Property(24, Long.class, "userId", false, "USER_ID");
    };

    /**
     * Stays null when the single-argument constructor is used, in which case attachEntity hands
     * null to each entity.
     */
    private DaoSession daoSession;

    /**
     * Built on first use inside a synchronized block and then reused for every later lookup by
     * user.
     */
    private Query<MykiCard> user_MykisQuery;

    public MykiCardDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is kept here as well as in the base class so that attachEntity can give it to
     * loaded cards.
     */
    public MykiCardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // For example, ifNotExists = true yields "CREATE TABLE IF NOT EXISTS 'MYKI_CARD' (...", so
        // calling it on an existing table is not an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties positions. Every NOT NULL TEXT column is
        // bound with bindString without a null check, and Android's bindString rejects null, so
        // those entity fields must be set before an insert.
        db.execSQL("CREATE TABLE " + constraint + "'MYKI_CARD' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'MYKI_ID' TEXT NOT NULL ," + // 1: mykiId
                "'TITLE' TEXT NOT NULL ," + // 2: title
                "'NFC_ID' TEXT," + // 3: nfcId
                "'WIDGET_ID' INTEGER," + // 4: widgetId
                "'ACCOUNT_HOLDER' TEXT NOT NULL ," + // 5: accountHolder
                "'BALANCE' TEXT NOT NULL ," + // 6: balance
                "'TYPE' TEXT NOT NULL ," + // 7: type
                "'STATUS' TEXT NOT NULL ," + // 8: status
                "'EXPIRY' TEXT NOT NULL ," + // 9: expiry
                "'IN_PROGRESS' TEXT NOT NULL ," + // 10: inProgress
                "'PASS' TEXT NOT NULL ," + // 11: pass
                "'LAST_TRANSACTION_DATE' TEXT NOT NULL ," + // 12: lastTransactionDate
                "'PASS_NOT_YET_ACTIVE' TEXT NOT NULL ," + // 13: passNotYetActive
                "'IS_HIDDEN' INTEGER NOT NULL ," + // 14: isHidden
                "'IS_FAVOURITE' INTEGER NOT NULL ," + // 15: isFavourite
                "'NOTIFY_ON_LOW_BALANCE' INTEGER NOT NULL ," + // 16: notifyOnLowBalance
                "'NOTIFY_ON_PASS_EXPIRY' INTEGER NOT NULL ," + // 17: notifyOnPassExpiry
                "'NOTIFY_ON_CARD_EXPIRY' INTEGER NOT NULL ," + // 18: notifyOnCardExpiry
                "'LOW_BALANCE_THRESHOLD' INTEGER NOT NULL ," + // 19: lowBalanceThreshold
                "'PASS_EXPIRY_THRESHOLD' INTEGER NOT NULL ," + // 20: passExpiryThreshold
                "'LAST_BALANCE_NOTIFICATION' INTEGER," + // 21: lastBalanceNotification
                "'LAST_PASS_EXPIRY_NOTIFICATION' INTEGER," + // 22: lastPassExpiryNotification
                "'LAST_CARD_NOTIFICATION' INTEGER," + // 23: lastCardNotification
                "'USER_ID' INTEGER);"); // 24: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists = false this becomes "DROP TABLE 'MYKI_CARD'", which fails if the table is
        // absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MYKI_CARD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MykiCard entity) {
        // The statement is reused across entities, and nullable fields are simply skipped when
        // null. Without clearing, a skipped slot would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound (NULL), which lets SQLite's INTEGER PRIMARY KEY
        // AUTOINCREMENT assign a fresh key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The parameter index is the property position plus one: MykiId is position 1, so it binds
        // to index 2.
        stmt.bindString(2, entity.getMykiId());
        stmt.bindString(3, entity.getTitle());
 
        String nfcId = entity.getNfcId();
        if (nfcId != null) {
            stmt.bindString(4, nfcId);
        }
 
        // A null widgetId leaves index 5 as NULL after clearBindings; otherwise the int is widened
        // to long for bindLong.
        Integer widgetId = entity.getWidgetId();
        if (widgetId != null) {
            stmt.bindLong(5, widgetId);
        }
        stmt.bindString(6, entity.getAccountHolder());
        stmt.bindString(7, entity.getBalance());
        stmt.bindString(8, entity.getType());
        stmt.bindString(9, entity.getStatus());
        stmt.bindString(10, entity.getExpiry());
        stmt.bindString(11, entity.getInProgress());
        stmt.bindString(12, entity.getPass());
        stmt.bindString(13, entity.getLastTransactionDate());
        stmt.bindString(14, entity.getPassNotYetActive());
        // Each boolean becomes 1 or 0, which readEntity turns back with getShort(...) != 0.
        stmt.bindLong(15, entity.getIsHidden() ? 1L: 0L);
        stmt.bindLong(16, entity.getIsFavourite() ? 1L: 0L);
        stmt.bindLong(17, entity.getNotifyOnLowBalance() ? 1L: 0L);
        stmt.bindLong(18, entity.getNotifyOnPassExpiry() ? 1L: 0L);
        stmt.bindLong(19, entity.getNotifyOnCardExpiry() ? 1L: 0L);
        // The two int thresholds are NOT NULL primitives, so they are always bound.
        stmt.bindLong(20, entity.getLowBalanceThreshold());
        stmt.bindLong(21, entity.getPassExpiryThreshold());
 
        java.util.Date lastBalanceNotification = entity.getLastBalanceNotification();
        if (lastBalanceNotification != null) {
            // getTime() stores milliseconds since the epoch; readEntity rebuilds the Date from the
            // same long.
            stmt.bindLong(22, lastBalanceNotification.getTime());
        }
 
        java.util.Date lastPassExpiryNotification = entity.getLastPassExpiryNotification();
        if (lastPassExpiryNotification != null) {
            stmt.bindLong(23, lastPassExpiryNotification.getTime());
        }
 
        java.util.Date lastCardNotification = entity.getLastCardNotification();
        if (lastCardNotification != null) {
            stmt.bindLong(24, lastCardNotification.getTime());
        }
 
        // userId is bound last at index 25, matching position 24; a null leaves the card without
        // an owner row.
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(25, userId);
        }
    }

    @Override
    protected void attachEntity(MykiCard entity) {
        // The base class does its own attachment first, then the card gets this DAO's session,
        // which may be null, so it can reach other DAOs.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the same code read from a cursor whose first columns belong to another
        // table, for example a joined query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MykiCard readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column positions. Only the nullable columns (0, 3, 4,
        // 21 to 24) are checked with isNull; the NOT NULL text columns are read straight through.
        MykiCard entity = new MykiCard( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // mykiId
            cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // nfcId
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // widgetId
            cursor.getString(offset + 5), // accountHolder
            cursor.getString(offset + 6), // balance
            cursor.getString(offset + 7), // type
            cursor.getString(offset + 8), // status
            cursor.getString(offset + 9), // expiry
            cursor.getString(offset + 10), // inProgress
            cursor.getString(offset + 11), // pass
            cursor.getString(offset + 12), // lastTransactionDate
            cursor.getString(offset + 13), // passNotYetActive
            cursor.getShort(offset + 14) != 0, // isHidden
            cursor.getShort(offset + 15) != 0, // isFavourite
            cursor.getShort(offset + 16) != 0, // notifyOnLowBalance
            cursor.getShort(offset + 17) != 0, // notifyOnPassExpiry
            cursor.getShort(offset + 18) != 0, // notifyOnCardExpiry
            cursor.getInt(offset + 19), // lowBalanceThreshold
            cursor.getInt(offset + 20), // passExpiryThreshold
            cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)), // lastBalanceNotification
            cursor.isNull(offset + 22) ? null : new java.util.Date(cursor.getLong(offset + 22)), // lastPassExpiryNotification
            cursor.isNull(offset + 23) ? null : new java.util.Date(cursor.getLong(offset + 23)), // lastCardNotification
            cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24) // userId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MykiCard entity, int offset) {
        // Refreshes an existing instance in place rather than creating a new one, using the same
        // position and null handling as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMykiId(cursor.getString(offset + 1));
        entity.setTitle(cursor.getString(offset + 2));
        entity.setNfcId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setWidgetId(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setAccountHolder(cursor.getString(offset + 5));
        entity.setBalance(cursor.getString(offset + 6));
        entity.setType(cursor.getString(offset + 7));
        entity.setStatus(cursor.getString(offset + 8));
        entity.setExpiry(cursor.getString(offset + 9));
        entity.setInProgress(cursor.getString(offset + 10));
        entity.setPass(cursor.getString(offset + 11));
        entity.setLastTransactionDate(cursor.getString(offset + 12));
        entity.setPassNotYetActive(cursor.getString(offset + 13));
        entity.setIsHidden(cursor.getShort(offset + 14) != 0);
        entity.setIsFavourite(cursor.getShort(offset + 15) != 0);
        entity.setNotifyOnLowBalance(cursor.getShort(offset + 16) != 0);
        entity.setNotifyOnPassExpiry(cursor.getShort(offset + 17) != 0);
        entity.setNotifyOnCardExpiry(cursor.getShort(offset + 18) != 0);
        entity.setLowBalanceThreshold(cursor.getInt(offset + 19));
        entity.setPassExpiryThreshold(cursor.getInt(offset + 20));
        // An SQL NULL becomes a null Date; any stored long, including 0, becomes a Date at that
        // millisecond.
        entity.setLastBalanceNotification(cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)));
        entity.setLastPassExpiryNotification(cursor.isNull(offset + 22) ? null : new java.util.Date(cursor.getLong(offset + 22)));
        entity.setLastCardNotification(cursor.isNull(offset + 23) ? null : new java.util.Date(cursor.getLong(offset + 23)));
        entity.setUserId(cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MykiCard entity, long rowId) {
        // For an INTEGER PRIMARY KEY table the insert's rowId is the key itself, so writing it
        // back lets a card inserted with a null id be updated or deleted later.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MykiCard entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows the base class to run UPDATE statements for this entity.
        return true;
    }
    
    /** Internal query to resolve the to-many relationship from a User to its cards. */
    public List<MykiCard> _queryUser_Mykis(Long userId) {
        // Locking on the DAO makes sure only one thread builds and stores the shared query when
        // several threads call this at once.
        synchronized (this) {
            if (user_MykisQuery == null) {
                QueryBuilder<MykiCard> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0 in the WHERE clause; the real userId is set
                // on each call below.
                queryBuilder.where(Properties.UserId.eq(null));
                user_MykisQuery = queryBuilder.build();
            }
        }
        // greenDAO Query objects must not be shared between threads; forCurrentThread returns an
        // instance for the calling thread, so setting its parameter cannot disturb another
        // thread's lookup.
        Query<MykiCard> query = user_MykisQuery.forCurrentThread();
        // Parameter 0 is the USER_ID placeholder.
        query.setParameter(0, userId);
        // Runs the query and returns every card whose USER_ID equals the given value.
        return query.list();
    }

}
