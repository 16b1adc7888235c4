/*
 * Drives the balance home-screen widget through Robolectric's AppWidgetManager shadow. Widgets are
 * created by the shadow host, redrawn by the update broadcast, bound to a card by storing the
 * widget id on that card, and clicked through their rendered views. The free-version tests check
 * the upgrade overlay and the UpgradeFragment shown on configuration. The upgraded tests check
 * configuration through the card picker, refresh, opening the cards screen and unbinding on
 * delete. Where the upgrade is needed, it is granted before any widget is added.
 */
package com.veldezo.mykireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.veldezo.mykireader.activity.MykiCardsActivity;
import com.veldezo.mykireader.activity.MykiSelectListActivity;
import com.veldezo.mykireader.activity.UpgradeActivity;
import com.veldezo.mykireader.fragment.UpgradeFragment;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.utility.IabHelper;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.utility.Utility;
import com.veldezo.mykireader.widget.WidgetConfigurationActivity;
import com.veldezo.mykireader.widget.WidgetProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class WidgetJobsTest extends AppTestBase {

    private static final String FIRST = "308425012345678";
    private static final String SECOND = "308425087654321";

    /**
     * The shadow host holds each created widget and the view rendered for it.
     */
    private ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** The home screen adds a widget: the host creates it and calls the provider's onUpdate. */
    private int addWidget() {
        // Idling lets work posted during the provider's update finish before the id is used.
        int id = host().createWidget(WidgetProvider.class, R.layout.widget_balance);
        ShadowLooper.idleMainLooper();
        return id;
    }

    /** The host asks the provider to redraw, by the broadcast the manifest registers it for. */
    private void updateWidgets(int... ids) {
        // Targets WidgetProvider explicitly, so its receiver runs for whatever ids are given,
        // including unbound ones.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        ShadowLooper.idleMainLooper();
    }

    private View widget(int id) {
        return host().getViewFor(id);
    }

    /**
     * Stores the widget id on the card in the database, which is what links a card to a widget.
     */
    private void bind(String mykiId, Integer widgetId) {
        MykiCard card = card(mykiId);
        card.setWidgetId(widgetId);
        card.update();
    }

    /**
     * Idling after the click lets whatever the click starts or sends run before the caller
     * asserts.
     */
    private void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void upgrade() {
        IabHelper.grantPurchaseForTest(Utility.getUpgradeSKU());
    }

    @Test
    public void theFreeWidgetShowsTheUpgradeOverlayEvenWithABoundCard() {
        logIn("commuter", "secret1");
        int id = addWidget();
        // The card is bound after the widget is created, so the update below is the first draw
        // with a card.
        bind(FIRST, id);
        updateWidgets(id);

        View widget = widget(id);
        // Without the upgrade, the overlay covers the widget and both sections are INVISIBLE, even
        // though FIRST is bound.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_upgrade_overlay).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_section_title).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_section_detail).getVisibility());
        click(widget.findViewById(R.id.btn_widget_upgrade));
        assertEquals(UpgradeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFreeConfigurationShowsTheUpgrade() {
        // No widget with this id is created and nobody logs in; a free install shows
        // UpgradeFragment instead of starting the picker.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
        WidgetConfigurationActivity config = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure).setup().get();

        assertTrue(config.getFragmentManager().findFragmentById(R.id.config_container) instanceof UpgradeFragment);
    }

    @Test
    public void configurationBindsThePickedCardAndClearsStaleLinks() {
        logIn("commuter", "secret1");
        upgrade();
        int id = addWidget();
        // SECOND points at widget 999, which the host never created, so configuration must clear
        // that link.
        bind(SECOND, 999);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigurationActivity config = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure).setup().get();

        assertNull("a link to a widget that is gone", card(SECOND).getWidgetId());
        ShadowActivity.IntentForResult pick = shadowOf(config).getNextStartedActivityForResult();
        List<?> offered = (List<?>) pick.intent.getSerializableExtra(MykiSelectListActivity.MYKI_CARD_LIST);
        assertEquals(2, offered.size());
        MykiSelectListActivity picker = Robolectric.buildActivity(MykiSelectListActivity.class, pick.intent).setup().get();
        // No row is clicked, so the first row, FIRST, which starts checked, is returned.
        picker.findViewById(R.id.btn_select_myki).performClick();
        shadowOf(config).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // FIRST is bound and the widget is drawn from it at once; the activity returns RESULT_OK
        // with the widget id, as Android requires of a configuration activity, and then finishes.
        assertEquals(id, (int) card(FIRST).getWidgetId());
        View widget = widget(id);
        assertEquals(card(FIRST).getTitle(), text(widget, R.id.widget_title));
        assertEquals("$12.50", text(widget, R.id.widget_balance_value));
        assertEquals("7 Day Zone 1+2", text(widget, R.id.widget_pass_value));
        assertEquals("31 Dec 2030", text(widget, R.id.widget_pass_expiry_value));
        // The day count is matched by pattern because it depends on today's date.
        assertTrue(text(widget, R.id.widget_pass_days_remaining).matches("\\(\\d+ days remaining\\)"));
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.isFinishing());
    }

    @Test
    public void cancellingThePickerClosesTheConfiguration() {
        logIn("commuter", "secret1");
        upgrade();
        int id = addWidget();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigurationActivity config = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(config).getNextStartedActivityForResult();

        // A cancelled pick finishes configuration and binds no card.
        shadowOf(config).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

        assertTrue(config.isFinishing());
        assertNull(card(FIRST).getWidgetId());
    }

    @Test
    public void theRefreshButtonFetchesAndRedrawsTheNewBalance() throws Exception {
        logIn("commuter", "secret1");
        upgrade();
        int id = addWidget();
        bind(FIRST, id);
        updateWidgets(id);
        // Rewrites the test's card data so that the next fetch returns $8.10 instead of $12.50.
        writeCardData(readCardData().replace("$12.50", "$8.10"));

        click(widget(id).findViewById(R.id.widget_balance_refresh));
        // The refresh completes asynchronously, so the test keeps serving until the widget shows
        // the new balance.
        serveUntil(() -> text(widget(id), R.id.widget_balance_value).equals("$8.10"));

        assertEquals("$8.10", card(FIRST).getBalance());
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widget_balance_refresh).getVisibility());
        assertEquals(View.INVISIBLE, widget(id).findViewById(R.id.widget_loading_spinner).getVisibility());

        // With nobody logged in (-1), a refresh changes nothing: the old balance stays and the
        // button is not swapped for the spinner.
        SharedPreferencesHandler.setLoggedInUserId(app, -1L);
        click(widget(id).findViewById(R.id.widget_balance_refresh));
        assertEquals("$8.10", text(widget(id), R.id.widget_balance_value));
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widget_balance_refresh).getVisibility());
    }

    @Test
    public void aFailedRefreshShowsTheSpinnerThenToastsAndRestoresTheButton() throws Exception {
        logIn("commuter", "secret1");
        upgrade();
        int id = addWidget();
        bind(FIRST, id);
        updateWidgets(id);
        stopCardService();

        // With the card service stopped, this socket on port 8642 takes the refresh's connection,
        // accepts it and never answers.
        try (ServerSocket silent = new ServerSocket(8642)) {
            click(widget(id).findViewById(R.id.widget_balance_refresh));
            // accept returns once the refresh has connected, so while the call is pending the
            // spinner must show and the button must be hidden.
            Socket call = silent.accept();
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widget_loading_spinner).getVisibility());
            assertEquals(View.INVISIBLE, widget(id).findViewById(R.id.widget_balance_refresh).getVisibility());
            // Closing the connection makes the fetch fail, which should show "Network error" and
            // bring the button back.
            call.close();
        }
        serveUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.widget_balance_refresh).getVisibility());
        assertEquals(View.INVISIBLE, widget(id).findViewById(R.id.widget_loading_spinner).getVisibility());

        startCardService();
        // Changing the stored password makes the next fetch fail with "Incorrect password"; the
        // reset clears the earlier toast so that the wait sees the new one.
        writeCardData(readCardData().replace("secret1", "changed"));
        ShadowToast.reset();
        click(widget(id).findViewById(R.id.widget_balance_refresh));
        serveUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingTheTitleOrDetailOpensTheCards() {
        logIn("commuter", "secret1");
        upgrade();
        int id = addWidget();

        // Both the title and the detail section open MykiCardsActivity, even with no card bound.
        click(widget(id).findViewById(R.id.widget_title));
        assertEquals(MykiCardsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(widget(id).findViewById(R.id.widget_section_detail));
        assertEquals(MykiCardsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removingAWidgetUnbindsOnlyItsCard() {
        logIn("commuter", "secret1");
        int removed = addWidget();
        int kept = addWidget();
        bind(FIRST, removed);
        bind(SECOND, kept);

        // The delete broadcast carries a single widget id, so only the card bound to it loses its
        // widget id.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));
        ShadowLooper.idleMainLooper();

        assertNull(card(FIRST).getWidgetId());
        assertEquals(kept, (int) card(SECOND).getWidgetId());
    }

    @Test
    public void anUpgradedUpdateDrawsBoundCardsAndLeavesOthersAlone() {
        logIn("commuter", "secret1");
        upgrade();
        int noPass = addWidget();
        int oddPass = addWidget();
        int unbound = addWidget();
        bind(SECOND, noPass);
        bind(FIRST, oddPass);
        // FIRST's pass gets a date that cannot be parsed: the name and the raw date text still
        // show, but with a day count of -1 the remaining-days text stays empty.
        MykiCard first = card(FIRST);
        first.setPass("Weekly.Valid to whenever 11:59:59 PM");
        first.update();

        updateWidgets(noPass, oddPass, unbound);

        // SECOND has no pass, so it shows "None" and an empty expiry; the unbound widget shows the
        // app name and no balance.
        assertEquals("$3.20", text(widget(noPass), R.id.widget_balance_value));
        assertEquals("None", text(widget(noPass), R.id.widget_pass_value));
        assertEquals("", text(widget(noPass), R.id.widget_pass_expiry_value));
        assertEquals(View.INVISIBLE, widget(noPass).findViewById(R.id.widget_upgrade_overlay).getVisibility());
        assertEquals("Weekly", text(widget(oddPass), R.id.widget_pass_value));
        assertEquals("whenever", text(widget(oddPass), R.id.widget_pass_expiry_value));
        assertEquals("no day count for -1", "", text(widget(oddPass), R.id.widget_pass_days_remaining));
        assertEquals(app.getString(R.string.app_name), text(widget(unbound), R.id.widget_title));
        assertEquals("", text(widget(unbound), R.id.widget_balance_value));
    }
}
