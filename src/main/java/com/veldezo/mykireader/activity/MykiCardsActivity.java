/*
 * Shows the logged-in user's myki cards in a pager fragment and keeps them current through a
 * background update service. On resume it either runs a billing inventory query first or goes
 * straight to postIab, which starts a service refresh when the last update is more than ten
 * minutes old and otherwise just redraws the pager. refresh passes the stored user and a result
 * receiver to the service, and onReceiveResult then either logs out or hides the loading
 * indicators and redraws. A card's settings fragment is shown over the hidden pager through the
 * back stack, and mIsShowingSettings tracks whether that stack is non-empty, which drives the Back
 * button and the action bar mode.
 */
package com.veldezo.mykireader.activity;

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
import com.veldezo.mykireader.DaoSingleton;
import com.veldezo.mykireader.MykiPlusApplication;
import com.veldezo.mykireader.R;
import com.veldezo.mykireader.fragment.MykiCardFragment;
import com.veldezo.mykireader.fragment.MykiCardSettingsFragment;
import com.veldezo.mykireader.fragment.ViewPagerContainerFragment;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.gen.MykiCardDao;
import com.veldezo.mykireader.gen.User;
import com.veldezo.mykireader.receiver.MykiUpdateServiceResultReceiver;
import com.veldezo.mykireader.service.MykiUpdateService;
import com.veldezo.mykireader.utility.IabHelper;
import com.veldezo.mykireader.utility.IabResult;
import com.veldezo.mykireader.utility.Inventory;
import com.veldezo.mykireader.utility.Purchase;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.utility.Utility;

import java.util.List;

public class MykiCardsActivity extends Activity implements MykiUpdateServiceResultReceiver.Listener, FragmentManager.OnBackStackChangedListener, MykiCardFragment.MykiCardFragmentListener {

    private final static String TAG = "MykiCardsActivity";
    private final static String PAGER_TAG = "pager";
    /**
     * Ten minutes: 1000 ms × 60 × 10 = 600,000 ms, the age beyond which isTimeForRefresh asks for
     * a service refresh.
     */
    private final static int REFRESH_TIME_MILLISECONDS = 1000 * 60 * 10;

    /**
     * Both stay null until onCreateOptionsMenu runs; refresh checks for a null refresh item to
     * choose between a modal progress dialog and the action bar spinner.
     */
    private MenuItem mRefreshMenuItem, mUpgradeMenuItem;
    private ViewPagerContainerFragment mMykiPagerContainerFragment;
    protected IabHelper mIabHelper;
    protected DaoSingleton mDao;
    /**
     * True while a settings fragment is on the back stack; flipCard, onBackPressed and
     * onBackStackChanged all read or set it.
     */
    private boolean mIsShowingSettings;
    /**
     * Set only when refresh runs before the menu exists; it is dismissed when the service reports
     * back, and dismissed and cleared in onPause.
     */
    private Dialog loadingDialog;
    /**
     * Created on the thread that creates the activity, and used to defer a menu rebuild to a later
     * pass of that thread's message loop.
     */
    private Handler mHandler = new Handler();

