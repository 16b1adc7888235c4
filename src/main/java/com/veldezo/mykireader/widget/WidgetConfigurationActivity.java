/*
 * Configures a newly placed home-screen widget by linking it to one of the logged-in user's cards.
 * onCreate first clears card links to widget ids that no longer exist and reads the id of the
 * widget being set up. It then either shows an upgrade screen or opens a card picker for result,
 * offering only visible cards not yet linked to a widget. onActivityResult saves the picked card's
 * link to this widget id, asks WidgetProvider to refresh it and returns RESULT_OK with the id.
 * mAppWidgetId is set in onCreate and read again when the picker returns.
 */
package com.veldezo.mykireader.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.veldezo.mykireader.DaoSingleton;
import com.veldezo.mykireader.R;
import com.veldezo.mykireader.activity.MykiSelectListActivity;
import com.veldezo.mykireader.fragment.UpgradeFragment;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.gen.MykiCardDao;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class WidgetConfigurationActivity extends Activity {

    protected int mAppWidgetId;
    protected DaoSingleton mDao;
    protected int[] mExistingAppWidgetIds;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A successful pick without the card id extra enters this branch but does nothing, leaving
        // the activity open.
        if (resultCode == RESULT_OK && requestCode == MykiSelectListActivity.REQUEST_CODE) {
            if (data.hasExtra(MykiSelectListActivity.MYKI_ID_EXTRA)) {
                long mykiId = data.getExtras().getLong(MykiSelectListActivity.MYKI_ID_EXTRA);
                MykiCard myki = mDao.getMykiCardDao().queryBuilder().where(MykiCardDao.Properties.Id.eq(mykiId)).unique();
                myki.setWidgetId(mAppWidgetId);
                mDao.getMykiCardDao().update(myki);
                WidgetProvider.pushWidgetRefresh(this, mAppWidgetId);

                Intent resultValue = new Intent();
                // The widget host expects its id back with RESULT_OK; otherwise it discards the
                // new widget.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);

                finish();
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == MykiSelectListActivity.REQUEST_CODE) {
            // Finishing without setResult leaves the default RESULT_CANCELED, so the host does not
            // keep the widget.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_widget_configuration);

        mDao = DaoSingleton.getSingletonInstance(this);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName name = new ComponentName(this, WidgetProvider.class);
        mExistingAppWidgetIds = appWidgetManager.getAppWidgetIds(name);

        if (mExistingAppWidgetIds.length > 0) // If the app widgets exist
        {
            cleanMykiWidgetId(); // Clear links to widgets that no longer exist
        }

        // Stays invalid when the launching intent carries no extras.
        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        //Find the appWidgetId from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // Only on first creation: after a recreation the fragment is restored by the system and a
        // pending picker result is still delivered, so neither is started twice.
        if (savedInstanceState == null) {
            if (!Utility.isIsUpgraded(this)) {
                getFragmentManager().beginTransaction().add(R.id.config_container, new UpgradeFragment()).commit();
            } else {
                long userId = SharedPreferencesHandler.getLoggedInUserId(this);
                List<MykiCard> mykis = mDao.getMykiCardDao().queryBuilder()
                        .where(MykiCardDao.Properties.UserId.eq(userId))
                        .where(MykiCardDao.Properties.IsHidden.eq(false))
                        .where(MykiCardDao.Properties.WidgetId.isNull())
                        .list();

                Intent i = new Intent(this, MykiSelectListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(MykiSelectListActivity.MYKI_CARD_LIST, (ArrayList<MykiCard>) mykis);
                i.putExtras(bundle);
                startActivityForResult(i, MykiSelectListActivity.REQUEST_CODE);
            }
        }
    }

    /**
     * Checks only cards of the logged-in user that have a widget id; a card whose id matches none
     * of the current widget ids is unlinked and saved. The isNotNull filter keeps the comparison
     * from unboxing a null id.
     */
    private void cleanMykiWidgetId() {
        long userId = SharedPreferencesHandler.getLoggedInUserId(this);
        List<MykiCard> mykis = mDao.getMykiCardDao().queryBuilder()
                .where(MykiCardDao.Properties.WidgetId.isNotNull())
                .where(MykiCardDao.Properties.UserId.eq(userId))
                .list();

        for (MykiCard myki : mykis) {
            boolean found = false;
            for (int i = 0; i < mExistingAppWidgetIds.length; i++) {
                if (myki.getWidgetId() == mExistingAppWidgetIds[i])
                    found = true;
            }
            if (!found) {
                myki.setWidgetId(null);
                myki.update();
            }
        }
    }
}
