/*
 * Lets the user pick one card from a serialized list passed in the launch intent and returns its
 * id to the caller. An empty list shows a message and hides the select button; otherwise the list
 * is single-choice with the first row checked. The button stores the checked row's id and
 * finishes, and finish turns that id into RESULT_OK with the id extra, or RESULT_CANCELED while it
 * is still 0.
 */
package com.veldezo.mykireader.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veldezo.mykireader.R;
import com.veldezo.mykireader.adapter.MykiSelectArrayAdapter;
import com.veldezo.mykireader.gen.MykiCard;

import java.util.ArrayList;

public class MykiSelectListActivity extends ListActivity implements View.OnClickListener {
	
	private Button btnSelectMyki;
	/**
	 * Stays 0 until the button picks a row; finish treats 0 as no selection.
	 */
	private long mSelectedMykiId;
    private TextView tNoMykisMsg;

    public static final String MYKI_CARD_LIST = "mykicardlist";
	public static final String MYKI_ID_EXTRA = "mykiId";
	public static final int REQUEST_CODE = 101;
	
	ArrayList<MykiCard> mykiCards;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myki_select_list);
        
        btnSelectMyki = (Button) findViewById(R.id.btn_select_myki);
        btnSelectMyki.setOnClickListener(this);

        tNoMykisMsg = (TextView) findViewById(R.id.no_mykis_message);
        
        // The caller must put this list in the intent extras.
        mykiCards = (ArrayList<MykiCard>) getIntent().getExtras().getSerializable(MYKI_CARD_LIST);
        if (mykiCards.size() == 0) {
            tNoMykisMsg.setVisibility(View.VISIBLE);
            btnSelectMyki.setVisibility(View.GONE);
        } else {
            ListView lv = getListView();
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            setListAdapter(new MykiSelectArrayAdapter(this, mykiCards));
            // The first row is pre-checked, so pressing the button without touching the list still
            // picks a card.
            lv.setItemChecked(0, true);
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
    	Intent data = new Intent();
    	
    	// Back also ends in finish, so the caller gets a result code on either exit path.
    	if (mSelectedMykiId == 0) {
    		setResult(RESULT_CANCELED, data);
    	} else {
	    	data.putExtra(MYKI_ID_EXTRA, mSelectedMykiId);
	    	setResult(RESULT_OK, data);
    	}
    	
    	super.finish();
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_select_myki:

            ListView lv = getListView();
            // getCheckedItemIds returns ids only when the adapter reports stable ids; with single
            // choice at most one is taken.
            long[] checkedItemIds = lv.getCheckedItemIds();
            if (checkedItemIds.length != 0) {
    			mSelectedMykiId = checkedItemIds[0];
    			finish();
            }
			
			break;
		}
	}

}
