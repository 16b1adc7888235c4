/*
 * Shows one stored myki card as a page. onCreateView reads the card id, index and NFC flag from
 * the arguments, loads the card through the shared DAO, binds the views and then fills them in
 * setUiElements, which update() reruns to refresh. On the free version, a card that is not the
 * favourite, or any card opened through NFC, has its details replaced by placeholders, and the
 * page is disabled under an upgrade overlay. The title can be edited in place and is written to
 * the DAO on Enter, on focus loss or from the save button. Favourite, settings and switch actions
 * go to the host activity through MykiCardFragmentListener.
 */
package com.veldezo.mykireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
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

import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.activity.UpgradeActivity;

import java.util.Calendar;
import java.util.Date;

/**
 * Registered as the click listener for the buttons bound in linkUiElements and setUiElements;
 * onClick dispatches on the view id.
 */
public class MykiCardFragment extends Fragment implements View.OnClickListener {

    /**
     * Receives favourite, settings and switch actions; onClick and the switch dialog call it
     * directly.
     */
    MykiCardFragmentListener mCallback;

    // Constants
    public static final String MYKI_ID = "mykiId";
    /**
     * Bundle keys for the arguments read in onCreateView: a long card id under MYKI_ID, an int
     * under INDEX and a boolean under IS_NFC.
     */
    public static final String INDEX = "index";
    public static final String IS_NFC = "isncf";

    // Member variables
    private int mIndex;
    /**
     * True for a page opened from an NFC read. It hides the favourite and settings controls and,
     * on the free version, blanks the details behind an overlay.
     */
    private boolean mIsNFC;
    private DaoSingleton mDao;
    /**
     * Set by setShowSwitchMykiButton before setUiElements reads it. It is a boxed Boolean, so
     * reading it while it is still null would throw on unboxing.
     */
    private Boolean mShowSwitchMykiButton;
    /**
     * Loaded once in onCreateView. Title edits change it in place and write it back through the
     * DAO, and the listener callbacks receive this same object.
     */
    private MykiCard mMykiCard;

    // Section for storing UI elements
    private ScrollView mykiLayout;
    private RelativeLayout overlayLayout;
    private TextView tOverlayText;
    private Button bOverlayButton;
    private TextView tActivePassExpiry;
    private TextView tNotActivePassExpiry;
    private TextView tInProgress;
    private LinearLayout llPassNotYetActive;
    private TextView tActivePass;
    private TextView tNotActivePass;
    private TextView tTitle;
    private Button bChangeTitle;
    private EditText eTitle;
    private Button bSaveTitle;
    private TextView tMykiId;
    private ImageButton bFavourite;
    private TextView tBalance;
    private TextView tAccountHolder;
    private TextView tType;
    private TextView tStatus;
    private TextView tExpiry;
    private TextView tLastTrans;
    private TextView tLastUpdated;
    private Button bMykiSettings;
    /**
     * Made visible only for free users on a non-favourite card, and only when the daily switch
     * limit allows it.
     */
    private Button bViewThisMyki;
    private Button bTransactions;

