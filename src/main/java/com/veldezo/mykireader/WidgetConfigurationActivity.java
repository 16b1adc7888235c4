package com.veldezo.mykireader;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.gen.MykiCardDao;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.fragment.UpgradeFragment;
import com.veldezo.mykireader.widget.WidgetProvider;

import java.util.ArrayList;
import java.util.List;

public class WidgetConfigurationActivity extends Activity {

    protected int mAppWidgetId;
    protected DaoSingleton mDao;
    protected int[] mExistingAppWidgetIds;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        if (resultCode == RESULT_OK && requestCode == MykiSelectListActivity.REQUEST_CODE) {
            if (data.hasExtra(MykiSelectListActivity.MYKI_ID_EXTRA)) {
                long mykiId = data.getExtras().getLong(MykiSelectListActivity.MYKI_ID_EXTRA);
                MykiCard myki = mDao.getMykiCardDao().queryBuilder()
                        .where(MykiCardDao.Properties.Id.eq(mykiId)).unique();

                // set the appwidgetId of the selected myki card
                myki.setWidgetId(mAppWidgetId);
                mDao.getMykiCardDao().update(myki);

                // push an update to the new actually widget not just the
                // unconfigured widget
                WidgetProvider.pushWidgetRefresh(this, mAppWidgetId);

                // Make sure we pass back the original appWidgetId
                final Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        }else if(resultCode == RESULT_CANCELED && requestCode == MykiSelectListActivity.REQUEST_CODE){
            finish();
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_widget_configuration);

        mDao = DaoSingleton.getSingletonInstance(this);
        // Storing the existing appwidget Ids in order to later remove any
        // dangling MykiCards
        // from deleted widgets
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(this);
        mExistingAppWidgetIds = appWidgetManager
                .getAppWidgetIds(new ComponentName(this, WidgetProvider.class));

        if (mExistingAppWidgetIds.length > 0) {
            // Clean up any user's MykiCards that may be associated with a
            // deleted widget
            cleanMykiWidgetId();
        }

        // get the Intent in order to start the configuration activity
        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (savedInstanceState == null) {
            if (!Utility.isIsUpgraded(this)) {
                // Display Upgrade Fragment
                getFragmentManager()
                        .beginTransaction()
                        .add(R.id.config_container,
                                new UpgradeFragment())
                        .commit();
            } else {
                // Display MykiSelectListActivity for picking a MykiCard
                long userId = SharedPreferencesHandler
                        .getLoggedInUserId(this);
                List<MykiCard> mykis = mDao.getMykiCardDao()
                        .queryBuilder()
                        .where(MykiCardDao.Properties.UserId
                                .eq(userId))
                        .where(MykiCardDao.Properties.IsHidden
                                .eq(false))
                        .where(MykiCardDao.Properties.WidgetId
                                .isNull()).list();
                Intent i = new Intent(this, MykiSelectListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(MykiSelectListActivity.MYKI_CARD_LIST, (ArrayList<MykiCard>)mykis);
                i.putExtras(bundle);
                startActivityForResult(i, MykiSelectListActivity.REQUEST_CODE);
            }
        }
    }

    private void cleanMykiWidgetId() {
        long userId = SharedPreferencesHandler.getLoggedInUserId(this);
        // get the MykiCards that have a widgetId value... Should have a unique
        // value
        List<MykiCard> mykis = mDao
                .getMykiCardDao()
                .queryBuilder()
                .where(MykiCardDao.Properties.WidgetId
                        .isNotNull())
                .where(MykiCardDao.Properties.UserId.eq(userId))
                .list();
        // for each MykiCard
        for (MykiCard myki : mykis) {
            boolean found = false;
            // check through the exiting widgetIds to verify the MykiCard
            // is associated with a widget
            for (int i = 0; i < mExistingAppWidgetIds.length; i++) {
                // if so set the found flag
                if (myki.getWidgetId() == mExistingAppWidgetIds[i]) {
                    found = true;
                }
            }
            // if the associated widgetId is not i the
            // mExistingAppWidgetIds...
            if (!found) {
                // remove the widgetId from the MykiCard in the local DB
                // so it is null
                myki.setWidgetId(null);
                myki.update();
            }
        }
    }
}
