/*
 * Lets the user pick one card from a list passed in the launching intent and returns its id to the
 * caller. The cards arrive as a serialized ArrayList under MYKI_CARD_LIST and are shown through
 * MykiSelectArrayAdapter in single-choice mode. Pressing the select button reads the checked
 * item's id and finishes. finish reports RESULT_OK with the id under MYKI_ID_EXTRA, or
 * RESULT_CANCELED when no id was chosen.
 */
package com.veldezo.mykireader;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.adapter.MykiSelectArrayAdapter;

import java.util.ArrayList;

public class MykiSelectListActivity extends ListActivity implements View.OnClickListener {

    public static final String MYKI_CARD_LIST = "mykicardlist";

    public static final String MYKI_ID_EXTRA = "mykiId";

    public static final int REQUEST_CODE = 101;

    ArrayList<MykiCard> mykiCards;
    private long mSelectedMykiId;
    private Button btnSelectMyki;
    private TextView tNoMykisMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myki_select_list);

        btnSelectMyki = (Button) findViewById(R.id.btn_select_myki);
        btnSelectMyki.setOnClickListener(this);
        tNoMykisMsg = (TextView)findViewById(R.id.no_mykis_message);

        // The intent must carry extras holding this key; an empty list shows the message and hides
        // the select button instead.
        mykiCards = (ArrayList<MykiCard>) getIntent().getExtras().getSerializable(MYKI_CARD_LIST);

        if (mykiCards.size() == 0) {
            tNoMykisMsg.setVisibility(View.VISIBLE);
            btnSelectMyki.setVisibility(View.GONE);
        } else {
            ListView listView = getListView();
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            setListAdapter(new MykiSelectArrayAdapter(this, mykiCards));
            // Pre-checks the first row so the button has a selection to return.
            listView.setItemChecked(0, true);
        }

    }

    private void showNoMykisAvailable() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_myki_select_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        Intent i = new Intent();

        // Zero, the field's initial value, means nothing was picked, so a back press also ends
        // here as RESULT_CANCELED.
        if (mSelectedMykiId == 0) {
            setResult(RESULT_CANCELED, i);
        } else {
            i.putExtra(MYKI_ID_EXTRA, mSelectedMykiId);
            setResult(RESULT_OK, i);
        }

        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select_myki:
                ListView listView = getListView();
                // Checked ids are available because the adapter reports stable ids, which are the
                // card ids; in single-choice mode at most one is returned.
                long[] ids = listView.getCheckedItemIds();
                //No item selected. We can't select.
                if (ids.length == 0) {
                    break;
                }

                mSelectedMykiId = ids[0];
                finish();
                break;
        }
    }
}