    /*
     * UI elements for free version not watching this card
     */
    private TextView tUpgradeId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Use the container activity as the callback if it implements the
        // callback interface; otherwise the callback stays unset
        try {
            mCallback = (MykiCardFragmentListener) activity;
        } catch (ClassCastException e) {
        }
    }

    /**
     * The order matters. The arguments must be read and the card loaded before any view is filled,
     * setShowSwitchMykiButton must run before setUiElements reads its flag, and linkUiElements
     * must bind the fields first, or setUiElements would dereference null views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Initialise the Dao
        mDao = DaoSingleton.getSingletonInstance(getActivity()
                .getApplicationContext());

        // Load the myki for this fragment
        Bundle args = getArguments();
        long mykiId = args.getLong(MYKI_ID);
        mIndex = args.getInt(INDEX);
        mIsNFC = args.getBoolean(IS_NFC);
        // Loads by the primary key from the arguments; setUiElements calls methods on the result
        // directly, so the id must exist in the DAO.
        mMykiCard = mDao.getMykiCardDao().load(mykiId);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mykicard, container,
                false);

        // Pressing Enter in the title box saves the title. The listener is attached straight to
        // the found view because linkUiElements has not run yet.
        rootView
                .findViewById(R.id.myki_title_edit)
                .setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {

                            // Only the key-down event saves, so one press of Enter triggers one
                            // save rather than one per down and up event.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                saveTitle();
                            }
                            // Both the down and up events for Enter are reported as handled, so
                            // the EditText does not act on the key itself; other keys return false
                            // and pass through.
                            handled = true;
                        }
                        return handled;
                    }
                });

        setShowSwitchMykiButton();

        linkUiElements(rootView);

        setUiElements();

        return rootView;
    }

    /**
     * Binds each field to its view in the inflated layout; this must run before setUiElements or
     * showOverlay, which use these fields.
     */
    private void linkUiElements(View rootView) {
        // Link all the UI elements
        mykiLayout = ((ScrollView) rootView
                .findViewById(R.id.myki_card_scroll));
        tTitle = (TextView) rootView.findViewById(
                R.id.myki_title);
        eTitle = (EditText) rootView
                .findViewById(R.id.myki_title_edit);
        bChangeTitle = (Button) rootView.findViewById(
                R.id.myki_title_change);
        bSaveTitle = (Button) rootView
                .findViewById(R.id.myki_title_save);
        tMykiId = (TextView) rootView.findViewById(R.id.myki_id_value);
        bFavourite = (ImageButton) rootView
                .findViewById(R.id.btn_fav);
        tBalance = (TextView) rootView.findViewById(R.id.balance_value);
        tInProgress = (TextView) rootView
                .findViewById(R.id.balance_in_progress_value);
        tActivePass = (TextView) rootView
                .findViewById(R.id.active_pass_value);
        tActivePassExpiry = (TextView) rootView
                .findViewById(
                        R.id.active_pass_expiry);
        llPassNotYetActive = (LinearLayout) rootView
                .findViewById(R.id.pass_not_active_section);
        tNotActivePass = (TextView) rootView
                .findViewById(R.id.not_active_pass_value);
        tNotActivePassExpiry = (TextView) rootView.findViewById(
                R.id.not_active_pass_expiry);
        tAccountHolder = (TextView) rootView
                .findViewById(R.id.account_holder_value);
        tType = (TextView) rootView
                .findViewById(
                        R.id.type_value);
        tStatus = (TextView) rootView
                .findViewById(R.id.status_value);
        tExpiry = (TextView) rootView
                .findViewById(R.id.expiry_value);
        tLastTrans = (TextView) rootView.findViewById(
                R.id.last_transaction_value);
        tLastUpdated = (TextView) rootView.findViewById(
                R.id.last_updated_value);
        bMykiSettings = (Button) rootView.findViewById(
                R.id.btn_myki_settings);
        bTransactions = (Button) rootView
                .findViewById(R.id.view_transactions_button);
        // The transactions button starts invisible, and its click only shows a toast.
        bTransactions.setVisibility(View.INVISIBLE);
        bTransactions.setOnClickListener(this);

        overlayLayout = (RelativeLayout) rootView.findViewById(
                R.id.upgrade_overlay);
        tOverlayText = (TextView) rootView.findViewById(
                R.id.upgrade_overlay_text);
        bOverlayButton = (Button) rootView
                .findViewById(R.id.btn_upgrade);

        // UI Elements for free users
        bViewThisMyki = (Button) rootView
                .findViewById(R.id.btn_view_this_myki);
        tUpgradeId = (TextView) rootView.findViewById(R.id.myki_upgrade_id);
    }

    /**
     * Fills every view from mMykiCard, then applies the free-version and NFC restrictions on top,
     * so later blocks overwrite values set earlier. Because update() reruns this method, it also
     * resets the title editor to the stored title and registers the listeners again.
     */
    private void setUiElements() {
        // Title
        tTitle.setText(mMykiCard.getTitle());
        eTitle.setText("");
        eTitle.append(mMykiCard.getTitle());
        eTitle.setVisibility(View.INVISIBLE);
        bSaveTitle.setVisibility(View.INVISIBLE);
        // Leaving the title box also saves, so a title is stored even when the user taps elsewhere
        // instead of pressing Enter or save.
        eTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveTitle();
                }
            }
        });

        // Detailed info
        tMykiId.setText(mMykiCard.getMykiId());
        tBalance.setText(mMykiCard.getBalance());
        // For example, with getInProgress() giving "$5" the line reads "$5 top up in progress";
        // without a top-up the line is removed from the layout.
        if (mMykiCard.isTopUpInProgress()) {
            tInProgress.setText(mMykiCard.getInProgress()
                    + " top up in progress");
            tInProgress.setVisibility(View.VISIBLE);
        } else {
            tInProgress.setVisibility(View.GONE);
        }
        // A pass name equal to default_no_pass hides the expiry line. Any other name shows it.
        String passName = mMykiCard.getPassName();
        if (passName.equals(this.getString(R.string.default_no_pass))) {
            tActivePassExpiry.setVisibility(View.GONE);
        } else {
            // For example, a pass with 12 days left reads "Valid to <expiry text> (12 days)".
            tActivePassExpiry.setText("Valid to "
                    + mMykiCard.getPassExpiryDateText() + " ("
                    + mMykiCard.getNumberOfDaysBeforePassExpiry() + " days)");
            tActivePassExpiry.setVisibility(View.VISIBLE);
        }
        tActivePass.setText(passName);
        llPassNotYetActive.setVisibility(View.GONE);

        tAccountHolder.setText(mMykiCard.getAccountHolder());
        tType.setText(mMykiCard.getType());
        tStatus.setText(mMykiCard.getStatus());
        tExpiry.setText(mMykiCard.getExpiry());
        tLastTrans.setText(mMykiCard.getLastTransactionDate());
        tLastUpdated.setText(SharedPreferencesHandler
                .getLastUpdatedDate(getActivity()));

        // On click listeners
        if (mMykiCard.getIsFavourite()) {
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

        // Populate details not linked to this user
        if (!Utility.isIsUpgraded(getActivity())
                && !mMykiCard.getIsFavourite()) {
            tBalance.setText(this.getString(R.string.default_zero_balance));
            tActivePass
                    .setText(this.getString(R.string.default_no_pass));
            tActivePassExpiry.setVisibility(View.GONE);
            tUpgradeId.setText("ID: " + mMykiCard.getMykiId());
            tAccountHolder.setText("-");
            tType.setText("-");
            tStatus.setText("-");
            tExpiry.setText("-");
            tLastTrans.setText("-");
            tLastUpdated.setText("-");

            if (mShowSwitchMykiButton) {
                bViewThisMyki.setVisibility(View.VISIBLE);
            } else {
                bViewThisMyki.setVisibility(View.GONE);
            }
            showOverlay("Want to use multiple myki cards?");
        }

        // Free version, NFC read: the same blanking as above, but the upgrade id and switch button
        // are hidden and the overlay asks about NFC. When both conditions hold, this block runs
        // last, so its overlay text and hidden switch button win.
        if (!Utility.isIsUpgraded(getActivity()) && mIsNFC) {
            tBalance.setText(this.getString(R.string.default_zero_balance));
            tActivePass
                    .setText(this.getString(R.string.default_no_pass));
            tActivePassExpiry.setVisibility(View.GONE);

            tBalance.setText(this.getString(R.string.default_zero_balance));
            tActivePass
                    .setText(this.getString(R.string.default_no_pass));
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

        // Applies on every version: an NFC card cannot be made favourite or opened in settings
        // from this page.
        if (mIsNFC) {
            bFavourite.setVisibility(View.INVISIBLE);
            bMykiSettings.setVisibility(View.GONE);
        }
    }


    /**
     * Refreshes the page with the current myki data
     */
    public void update() {
        // Reruns the whole fill, including the free-version overlay checks, against the same
        // mMykiCard object; it does not reload the card from the DAO.
        setUiElements();
    }

    /**
     * This method shows a button over the myki page stating a particular
     * objective and allowing the user to click a button to achieve that
     * objective
     *
     * @param overlayText The objective the button is to achieve
     */
    private void showOverlay(String overlayText) {

        // Disables every control in the card's scroll view, recursively, so nothing behind the
        // overlay reacts. The switch dialog's confirm button reverses this with
        // setEnabledControls(true, ...).
        setEnabledControls(false, this.mykiLayout);

        tOverlayText.setText(overlayText);
        tOverlayText.setVisibility(View.VISIBLE);
        overlayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Depth-first walk: each child is enabled or disabled, and child groups are descended into, so
     * nested layouts are covered at any depth.
     */
    private void setEnabledControls(boolean enable, ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child != null) {
                child.setEnabled(enable);
            }
            if (child instanceof ViewGroup) {
                setEnabledControls(enable, (ViewGroup) child);
            }
        }
    }

    /**
     * This method sets on the TextView a edit box allowing the user to change
     * the Title of the myki
     */
    private void changeTitle() {
        // Swaps the title label and its change button for the edit box and save button. The
        // favourite button stays disabled until saveTitle enables it again.
        tTitle.setVisibility(View.INVISIBLE);
        bChangeTitle.setVisibility(View.INVISIBLE);
        bFavourite.setEnabled(false);
        eTitle.setVisibility(View.VISIBLE);
        bSaveTitle.setVisibility(View.VISIBLE);

        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(eTitle, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Stores the edit box text as the new title, including an empty string, writes the card
     * through the DAO, restores the label view and hides the keyboard. It runs on Enter, on focus
     * loss and from the save button, and every call writes and shows a toast.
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

        Toast.makeText(getActivity(), getString(R.string.toast_save_title),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Decides whether the once-a-day switch is offered. It is blocked only when the stored switch
     * time is at most 24 hours (86400000 ms) ago and falls on the same day of the month as now.
     * For example, a switch at 07:00 blocks until midnight, while a switch at 23:00 on the 5th
     * allows another at 01:00 on the 6th, only two hours later.
     */
    public void setShowSwitchMykiButton() {

        long lastSwitchDate = SharedPreferencesHandler
                .getSwitchedMykiDate(getActivity());
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(lastSwitchDate));
        // The 24-hour window in the check below keeps this day-of-month comparison from matching
        // the same date in a different month.
        int lastSwitchDay = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime(new Date());
        int todayDay = cal.get(Calendar.DAY_OF_MONTH);

        // Hide the button (limit hit) if the last switch was within one day
        // and on the same day of the month
        if (System.currentTimeMillis() - lastSwitchDate <= 86400000
                && (lastSwitchDay == todayDay)) {
            // Within limitation period dont show switch option
            mShowSwitchMykiButton = false;
        } else {
            // Outside of period allow switch
            mShowSwitchMykiButton = true;
        }
    }

    /**
     * Dispatches on the clicked view's id; the favourite and settings cases hand the card to the
     * host activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fav:
                mCallback.onFavouriteSelected(mMykiCard);
                break;
            case R.id.myki_title_change:
                changeTitle();
                break;
            case R.id.myki_title_save:
                saveTitle();
                break;
            case R.id.btn_myki_settings:
                mCallback.onSettingsClickedListener(mMykiCard);
                break;
            case R.id.view_transactions_button:
                Toast.makeText(getActivity(), "Coming Soon", Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.btn_upgrade:

                Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_view_this_myki:

                // Confirming the switch hides the overlay, stores now as the last switch time
                // (read by setShowSwitchMykiButton), enables the page again and asks the host to
                // make this card the favourite. The neutral button opens the upgrade screen, and
                // the negative one only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle("View his myki")
                        .setMessage(
                                "Switching myki is only available once a day on the free version. Upgrade now to view all at once!")
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (overlayLayout.getVisibility() == View.VISIBLE) {
                                            overlayLayout.setVisibility(View.GONE);
                                        }

                                        // Set the last switch date
                                        SharedPreferencesHandler
                                                .setSwitchedMykiDate(getActivity());

                                        MykiCardFragment.this.setEnabledControls(true, mykiLayout);
                                        mCallback.onFavouriteSelected(mMykiCard);
                                    }
                                })
                        .setNeutralButton("Upgrade",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent(
                                                getActivity(),
                                                UpgradeActivity.class);
                                        startActivity(intent);
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Do nothing
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();


                break;
        }
    }

    /**
     * Implemented by the host activity. onFavouriteSelected receives the card from the favourite
     * button and from a confirmed switch, and onSettingsClickedListener receives it from the
     * settings button.
     */
    public interface MykiCardFragmentListener {
        public void onFavouriteSelected(MykiCard mykiCard);

        public void onSettingsClickedListener(MykiCard mykiCard);
    }

}
