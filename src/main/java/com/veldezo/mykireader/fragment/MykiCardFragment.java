/*
 * Shows the stored details of one card, loaded through the DAO by the id in the fragment
 * arguments. onCreateView reads the arguments, works out the once-a-day switch flag, binds the
 * views and fills them in setUiElements, which update() reruns when the pager refreshes the page.
 * Without an upgrade, a card that is not the favourite, or one read over NFC, has its values
 * blanked and a disabling overlay shown. Clicks go through onClick, with the favourite and
 * settings actions passed to the host activity's listener. The title is edited in place by
 * swapping the label for a text field.
 */
package com.veldezo.mykireader.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldezo.mykireader.DaoSingleton;
import com.veldezo.mykireader.R;
import com.veldezo.mykireader.activity.UpgradeActivity;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.utility.Utility;

import java.util.Calendar;
import java.util.Date;

public class MykiCardFragment extends Fragment implements View.OnClickListener {
    private ScrollView mykiLayout;

    private TextView tTitle;
    private EditText eTitle;
    private TextView tMykiId;
    private ImageButton bFavourite;

    private TextView tBalance;
    private TextView tInProgress;
    private TextView tActivePass;
    private TextView tActivePassExpiry;

    private LinearLayout llPassNotYetActive;
    private TextView tNotActivePass;
    private TextView tNotActivePassExpiry;

    private TextView tAccountHolder;
    private TextView tType;
    private TextView tStatus;
    private TextView tExpiry;
    private TextView tLastTrans;
    private TextView tLastUpdated;

    private Button bTransactions;
    private RelativeLayout overlayLayout;
    private TextView tOverlayText;
    private Button bOverlayButton;
    private Button bViewThisMyki;
    private Button bMykiSettings;


    private Button bChangeTitle;
    private Button bSaveTitle;

    private TextView tUpgradeId;

    /**
     * Used by onClick for the favourite, settings and switch-dialog actions, and left null if the
     * cast in onAttach fails.
     */
    MykiCardFragmentListener mCallback;
    private DaoSingleton mDao;
    private boolean mIsNFC;
    private int mIndex;
    private MykiCard mMykiCard;
    /**
     * Null until setShowSwitchMykiButton sets it, and setUiElements unboxes it.
     */
    private Boolean mShowSwitchMykiButton;

    // Container Activity must implement this interface
    public interface MykiCardFragmentListener {
        public void onFavouriteSelected(MykiCard mykiCard);
        public void onSettingsClickedListener(MykiCard mykiCard);
    }

