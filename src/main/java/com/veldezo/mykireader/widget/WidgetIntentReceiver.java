/*
 * Refreshes one balance widget on a custom broadcast. It shows a loading spinner, fetches the
 * logged-in user's cards from the server with Retrofit, merges them into the local database and
 * redraws the widget from the stored card linked to that widget id. The request is asynchronous,
 * so onReceive returns before the Callback runs. The callback reads the context plus the
 * appWidgetId and remoteViews fields set earlier in onReceive. Every path that starts the spinner
 * ends by showing the refresh button again and pushing the views through WidgetProvider.
 */
package com.veldezo.mykireader.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.veldezo.mykireader.DaoSingleton;
import com.veldezo.mykireader.MykiApi;
import com.veldezo.mykireader.R;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.gen.MykiCardDao;
import com.veldezo.mykireader.gen.User;
import com.veldezo.mykireader.gen.UserDao;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WidgetIntentReceiver extends BroadcastReceiver {
    private DaoSingleton mDao;
    private int appWidgetId;
    private RemoteViews remoteViews;

    /**
     * Merges a server list into one user's stored cards. With nothing stored, every server card is
     * inserted with the user id and an empty title. Otherwise stored cards are matched to server
     * cards by myki id. Matches get the server's balance, pass, status and other live fields
     * copied in and are updated, keeping the local title and widget link. Stored cards absent from
     * the server list are deleted. Example: stored A and B, server returns B, so A is deleted and
     * B refreshed.
     */
    protected void addOrUpdateMykis(List<MykiCard> newMykiCards, User user) {
        // Test to see if this user already has existing myki's stored on the device
        List<MykiCard> existingMykis = mDao.getMykiCardDao()._queryUser_Mykis(user.getId());
        if (existingMykis.size() == 0) {
            // If there are no existing mykis stored, then store this latest list from server
            for (MykiCard mykiCard : newMykiCards) {
                mykiCard.setUserId(user.getId());
                mykiCard.setTitle("");
                mDao.getMykiCardDao().insertOrReplace(mykiCard);
            }
        } else {
            // If there are mykis stored, then go through and update/delete for the ones we find
            for (MykiCard existingMykiCard : existingMykis) {
                boolean isInNewSet = false;
                for (MykiCard newMykiCard : newMykiCards) {
                    // If the server list repeats a myki id, the values of the last match win.
                    if (existingMykiCard.getMykiId().equals(newMykiCard.getMykiId())) {
                        existingMykiCard.setAccountHolder(newMykiCard.getAccountHolder());
                        existingMykiCard.setBalance(newMykiCard.getBalance());
                        existingMykiCard.setType(newMykiCard.getType());
                        existingMykiCard.setStatus(newMykiCard.getStatus());
                        existingMykiCard.setExpiry(newMykiCard.getExpiry());
                        existingMykiCard.setInProgress(newMykiCard.getInProgress());
                        existingMykiCard.setPass(newMykiCard.getPass());
                        existingMykiCard.setLastTransactionDate(newMykiCard.getLastTransactionDate());
                        existingMykiCard.setPassNotYetActive(newMykiCard.getPassNotYetActive());
                        isInNewSet = true;
                    }
                }

                if (isInNewSet) {
                    existingMykiCard.update();
                } else {
                    existingMykiCard.delete();
                }
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        mDao = DaoSingleton.getSingletonInstance(context);
        // Other actions are ignored, as is an intent without extras.
        if (intent.getAction().equals("com.example.myki.intent.action.UPDATE_BALANCE")) {
            appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

                remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.widget_balance);

                // Show the loading spinner while refreshing
                remoteViews.setViewVisibility(R.id.widget_balance_refresh, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_loading_spinner, View.VISIBLE);

                // Pushed before the request so the spinner shows while it is in flight.
                WidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews, appWidgetId);

                // Get data from server
                RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(context.getString(R.string.api_url)).build();

                MykiApi service = restAdapter.create(MykiApi.class);

                Callback<List<MykiCard>> callback = new Callback<List<MykiCard>>() {
                    @Override
                    public void success(List<MykiCard> mykiCards, Response response) {
                        if (!mykiCards.isEmpty()) {
                            // Save date of last update
                            SharedPreferencesHandler.setLastUpdated(context);
                            // The user is looked up again because the callback runs later;
                            // addOrUpdateMykis stores cards under this user's id.
                            User user = mDao.getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(SharedPreferencesHandler.getLoggedInUserId(context))).unique();

                            addOrUpdateMykis(mykiCards, user);

                            // For the given mykiCard, find the appropriate data from the local datastore
                            // and update the RemoteViews for the widget
                            MykiCard myki = mDao.getMykiCardDao().queryBuilder().where(MykiCardDao.Properties.WidgetId.eq(appWidgetId)).unique();

                            // With no stored card linked to this widget id no text is set, but
                            // click targets and the spinner state are still reset below.
                            if (myki != null) {
                                remoteViews.setTextViewText(R.id.widget_balance_value, myki.getBalance());
                                remoteViews.setTextViewText(R.id.widget_title, myki.getTitle());
                                // A pass name equal to the default_no_pass string shows "None" and
                                // blanks the expiry and days fields.
                                if (myki.getPassName().equals(context.getString(R.string.default_no_pass))) {
                                    remoteViews.setTextViewText(R.id.widget_pass_value, "None");
                                    remoteViews.setTextViewText(R.id.widget_pass_expiry_value, "");
                                    remoteViews.setTextViewText(R.id.widget_pass_days_remaining, "");
                                } else {
                                    remoteViews.setTextViewText(R.id.widget_pass_value, myki.getPassName());
                                    remoteViews.setTextViewText(R.id.widget_pass_expiry_value, myki.getPassExpiryDateText());
                                    // A count of -1 sets no days text; a count of 12 would show as
                                    // "(12 days remaining)".
                                    if (myki.getNumberOfDaysBeforePassExpiry() != -1)
                                        remoteViews.setTextViewText(R.id.widget_pass_days_remaining, "(" + myki.getNumberOfDaysBeforePassExpiry() + " days remaining)");
                                }
                            }

                            // Click targets are set on each redraw: the refresh button gets
                            // WidgetProvider's refresh intent for this widget id, and the detail
                            // section and title share the start-activity intent.
                            remoteViews.setOnClickPendingIntent(R.id.widget_balance_refresh, WidgetProvider.getRefreshMykiPendingIntent(context, appWidgetId, R.id.widget_balance_refresh));
                            remoteViews.setOnClickPendingIntent(R.id.widget_section_detail, WidgetProvider.getStartMykiCardsActivityPendingIntent(context, appWidgetId));
                            remoteViews.setOnClickPendingIntent(R.id.widget_title, WidgetProvider.getStartMykiCardsActivityPendingIntent(context, appWidgetId));
                            remoteViews.setViewVisibility(R.id.widget_balance_refresh, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.widget_loading_spinner, View.INVISIBLE);
                            WidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews, appWidgetId);
                        } else {
                            remoteViews.setViewVisibility(R.id.widget_balance_refresh, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.widget_loading_spinner, View.INVISIBLE);
                            WidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews, appWidgetId);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        String toastText;
                        // A null response covers failures with no HTTP reply, so a generic message
                        // is shown; otherwise the HTTP reason phrase, such as "Unauthorized" for a
                        // 401, is used.
                        if (retrofitError.getResponse() == null)
                            toastText = "Network error";
                        else
                            toastText = retrofitError.getResponse().getReason();
                        Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
                        toast.show();

                        // Click targets and the refresh button are restored as on success, so the
                        // user can tap refresh again.
                        remoteViews.setOnClickPendingIntent(R.id.widget_balance_refresh, WidgetProvider.getRefreshMykiPendingIntent(context, appWidgetId, R.id.widget_balance_refresh));
                        remoteViews.setOnClickPendingIntent(R.id.widget_section_detail, WidgetProvider.getStartMykiCardsActivityPendingIntent(context, appWidgetId));
                        remoteViews.setOnClickPendingIntent(R.id.widget_title, WidgetProvider.getStartMykiCardsActivityPendingIntent(context, appWidgetId));
                        remoteViews.setViewVisibility(R.id.widget_balance_refresh, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widget_loading_spinner, View.INVISIBLE);
                        WidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews, appWidgetId);
                    }
                };

                // The user is read before sending, and the request passes the stored username and
                // password as its parameters.
                User user = mDao.getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(SharedPreferencesHandler.getLoggedInUserId(context))).unique();
                // With no one logged in there is nothing to fetch, so the refresh button comes back
                if (user != null) {
                    // Returns at once; success or failure is called later with the outcome.
                    service.getMykiCardsFromServer(user.getUsername(), user.getPassword(),
                            callback);
                } else {
                    remoteViews.setViewVisibility(R.id.widget_balance_refresh, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.widget_loading_spinner, View.INVISIBLE);
                    WidgetProvider.pushWidgetUpdate(context.getApplicationContext(), remoteViews, appWidgetId);
                }
            }
        }
    }
}