    /**
     * Creates the billing helper once per activity instance and starts its asynchronous setup;
     * only a successful setup goes on to the inventory query.
     */
    protected void initIab() {
        Log.i(TAG, "initIab");

        if (mIabHelper == null) {

            mIabHelper = new IabHelper(this, Utility.getApplicationKey());

            mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(IabResult result) {
                    // Guards against a null helper field when the setup callback arrives.
                    if (mIabHelper == null) return;

                    if (result.isSuccess()) {
                        mIabHelper.queryInventoryAsync(iabInventoryListener());
                    }
                }
            });
        }
    }

    /**
     * Every branch ends in postIab, so the cards are refreshed or redrawn whether or not the query
     * succeeds; only a successful query updates the upgrade flag.
     */
    private IabHelper.QueryInventoryFinishedListener iabInventoryListener() {

        return new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                if (mIabHelper == null) {
                    postIab();
                } else if (!result.isSuccess()) {
                    postIab();
                } else {
                    Purchase purchasePro = inventory.getPurchase(Utility.getUpgradeSKU());
                    if (purchasePro != null) {
                        // we matched something set the unique identifier to 10
                        SharedPreferencesHandler.setUniqueId(getApplicationContext(), 10);
                    }

                    // A null purchase means the upgrade SKU was not found in the inventory, so the
                    // flag is set to false.
                    Utility.setIsUpgraded(purchasePro != null);
                    postIab();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");
        // Window features must be requested before setContentView; this one supplies the action
        // bar spinner that refresh shows once the menu exists.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_myki_cards);
        // Starts hidden; refresh turns it on and onReceiveResult turns it off.
        setProgressBarIndeterminateVisibility(false);

        mDao = DaoSingleton.getSingletonInstance(this);

        // google analytics
        try {
            Tracker t = ((MykiPlusApplication) getApplication()).getTracker(MykiPlusApplication.TrackerName.APP_TRACKER);
            t.setScreenName(TAG);
            t.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception ignored) {

        }

        // On the first launch only, the pager fragment is added. On recreation the framework
        // restores it, and this field is found again by the fragment's tag.
        if (savedInstanceState == null) {

            mMykiPagerContainerFragment = new ViewPagerContainerFragment();
            getFragmentManager().beginTransaction().add(R.id.content_frame, mMykiPagerContainerFragment, PAGER_TAG).commit();

        } else {

            mMykiPagerContainerFragment = (ViewPagerContainerFragment) getFragmentManager().findFragmentByTag(PAGER_TAG);
            // After recreation, a back stack entry means the settings fragment was on screen, so
            // the flag is restored from the stack depth.
            mIsShowingSettings = getFragmentManager().getBackStackEntryCount() > 0;

        }

        // Schedules the update alarm only when no matching service PendingIntent already exists.
        checkAlarms();
        getFragmentManager().addOnBackStackChangedListener(this);

    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        // When getUniqueId returns false, the billing inventory is queried first and postIab runs
        // from its callback; otherwise postIab runs at once.
        if (!SharedPreferencesHandler.getUniqueId(this)) {
            initIab();
        } else {
            postIab();
        }

    }

    private void postIab() {

        // Example: an update 11 minutes ago gives 660,000 ms > 600,000 ms, so the service is
        // started; at 5 minutes only the pager is redrawn from stored data.
        if (isTimeForRefresh()) {

            refresh();

        } else {

            if (mMykiPagerContainerFragment != null)
                mMykiPagerContainerFragment.refresh();

        }

    }

    public void refresh() {

        Log.i(TAG, "refresh");
        // Before the options menu is inflated there is no refresh item to swap for a spinner, so a
        // modal dialog is shown instead.
        if (mRefreshMenuItem == null) {
            loadingDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
        } else {
            mRefreshMenuItem.setVisible(false);
            setProgressBarIndeterminateVisibility(true);
        }

        // The logged-in user id comes from preferences; the loaded user and the receiver both
        // reach the service as intent extras.
        User user = mDao.getUserDao().load(SharedPreferencesHandler.getLoggedInUserId(this));

        Intent intent = new Intent(this, MykiUpdateService.class);
        MykiUpdateServiceResultReceiver receiver = new MykiUpdateServiceResultReceiver(new Handler());
        receiver.setListener(this);
        intent.putExtra(MykiUpdateService.MYKI_UPDATE_SERVICE_RECEIVER, receiver);
        intent.putExtra(MykiUpdateService.USER, user);

        startService(intent);

    }

    protected boolean isTimeForRefresh() {

        // The comparison is strict, so exactly 600,000 ms since the last update does not yet count
        // as due.
        return (System.currentTimeMillis() - SharedPreferencesHandler.getLastUpdated(this)) > REFRESH_TIME_MILLISECONDS;

    }

    /**
     * Toggles between the pager and one card's settings. Showing settings hides the pager instead
     * of removing it, adds the settings fragment on the back stack and leaves tab navigation; a
     * second call pops the stack and returns to tabs.
     */
    public void flipCard(long mykiId) {

        if (mIsShowingSettings) {
            getFragmentManager().popBackStack();
            mMykiPagerContainerFragment.refresh();

            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        } else {
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            mIsShowingSettings = true;

            MykiCardSettingsFragment settingsFragment = new MykiCardSettingsFragment();
            Bundle args = new Bundle();
            args.putLong(MykiCardSettingsFragment.MYKI_ID, mykiId);
            settingsFragment.setArguments(args);

            // The first two animators run when this transaction commits, and the last two run when
            // the entry is popped.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.animator.card_flip_right_in,
                            R.animator.card_flip_right_out,
                            R.animator.card_flip_left_in,
                            R.animator.card_flip_left_out)
                    .addToBackStack(null)
                    .hide(mMykiPagerContainerFragment)
                    .add(R.id.content_frame, settingsFragment)
                    .commit();

            // The menu rebuild is posted rather than run now, so it happens on a later pass of the
            // message loop.
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    invalidateOptionsMenu();

                }
            });


        }

    }

    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result means
     * one for the update service exists and the alarm is left alone.
     */
    private void checkAlarms() {

        boolean alarmUp = (PendingIntent.getService(this, 0,
                new Intent(this, MykiUpdateService.class),
                PendingIntent.FLAG_NO_CREATE) != null);

        if (!alarmUp) {
            Utility.setAlarm(this);
        }

    }

    private void onHideMyki() {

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.myki_cards, menu);

        mUpgradeMenuItem = menu.findItem(R.id.action_upgrade);
        mRefreshMenuItem = menu.findItem(R.id.action_refresh);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the upgrade item once the app reports as upgraded; this needs onCreateOptionsMenu
        // to have set the field first.
        mUpgradeMenuItem.setVisible(!Utility.isIsUpgraded(this));

        menu.findItem(R.id.action_upgrade).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                startActivity(new Intent(MykiCardsActivity.this, UpgradeActivity.class));
                return true;
            }
        });

        return true;
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // With only the pager showing, Back opens the home screen instead of finishing this
        // activity; with settings open it pops the back stack.
        if (!mIsShowingSettings) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Logout cancels the update alarm, stores -1 as the logged-in user id and returns
        // RESULT_OK to the caller before finishing.
        if (id == R.id.action_logout) {
            Log.i(TAG, "onOptionsItemSelected, action_logout");
            Utility.cancelAlarm(getApplicationContext());
            SharedPreferencesHandler.setLoggedInUserId(this, -1);
            setResult(Activity.RESULT_OK);
            finish();
        }

        if (id == R.id.action_refresh) {
            refresh();
        }

        if (id == R.id.action_upgrade) {
            Intent intent = new Intent(this, UpgradeActivity.class);
            startActivity(intent);
        }

        if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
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

        // Each visible card of the user is rewritten: the one whose id matches the chosen card by
        // == gets the favourite flag, and the rest have it cleared.
        List<MykiCard> mykis = mDao.getMykiCardDao().queryBuilder().where(
                MykiCardDao.Properties.UserId.eq(SharedPreferencesHandler.getLoggedInUserId(this))).where(
                MykiCardDao.Properties.IsHidden.eq(false)).orderDesc(MykiCardDao.Properties.IsFavourite).list();

        for (MykiCard myki : mykis) {

            if (myki.getId() == favouriteMyki.getId()) {
                myki.setIsFavourite(true);
            } else {
                myki.setIsFavourite(false);
            }

            mDao.getMykiCardDao().update(myki);

        }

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

        // Recomputes the flag from the stack depth, so a pop by Back or by flipCard both put the
        // action bar back into tab mode.
        mIsShowingSettings = getFragmentManager().getBackStackEntryCount() > 0;
        invalidateOptionsMenu();
        if (!mIsShowingSettings) {
            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Closing the dialog here keeps it from outliving the paused window; clearing the field
        // leaves a later result to act only on a dialog from a new refresh.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;


    }

    @Override
    public void onReceiveResult(final int resultCode, Bundle resultData) {
        Log.i(TAG, "onReceiveResult");

        // The update service's disabled-user and wrong-password results log the user out
        if (resultCode == MykiUpdateService.RESULT_USER_DISABLED ||
                resultCode == MykiUpdateService.RESULT_INCORRECT_PASSWORD) {

            Utility.cancelAlarm(getApplicationContext());
            SharedPreferencesHandler.setLoggedInUserId(this, -1);
            setResult(Activity.RESULT_OK);
            finish();

        } else {

            setProgressBarIndeterminateVisibility(false);
            // Brings back the refresh item that refresh hid while the service ran.
            mRefreshMenuItem.setVisible(true);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            if (mMykiPagerContainerFragment != null) {
                mMykiPagerContainerFragment.refresh();
            }

        }

        // Shown for both branches. It uses the service's error text when the service supplied
        // one, and "Refresh complete" otherwise.
        Toast.makeText(this, resultData.getString(MykiUpdateService.ERROR_RESULT_REASON, "Refresh complete"), Toast.LENGTH_SHORT).show();

    }

}