    /**
     * Argument keys that MykiPagerAdapter uses when it builds this fragment, read back in
     * onCreateView.
     */
    public static final String INDEX = "index";
    public static final String MYKI_ID = "mykiId";
    public static final String IS_NFC = "isncf";


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that doesn't implement the callback interface is ignored
        try {
            mCallback = (MykiCardFragmentListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mDao =  DaoSingleton.getSingletonInstance(getActivity().getApplicationContext());

        Bundle args = getArguments();
        long mykiId = args.getLong(MYKI_ID);
        mIndex = args.getInt(INDEX);
        mIsNFC = args.getBoolean(IS_NFC);

        // The card is reloaded from the database by id, so the page shows the stored values rather
        // than an object handed in.
        mMykiCard = mDao.getMykiCardDao().load(mykiId);

        View rootView = inflater.inflate(R.layout.fragment_mykicard, container, false);

        rootView.findViewById(R.id.myki_title_edit).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter is consumed on both key down and key up so the field never receives it,
                // but the title is saved only on key down, once per press.
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        saveTitle();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Order matters here: the flag is computed and the views bound before setUiElements reads
        // either.
        setShowSwitchMykiButton();
        linkUiElements(rootView);
        setUiElements();

        return rootView;
    }

    private void linkUiElements(View rootView) {
        mykiLayout = (ScrollView) rootView.findViewById(R.id.myki_card_scroll);

        tTitle = (TextView) rootView.findViewById(R.id.myki_title);
        eTitle = (EditText) rootView.findViewById(R.id.myki_title_edit);

        bChangeTitle = (Button) rootView.findViewById(R.id.myki_title_change);
        bSaveTitle = (Button) rootView.findViewById(R.id.myki_title_save);


        tMykiId = (TextView) rootView.findViewById(R.id.myki_id_value);
        bFavourite = (ImageButton) rootView.findViewById(R.id.btn_fav);

        tBalance = (TextView) rootView.findViewById(R.id.balance_value);
        tInProgress = (TextView) rootView.findViewById(R.id.balance_in_progress_value);
        tActivePass = (TextView) rootView.findViewById(R.id.active_pass_value);
        tActivePassExpiry = (TextView) rootView.findViewById(R.id.active_pass_expiry);

        llPassNotYetActive = (LinearLayout) rootView.findViewById(R.id.pass_not_active_section);
        tNotActivePass = (TextView) rootView.findViewById(R.id.not_active_pass_value);
        tNotActivePassExpiry = (TextView) rootView.findViewById(R.id.not_active_pass_expiry);

        tAccountHolder = (TextView) rootView.findViewById(R.id.account_holder_value);
        tType = (TextView) rootView.findViewById(R.id.type_value);
        tStatus = (TextView) rootView.findViewById(R.id.status_value);
        tExpiry = (TextView) rootView.findViewById(R.id.expiry_value);
        tLastTrans = (TextView) rootView.findViewById(R.id.last_transaction_value);
        tLastUpdated = (TextView) rootView.findViewById(R.id.last_updated_value);
        bMykiSettings = (Button) rootView.findViewById(R.id.btn_myki_settings);

        bTransactions = (Button) rootView.findViewById(R.id.view_transactions_button);
        // The transactions button starts invisible, and its click only shows a Coming Soon toast.
        bTransactions.setVisibility(View.INVISIBLE);
        bTransactions.setOnClickListener(this);

        overlayLayout = (RelativeLayout) rootView.findViewById(R.id.upgrade_overlay);
        tOverlayText = (TextView) rootView.findViewById(R.id.upgrade_overlay_text);
        bOverlayButton = (Button) rootView.findViewById(R.id.btn_upgrade);
        bViewThisMyki = (Button) rootView.findViewById(R.id.btn_view_this_myki);

        tUpgradeId = (TextView) rootView.findViewById(R.id.myki_upgrade_id);

    }

    /**
     * Fills every view from mMykiCard, then overrides values in a fixed order. First comes the
     * blanking for a non-favourite card without upgrade, then the NFC blanking, and last the
     * hiding of favourite and settings on NFC pages. Running it again through update() resets the
     * title editor and reapplies the same rules.
     */
    private void setUiElements() {
        tTitle.setText(mMykiCard.getTitle());

        // Clearing and then appending loads the title into the editor. The editor and its save
        // button stay hidden until changeTitle.
        eTitle.setText("");
        eTitle.append(mMykiCard.getTitle());
        eTitle.setVisibility(View.INVISIBLE);
        bSaveTitle.setVisibility(View.INVISIBLE);

        eTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the field saves the title, so tapping elsewhere while editing commits
                // the text just as Enter or the save button do.
                if(!hasFocus) {
                    saveTitle();
                }
            }
        });

        tMykiId.setText(mMykiCard.getMykiId());
        tBalance.setText(mMykiCard.getBalance());

        if(mMykiCard.isTopUpInProgress()) {
            // The in-progress amount is put in front of a fixed top-up label, and the line is
            // removed from the layout when no top-up is pending.
            tInProgress.setText(mMykiCard.getInProgress() + " top up in progress");
            tInProgress.setVisibility(View.VISIBLE);
        } else {
            tInProgress.setVisibility(View.GONE);
        }

        String passName = mMykiCard.getPassName();
        // A card with no pass carries the default no-pass string as its name, which hides the
        // expiry line.
        if(passName.equals(getString(R.string.default_no_pass))) {
            tActivePassExpiry.setVisibility(View.GONE);
        } else {
            String expiryText =  "Valid to " + mMykiCard.getPassExpiryDateText();
            // A day count of -1 drops the suffix so only the date shows; a count of 12 gives, for
            // example, "Valid to <date> (12 days)".
            if (mMykiCard.getNumberOfDaysBeforePassExpiry() != -1) {
                expiryText += " (" + mMykiCard.getNumberOfDaysBeforePassExpiry() + " days)";
            }
            tActivePassExpiry.setText(expiryText);
            tActivePassExpiry.setVisibility(View.VISIBLE);
        }
        tActivePass.setText(passName);
        llPassNotYetActive.setVisibility(View.GONE);

        tAccountHolder.setText(mMykiCard.getAccountHolder());
        tType.setText(mMykiCard.getType());
        tStatus.setText(mMykiCard.getStatus());
        tExpiry.setText(mMykiCard.getExpiry());
        tLastTrans.setText(mMykiCard.getLastTransactionDate());
        tLastUpdated.setText(SharedPreferencesHandler.getLastUpdatedDate(getActivity()));

        // The star of a favourite card gets no click listener here. For any other card, a tap asks
        // the host through onFavouriteSelected to make it the favourite.
        if(mMykiCard.getIsFavourite()) {
            bFavourite.setImageResource(R.drawable.ic_action_important);
        } else {
            bFavourite.setImageResource(R.drawable.ic_action_not_important);
            bFavourite.setOnClickListener(this);
        }

        bChangeTitle.setOnClickListener(this);
        bSaveTitle.setOnClickListener(this);
        bOverlayButton.setOnClickListener(this);
        bMykiSettings.setOnClickListener(this);
        bViewThisMyki.setOnClickListener(this);

        // Without an upgrade only the favourite card shows its data; the others keep just their id
        // on the overlay and are greyed out.
        if(!Utility.isIsUpgraded(getActivity()) && !mMykiCard.getIsFavourite()) {
            // Empty ye old viewes

            tBalance.setText(getString(R.string.default_zero_balance));
            tActivePass.setText(getString(R.string.default_no_pass));
            tActivePassExpiry.setVisibility(View.GONE);
            tUpgradeId.setText("ID: " + mMykiCard.getMykiId());
            tAccountHolder.setText("-");
            tType.setText("-");
            tStatus.setText("-");
            tExpiry.setText("-");
            tLastTrans.setText("-");
            tLastUpdated.setText("-");

            // The View this myki button is offered only when setShowSwitchMykiButton found no
            // switch recorded earlier the same day.
            if(mShowSwitchMykiButton) {
                bViewThisMyki.setVisibility(View.VISIBLE);

            } else {
                bViewThisMyki.setVisibility(View.GONE);
            }

            showOverlay("Want to use multiple myki cards?");
        }

        // NFC reads are blanked the same way when not upgraded. If both conditions hold, this
        // overlay text replaces the earlier one and the switch button and id line are hidden.
        if(!Utility.isIsUpgraded(getActivity()) && mIsNFC) {
            // Empty ye old viewes
            tBalance.setText(getString(R.string.default_zero_balance));
            tActivePass.setText(getString(R.string.default_no_pass));
            tActivePassExpiry.setVisibility(View.GONE);

            tBalance.setText(getString(R.string.default_zero_balance));
            tActivePass.setText(getString(R.string.default_no_pass));
            tActivePassExpiry.setVisibility(View.GONE);
            tUpgradeId.setVisibility(View.GONE);
            bViewThisMyki.setVisibility(View.GONE);
            tAccountHolder.setText("-");
            tType.setText("-");
            tStatus.setText("-");
            tExpiry.setText("-");
            tLastTrans.setText("-");
            tLastUpdated.setText("-");
            showOverlay("Want to use NFC?");
        }

        // On NFC pages favouriting and settings are hidden whatever the upgrade state.
        if(mIsNFC) {
            bFavourite.setVisibility(View.INVISIBLE);
            bMykiSettings.setVisibility(View.GONE);
        }

    }

    public void update() {
        setUiElements();
    }

    /**
     * Disables every control inside the scroll view and shows the overlay with the given message.
     * The yes button of the switch dialog reverses both.
     */
    private void showOverlay (String overlayText){
        setEnabledControls(false, mykiLayout);
        tOverlayText.setText(overlayText);
        tOverlayText.setVisibility(View.VISIBLE);
        overlayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Walks the view tree depth first, setting the enabled state of each child, including nested
     * layouts and their own children.
     */
    private void setEnabledControls(boolean enable, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            if(child != null) {
                child.setEnabled(enable);
            }
            if (child instanceof ViewGroup){
                setEnabledControls(enable, (ViewGroup)child);
            }
        }
    }

    /**
     * Swaps the title label for the edit field and disables the favourite star until saveTitle
     * turns it back on.
     */
    private void changeTitle() {
        tTitle.setVisibility(View.INVISIBLE);
        bChangeTitle.setVisibility(View.INVISIBLE);
        bFavourite.setEnabled(false);

        eTitle.setVisibility(View.VISIBLE);
        bSaveTitle.setVisibility(View.VISIBLE);

        // SHOW_IMPLICIT marks the request as not made directly by the user, so the keyboard may
        // not appear.
        InputMethodManager inputMethodManager  = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(eTitle, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Saves whatever the field holds, including an empty string, to the card and the database. It
     * then swaps the label back, re-enables the star, closes the keyboard and shows a toast. It
     * runs from the save button, from Enter and on loss of focus.
     */
    public void saveTitle() {
        String newTitle = eTitle.getText().toString();
        mMykiCard.setTitle(newTitle);
        tTitle.setText(newTitle);

        mDao.getMykiCardDao().update(mMykiCard);
        eTitle.setVisibility(View.INVISIBLE);
        bSaveTitle.setVisibility(View.INVISIBLE);
        tTitle.setVisibility(View.VISIBLE);
        bChangeTitle.setVisibility(View.VISIBLE);
        bFavourite.setEnabled(true);

        Utility.closeKeyboard(getActivity(), eTitle.getWindowToken());
        Toast.makeText(getActivity(),getString(R.string.toast_save_title), Toast.LENGTH_LONG).show();
    }

    /**
     * Hides the switch button only when the last recorded switch is both under 24 hours old
     * (3600000 * 24 = 86,400,000 ms) and on the same day of the month as today. A switch at 23:00
     * checked at 01:00 the next day is 2 hours old but on a different day, so the button shows
     * again.
     */
    public void setShowSwitchMykiButton() {
        long lastSwitchDate = SharedPreferencesHandler.getSwitchedMykiDate(getActivity());

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(lastSwitchDate));
        int lastSwitchDay = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime(new Date());
        int todayDay = cal.get(Calendar.DAY_OF_MONTH);

        if(((System.currentTimeMillis() - lastSwitchDate) <= 3600000 * 24) && (lastSwitchDay == todayDay)) {
            mShowSwitchMykiButton = false;
        } else {
            mShowSwitchMykiButton = true;
        }
    }

    public void onClick(View v) {
        switch(v.getId()) {
            case  R.id.btn_fav:
                mCallback.onFavouriteSelected(mMykiCard);
                break;
            case R.id.myki_title_change:
                changeTitle();
                break;
            case  R.id.myki_title_save:
                saveTitle();
                break;
            case  R.id.btn_myki_settings:
                mCallback.onSettingsClickedListener(mMykiCard);
                break;
            case R.id.view_transactions_button:
                Toast.makeText(getActivity(), "Coming Soon", Toast.LENGTH_LONG).show();
                break;
            case R.id.btn_upgrade:
                Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_view_this_myki:
                // Explains the one-switch-per-day limit. Yes records today's switch, lifts the
                // overlay and asks the host to make this card the favourite; Upgrade opens
                // UpgradeActivity; No only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle("View his myki")
                        .setMessage("Switching myki is only available once a day on the free version. Upgrade now to view all at once!")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if(overlayLayout.getVisibility() == View.VISIBLE) {
                                    overlayLayout.setVisibility(View.GONE);
                                }
                                // Recording the date here makes setShowSwitchMykiButton hide the
                                // button for the rest of that day.
                                SharedPreferencesHandler.setSwitchedMykiDate(getActivity());
                                setEnabledControls(true, MykiCardFragment.this.mykiLayout);
                                mCallback.onFavouriteSelected(mMykiCard);
                            }
                        })
                        .setNeutralButton("Upgrade", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                break;
        }
    }
}
