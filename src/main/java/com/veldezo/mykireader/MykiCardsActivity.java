/*
 * Shows the logged-in user's cards in a pager fragment and swaps in a per-card settings fragment
 * with a flip animation, keeping mIsShowingSettings in step with the fragment back stack. On each
 * resume it either queries in-app billing first, recording whether the upgrade was bought, or goes
 * straight to postIab. postIab starts MykiUpdateService when the last update is over ten minutes
 * old and otherwise just redraws the pager. The service reports back through a
 * MykiUpdateServiceResultReceiver to onReceiveResult, which either logs out or restores the
 * refresh controls and redraws. Logout stores -1 as the user id, cancels the update alarm and
 * finishes with RESULT_OK.
 */
package com.veldezo.mykireader;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.gen.MykiCardDao;
import com.veldezo.mykireader.gen.User;
import com.veldezo.mykireader.utility.IabHelper;
import com.veldezo.mykireader.utility.IabResult;
import com.veldezo.mykireader.utility.Inventory;
import com.veldezo.mykireader.utility.Purchase;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.receiver.MykiUpdateServiceResultReceiver;
import com.veldezo.mykireader.service.MykiUpdateService;
import com.veldezo.mykireader.activity.HelpActivity;
import com.veldezo.mykireader.activity.UpgradeActivity;

import java.util.List;

