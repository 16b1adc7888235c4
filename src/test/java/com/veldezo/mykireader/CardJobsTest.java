/*
 * Drives the card pager screen through Robolectric the way a user would: it logs in, opens the
 * cards, clicks views and answers dialogs, then checks both the widgets on screen and the stored
 * MykiCard rows. Each test logs in as the same user, who owns two cards, FIRST and SECOND. Tests
 * that need the upgrade call IabHelper.grantPurchaseForTest before the cards activity is built.
 * The click and answer helpers idle the main looper after each click, so posted work, toasts and
 * fragment transactions have run before the assertions. A shadow of Activity.onBackPressed lets
 * one test check that back pops the fragment back stack, and pageOf finds a card's page by what it
 * shows, for the recreated activity.
 */
package com.veldezo.mykireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.veldezo.mykireader.activity.MykiCardsActivity;
import com.veldezo.mykireader.activity.UpgradeActivity;
import com.veldezo.mykireader.fragment.MykiCardSettingsFragment;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.utility.IabHelper;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.utility.Utility;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class CardJobsTest extends AppTestBase {

    /**
     * The two card numbers the logged-in user owns; FIRST starts as the favourite and shows on
     * page 0 until a star or a switch moves SECOND ahead of it.
     */
    private static final String FIRST = "308425012345678";
    private static final String SECOND = "308425087654321";

    /**
     * Clicks the view with that id under root, then runs everything queued on the main looper, so
     * handlers the click posts have finished before the caller asserts.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Presses one button, such as DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, on whichever
     * dialog was shown last, so it must follow the click that opens the dialog.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void renameStoresTheTitleOnSaveAndOnEnter() {
        MykiCardsActivity cards = logInAndOpenCards("commuter", "secret1").get();
        View page = page(cards, 0);
        EditText field = (EditText) page.findViewById(R.id.myki_title_edit);

        // The change button reveals the edit field; saving writes the title to both the stored
        // card and the myki_title label and hides the field as INVISIBLE rather than GONE.
        click(page, R.id.myki_title_change);
        assertEquals(View.VISIBLE, field.getVisibility());
        field.setText("Daily");
        click(page, R.id.myki_title_save);

        assertEquals("Daily", card(FIRST).getTitle());
        assertEquals("Daily", text(page, R.id.myki_title));
        assertEquals(View.INVISIBLE, field.getVisibility());
        assertEquals(cards.getString(R.string.toast_save_title), ShadowToast.getTextOfLatestToast());

        click(page, R.id.myki_title_change);
        field.setText("Weekend");
        // Pressing the Enter key in the field also saves, without a click on the save button.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Weekend", card(FIRST).getTitle());
    }

    @Test
    public void theStarMakesExactlyOneFavouriteAndRedrawsItFirst() {
        // Only with the upgrade is the star enabled on a page other than the favourite's; the
        // free-version test below expects it disabled.
        IabHelper.grantPurchaseForTest(Utility.getUpgradeSKU());
        MykiCardsActivity cards = logInAndOpenCards("commuter", "secret1").get();
        View second = page(cards, 1);
        assertTrue(second.findViewById(R.id.btn_fav).isEnabled());

        click(second, R.id.btn_fav);

        assertTrue(card(SECOND).getIsFavourite());
        // Counts favourites across all of the user's cards, which proves the old favourite was
        // cleared and not just that the new one was set.
        int favourites = 0;
        for (MykiCard myki : cardsOfLoggedInUser()) {
            favourites += myki.getIsFavourite() ? 1 : 0;
        }
        assertEquals(1, favourites);
        // The pager is redrawn with the favourite first, so SECOND now appears on page 0.
        assertEquals(SECOND, text(page(cards, 0), R.id.myki_id_value));
        assertEquals(cards.getString(R.string.toast_new_favourite_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeVersionCoversOtherCardsAndOffersOneSwitchADay() {
        MykiCardsActivity cards = logInAndOpenCards("commuter", "secret1").get();
        View second = page(cards, 1);

        // Without the upgrade, a page other than the favourite's is covered by the overlay and
        // shows placeholders, the zero-balance string and "-" for the holder; of the three buttons
        // checked, only the upgrade button stays enabled.
        assertEquals(View.VISIBLE, second.findViewById(R.id.upgrade_overlay).getVisibility());
        assertEquals("Want to use multiple myki cards?", text(second, R.id.upgrade_overlay_text));
        assertEquals("ID: " + SECOND, text(second, R.id.myki_upgrade_id));
        assertEquals(cards.getString(R.string.default_zero_balance), text(second, R.id.balance_value));
        assertEquals("-", text(second, R.id.account_holder_value));
        assertFalse(second.findViewById(R.id.btn_fav).isEnabled());
        assertFalse(second.findViewById(R.id.btn_myki_settings).isEnabled());
        assertTrue(second.findViewById(R.id.btn_upgrade).isEnabled());
        // The favourite's page is never covered, even in the free version.
        assertEquals(View.GONE, page(cards, 0).findViewById(R.id.upgrade_overlay).getVisibility());

        click(second, R.id.btn_upgrade);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());

        // Switching to this card asks for confirmation first; accepting makes SECOND the
        // favourite, uncovers its page and stores the switch time.
        click(second, R.id.btn_view_this_myki);
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(View.GONE, second.findViewById(R.id.upgrade_overlay).getVisibility());
        assertTrue(card(SECOND).getIsFavourite());
        // The stored switch time must fall within the last minute, that is, the moment of the
        // switch.
        assertTrue(System.currentTimeMillis() - SharedPreferencesHandler.getSwitchedMykiDate(cards) < 60000);
        // A fresh activity rebuilds the pager with SECOND first, so page 1 now shows FIRST, and
        // its switch button is hidden because today's switch has been used.
        MykiCardsActivity again = Robolectric.buildActivity(MykiCardsActivity.class).setup().get();
        View nowOther = page(again, 1);
        assertEquals(FIRST, text(nowOther, R.id.myki_id_value));
        assertEquals(View.GONE, nowOther.findViewById(R.id.btn_view_this_myki).getVisibility());
    }

    @Test
    public void theSwitchComesBackAfterMidnight() {
        logInAndOpenCards("commuter", "secret1");
        // Builds today's midnight in the default time zone; a switch at exactly 00:00:00.000 still
        // counts as today, while one a minute earlier (23:59 the day before) frees the switch
        // again.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        setSwitchedAt(midnight.getTimeInMillis());
        // Each check builds a new activity so that the pager reads the stored switch time afresh.
        assertEquals(View.GONE, page(Robolectric.buildActivity(MykiCardsActivity.class).setup().get(), 1)
                .findViewById(R.id.btn_view_this_myki).getVisibility());

        setSwitchedAt(midnight.getTimeInMillis() - 60000);
        assertEquals(View.VISIBLE, page(Robolectric.buildActivity(MykiCardsActivity.class).setup().get(), 1)
                .findViewById(R.id.btn_view_this_myki).getVisibility());
    }

    /**
     * Writes the time directly, without going through SharedPreferencesHandler, so a test can set
     * any switch time; commit is synchronous, so the next activity already sees the value.
     */
    private void setSwitchedAt(long time) {
        // the key SharedPreferencesHandler stores the last switch under
        app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putLong("LAST_MYKI_SWITCH", time).commit();
    }

    /** Robolectric's Activity.onBackPressed only finishes; this one pops the back stack first, as Android's does. */
    @Implements(Activity.class)
    public static class ShadowBackActivity extends ShadowActivity {
        /**
         * The activity this shadow wraps, injected by Robolectric and needed by the reflector call
         * below.
         */
        @RealObject
        private Activity realActivity;

        @Implementation
        protected void onBackPressed() {
            // Calling through the reflector rather than through super runs the framework's own
            // method body instead of re-entering this shadow.
            reflector(DirectBack.class, realActivity).onBackPressed();
        }

        @ForType(Activity.class)
        interface DirectBack {
            @Direct
            void onBackPressed();
        }
    }

    @Test
    @Config(shadows = ShadowBackActivity.class)
    public void freeSettingsAreReadOnlyAndBackReturnsToThePager() {
        ActivityController<MykiCardsActivity> controller = logInAndOpenCards("commuter", "secret1");
        MykiCardsActivity cards = controller.get();

        // Opening settings puts MykiCardSettingsFragment in content_frame and switches the action
        // bar from tabs to standard navigation.
        click(page(cards, 0), R.id.btn_myki_settings);
        View settings = cards.getFragmentManager().findFragmentById(R.id.content_frame).getView();

        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, cards.getActionBar().getNavigationMode());
        // In the free version the inputs are disabled, the save button is gone, the upgrade text
        // and button show, and the NFC section is hidden.
        assertFalse(settings.findViewById(R.id.low_balance).isEnabled());
        assertFalse(settings.findViewById(R.id.pass_expiry_switch).isEnabled());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_save_button).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.notifications_upgrade_text).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.notifications_upgrade_button).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.nfc_settings).getVisibility());

        // The first back pops the settings fragment, which empties the back stack and brings the
        // tabs back.
        cards.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, cards.getFragmentManager().getBackStackEntryCount());
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, cards.getActionBar().getNavigationMode());

        // With an empty back stack, back starts the home screen instead of finishing, so the
        // activity stays alive.
        cards.onBackPressed();
        Intent home = shadowOf(cards).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(cards.isFinishing());
    }

    @Test
    public void upgradedSettingsSaveAllFourValuesAndDeleteTheNfcLink() {
        IabHelper.grantPurchaseForTest(Utility.getUpgradeSKU());
        MykiCardsActivity cards = logInAndOpenCards("commuter", "secret1").get();
        MykiCard first = card(FIRST);
        // Links a tag to FIRST before settings open, so the NFC section has a link to show and to
        // delete.
        first.setNfcId("04a1b2c3");
        first.update();

        click(page(cards, 0), R.id.btn_myki_settings);
        View settings = cards.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals("Linked to 04a1b2c3", text(settings, R.id.nfc_id));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_save_button).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.notifications_upgrade_button).getVisibility());

        ((EditText) settings.findViewById(R.id.low_balance)).setText("");
        // The field is emptied first, so this save is rejected: the threshold keeps its default of
        // 5, settings stay open with one back-stack entry, and the whole-numbers toast shows.
        click(settings, R.id.settings_save_button);
        assertEquals(5, card(FIRST).getLowBalanceThreshold());
        assertEquals(1, cards.getFragmentManager().getBackStackEntryCount());
        assertEquals(cards.getString(R.string.toast_whole_numbers), ShadowToast.getTextOfLatestToast());

        // Deleting the link asks first; the negative answer keeps the tag id, while the positive
        // one sets it to null and hides the section.
        click(settings, R.id.delete_nfc_link);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("04a1b2c3", card(FIRST).getNfcId());
        click(settings, R.id.delete_nfc_link);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(card(FIRST).getNfcId());
        assertEquals(View.GONE, settings.findViewById(R.id.nfc_settings).getVisibility());
        assertEquals(cards.getString(R.string.toast_delete_nfc_link), ShadowToast.getTextOfLatestToast());

        ((Switch) settings.findViewById(R.id.low_balance_switch)).setChecked(false);
        ((Switch) settings.findViewById(R.id.pass_expiry_switch)).setChecked(false);
        ((EditText) settings.findViewById(R.id.low_balance)).setText("12");
        ((EditText) settings.findViewById(R.id.pass_expiry_days)).setText("4");
        // A valid save stores both switches and both numbers, shows the same toast as a title
        // save, and pops settings off the stack.
        click(settings, R.id.settings_save_button);

        MykiCard saved = card(FIRST);
        assertFalse(saved.getNotifyOnLowBalance());
        assertFalse(saved.getNotifyOnPassExpiry());
        assertEquals(12, saved.getLowBalanceThreshold());
        assertEquals(4, saved.getPassExpiryThreshold());
        assertEquals(cards.getString(R.string.toast_save_title), ShadowToast.getTextOfLatestToast());
        assertEquals(0, cards.getFragmentManager().getBackStackEntryCount());
        // After that pop, content_frame must not still hold a visible settings fragment.
        assertFalse(cards.getFragmentManager().findFragmentById(R.id.content_frame) instanceof MykiCardSettingsFragment
                && cards.getFragmentManager().findFragmentById(R.id.content_frame).isVisible());
    }

    /** The page of the pager showing the card, found among the pager's views. */
    private static View pageOf(Activity cards, String mykiId) {
        // Searches the pager's current children for the card number, so the test does not depend
        // on the order in which the children were added.
        ViewGroup pager = (ViewGroup) cards.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.myki_id_value).equals(mykiId)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shows " + mykiId);
    }

    @Test
    public void afterRecreationTheStarAndSettingsStillWork() {
        IabHelper.grantPurchaseForTest(Utility.getUpgradeSKU());
        // recreate() destroys and rebuilds the activity, so the clicks below exercise listeners
        // wired up on the new instance.
        MykiCardsActivity cards = logInAndOpenCards("commuter", "secret1").recreate().get();

        click(pageOf(cards, SECOND), R.id.btn_fav);
        assertTrue(card(SECOND).getIsFavourite());
        click(pageOf(cards, FIRST), R.id.btn_myki_settings);
        assertTrue(cards.getFragmentManager().findFragmentById(R.id.content_frame) instanceof MykiCardSettingsFragment);
    }

    @Test
    public void withoutAnActionBarThePagerStillShowsTheCards() {
        Activity login = logIn("commuter", "secret1").get();
        // Builds MykiCardsActivity from the intent the login screen started for a result, as if
        // the login had launched it.
        ActivityController<MykiCardsActivity> controller = Robolectric.buildActivity(MykiCardsActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent);
        // The theme is set before setup so it is in force when the activity is created; with
        // NoActionBar, getActionBar returns null, and the pager must still work.
        controller.get().setTheme(android.R.style.Theme_Holo_NoActionBar);
        MykiCardsActivity cards = controller.setup().get();

        assertNull(cards.getActionBar());
        assertEquals(FIRST, text(page(cards, 0), R.id.myki_id_value));
    }

    @Test
    public void upgradeRunsThePurchaseFlowAndOnlyAGrantUpgrades() {
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        View button = upgrade.findViewById(R.id.btn_upgrade);

        // Without a granted purchase the click neither upgrades nor shows a toast.
        button.performClick();
        assertFalse(Utility.isIsUpgraded(upgrade));
        assertNull(ShadowToast.getLatestToast());

        // After a grant, the same click succeeds and shows the thank-you toast.
        IabHelper.grantPurchaseForTest(Utility.getUpgradeSKU());
        button.performClick();
        assertEquals("Thank you for upgrading!", ShadowToast.getTextOfLatestToast());

        // Clearing the cached flag shows that opening the cards screen sets the upgrade again from
        // the granted purchase.
        Utility.setIsUpgraded(false);
        MykiCardsActivity cards = logInAndOpenCards("commuter", "secret1").get();
        assertTrue(Utility.isIsUpgraded(cards));
        assertEquals(View.GONE, page(cards, 1).findViewById(R.id.upgrade_overlay).getVisibility());
        assertEquals("$3.20", text(page(cards, 1), R.id.balance_value));
        // A RoboMenu lets the test run the activity's real menu callbacks; once upgraded, the
        // upgrade action is hidden.
        Menu menu = new RoboMenu(cards);
        cards.onCreateOptionsMenu(menu);
        cards.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_upgrade).isVisible());
    }
}
