/*
 * Handles an NFC tag discovery by opening the matching card, or by pairing the tag with one of the
 * user's cards. The tag's id is turned into a hex string and looked up among stored cards; a match
 * is shown at once in a card fragment, and otherwise the user's visible unpaired cards go to
 * MykiSelectListActivity. The picked card has the hex id saved and is then shown, while a
 * cancelled pick finishes the activity. When getUniqueId returns false, a billing inventory query
 * runs alongside to update the upgrade flag.
 */
package com.veldezo.mykireader.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldezo.mykireader.DaoSingleton;
import com.veldezo.mykireader.MykiPlusApplication;
import com.veldezo.mykireader.R;
import com.veldezo.mykireader.fragment.MykiCardFragment;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.gen.MykiCardDao;
import com.veldezo.mykireader.utility.IabHelper;
import com.veldezo.mykireader.utility.IabResult;
import com.veldezo.mykireader.utility.Inventory;
import com.veldezo.mykireader.utility.Purchase;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class NfcActivity extends Activity {

    protected DaoSingleton mDao;
    protected IabHelper mIabHelper;
    /**
     * Hex id of the scanned tag, kept from getNfcId until onActivityResult so the chosen card can
     * be paired with it.
     */
    private String nfcId;

    @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);

        mDao = DaoSingleton.getSingletonInstance(this);

        // google analytics
        try {
            Tracker t = ((MykiPlusApplication) getApplication()).getTracker(MykiPlusApplication.TrackerName.APP_TRACKER);
            t.setScreenName("NfcActivity");
            t.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception ignored) {

        }

        if (!SharedPreferencesHandler.getUniqueId(this)) {
            initIab();
        }

        String action = getIntent().getAction();

        // Only a tech-discovered intent is handled as a scan; any other action shows the layout
        // with no card loaded.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            getNfcId(getIntent());
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // google analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // google analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

    }

    /**
     * Creates a new helper on every call, and its inventory callback updates only the upgrade flag
     * without refreshing anything.
     */
    protected void initIab() {

        mIabHelper = new IabHelper(this, Utility.getApplicationKey());

        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                if (mIabHelper == null) return;

                if (result.isSuccess()) {
                    mIabHelper.queryInventoryAsync(iabInventoryListener());
                }
            }
        });

    }


    private IabHelper.QueryInventoryFinishedListener iabInventoryListener() {
        return new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // A null helper or a failed query leaves the upgrade flag untouched.
                if (mIabHelper == null) return;
                if (!result.isSuccess()) return;

                Purchase purchasePro = inventory.getPurchase(Utility.getUpgradeSKU());
                if (purchasePro != null) {
                    // we matched something set the unique identifier to 10
                    SharedPreferencesHandler.setUniqueId(getApplicationContext(), 10);
                }
                Utility.setIsUpgraded(purchasePro != null);
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.nfc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void getNfcId(Intent intent) {
        Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        nfcId = Utility.bytesToHexString(nfcTag.getId());

        // Looks for the card already paired with this tag id.
        MykiCard myki = mDao.getMykiCardDao().queryBuilder().where(
                MykiCardDao.Properties.NfcId.eq(nfcId)).unique();

        // myki with this id found, load it in
        if (myki != null) {

            loadMyki(myki);

        } else {

            // look for unpaired mykis
            long userId = SharedPreferencesHandler.getLoggedInUserId(this);
            // Pairing candidates: the logged-in user's visible cards that have no tag id yet.
            List<MykiCard> mykis = mDao.getMykiCardDao().queryBuilder().where(
                    MykiCardDao.Properties.UserId.eq(userId)).where(
                    MykiCardDao.Properties.IsHidden.eq(false)).where(
                    MykiCardDao.Properties.NfcId.isNull()).list();

            if (mykis.size() == 0) {

                // No unpaired mykis were found

                TextView tTitle = (TextView) findViewById(R.id.nfc_title);
                TextView tContent = (TextView) findViewById(R.id.nfc_content);

                // Reveals the layout's title and content views when there is no card to pair.
                tTitle.setVisibility(View.VISIBLE);
                tContent.setVisibility(View.VISIBLE);

            } else {

                // unpaired mykis were found

                final Intent i = new Intent(this, MykiSelectListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(MykiSelectListActivity.MYKI_CARD_LIST, (ArrayList<MykiCard>) mykis);
                i.putExtras(bundle);
                startActivityForResult(i, MykiSelectListActivity.REQUEST_CODE);

            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK carries the picked card id; RESULT_CANCELED, which the picker sends when
        // nothing was chosen, closes this activity.
        if (resultCode == Activity.RESULT_OK &&
                requestCode == MykiSelectListActivity.REQUEST_CODE) {

            if (data.hasExtra(MykiSelectListActivity.MYKI_ID_EXTRA)) {

                long mykiId = data.getExtras().getLong(MykiSelectListActivity.MYKI_ID_EXTRA);

                // Example: picking card id 42 stores nfcId on card 42, so the next scan of the
                // same tag finds it in the first lookup in getNfcId and skips the picker.
                MykiCard myki = mDao.getMykiCardDao().queryBuilder()
                        .where(MykiCardDao.Properties.Id.eq(mykiId)).unique();
                myki.setNfcId(nfcId);

                // commit
                mDao.getMykiCardDao().update(myki);

                // load it up
                loadMyki(myki);

            }

        } else if (resultCode == Activity.RESULT_CANCELED &&
                requestCode == MykiSelectListActivity.REQUEST_CODE) {

            finish();

        }
    }

    private void loadMyki(MykiCard myki) {

        MykiCardFragment fragment = new MykiCardFragment();

        Bundle args = new Bundle();
        // Arguments describe a single card at index 0 opened from an NFC scan, identified by its
        // database id.
        args.putInt(MykiCardFragment.INDEX, 0);
        args.putBoolean(MykiCardFragment.IS_NFC, true);
        args.putLong(MykiCardFragment.MYKI_ID, myki.getId());
        fragment.setArguments(args);

        initFragment(fragment);

    }

    protected void initFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace on android.R.id.content swaps out the whole content view, so a later load
        // replaces the card shown before.
        fragmentTransaction.replace(android.R.id.content, fragment);
        fragmentTransaction.commit();
    }


}
