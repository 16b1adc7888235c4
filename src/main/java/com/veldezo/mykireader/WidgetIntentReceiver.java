/*
 * Handles the widget's balance-refresh broadcast: it shows a loading spinner, asks the REST API
 * asynchronously for the logged-in user's cards, merges them into the local database and redraws
 * the widget from the card bound to that widget id. onReceive sets remoteViews, appWidgetId and
 * mDao, and the Retrofit callback reads them later, so every broadcast overwrites what the
 * callback will see. The success, empty-result, failure and no-user paths each end by showing the
 * refresh button, hiding the spinner and pushing the views.
 */
package com.veldezo.mykireader;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.gen.MykiCardDao;
import com.veldezo.mykireader.gen.User;
import com.veldezo.mykireader.gen.UserDao;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.widget.WidgetProvider;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WidgetIntentReceiver extends BroadcastReceiver {

    private RemoteViews remoteViews;
    private int appWidgetId;
    private DaoSingleton mDao;

    /**
     * Merges server cards into the user's stored cards. With none stored, every server card is
     * inserted with an empty title. Otherwise each stored card with a matching mykiId gets the
     * server's fields and is updated, and each stored card without a match is deleted; server
     * cards that are not already stored are not added on this path. E.g. stored {A, B}, server {B,
     * C}: B is updated, A is deleted, C is not inserted.
     */
    protected void addOrUpdateMykis(List<MykiCard> newMykiCards, User user) {
        List<MykiCard> existingMykis = mDao.getMykiCardDao()
                ._queryUser_Mykis(user.getId());

        if (existingMykis.size() == 0) {
            for (MykiCard mykiCard : newMykiCards) {
                mykiCard.setUserId(user.getId());
                mykiCard.setTitle("");
                // insertOrReplace overwrites any existing row with the same primary key.
                mDao.getMykiCardDao().insertOrReplace(mykiCard);
            }
        } else {
            for (MykiCard exisitingMykiCard : existingMykis) {
                boolean isInNewSet = false;
                for (MykiCard newMykiCard : newMykiCards) {
                    if (exisitingMykiCard.getMykiId().equals(newMykiCard.getMykiId())) {
                        // Only server-side fields are copied, so the local title and widget
                        // binding of a stored card survive a refresh.
                        exisitingMykiCard.setAccountHolder(newMykiCard
                                .getAccountHolder());
                        exisitingMykiCard
                                .setBalance(newMykiCard.getBalance());
                        exisitingMykiCard.setType(newMykiCard.getType());
                        exisitingMykiCard.setStatus(newMykiCard.getStatus());
                        exisitingMykiCard.setExpiry(newMykiCard.getExpiry());
                        exisitingMykiCard.setInProgress(newMykiCard
                                .getInProgress());
                        exisitingMykiCard.setPass(newMykiCard.getPass());
                        exisitingMykiCard.setLastTransactionDate(newMykiCard.getLastTransactionDate());
                        exisitingMykiCard
                                .setPassNotYetActive(newMykiCard
                                        .getPassNotYetActive());
                        isInNewSet = true;
                    }
                }
                // A stored card is updated if any server card matched its mykiId, and deleted if
                // none did.
                if (isInNewSet)
                    exisitingMykiCard.update();
                else
                    exisitingMykiCard.delete();

            }
        }

    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Re-fetched on each broadcast because the callback below uses this field after onReceive
        // has returned.
        mDao = DaoSingleton.getSingletonInstance(context);

        String action = intent.getAction();
        // Any other action is ignored.
        if (action.equals("com.example.myki.intent.action.UPDATE_BALANCE")) {
            // Reset each time so a broadcast without extras does nothing instead of reusing a
            // previous widget's id.
            appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                appWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                // Fresh views per refresh: the refresh button is hidden and the spinner shown
                // right away, before the network call.
                remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.widget_balance);
                remoteViews.setViewVisibility(R.id.widget_balance_refresh,
                        View.INVISIBLE);
                remoteViews.setViewVisibility(
                        R.id.widget_loading_spinner, View.VISIBLE);

                // push update to widget
                WidgetProvider.pushWidgetUpdate(
                        context.getApplicationContext(), remoteViews,
                        appWidgetId);


                // A new adapter per broadcast, with the endpoint taken from the api_url string
                // resource.
                RestAdapter restAdapter = new RestAdapter.Builder()
                        .setEndpoint(context.getString(R.string.api_url))
                        .build();

                MykiApi service = restAdapter.create(MykiApi.class);
                Callback<List<MykiCard>> callback = new Callback<List<MykiCard>>() {
                    @Override
                    public void success(List<MykiCard> mykiCards, Response response) {
                        // An empty list changes nothing in the database or the last-updated time
                        // and only restores the refresh button.
                        if (!mykiCards.isEmpty()) {
                            SharedPreferencesHandler.setLastUpdated(context);

                            // save to database
                            User user = mDao
                                    .getUserDao()
                                    .queryBuilder()
                                    .where(UserDao.Properties.Id
                                            .eq(SharedPreferencesHandler
                                                    .getLoggedInUserId(context)))
                                    .unique();
                            addOrUpdateMykis(mykiCards, user);

                            // greenDAO's unique() expects at most one card per widget id; a null
                            // result means no card is bound to this widget.
                            MykiCard myki = mDao.getMykiCardDao()
                                    .queryBuilder()
                                    .where(MykiCardDao.Properties.WidgetId
                                            .eq(appWidgetId)).unique();
                            // With no bound card the text fields are left as they are, but click
                            // handlers and visibility are still reset below.
                            if (myki != null) {
                                remoteViews.setTextViewText(
                                        R.id.widget_balance_value,
                                        myki.getBalance());
                                remoteViews.setTextViewText(
                                        R.id.widget_title,
                                        myki.getTitle());

                                // A pass name equal to the default title string is treated as "no
                                // pass", so the expiry and countdown are blanked.
                                if (myki.getPassName().equals(
                                        context.getString(R.string.default_myki_title))) {
                                    remoteViews.setTextViewText(
                                            R.id.widget_pass_value, "None");
                                    remoteViews.setTextViewText(
                                            R.id.widget_pass_expiry_value, "");
                                    remoteViews.setTextViewText(
                                            R.id.widget_pass_days_remaining, "");
                                } else {
                                    remoteViews.setTextViewText(
                                            R.id.widget_pass_value,
                                            myki.getPassName());
                                    remoteViews.setTextViewText(
                                            R.id.widget_pass_expiry_value,
                                            myki.getPassExpiryDateText());
                                    // E.g. 5 days left gives "(5 days remaining)".
                                    remoteViews.setTextViewText(
                                            R.id.widget_pass_days_remaining,
                                            "("
                                                    + myki.getNumberOfDaysBeforePassExpiry()
                                                    + " days remaining)");

                                }
                            }

                            // These views were created fresh in onReceive and hold no click
                            // handlers until they are set here.
                            remoteViews.setOnClickPendingIntent(
                                    R.id.widget_balance_refresh, WidgetProvider
                                            .getRefreshMykiPendingIntent(
                                                    context, appWidgetId,
                                                    R.id.widget_balance_refresh));
                            // The numeric view id gets the same activity-launch intent as the
                            // title below.
                            remoteViews
                                    .setOnClickPendingIntent(
                                            2131427518,
                                            WidgetProvider
                                                    .getStartMykiCardsActivityPendingIntent(
                                                            context,
                                                            appWidgetId));
                            remoteViews
                                    .setOnClickPendingIntent(
                                            R.id.widget_title,
                                            WidgetProvider
                                                    .getStartMykiCardsActivityPendingIntent(
                                                            context,
                                                            appWidgetId));
                            // Swapped back only after every field is filled, so the spinner covers
                            // the whole update.
                            remoteViews.setViewVisibility(
                                    R.id.widget_balance_refresh, View.VISIBLE);
                            remoteViews.setViewVisibility(
                                    R.id.widget_loading_spinner,
                                    View.INVISIBLE);
                            WidgetProvider
                                    .pushWidgetUpdate(
                                            context
                                                    .getApplicationContext(),
                                            remoteViews, appWidgetId);

                        } else {
                            // Empty-result path: only visibility is restored, and the widget keeps
                            // its previous text.
                            remoteViews.setViewVisibility(
                                    R.id.widget_balance_refresh, View.VISIBLE);
                            remoteViews.setViewVisibility(
                                    R.id.widget_loading_spinner,
                                    View.INVISIBLE);
                            WidgetProvider.pushWidgetUpdate(
                                    context.getApplicationContext(),
                                    remoteViews, appWidgetId);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        String errorMsg;
                        // No HTTP response means the request never got one, so a generic message
                        // is shown; otherwise the HTTP reason phrase is used, e.g. "Not Found" for
                        // a 404.
                        if (retrofitError.getResponse() == null) {
                            errorMsg = "Network error";
                        } else {
                            errorMsg = retrofitError.getResponse().getReason();
                        }
                        Toast toast = Toast.makeText(context, errorMsg,
                                Toast.LENGTH_LONG);
                        toast.show();

                        // Reattaches the same click handlers as the success path but leaves the
                        // displayed values unchanged.
                        remoteViews.setOnClickPendingIntent(
                                R.id.widget_balance_refresh, WidgetProvider
                                        .getRefreshMykiPendingIntent(
                                                context, appWidgetId,
                                                R.id.widget_balance_refresh));
                        remoteViews
                                .setOnClickPendingIntent(
                                        2131427518,
                                        WidgetProvider
                                                .getStartMykiCardsActivityPendingIntent(
                                                        context, appWidgetId));
                        remoteViews
                                .setOnClickPendingIntent(
                                        R.id.widget_title,
                                        WidgetProvider
                                                .getStartMykiCardsActivityPendingIntent(
                                                        context, appWidgetId));
                        remoteViews.setViewVisibility(
                                R.id.widget_balance_refresh, View.VISIBLE);
                        remoteViews.setViewVisibility(
                                R.id.widget_loading_spinner,
                                View.INVISIBLE);
                        WidgetProvider
                                .pushWidgetUpdate(
                                        context.getApplicationContext(),
                                        remoteViews, appWidgetId);
                    }
                };

                // Same lookup the success callback repeats; here it only decides whether there is
                // anyone to fetch for.
                User user = mDao
                        .getUserDao()
                        .queryBuilder()
                        .where(UserDao.Properties.Id
                                .eq(SharedPreferencesHandler
                                        .getLoggedInUserId(context))).unique();
                // With no one logged in there is nothing to fetch, so the refresh button comes back
                if (user != null) {
                    // The call is asynchronous: onReceive returns at once and the callback later
                    // finishes the widget update.
                    service.getMykiCardsFromServer(user.getUsername(), user.getPassword(), callback);
                } else {
                    remoteViews.setViewVisibility(
                            R.id.widget_balance_refresh, View.VISIBLE);
                    remoteViews.setViewVisibility(
                            R.id.widget_loading_spinner, View.INVISIBLE);
                    WidgetProvider.pushWidgetUpdate(
                            context.getApplicationContext(), remoteViews,
                            appWidgetId);
                }
            }
        }
    }
}
