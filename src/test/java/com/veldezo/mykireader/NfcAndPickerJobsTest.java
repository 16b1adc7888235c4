/*
 * Exercises tag scanning and the card picker. A tag intent resolved through the manifest opens
 * NfcActivity, and in these tests it shows the card linked to the tag, starts
 * MykiSelectListActivity for a result to link an unknown tag, or shows the NFC text when there is
 * nothing to pick. The picker's result is handed back by hand with receiveResult, which plays the
 * part of Android delivering it.
 */
package com.veldezo.mykireader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.veldezo.mykireader.activity.MykiSelectListActivity;
import com.veldezo.mykireader.activity.NfcActivity;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.utility.IabHelper;
import com.veldezo.mykireader.utility.Utility;
import com.veldezo.mykireader.widget.CheckableRelativeLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

public class NfcAndPickerJobsTest extends AppTestBase {

    /**
     * Raw id of the mock tag; after pairing, the stored NFC id is expected to equal TAG_HEX.
     */
    private static final byte[] TAG_ID = {0x04, (byte) 0xa1, 0x5b, 0x07};
    private static final String TAG_HEX = "04a15b07";

    /** The intent Android sends when a tag comes near, resolved through the manifest. */
    private Intent tagIntent() throws Exception {
        // Tag.createMockTag is not public API, so it is called by reflection, here with a single
        // NFC-A technology and an empty extras bundle.
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, TAG_ID, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setPackage(app.getPackageName());
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        // Resolving through the package manager checks that the manifest filter really routes this
        // action to NfcActivity.
        intent.setComponent(app.getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName());
        assertEquals(NfcActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private NfcActivity scan() throws Exception {
        // Each call builds a new NfcActivity, so a scan reflects the current upgrade and pairing
        // state.
        return Robolectric.buildActivity(NfcActivity.class, tagIntent()).setup().get();
    }

    private static View shownCard(Activity nfc) {
        // The card's view is read from the fragment that NfcActivity puts in android.R.id.content.
        return nfc.getFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    /**
     * Links the tag to a card directly in the database, without the picker.
     */
    private void pair(String mykiId) {
        MykiCard card = card(mykiId);
        card.setNfcId(TAG_HEX);
        card.update();
    }

    @Test
    public void aPairedTagShowsItsCardBlankedOnTheFreeVersionEvenWhenFavourite() throws Exception {
        logIn("commuter", "secret1");
        // FIRST is already the favourite, yet in the free version its NFC view is still covered.
        pair("308425012345678");
        assertTrue(card("308425012345678").getIsFavourite());

        View free = shownCard(scan());
        assertEquals("Want to use NFC?", text(free, R.id.upgrade_overlay_text));
        assertEquals(View.VISIBLE, free.findViewById(R.id.upgrade_overlay).getVisibility());
        assertEquals(app.getString(R.string.default_zero_balance), text(free, R.id.balance_value));
        // In the free version the star is INVISIBLE, settings is GONE, and the balance is replaced
        // by the zero placeholder.
        assertEquals(View.INVISIBLE, free.findViewById(R.id.btn_fav).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.btn_myki_settings).getVisibility());

        IabHelper.grantPurchaseForTest(Utility.getUpgradeSKU());
        View upgraded = shownCard(scan());
        assertEquals("$12.50", text(upgraded, R.id.balance_value));
        assertEquals(View.GONE, upgraded.findViewById(R.id.upgrade_overlay).getVisibility());
        // Even with the upgrade, the NFC screen keeps the settings button hidden.
        assertEquals(View.GONE, upgraded.findViewById(R.id.btn_myki_settings).getVisibility());
    }

    @Test
    public void anUnknownTagIsPairedWithTheCardPicked() throws Exception {
        logIn("commuter", "secret1");
        NfcActivity nfc = scan();

        // An unknown tag starts the picker for a result.
        ShadowActivity.IntentForResult pick = shadowOf(nfc).getNextStartedActivityForResult();
        assertEquals(MykiSelectListActivity.class.getName(), pick.intent.getComponent().getClassName());
        MykiSelectListActivity picker = Robolectric.buildActivity(MykiSelectListActivity.class, pick.intent).setup().get();
        // Checks the second row, SECOND, and confirms it.
        shadowOf((ListView) picker.findViewById(android.R.id.list)).performItemClick(1);
        picker.findViewById(R.id.btn_select_myki).performClick();
        // Hands the picker's result to NfcActivity and runs what it posts; afterwards the tag is
        // linked to SECOND, and a new scan shows that card without the picker.
        shadowOf(nfc).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals(TAG_HEX, card("308425087654321").getNfcId());
        assertEquals("308425087654321", text(shownCard(nfc), R.id.myki_id_value));
        assertEquals("308425087654321", text(shownCard(scan()), R.id.myki_id_value));
    }

    @Test
    public void cancellingThePickerClosesTheNfcScreen() throws Exception {
        logIn("commuter", "secret1");
        NfcActivity nfc = scan();
        ShadowActivity.IntentForResult pick = shadowOf(nfc).getNextStartedActivityForResult();
        MykiSelectListActivity picker = Robolectric.buildActivity(MykiSelectListActivity.class, pick.intent).setup().get();

        // Finishing without setting a result leaves the result code it is read back as here, which
        // makes NfcActivity finish itself.
        picker.finish();
        shadowOf(nfc).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertTrue(nfc.isFinishing());
    }

    @Test
    public void withNothingToPairTheNfcTextShows() throws Exception {
        // Nobody is logged in here, so there are no cards to pick; peek checks that no picker was
        // started without consuming anything.
        NfcActivity nfc = scan();

        assertEquals(View.VISIBLE, nfc.findViewById(R.id.nfc_title).getVisibility());
        assertEquals(View.VISIBLE, nfc.findViewById(R.id.nfc_content).getVisibility());
        assertTrue(shadowOf(nfc).peekNextStartedActivityForResult() == null);
    }

    @Test
    public void thePickerShowsOneCheckableRowACardAndReturnsTheCheckedOne() {
        logIn("commuter", "secret1");
        // The picker receives its cards as a serializable list extra.
        Intent intent = new Intent(app, MykiSelectListActivity.class);
        intent.putExtra(MykiSelectListActivity.MYKI_CARD_LIST, new ArrayList<MykiCard>(cardsOfLoggedInUser()));
        MykiSelectListActivity picker = Robolectric.buildActivity(MykiSelectListActivity.class, intent).setup().get();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);

        assertEquals(2, list.getChildCount());
        assertEquals(app.getString(R.string.default_myki_title), text(first, R.id.rsm_line1));
        assertEquals("308425087654321", text(second, R.id.rsm_line2));
        assertEquals("Active, Concession", text(second, R.id.rsm_line3));
        // The first row starts checked, and clicking another row moves the single check to it.
        assertTrue(((CheckableRelativeLayout) first).isChecked());

        shadowOf(list).performItemClick(1);
        assertTrue(((CheckableRelativeLayout) second).isChecked());
        assertFalse(((CheckableRelativeLayout) first).isChecked());
        picker.findViewById(R.id.btn_select_myki).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result carries the checked card's database id under MYKI_ID_EXTRA, not its card
        // number.
        assertEquals((long) card("308425087654321").getId(),
                shadowOf(picker).getResultIntent().getLongExtra(MykiSelectListActivity.MYKI_ID_EXTRA, 0));
    }

    @Test
    public void anEmptyPickerSaysSoAndLeavingCancels() {
        Intent intent = new Intent(app, MykiSelectListActivity.class);
        intent.putExtra(MykiSelectListActivity.MYKI_CARD_LIST, new ArrayList<MykiCard>());
        MykiSelectListActivity picker = Robolectric.buildActivity(MykiSelectListActivity.class, intent).setup().get();

        // An empty list shows a message and hides the select button, so the only way out is to
        // leave the screen.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.no_mykis_message).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.btn_select_myki).getVisibility());
        // leaving, by the back key or otherwise, ends in finish()
        picker.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
