/*
 * Holds one stored card: text fields such as balance, pass and expiry kept as strings, per-card
 * settings for hiding, favourites and notifications, and a userId tying it to an owner. Once a
 * DaoSession attaches it through __setDaoSession, delete, update and refresh forward to that
 * session's MykiCardDao. The remaining methods derive display text, dates and day counts from the
 * raw strings, splitting pass strings on a literal dot and parsing dates with the pattern dd MMM
 * yyyy in English.
 */
package com.veldezo.mykireader.gen;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MykiCard implements Serializable {

    private Long id;
    private String mykiId;
    private String title;
    private String nfcId;
    private Integer widgetId;
    private String accountHolder;
    private String balance;
    private String type;
    private String status;
    private String expiry;
    private String inProgress;
    private String pass;
    private String lastTransactionDate;
    private String passNotYetActive;
    /**
     * Primitive flags default to false; the card list query skips cards with isHidden true and
     * sorts isFavourite cards first.
     */
    private boolean isHidden;
    private boolean isFavourite;

    private boolean notifyOnLowBalance;
    private boolean notifyOnPassExpiry;
    private boolean notifyOnCardExpiry;
    /**
     * Thresholds are plain ints and default to 0 when a card is built with the no-argument
     * constructor.
     */
    private int lowBalanceThreshold;
    private int passExpiryThreshold;
    private Date lastBalanceNotification;
    private Date lastPassExpiryNotification;
    private Date lastCardNotification;

    /**
     * Matched against the logged-in user's id when the card list is queried.
     */
    private Long userId;

    /** Used for active entity operations. */
    private transient DaoSession daoSession;
    /**
     * Both session fields are transient, so Java serialization skips them and a deserialized card
     * comes back detached: delete, update and refresh then throw until it is attached again.
     */
    private transient MykiCardDao myDao;

    public MykiCard() {
    }

    public MykiCard(Long id) {
        this.id = id;
    }

    public MykiCard(Long id, String mykiId, String title, String nfcId, Integer widgetId, String accountHolder, String balance, String type, String status, String expiry, String inProgress, String pass, String lastTransactionDate, String passNotYetActive, boolean isHidden, boolean isFavourite, boolean notifyOnLowBalance, boolean notifyOnPassExpiry, boolean notifyOnCardExpiry, int lowBalanceThreshold, int passExpiryThreshold, Date lastBalanceNotification, Date lastPassExpiryNotification, Date lastCardNotification, Long userId) {
        this.id = id;
        this.mykiId = mykiId;
        this.title = title;
        this.nfcId = nfcId;
        this.widgetId = widgetId;
        this.accountHolder = accountHolder;
        this.balance = balance;
        this.type = type;
        this.status = status;
        this.expiry = expiry;
        this.inProgress = inProgress;
        this.pass = pass;
        this.lastTransactionDate = lastTransactionDate;
        this.passNotYetActive = passNotYetActive;
        this.isHidden = isHidden;
        this.isFavourite = isFavourite;
        this.notifyOnLowBalance = notifyOnLowBalance;
        this.notifyOnPassExpiry = notifyOnPassExpiry;
        this.notifyOnCardExpiry = notifyOnCardExpiry;
        this.lowBalanceThreshold = lowBalanceThreshold;
        this.passExpiryThreshold = passExpiryThreshold;
        this.lastBalanceNotification = lastBalanceNotification;
        this.lastPassExpiryNotification = lastPassExpiryNotification;
        this.lastCardNotification = lastCardNotification;
        this.userId = userId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which detaches the card.
        myDao = daoSession != null ? daoSession.getMykiCardDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMykiId() {
        return mykiId;
    }

    public void setMykiId(String mykiId) {
        this.mykiId = mykiId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNfcId() {
        return nfcId;
    }

    public void setNfcId(String nfcId) {
        this.nfcId = nfcId;
    }

    public Integer getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(Integer widgetId) {
        this.widgetId = widgetId;
    }

    public String getAccountHolder() {
        return accountHolder;
    }

    public void setAccountHolder(String accountHolder) {
        this.accountHolder = accountHolder;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getInProgress() {
        return inProgress;
    }

    public void setInProgress(String inProgress) {
        this.inProgress = inProgress;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getLastTransactionDate() {
        return lastTransactionDate;
    }

    public void setLastTransactionDate(String lastTransactionDate) {
        this.lastTransactionDate = lastTransactionDate;
    }

    public String getPassNotYetActive() {
        return passNotYetActive;
    }

    public void setPassNotYetActive(String passNotYetActive) {
        this.passNotYetActive = passNotYetActive;
    }

    public boolean getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    public boolean getIsFavourite() {
        return isFavourite;
    }

    public void setIsFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    public boolean getNotifyOnLowBalance() {
        return notifyOnLowBalance;
    }

    public void setNotifyOnLowBalance(boolean notifyOnLowBalance) {
        this.notifyOnLowBalance = notifyOnLowBalance;
    }

    public boolean getNotifyOnPassExpiry() {
        return notifyOnPassExpiry;
    }

    public void setNotifyOnPassExpiry(boolean notifyOnPassExpiry) {
        this.notifyOnPassExpiry = notifyOnPassExpiry;
    }

    public boolean getNotifyOnCardExpiry() {
        return notifyOnCardExpiry;
    }

    public void setNotifyOnCardExpiry(boolean notifyOnCardExpiry) {
        this.notifyOnCardExpiry = notifyOnCardExpiry;
    }

    public int getLowBalanceThreshold() {
        return lowBalanceThreshold;
    }

    public void setLowBalanceThreshold(int lowBalanceThreshold) {
        this.lowBalanceThreshold = lowBalanceThreshold;
    }

    public int getPassExpiryThreshold() {
        return passExpiryThreshold;
    }

    public void setPassExpiryThreshold(int passExpiryThreshold) {
        this.passExpiryThreshold = passExpiryThreshold;
    }

    public Date getLastBalanceNotification() {
        return lastBalanceNotification;
    }

    public void setLastBalanceNotification(Date lastBalanceNotification) {
        this.lastBalanceNotification = lastBalanceNotification;
    }

    public Date getLastPassExpiryNotification() {
        return lastPassExpiryNotification;
    }

    public void setLastPassExpiryNotification(Date lastPassExpiryNotification) {
        this.lastPassExpiryNotification = lastPassExpiryNotification;
    }

    public Date getLastCardNotification() {
        return lastCardNotification;
    }

    public void setLastCardNotification(Date lastCardNotification) {
        this.lastCardNotification = lastCardNotification;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // A card that was never attached, or was attached with a null session, has no DAO, so the
        // call fails here instead of later.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Parses the pass, to display the human-readable title of the pass
     */
    public String getPassName() {
        String passName;
        // Needs a non-null pass; an empty or one-character pass reads as no pass and gives "None".
        // Otherwise the text before the first dot is the name, for example "A.B" gives "A", and a
        // pass with no dot is returned whole.
        if (getPass().length() > 1) {
            String[] passSplit = getPass().split("\\.");
            passName = passSplit[0];
        }
        else {
            passName = "None";
        }

        return passName;
    }


    /**
     * Parses the pass, to display the human-readable title of the not-yet-active pass
     */
    public String getPassNotActiveName() {
        String passName;
        // Follows the same rules as getPassName, but reads the not-yet-active pass string.
        if (getPassNotYetActive().length() > 1) {
            String[] passSplit = getPassNotYetActive().split("\\.");
            passName = passSplit[0];
        }
        else {
            passName = "None";
        }

        return passName;
    }


    /**
     * Parses the expiry date of the not-yet-active pass
     */
    public String getPassNotYetActiveExpiryDateText() {
        String passExpiryDate;
        if (getPassNotYetActive().length() > 1) {
            String[] passSplit = getPassNotYetActive().split("\\.");
            // Needs at least one dot in the pass, or index 1 does not exist and the split throws.
            // Only the part between the first and second dot is kept. The substring on the next
            // line then cuts 9 characters from the front and 12 from the end, so the segment must
            // be at least 21 characters long; for example, a 30-character segment keeps characters
            // 9 to 17.
            passExpiryDate = passSplit[1];
            // strip the text around the date
            passExpiryDate = passExpiryDate.substring(9, passExpiryDate.length() - 12);
        }
        else {
            passExpiryDate = "";
        }

        return passExpiryDate;
    }


    public boolean isExpired() {
        boolean isExpired;

        // The date format is two-digit day, English three-letter month, four-digit year; a new
        // formatter is made per call because SimpleDateFormat keeps mutable state.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        try {
            Date date = format.parse(getExpiry());
            // The parsed date is midnight at the start of that day in the device time zone, so a
            // card counts as expired from the very start of its expiry day.
            isExpired = date.getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            e.printStackTrace();
            // An expiry that does not match the pattern is treated as expired.
            isExpired = true;
        }

        return isExpired;
    }

    /**
     * Parses the expiry date of the pass
     */
    public String getPassExpiryDateText() {
        String passExpiryDate;
        if (getPass().length() > 1) {
            String[] passSplit = getPass().split("\\.");
            // Uses the same split and trim rules as the not-yet-active version: at least one dot,
            // then a segment of at least 21 characters, of which the middle is kept.
            passExpiryDate = passSplit[1];
            // strip the text around the date
            passExpiryDate = passExpiryDate.substring(9, passExpiryDate.length() - 12);
        }
        else {
            passExpiryDate = "";
        }

        return passExpiryDate;
    }

    /**
     * Parses the expiry date of the pass
     */
    public Date getPassExpiryDate() {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        Date expiryDate = null;
        try {
            // When there is no pass the text is empty, parsing fails and the result is null.
            expiryDate = format.parse(getPassExpiryDateText());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return expiryDate;
    }


    /**
     * Parses the expiry date of the not-yet-active pass
     */
    public Date getNotActivePassExpiryDate() {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        Date expiryDate = null;
        try {
            // Returns null in the same way when there is no not-yet-active pass or its text
            // doesn't parse.
            expiryDate = format.parse(getPassNotYetActiveExpiryDateText());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return expiryDate;
    }


    public int getNumberOfDaysBeforePassExpiry() {
        long currentTime = System.currentTimeMillis();
        long expiryTime = -1;
        try {
            // A null date throws NullPointerException here; the exception is swallowed and
            // expiryTime stays at -1.
            expiryTime = getPassExpiryDate().getTime();
        } catch (Exception e) {}

        if (expiryTime == -1) {
            // no active pass
            return (int) expiryTime;
        } else {
            // 1000*60*60*24 equals 86,400,000, which still fits in int arithmetic before it is
            // widened to long.
            long day = 1000 * 60 * 60 * 24;
            // Division truncates toward zero: 2.5 days ahead gives 216,000,000 / 86,400,000 = 2,
            // and 12 hours in the past gives 0. A pass exactly one full day past expiry gives -1,
            // the same value returned when there is no pass.
            long delta = (expiryTime - currentTime) / day;
            return (int) delta;
        }
    }


    public float getBalanceFloat() {
        // A balance such as " $12.50 " becomes "12.50" and then 12.5; a null balance or any text
        // that is not numeric after removing "$" throws.
        return Float.parseFloat(balance.trim().replace("$", ""));
    }


    public boolean isTopUpInProgress() {
        // Only the exact text "$0.00" after trimming means no top-up; any other text, such as
        // "$0", counts as in progress.
        return !inProgress.trim().equals("$0.00");
    }


    @SuppressWarnings("ConstantConditions")
    public int getNumberOfDaysBeforeNotActivePassExpiry() {
        long currentTime = System.currentTimeMillis();
        long expiryTime = 0;
        try {
            // Any failure, including a null date when there is no such pass, returns 0, the same
            // value as an expiry less than one day away.
            expiryTime = getNotActivePassExpiryDate().getTime();
        } catch (Exception e) {
            return 0;
        }

            long day = 1000 * 60 * 60 * 24;
            // Uses the same truncating day count as getNumberOfDaysBeforePassExpiry.
            long delta = (expiryTime - currentTime) / day;
            return (int) delta;
    }

}
