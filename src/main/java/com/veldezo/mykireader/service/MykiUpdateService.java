/*
 * Logs in with the credentials carried in the intent, fetches that user's myki cards from the API
 * and syncs them into the local greenDAO database. If the intent has no user, it cancels the alarm
 * and clears the logged-in id instead of calling the server. A successful, non-empty reply finds
 * or inserts the User and removes cards with the same mykiId from other users. It then sorts cards
 * into insert, update and delete lists by mykiId, applies them, makes sure one card is a favourite
 * and may show notifications. Finally it records the logged-in user and the update time. Outcomes
 * go to the optional ResultReceiver as RESULT_OK or one of the error codes.
 */
package com.veldezo.mykireader.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.veldezo.mykireader.DaoSingleton;
import com.veldezo.mykireader.MykiApi;
import com.veldezo.mykireader.R;
import com.veldezo.mykireader.activity.MykiCardsActivity;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.gen.MykiCardDao;
import com.veldezo.mykireader.gen.User;
import com.veldezo.mykireader.gen.UserDao;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MykiUpdateService extends IntentService {

    /**
     * Intent extra keys: the receiver to report to and the Serializable User whose credentials are
     * sent.
     */
    public static final String MYKI_UPDATE_SERVICE_RECEIVER = "receiver";
    public static final String USER = "user";

    public static final String ERROR_RESULT_REASON = "ohnoesidunerror";

    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 0;

    /**
     * Negative codes separate the two authentication failures from other errors, based on the
     * server's reason text.
     */
    public static final int RESULT_USER_DISABLED = -1;
    public static final int RESULT_INCORRECT_PASSWORD = -2;

    /**
     * Each kind is added to card id * 4 to give one notification id per card and kind; card id 3
     * gives 13 for low balance and 14 for pass expiry.
     */
    public static final int BALANCE_NOTIFICATION = 1;
    public static final int PASS_EXPIRY_NOTIFICATION = 2;
    public static final int CARD_EXPIRY_NOTIFICATION = 3;

    /**
     * Set in onCreate, which runs before any onHandleIntent call.
     */
    DaoSingleton dao;

    public MykiUpdateService() {
        super("MykiUpdateService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        dao = DaoSingleton.getSingletonInstance(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final User tempUser = (User) intent.getSerializableExtra(USER);
        final ResultReceiver resultReceiver = (ResultReceiver) intent.getParcelableExtra(MYKI_UPDATE_SERVICE_RECEIVER);

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getString(R.string.api_url)).build();
        MykiApi service = restAdapter.create(MykiApi.class);

        Callback<ArrayList<MykiCard>> callback = new Callback<ArrayList<MykiCard>>() {
            @Override
            public void success(ArrayList<MykiCard> newMykiCards, Response response) {

                List<MykiCard> deleteList = new ArrayList<MykiCard>();
                List<MykiCard[]> updateList = new ArrayList<MykiCard[]>();
                List<MykiCard> insertList = new ArrayList<MykiCard>();

                Bundle b = new Bundle();
                // An empty card list is reported as error_no_mykis and nothing in the database is
                // changed.
                if (newMykiCards.size() > 0) {
                    // Looks up the local user by username; unique() expects at most one row per
                    // username.
                    User user = dao.getUserDao().queryBuilder().where(UserDao.Properties.Username.eq(tempUser.getUsername())).unique();

                    if (user == null) {
                        // After inserting, the row is read back so that user is the stored entity
                        // with its autoincremented id.
                        dao.getUserDao().insert(tempUser);
                        user = dao.getUserDao().queryBuilder().where(UserDao.Properties.Username.eq(tempUser.getUsername())).unique();
                    }
                    // The stored password is replaced with the one the server just accepted.
                    if (user.getPassword() != tempUser.getPassword()) {
                        user.setPassword(tempUser.getPassword());
                        user.update();
                    }
                    List<MykiCard> existingMykis = dao.getMykiCardDao()._queryUser_Mykis(user.getId());
                    List<MykiCard> otherUsersMykis = dao.getMykiCardDao().queryBuilder().where(MykiCardDao.Properties.UserId.notEq(user.getId())).list();

                    // cards now belonging to this user are removed from other users
                    for (MykiCard otherUsersMyki : otherUsersMykis) {
                        for (MykiCard thisUsersMyki : existingMykis) {
                            if (otherUsersMyki.getMykiId().equals(thisUsersMyki.getMykiId())) {
                                // delete() on the entity works because the generator enabled
                                // active entities.
                                otherUsersMyki.delete();
                            }
                        }
                        for (MykiCard newMykiCard : newMykiCards) {
                            if (otherUsersMyki.getMykiId().equals(newMykiCard.getMykiId())) {
                                otherUsersMyki.delete();
                            }

                        }
                    }

                    // Pairs cards by mykiId: a stored card that is also returned becomes an
                    // [existing, new] update pair; one not returned is deleted. With stored {A,B}
                    // and returned {B,C}, B is updated, A deleted and C inserted.
                    for (MykiCard existingMykiCard : existingMykis) {
                        boolean found = false;
                        for (MykiCard newMykiCard : newMykiCards) {
                            if (existingMykiCard.getMykiId().equals(newMykiCard.getMykiId())) {
                                updateList.add(new MykiCard[]{existingMykiCard, newMykiCard});
                                found = true;
                            }
                        }
                        if (!found) {
                            deleteList.add(existingMykiCard);
                        }
                    }
                    for (MykiCard newMykiCard : newMykiCards) {
                        boolean found = false;
                        for (MykiCard existingMykiCard : existingMykis) {
                            if (existingMykiCard.getMykiId().equals(newMykiCard.getMykiId())) {
                                found = true;
                            }
                        }
                        if (!found) {
                            insertList.add(newMykiCard);
                        }
                    }
                    // Applied in the order insert, update, delete; an expired new card is skipped
                    // by addNewMyki and never stored.
                    for (MykiCard myki : insertList) {
                        addNewMyki(myki, user.getId());
                    }
                    for (MykiCard[] mykis : updateList) {
                        updateMyki(mykis);
                    }
                    for (MykiCard myki : deleteList) {
                        myki.delete();
                    }

                    // Re-queried so the favourite check and notifications see the cards as they
                    // are after the inserts and deletes.
                    existingMykis = dao.getMykiCardDao()._queryUser_Mykis(user.getId());

                    boolean hasFav = false;

                    for (MykiCard myki : existingMykis) {
                        if (myki.getIsFavourite()) {
                            hasFav = true;
                        }
                    }
                    // If no card is a favourite, the first card in query order becomes one; with
                    // zero cards nothing is set.
                    if (!hasFav && existingMykis.size() > 0) {
                        existingMykis.get(0).setIsFavourite(true);
                        existingMykis.get(0).update();
                    }

                    // Notifications are shown only when Utility reports the app as upgraded.
                    if (Utility.isIsUpgraded(getApplicationContext())) {
                        displayNotifications(existingMykis);
                    }
                    // The logged-in id and last-updated time are stored only after a successful,
                    // non-empty sync.
                    SharedPreferencesHandler.setLoggedInUserId(getApplicationContext(), user.getId());
                    SharedPreferencesHandler.setLastUpdated(getApplicationContext());
                    if (resultReceiver != null) {
                        resultReceiver.send(RESULT_OK, b);
                    }

                } else {
                    b.putString(ERROR_RESULT_REASON, getString(R.string.error_no_mykis));
                    if (resultReceiver != null) {
                        resultReceiver.send(RESULT_ERROR, b);
                    }
                }
            }

            // For each visible card, shows low-balance and pass-expiry notifications. Each fires
            // again only if more than 24 hours have passed since the last one or its day of month
            // differs from today's; a notification at 23:50 on the 5th lets another fire at 00:10
            // on the 6th. Both last-notification dates must be non-null because they go into
            // Calendar.setTime and getTime.
            private void displayNotifications(List<MykiCard> mykiCards) {
                for (MykiCard myki : mykiCards) {

                    if (!myki.getIsHidden()) {

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(myki.getLastBalanceNotification());
                        int lastBalanceNotificationDay = cal.get(Calendar.DAY_OF_MONTH);

                        cal.setTime(myki.getLastPassExpiryNotification());
                        int lastPassExpiryNotificationDay = cal.get(Calendar.DAY_OF_MONTH);

                        cal.setTime(new Date());
                        int todayDay = cal.get(Calendar.DAY_OF_MONTH);

                        // With the default threshold of 5 set by addNewMyki, a parsed balance of
                        // 4.50 triggers this notification.
                        if (myki.getNotifyOnLowBalance() && myki.getBalanceFloat() < myki.getLowBalanceThreshold()) {
                            if (System.currentTimeMillis() - myki.getLastBalanceNotification().getTime() > 24 * 60 * 60 * 1000 || lastBalanceNotificationDay != todayDay) {
                                displayNotification(myki.getTitle() + " has low balance", "Balance is " + myki.getBalance(), Integer.valueOf(myki.getId().toString()) * 4 + BALANCE_NOTIFICATION);
                                myki.setLastBalanceNotification(new Date(System.currentTimeMillis()));
                                myki.update();
                            }
                        }
                        // A pass-expiry text one character long or shorter is treated as no pass,
                        // so no expiry check is made.
                        if (myki.getNotifyOnPassExpiry() && myki.getPassExpiryDateText().length() > 1) {
                            // With the default threshold of 1, this fires only when fewer than 1
                            // day is left.
                            if (myki.getNumberOfDaysBeforePassExpiry() < myki.getPassExpiryThreshold()) {
                                if (System.currentTimeMillis() - myki.getLastPassExpiryNotification().getTime() > 24 * 60 * 60 * 1000 || lastPassExpiryNotificationDay != todayDay) {
                                    displayNotification(myki.getTitle() + " pass expiring soon", "Pass expires in " + myki.getNumberOfDaysBeforePassExpiry() + " days", Integer.valueOf(myki.getId().toString()) * 4 + PASS_EXPIRY_NOTIFICATION);
                                    myki.setLastPassExpiryNotification(new Date(System.currentTimeMillis()));
                                    myki.update();
                                }
                            }
                        }
                    }
                }
            }

            // Builds a notification that opens MykiCardsActivity with its parent back stack and is
            // dismissed on tap. Reusing the same id replaces the earlier notification for that
            // card and kind.
            private void displayNotification(String title, String message, int id) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setContentTitle(title)
                        .setContentText(message);
                // Creates an Intent for the Activity
                Intent resultIntent = new Intent(getApplicationContext(), MykiCardsActivity.class);

                mBuilder.setAutoCancel(true);

                // Creates the PendingIntent
                TaskStackBuilder stackBuilder =
                        TaskStackBuilder.create(getApplicationContext());
                // Adds the back stack for the Intent (but not the Intent itself)
                stackBuilder.addParentStack(MykiCardsActivity.class);
                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
                // PendingIntent, which is refreshed in place.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Builds the notification and issues it.
                mNotificationManager.notify(id, mBuilder.build());
            }

            // Maps the error text to a result code by comparing it with the user-disabled and
            // incorrect-password strings. Without a receiver, those two errors call
            // Utility.cancelAlarm and set the logged-in id to -1; any exception there is
            // swallowed.
            @Override
            public void failure(RetrofitError retrofitError) {
                String errorText;
                if (retrofitError.getResponse() == null) {
                    errorText = getString(R.string.error_network);
                } else {
                    errorText = retrofitError.getResponse().getReason();
                }

                Bundle b = new Bundle();
                b.putString(ERROR_RESULT_REASON, errorText);

                if (resultReceiver != null) {
                    if (errorText.equals(getString(R.string.error_user_disabled))) {
                        resultReceiver.send(RESULT_USER_DISABLED, b);
                    } else if (errorText.equals(getString(R.string.error_incorrect_password))) {
                        resultReceiver.send(RESULT_INCORRECT_PASSWORD, b);
                    } else {
                        resultReceiver.send(RESULT_ERROR, b);
                    }
                } else {
                    try {
                        if (errorText.equals(getString(R.string.error_user_disabled))
                                || errorText.equals(getString(R.string.error_incorrect_password))) {
                            Utility.cancelAlarm(getApplicationContext());
                            SharedPreferencesHandler.setLoggedInUserId(getApplicationContext(), -1L);
                        }
                    } catch (Exception e) {
                        // errors here are ignored
                    }
                }

            }
        };

        // With no user in the intent, the same reset as an authentication failure is done and the
        // server is not called.
        if (tempUser != null) {
            service.getMykiCardsFromServer(tempUser.getUsername(), tempUser.getPassword(), callback);
        } else {
            Utility.cancelAlarm(getApplicationContext());
            SharedPreferencesHandler.setLoggedInUserId(getApplicationContext(), -1L);
        }
    }

    /**
     * Stores a returned card only if it is not expired, with defaults: the default title, no
     * widget, all three notifications on, and thresholds of 5 and 1. The notification dates are
     * set to 1 ms after the epoch, so the first check in displayNotifications sees them as more
     * than 24 hours old.
     */
    private void addNewMyki(MykiCard newCard, long userId) {
        if (!newCard.isExpired()) {
            newCard.setUserId(userId);
            newCard.setTitle(getString(R.string.default_myki_title));
            newCard.setWidgetId(null);

            newCard.setNotifyOnCardExpiry(true);
            newCard.setNotifyOnLowBalance(true);
            newCard.setNotifyOnPassExpiry(true);

            newCard.setLowBalanceThreshold(5);
            newCard.setPassExpiryThreshold(1);

            newCard.setLastBalanceNotification(new Date(1));
            newCard.setLastPassExpiryNotification(new Date(1));
            newCard.setLastCardNotification(new Date(1));

            if (newCard.isExpired()) {
                newCard.setIsHidden(true);
            }
            dao.getMykiCardDao().insertOrReplace(newCard);
        }

    }

    /**
     * Copies only the server-owned fields from the new card onto the stored one. It keeps the
     * user's title, widget, favourite, hidden flag, notification settings and timestamps. An
     * expired card is hidden here, but the hidden flag is never cleared.
     */
    private void updateMyki(MykiCard[] mykis) {
        MykiCard existingMyki = mykis[0];
        MykiCard newMykiCard = mykis[1];

        existingMyki.setAccountHolder(newMykiCard.getAccountHolder());
        existingMyki.setBalance(newMykiCard.getBalance());
        existingMyki.setType(newMykiCard.getType());
        existingMyki.setStatus(newMykiCard.getStatus());
        existingMyki.setExpiry(newMykiCard.getExpiry());
        existingMyki.setInProgress(newMykiCard.getInProgress());
        existingMyki.setPass(newMykiCard.getPass());
        existingMyki.setLastTransactionDate(newMykiCard.getLastTransactionDate());
        existingMyki.setPassNotYetActive(newMykiCard.getPassNotYetActive());

        if (existingMyki.isExpired()) {
            existingMyki.setIsHidden(true);
        }

        // update() works because the existing card came from a DAO query and is an attached active
        // entity.
        existingMyki.update();
    }

}
