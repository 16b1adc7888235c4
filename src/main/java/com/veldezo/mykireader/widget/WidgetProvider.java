/*
 * Renders a stored MykiCard's balance and pass details into the widget_balance layout for each
 * home-screen widget id. onUpdate saves the context, DAO, widget ids and manager in fields and
 * then either renders at once, when the app is upgraded, or starts in-app billing setup. The
 * billing inventory callback records the upgrade state and then renders from those saved fields,
 * so onUpdate must run on this instance before any callback fires. onDeleted unlinks cards from
 * removed widgets, and the static helpers build click intents or push views to a single widget
 * from other code.
 */
package com.veldezo.mykireader.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.veldezo.mykireader.DaoSingleton;
import com.veldezo.mykireader.MykiPlusApplication;
import com.veldezo.mykireader.R;
import com.veldezo.mykireader.activity.MykiCardsActivity;
import com.veldezo.mykireader.activity.UpgradeActivity;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.gen.MykiCardDao;
import com.veldezo.mykireader.utility.IabHelper;
import com.veldezo.mykireader.utility.IabResult;
import com.veldezo.mykireader.utility.Inventory;
import com.veldezo.mykireader.utility.Purchase;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.utility.Utility;

import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider extends AppWidgetProvider {
	/**
	 * Ids and manager from the most recent onUpdate; callUpdateAppWidget loops over these rather
	 * than taking parameters.
	 */
	private int[] mAppWidgetIds;
	private AppWidgetManager mAppWidgetManager;
	/**
	 * Assigned only in onUpdate and read later by the billing callbacks.
	 */
	Context mContext;
	DaoSingleton mDao;

	private static final String TAG = "WidgetProvider";

	/**
	 * Created lazily by initIab and only when null, so each provider instance starts billing setup
	 * at most once.
	 */
	protected IabHelper mIabHelper;

	/**
	 * Sends a screen view named "Widget" to the app tracker before the default handling.
	 */
	@Override
	public void onEnabled(Context context) {
		// Get tracker.
		Tracker t = ((MykiPlusApplication) context.getApplicationContext())
				.getTracker(MykiPlusApplication.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("Widget");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		super.onEnabled(context);
	}

	/**
	 * Setup runs asynchronously; only a successful setup goes on to query inventory, so on failure
	 * the widgets are not rendered by this path.
	 */
	protected void initIab() {
		Log.i(TAG, "initIab");
		if (mIabHelper == null) {
			mIabHelper = new IabHelper(mContext, Utility.getApplicationKey());
			mIabHelper
					.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							// The null check covers a helper that is gone by the time the callback
							// arrives.
							if (mIabHelper != null && result.isSuccess()) {
								mIabHelper
										.queryInventoryAsync(iabInventoryListener());
							}
						}
					});
		}
	}

	/**
	 * On a successful query, the presence of a purchase for the upgrade SKU decides the upgraded
	 * flag, and then every saved widget is re-rendered; a failed query renders nothing.
	 */
	private IabHelper.QueryInventoryFinishedListener iabInventoryListener() {
		return new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (mIabHelper != null && result.isSuccess()) {
					Purchase purchasePro = inv.getPurchase(Utility.getUpgradeSKU());
					if (purchasePro != null) {
						// Only done when the purchase exists; the value 10L is stored as given.
						SharedPreferencesHandler.setUniqueId(mContext, 10L);
					}
					// Set to false when no purchase is found, which makes updateAppWidget show the
					// upgrade overlay.
					Utility.setIsUpgraded(purchasePro != null);
					callUpdateAppWidget();
				}
			}
		};
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Checks every card against every deleted id. For example, with ids {5, 7}, a card linked
		// to 7 gets a null widget id and is saved, while a card with a null widget id is skipped;
		// the null check also keeps the boxed id from being unboxed.
		mDao = DaoSingleton.getSingletonInstance(context);
		List<MykiCard> mykis = mDao.getMykiCardDao().loadAll();
		for (MykiCard mykiCard : mykis) {
			for (int id : appWidgetIds) {
				if (mykiCard.getWidgetId() != null
						&& mykiCard.getWidgetId() == id) {
					mykiCard.setWidgetId(null);
					mDao.getMykiCardDao().update(mykiCard);
				}
			}
		}
	
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// save params
		mContext = context;
		// Saved in fields because the billing callbacks render later and read these values instead
		// of the call's arguments.
		mDao = DaoSingleton.getSingletonInstance(context);
		mAppWidgetIds = appWidgetIds;
		mAppWidgetManager = appWidgetManager;

		if (!Utility.isIsUpgraded(context)) {
			initIab();
		} else {
			callUpdateAppWidget();
		}
	}

	private void callUpdateAppWidget() {
		for (int appWidgetId : mAppWidgetIds) {
			updateAppWidget(mContext, mAppWidgetManager, appWidgetId);
		}
	}

	private void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		// A fresh RemoteViews is built on each render, and updateAppWidget replaces the widget's
		// whole view with it.
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_balance);

		MykiCard myki = mDao.getMykiCardDao().queryBuilder()
				.where(MykiCardDao.Properties.WidgetId.eq(appWidgetId))
				.unique();

		// Order of checks: a non-upgraded app always shows the overlay, even if a card is linked.
		// Card details appear only when the app is upgraded and a card is linked. If the app is
		// upgraded but no card is linked, only the title and detail click targets are set.
		if (!Utility.isIsUpgraded(context)) {
			views.setViewVisibility(R.id.widget_upgrade_overlay, View.VISIBLE);
			views.setViewVisibility(R.id.widget_section_title, View.INVISIBLE);
			views.setViewVisibility(R.id.widget_section_detail, View.INVISIBLE);

			// Set click listeners
			views.setOnClickPendingIntent(
					R.id.btn_widget_upgrade,
					getRefreshMykiPendingIntent(context, appWidgetId,
							R.id.btn_widget_upgrade));
		} else if (myki != null) {
			views.setViewVisibility(R.id.widget_upgrade_overlay, View.INVISIBLE);
			
			views.setTextViewText(R.id.widget_balance_value, myki.getBalance());
			views.setTextViewText(R.id.widget_title, myki.getTitle());
			// getPassName must be non-null here, because equals is called on it.
			if(myki.getPassName().equals(context.getString(R.string.default_no_pass))) {
				views.setTextViewText(R.id.widget_pass_value, "None");
				views.setTextViewText(R.id.widget_pass_expiry_value, "");
				views.setTextViewText(R.id.widget_pass_days_remaining, "");
			} else {
				views.setTextViewText(R.id.widget_pass_value, myki.getPassName());
				views.setTextViewText(R.id.widget_pass_expiry_value, myki.getPassExpiryDateText());
				// A value of -1 leaves the days text unset. A value of 12, for example, shows "(12
				// days remaining)".
				if(myki.getNumberOfDaysBeforePassExpiry() != -1){
					views.setTextViewText(R.id.widget_pass_days_remaining, "(" + myki.getNumberOfDaysBeforePassExpiry() + " days remaining)");
				}
			}

			// Set click listeners
			views.setOnClickPendingIntent(
					R.id.widget_balance_refresh,
					getRefreshMykiPendingIntent(context, appWidgetId,
							R.id.widget_balance_refresh));
		}

		// These are set in every branch, so tapping the title or the detail section opens
		// MykiCardsActivity even while the overlay is visible.
		views.setOnClickPendingIntent(R.id.widget_section_detail,
				getStartMykiCardsActivityPendingIntent(context, appWidgetId));
		views.setOnClickPendingIntent(R.id.widget_title,
				getStartMykiCardsActivityPendingIntent(context, appWidgetId));

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	public static PendingIntent getStartMykiCardsActivityPendingIntent(
			Context context, int appWidgetId) {
		Intent intent = new Intent(context, MykiCardsActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The widget id serves as the request code, so each widget gets its own PendingIntent.
		// With flags 0, an existing matching PendingIntent is returned unchanged.
		return PendingIntent.getActivity(context, appWidgetId, intent, 0);
	}

	public static PendingIntent getRefreshMykiPendingIntent(Context context,
			int appWidgetId, int rViewId) {
		Intent intent;

		// The clicked view decides the target. The refresh button sends an action broadcast, the
		// upgrade button opens UpgradeActivity, and any other id gets an empty broadcast.
		switch (rViewId) {
		case R.id.widget_balance_refresh:
			intent = new Intent();
			intent.setAction("com.example.myki.intent.action.UPDATE_BALANCE");
			// The widget id extra tells whoever handles the action which widget asked for the
			// refresh.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			break;
		case R.id.btn_widget_upgrade:
			intent = new Intent(context, UpgradeActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// This returns early with an activity intent; FLAG_UPDATE_CURRENT replaces the extras
			// of any existing PendingIntent with this widget id.
			return PendingIntent.getActivity(context, appWidgetId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		default:
			intent = new Intent();
			break;
		}

		return PendingIntent.getBroadcast(context, appWidgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Pushes views built by the caller to a single widget, replacing what it currently shows.
	 */
	public static void pushWidgetUpdate(Context context, RemoteViews views,
			int appWidgetId) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Re-renders one widget straight from the database, with no upgrade check and no change to
	 * overlay visibility. When no card is linked, the bare layout is pushed without text or click
	 * targets.
	 */
	public static void pushWidgetRefresh(Context context, int appWidgetId) {
		DaoSingleton dao = DaoSingleton.getSingletonInstance(context);
		MykiCard myki = dao.getMykiCardDao().queryBuilder()
				.where(MykiCardDao.Properties.WidgetId.eq(appWidgetId)).unique();
		if (myki != null) {
			myki.setWidgetId(appWidgetId);
		}
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_balance);

		if (myki != null) {
			views.setTextViewText(R.id.widget_balance_value, myki.getBalance());
			views.setTextViewText(R.id.widget_title, myki.getTitle());
			if(myki.getPassName().equals(context.getString(R.string.default_no_pass))) {
				views.setTextViewText(R.id.widget_pass_value, "None");
				views.setTextViewText(R.id.widget_pass_expiry_value, "");
				views.setTextViewText(R.id.widget_pass_days_remaining, "");
			} else {
				views.setTextViewText(R.id.widget_pass_value, myki.getPassName());
				views.setTextViewText(R.id.widget_pass_expiry_value, myki.getPassExpiryDateText());
				if(myki.getNumberOfDaysBeforePassExpiry() != -1){
					views.setTextViewText(R.id.widget_pass_days_remaining, "(" + myki.getNumberOfDaysBeforePassExpiry() + " days remaining)");
				}
			}

			// Set click listeners
			views.setOnClickPendingIntent(
					R.id.widget_balance_refresh,
					getRefreshMykiPendingIntent(context, appWidgetId,
							R.id.widget_balance_refresh));
			views.setOnClickPendingIntent(R.id.widget_section_detail,
					getStartMykiCardsActivityPendingIntent(context, appWidgetId));
			views.setOnClickPendingIntent(R.id.widget_title,
					getStartMykiCardsActivityPendingIntent(context, appWidgetId));
		}

		// The views built here replace the widget's current content entirely.
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(appWidgetId, views);
	}
}