public class MykiCardsActivity extends Activity implements
        MykiUpdateServiceResultReceiver.Listener,
        FragmentManager.OnBackStackChangedListener,
        MykiCardFragment.MykiCardFragmentListener {

    private static final String TAG = "MykiCardsActivity";
    private static final String PAGER_TAG = "pager";
    /**
     * Set in onCreate, either freshly added under PAGER_TAG or looked up by that tag after
     * recreation.
     */
    private ViewPagerContainerFragment mMykiPagerContainerFragment;
    protected DaoSingleton mDao;
    /**
     * Null until onCreateOptionsMenu runs; refresh uses that to choose between a blocking dialog
     * and the title-bar spinner.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * Ten minutes, 10 * 60 * 1000 = 600000 ms: the age the last update must exceed before postIab
     * starts a new one.
     */
    private static final int REFRESH_TIME_MILLISECONDS = 10 * 60 * 1000;
    protected IabHelper mIabHelper;
    private MenuItem mUpgradeMenuItem;
    private Handler mHandler = new Handler();
    /**
     * Only set when refresh runs before the menu exists; it is dismissed on a result or in
     * onPause, which also drops the reference.
     */
    private Dialog loadingDialog;
    /**
     * True while the settings fragment is on the back stack; flipCard sets it at once, and
     * onCreate and onBackStackChanged recompute it from the back-stack count.
     */
    private boolean mIsShowingSettings;

    /**
     * Creates the billing helper once; setup is asynchronous, and only a successful setup moves on
     * to the inventory query, whose listener then calls postIab. A failed setup calls nothing
     * further on that resume.
     */
    protected void initIab() {
        Log.i(TAG, "initIab");
        if (mIabHelper == null) {
            mIabHelper = new IabHelper(this, Utility.getApplicationKey());
            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (mIabHelper != null && result.isSuccess()) {
                        mIabHelper.queryInventoryAsync(iabInventoryListener());
                    }
                }
            });
        }
    }

    /**
     * Every branch ends in postIab, so a failed query still goes on to the refresh check; only a
     * successful query updates the upgraded flag, true exactly when the inventory holds a purchase
     * for the upgrade SKU.
     */
    private IabHelper.QueryInventoryFinishedListener iabInventoryListener() {
        return new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (mIabHelper == null) {
                    postIab();
                } else if (!result.isSuccess()) {
                    postIab();
                } else {
                    Purchase upgradePurchase = inventory.getPurchase(Utility.getUpgradeSKU());
                    //If they have a token, set our unique Id to 10L.
                    if (upgradePurchase != null) {
                        SharedPreferencesHandler.setUniqueId(getApplicationContext(), 10L);
                    }

                    Utility.setIsUpgraded(upgradePurchase != null);
                    postIab();
                }
            }
        };

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Window features must be requested before setContentView; this one enables the title-bar
        // spinner that refresh shows once the menu exists.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_myki_cards);
        setProgressBarIndeterminateVisibility(false);

        mDao = DaoSingleton.getSingletonInstance(MykiCardsActivity.this);

        // Any exception from the analytics tracker is discarded, so screen tracking cannot stop
        // the activity from starting.
        try {
            Tracker t = ((MykiPlusApplication) getApplication())
                    .getTracker(MykiPlusApplication.TrackerName.APP_TRACKER);
            t.setScreenName("MykiCardsActivity");
            t.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e) {

        }

        // The pager fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, and mMykiPagerContainerFragment is found again by its tag. A non-empty back
        // stack there means settings were open.
        if (savedInstanceState == null) {
            mMykiPagerContainerFragment = new ViewPagerContainerFragment();
            getFragmentManager().beginTransaction().add(R.id.content_frame,
                    mMykiPagerContainerFragment, PAGER_TAG).commit();
        } else {
            mMykiPagerContainerFragment = (ViewPagerContainerFragment) getFragmentManager()
                    .findFragmentByTag(PAGER_TAG);
            int count = getFragmentManager().getBackStackEntryCount();
            mIsShowingSettings = count > 0;
        }

        checkAlarms();
        // Keeps mIsShowingSettings and the menu in step with later pushes and pops of the settings
        // fragment.
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // When getUniqueId returns false, the billing inventory is queried first and postIab runs
        // from its listener; otherwise postIab runs at once.
        if (!SharedPreferencesHandler.getUniqueId(MykiCardsActivity.this)) {
            initIab();
        } else {
            postIab();
        }
    }

    private void postIab() {
        if (isTimeForRefresh()) {
            refresh();
        } else {
            if (mMykiPagerContainerFragment != null) {
                mMykiPagerContainerFragment.refresh();
            }
        }
    }

    /**
     * Shows progress, then hands the logged-in user loaded from the DAO to MykiUpdateService with
     * a result receiver bound to this activity. The progress is cleared in onReceiveResult or, for
     * the dialog, in onPause.
     */
    public void refresh() {
        Log.i(TAG, "refresh");
        if (mRefreshMenuItem == null) {
            loadingDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
        } else {
            mRefreshMenuItem.setVisible(false);
            setProgressBarIndeterminateVisibility(true);
        }

        User user = mDao.getUserDao().load(SharedPreferencesHandler.getLoggedInUserId(this));
        Intent i = new Intent(MykiCardsActivity.this, MykiUpdateService.class);
        // The receiver's Handler is created on the main thread, so onReceiveResult runs there and
        // may touch views.
        MykiUpdateServiceResultReceiver receiver = new MykiUpdateServiceResultReceiver(new Handler());
        receiver.setListener(this);
        i.putExtra(MykiUpdateService.MYKI_UPDATE_SERVICE_RECEIVER, receiver);
        i.putExtra(MykiUpdateService.USER, user);
        startService(i);
    }

    /**
     * The comparison is strict: a last update 9 minutes ago gives 540000 ms, not over 600000, so
     * false; 11 minutes ago gives 660000, so true.
     */
    protected boolean isTimeForRefresh() {
        long lastCheck = SharedPreferencesHandler.getLastUpdated(MykiCardsActivity.this);
        long currentTime = System.currentTimeMillis();
        long timeFromLastCheck = currentTime - lastCheck;

        return timeFromLastCheck > REFRESH_TIME_MILLISECONDS;
    }

    /**
     * Toggles between pager and settings. When settings show, popping the back stack returns to
     * the pager and onBackStackChanged then clears the flag. Otherwise the settings fragment for
     * mykiCardId is added over the hidden pager as one back-stack entry, with flip animations for
     * both directions.
     */
    public void flipCard(long mykiCardId) {
        if (mIsShowingSettings) {
            getFragmentManager().popBackStack();
            mMykiPagerContainerFragment.refresh();
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        } else {
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            // The commit is applied asynchronously, so the flag is set now rather than left to
            // onBackStackChanged.
            mIsShowingSettings = true;
            MykiCardSettingsFragment mykiCardSettingsFragment = new MykiCardSettingsFragment();
            Bundle args = new Bundle();
            args.putLong(MykiCardSettingsFragment.MYKI_ID, mykiCardId);
            mykiCardSettingsFragment.setArguments(args);
            getFragmentManager().beginTransaction().setCustomAnimations(R.animator.card_flip_right_in,
                    R.animator.card_flip_right_out, R.animator.card_flip_left_in,
                    R.animator.card_flip_left_out)
                    .addToBackStack(null)
                    .hide(mMykiPagerContainerFragment)
                    .add(R.id.content_frame, mykiCardSettingsFragment)
                    .commit();

            // Posting defers the menu rebuild to a later main-thread message, after this call has
            // returned.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        }
    }

    private void checkAlarms() {
        Intent intent = new Intent(MykiCardsActivity.this, MykiUpdateService.class);
        // With FLAG_NO_CREATE, getService returns null instead of creating a PendingIntent when no
        // matching one for the update service exists, so the alarm is set only when none is
        // registered.
        boolean alarmActive = (PendingIntent.getService(MykiCardsActivity.this, 0, intent,
                PendingIntent.FLAG_NO_CREATE) != null);

        if (!alarmActive) {
            Utility.setAlarm(MykiCardsActivity.this);
        }
    }

    private void onHideMyki() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(MykiCardsActivity.this).reportActivityStop(MykiCardsActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.myki_cards, menu);
        mUpgradeMenuItem = menu.findItem(R.id.action_upgrade);
        mRefreshMenuItem = menu.findItem(R.id.action_refresh);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // mUpgradeMenuItem is set by onCreateOptionsMenu, which the framework runs before this
        // method; the upgrade item is hidden once the app counts as upgraded.
        mUpgradeMenuItem.setVisible(!Utility.isIsUpgraded(this));
        // Returning true from this listener consumes the click, so the action_upgrade branch of
        // onOptionsItemSelected is not reached for this item.
        menu.findItem(R.id.action_upgrade).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(MykiCardsActivity.this, UpgradeActivity.class));
                return true;
            }
        });

        return true;
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        //If not showing the settings fragment, move task to back. (replicates home press)
        if (!mIsShowingSettings) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else {
            // With settings showing, the default handling pops the back stack, and
            // onBackStackChanged then restores tab navigation.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks are independent ifs, one per item id, and every path still passes the item to
        // the superclass.
        int id = item.getItemId();

        if (id == R.id.action_logout) {
            Log.i(TAG, "onOptionsItemSelected, action_logout");
            Utility.cancelAlarm(getApplicationContext());
            // The same -1 user id and RESULT_OK are used by the logout path in onReceiveResult.
            SharedPreferencesHandler.setLoggedInUserId(this, -1L);
            setResult(RESULT_OK);
            finish();
        }

        if (id == R.id.action_refresh) {
            refresh();
        }

        if (id == R.id.action_upgrade) {
            Intent i = new Intent(MykiCardsActivity.this, UpgradeActivity.class);
            startActivity(i);
        }

        if (id == R.id.action_help) {
            Intent i = new Intent(MykiCardsActivity.this, HelpActivity.class);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        Log.i(TAG, "finish");
        super.finish();
    }

    @Override
    public void onFavouriteSelected(MykiCard favouriteMyki) {
        // Reloads the user's visible cards and writes each one back, with the favourite flag set
        // for the selected card and cleared on the rest; hidden cards are not touched.
        List<MykiCard> mykiCards = mDao.getMykiCardDao().queryBuilder().where(MykiCardDao.Properties.UserId.eq(
                SharedPreferencesHandler.getLoggedInUserId(this)))
                .where(MykiCardDao.Properties.IsHidden.eq(false))
                .orderDesc(MykiCardDao.Properties.IsFavourite).list();

        for (MykiCard card : mykiCards) {
            if (card.getId() == favouriteMyki.getId()) {
                card.setIsFavourite(true);
            } else {
                card.setIsFavourite(false);
            }

            mDao.getMykiCardDao().update(card);
        }
        // The flag is held true only while the pager refreshes and is false afterwards, whatever
        // it was before.
        mIsShowingSettings = true;
        mMykiPagerContainerFragment.refresh();
        mIsShowingSettings = false;
        Toast.makeText(this, getString(R.string.toast_new_favourite_saved), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSettingsClickedListener(MykiCard mykiCard) {
        flipCard(mykiCard.getId());
    }

    @Override
    public void onBackStackChanged() {
        // The back-stack count decides the state: any entry means the settings fragment is
        // showing, and a count of zero restores tab navigation.
        int count = getFragmentManager().getBackStackEntryCount();
        mIsShowingSettings = count > 0;
        invalidateOptionsMenu();
        if (!mIsShowingSettings) {
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        loadingDialog = null;
    }

    /**
     * The service's disabled-user and wrong-password results log the user out the same way action_logout does. Any other code
     * restores the refresh controls and redraws the pager.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.i(TAG, "onReceiveResult");
        if (resultCode == MykiUpdateService.RESULT_USER_DISABLED
                || resultCode == MykiUpdateService.RESULT_INCORRECT_PASSWORD) {
            Utility.cancelAlarm(getApplicationContext());
            SharedPreferencesHandler.setLoggedInUserId(this, -1L);
            setResult(RESULT_OK);
            finish();
        } else {
            setProgressBarIndeterminateVisibility(false);
            // The menu item is used directly, so this path relies on the options menu having been
            // created.
            mRefreshMenuItem.setVisible(true);

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            if (mMykiPagerContainerFragment != null) {
                mMykiPagerContainerFragment.refresh();
            }
        }
        // Shows the service's error text when one is supplied, else "Refresh
        // complete". This runs after logout too, and resultData must not be null.
        Toast.makeText(this, resultData.getString(MykiUpdateService.ERROR_RESULT_REASON, "Refresh complete"), Toast.LENGTH_SHORT).show();
    }
}
