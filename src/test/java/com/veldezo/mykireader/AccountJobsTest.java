/*
 * Robolectric tests that drive the login, cards, help and background-refresh flows end to end
 * against the card service process that AppTestBase runs. Between steps they edit that service's
 * JSON data to change what the server answers. Each test logs in through the real form and waits
 * with serveUntil for the started services and the main looper to settle. It then checks screens,
 * toasts, stored MykiCard rows, scheduled alarms and posted notifications. Background refresh is
 * driven by firing the scheduled alarm's PendingIntent by hand through runUpdate.
 */
package com.veldezo.mykireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.veldezo.mykireader.activity.HelpActivity;
import com.veldezo.mykireader.activity.LoginActivity;
import com.veldezo.mykireader.activity.MykiCardsActivity;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.utility.IabHelper;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.utility.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AccountJobsTest extends AppTestBase {

    @Test
    public void logInWithSeveralCardsShowsOneTabACardFavouriteFirst() {
        ActivityController<MykiCardsActivity> cards = logInAndOpenCards("commuter", "secret1");

        List<MykiCard> stored = cardsOfLoggedInUser();
        // Both of the account's cards are stored under the logged-in user's id.
        assertEquals(2, stored.size());
        ActionBar bar = cards.get().getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(2, bar.getTabCount());
        assertEquals(2, ((ViewPager) cards.get().findViewById(R.id.pager)).getAdapter().getCount());
        View firstPage = page(cards.get(), 0);
        // Page 0 must show the card flagged as favourite in the database, so favourites are
        // ordered first.
        assertEquals(card("308425012345678").getMykiId(), text(firstPage, R.id.myki_id_value));
        assertTrue(card("308425012345678").getIsFavourite());
        assertEquals("$12.50", text(firstPage, R.id.balance_value));
    }

    @Test
    public void logInWithOneCardShowsItWithoutTabs() {
        ActivityController<MykiCardsActivity> cards = logInAndOpenCards("single", "secret2");

        // An account with one card leaves the action bar in standard mode, with no tabs.
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, cards.get().getActionBar().getNavigationMode());
        View page = page(cards.get(), 0);
        assertEquals("$25.00", text(page, R.id.balance_value));
        assertEquals("None", text(page, R.id.active_pass_value));
    }

    @Test
    public void failedLogInsToastTheReasonAndKeepTheForm() {
        // Each row holds a username, a password and the expected toast; the third expects the
        // app's own error_no_mykis string.
        String[][] attempts = {
                {"commuter", "wrong", "Incorrect password"},
                {"blocked", "secret4", "User disabled"},
                {"nocards", "secret3", app.getString(R.string.error_no_mykis)}};
        for (String[] attempt : attempts) {
            // Reset for each attempt, so the wait below sees only this attempt's toast.
            ShadowToast.reset();
            // A fresh login screen each time; because the user id stays -1 after each failure,
            // setup does not jump to the cards screen.
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
            ((EditText) login.get().findViewById(R.id.login_username)).setText(attempt[0]);
            ((EditText) login.get().findViewById(R.id.login_password)).setText(attempt[1]);
            login.get().findViewById(R.id.login_button).performClick();
            serveUntil(() -> ShadowToast.getLatestToast() != null);

            assertEquals(attempt[2], ShadowToast.getTextOfLatestToast());
            // No activity was started, so the form must still be visible.
            assertNull(shadowOf(login.get()).getNextStartedActivity());
            assertEquals(View.VISIBLE, login.get().findViewById(R.id.login_form).getVisibility());
            assertEquals(-1, SharedPreferencesHandler.getLoggedInUserId(app));
        }
    }

    @Test
    public void refreshFromTheMenuShowsTheNewBalance() throws Exception {
        ActivityController<MykiCardsActivity> cards = logInAndOpenCards("single", "secret2");
        // The balance is changed on the service after login, so the new value can only come from a
        // fresh request.
        writeCardData(readCardData().replace("$25.00", "$7.75"));
        ShadowToast.reset();

        shadowOf(cards.get()).clickMenuItem(R.id.action_refresh);
        serveUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Refresh complete", ShadowToast.getTextOfLatestToast());
        // card() reloads the row from the database, so this checks what was stored, not a cached
        // entity.
        assertEquals("$7.75", card("308425011112222").getBalance());
        View page = page(cards.get(), 0);
        assertEquals("$7.75", text(page, R.id.balance_value));
    }

    @Test
    public void openingTheCardsScreenRefreshesOnlyAfterTenMinutes() throws Exception {
        // logIn waits only until the cards intent is started; that same intent builds the cards
        // screen twice below.
        Activity login = logIn("single", "secret2").get();
        Intent cardsIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        writeCardData(readCardData().replace("$25.00", "$1.05"));

        // A last update 9 minutes (540000 ms) ago is too recent, so opening the cards screen must
        // start no service.
        setLastUpdated(System.currentTimeMillis() - 9 * 60 * 1000);
        Robolectric.buildActivity(MykiCardsActivity.class, cardsIntent).setup();
        assertNull(shadowOf(app).getNextStartedService());

        // At 11 minutes (660000 ms) a refresh starts, with a progress dialog that stays up until
        // it completes.
        setLastUpdated(System.currentTimeMillis() - 11 * 60 * 1000);
        ShadowToast.reset();
        Robolectric.buildActivity(MykiCardsActivity.class, cardsIntent).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        serveUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Refresh complete", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("$1.05", card("308425011112222").getBalance());
    }

    /**
     * Written straight into preferences, so a test can give the last update any age.
     */
    private void setLastUpdated(long time) {
        // the key SharedPreferencesHandler stores the last update under
        app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putLong("LAST_UPDATED", time).commit();
    }

    @Test
    public void logoutCancelsTheAlarmAndShowsTheForm() {
        ActivityController<LoginActivity> login = logIn("commuter", "secret1");
        ActivityController<MykiCardsActivity> cards = openCards(login.get());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Logging in leaves exactly one alarm scheduled, and logout must cancel it.
        assertEquals(1, alarms.getScheduledAlarms().size());

        shadowOf(cards.get()).clickMenuItem(R.id.action_logout);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(-1, SharedPreferencesHandler.getLoggedInUserId(app));
        assertTrue(cards.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cards.get()).getResultCode());
        // The two activities were built separately, so the result is handed back to the login
        // screen by hand.
        shadowOf(login.get()).receiveResult(cards.getIntent(), Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, login.get().findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void refreshAnsweredIncorrectPasswordLogsOut() throws Exception {
        ActivityController<MykiCardsActivity> cards = logInAndOpenCards("commuter", "secret1");
        // The service now holds a different password, so the next refresh is refused and must log
        // the user out.
        writeCardData(readCardData().replace("secret1", "changed"));

        shadowOf(cards.get()).clickMenuItem(R.id.action_refresh);
        serveUntil(() -> cards.get().isFinishing());

        assertEquals(-1, SharedPreferencesHandler.getLoggedInUserId(app));
        assertEquals(Activity.RESULT_OK, shadowOf(cards.get()).getResultCode());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void startingAgainWhileLoggedInGoesStraightToTheCards() {
        // Leaves the user id stored; the login screen from this call is not used further.
        logIn("commuter", "secret1");

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // setup alone, with no click, must start the cards screen for a result.
        Intent next = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(MykiCardsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void helpShowsTheFaqsFromTheService() {
        MykiCardsActivity cards = logInAndOpenCards("commuter", "secret1").get();
        shadowOf(cards).clickMenuItem(R.id.action_help);
        Intent helpIntent = shadowOf(cards).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), helpIntent.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, helpIntent).setup().get();
        // The FAQs arrive through the service and the receiver, so the test waits until help_text
        // is non-empty.
        serveUntil(() -> text(help.getWindow().getDecorView(), R.id.help_text).length() > 0);

        String shown = text(help.getWindow().getDecorView(), R.id.help_text);
        assertTrue(shown.startsWith("Getting started"));
        assertTrue(shown.contains("What does the upgrade add?\nAll your cards at once"));
    }

    @Test
    public void helpWithTheServiceDownToastsNetworkError() throws Exception {
        // With no process on the port the request fails, and the help screen must toast
        // error_network.
        stopCardService();
        ShadowToast.reset();

        // Built without the cards screen's intent; HelpActivity reads nothing from its intent.
        Robolectric.buildActivity(HelpActivity.class).setup();
        serveUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundRefreshOnTheFreeAppUpdatesCardsWithoutNotifications() throws Exception {
        logInAndOpenCards("commuter", "secret1");
        // Lowers the second card's balance on the service, so the refresh has something to change.
        writeCardData(readCardData().replace("$3.20", "$0.40"));

        fireAlarm();

        assertEquals("$0.40", card("308425087654321").getBalance());
        // On the free app the refresh stores the new balance but posts nothing, even though the
        // balance dropped.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void backgroundRefreshOnTheUpgradedAppNotifiesOncePerDay() throws Exception {
        // Grants the upgrade purchase, so the alarm refresh may post notifications.
        IabHelper.grantPurchaseForTest(Utility.getUpgradeSKU());
        String today = new SimpleDateFormat("dd MMM yyyy").format(new Date());
        // The pass expiry is rewritten to today's date in the same "dd MMM yyyy" form, and the
        // first card's balance is lowered to $2.50.
        writeCardData(readCardData().replace("31 Dec 2030 11:59:59 PM", today + " 11:59:59 PM")
                .replace("$12.50", "$2.50"));
        logInAndOpenCards("commuter", "secret1");
        String title = card("308425012345678").getTitle();
        String secondTitle = card("308425087654321").getTitle();

        // Two runs on the same day with unchanged data: three notifications in all, one for each
        // title below, means the second run added none.
        fireAlarm();
        fireAlarm();

        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(3, posted.size());
        assertNotNull(find(posted, title + " has low balance"));
        assertNotNull(find(posted, secondTitle + " has low balance"));
        Notification expiring = find(posted, title + " pass expiring soon");
        assertNotNull(expiring);
        // Tapping the expiry notification must open the cards screen.
        Intent opened = shadowOf(expiring.contentIntent).getSavedIntents()[0];
        assertEquals(MykiCardsActivity.class.getName(), opened.getComponent().getClassName());
    }

    /**
     * Matches on content title; the first match wins, and null means none matched.
     */
    private Notification find(List<Notification> posted, String title) {
        for (Notification notification : posted) {
            if (title.equals(shadowOf(notification).getContentTitle().toString())) {
                return notification;
            }
        }
        return null;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires the repeating alarm as AlarmManager would, and waits for the service's update. */
    private void fireAlarm() {
        // peek leaves the alarm scheduled, so the same alarm can be fired again.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The PendingIntent's saved intent is what AlarmManager would deliver; runUpdate starts
        // the service on it and waits for a new last-updated time.
        runUpdate(shadowOf(alarm.operation).getSavedIntent());
    }
}
