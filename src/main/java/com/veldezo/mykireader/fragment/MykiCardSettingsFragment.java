/*
 * Shows and edits the notification settings of one card, loaded through the DAO by the id in the
 * arguments. onCreateView binds the views, wires the buttons and fills them from the card. Without
 * an upgrade the fields are disabled, the save button is removed and an upgrade prompt is shown.
 * Saving copies the switches and parsed thresholds onto the card, persists it and returns through
 * the host activity's flipCard. The NFC link can be removed after a confirmation dialog.
 */
package com.veldezo.mykireader.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.veldezo.mykireader.DaoSingleton;
import com.veldezo.mykireader.R;
import com.veldezo.mykireader.activity.MykiCardsActivity;
import com.veldezo.mykireader.activity.UpgradeActivity;
import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.utility.Utility;

public class MykiCardSettingsFragment extends Fragment implements View.OnClickListener {

    private EditText eLowBalance;
    private EditText ePassExpiryDays;
    private Switch sLowBalanceSwitch;
    private Switch sPassExpirySwitch;
    private Button bSave;
    private TextView tLowBalanceTitle;
    private TextView tLowBalanceDollar;
    private TextView tPassExpiryTitle;
    private TextView tUpgradeText;
    private Button bUpgradeButton;
    private Button bBack;

    private MykiCard mMykiCard;
    private DaoSingleton mDao;
    private LinearLayout lNfcSettings;
    private TextView tNfcId;
    private Button bDeleteLink;

    /**
     * Argument key read in onCreateView, holding the same string as MykiCardFragment.MYKI_ID.
     */
    public static final String MYKI_ID = "mykiId";

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mDao =  DaoSingleton.getSingletonInstance(getActivity().getApplicationContext());

        Bundle args = getArguments();
        long mykiId = args.getLong(MYKI_ID);

        mMykiCard = mDao.getMykiCardDao().load(mykiId);

        View rootView = inflater.inflate(R.layout.fragment_mykicard_settings, container, false);

        linkUiElements(rootView);
        setOnClickListeners();
        setUiElements();

        return rootView;
    }

    private void linkUiElements(View rootView) {
        lNfcSettings = (LinearLayout) rootView.findViewById(R.id.nfc_settings);
        tNfcId = (TextView) rootView.findViewById(R.id.nfc_id);
        bDeleteLink = (Button) rootView.findViewById(R.id.delete_nfc_link);
        eLowBalance = (EditText) rootView.findViewById(R.id.low_balance);
        ePassExpiryDays = (EditText) rootView.findViewById(R.id.pass_expiry_days);
        sLowBalanceSwitch = (Switch) rootView.findViewById(R.id.low_balance_switch);
        sPassExpirySwitch = (Switch) rootView.findViewById(R.id.pass_expiry_switch);
        tLowBalanceTitle = (TextView) rootView.findViewById(R.id.low_balance_title);
        tLowBalanceDollar = (TextView) rootView.findViewById(R.id.low_balance_dollar);
        tPassExpiryTitle = (TextView) rootView.findViewById(R.id.pass_expiry_title);
        tUpgradeText = (TextView) rootView.findViewById(R.id.notifications_upgrade_text);
        bUpgradeButton = (Button) rootView.findViewById(R.id.notifications_upgrade_button);
        bSave = (Button) rootView.findViewById(R.id.settings_save_button);
        bBack = (Button) rootView.findViewById(R.id.settings_back_button);
    }

    /**
     * All four buttons share this fragment's onClick, which dispatches on the view id.
     */
    private void setOnClickListeners() {
        bSave.setOnClickListener(this);
        bBack.setOnClickListener(this);
        bUpgradeButton.setOnClickListener(this);
        bDeleteLink.setOnClickListener(this);
    }

    private void setUiElements () {

        // A null or empty NFC id hides the whole link section; otherwise the layout's own
        // visibility applies.
        if(mMykiCard.getNfcId() == null || mMykiCard.getNfcId().isEmpty()){
            lNfcSettings.setVisibility(View.GONE);
        } else {
            tNfcId.setText("Linked to " + mMykiCard.getNfcId());
        }

        // The upgrade check switches between disabled fields with an upgrade prompt and editable
        // fields with a save button. The back button is visible in both cases.
        if (!Utility.isIsUpgraded(getActivity())) {
            eLowBalance.setEnabled(false);
            ePassExpiryDays.setEnabled(false);
            sLowBalanceSwitch.setEnabled(false);
            sPassExpirySwitch.setEnabled(false);
            tLowBalanceTitle.setEnabled(false);
            tLowBalanceDollar.setEnabled(false);
            tPassExpiryTitle.setEnabled(false);
            tUpgradeText.setVisibility(View.VISIBLE);
            bUpgradeButton.setVisibility(View.VISIBLE);
            bSave.setVisibility(View.GONE);
            bBack.setVisibility(View.VISIBLE);
        } else {
            eLowBalance.setEnabled(true);
            ePassExpiryDays.setEnabled(true);
            sLowBalanceSwitch.setEnabled(true);
            sPassExpirySwitch.setEnabled(true);
            tLowBalanceTitle.setEnabled(true);
            tLowBalanceDollar.setEnabled(true);
            tPassExpiryTitle.setEnabled(true);
            tUpgradeText.setVisibility(View.GONE);
            bUpgradeButton.setVisibility(View.GONE);
            bSave.setVisibility(View.VISIBLE);
            bBack.setVisibility(View.VISIBLE);
        }

        // Stored values are filled in for both states, so a user without the upgrade still sees
        // the current thresholds and switches.
        eLowBalance.setText(String.valueOf(mMykiCard.getLowBalanceThreshold()));
        ePassExpiryDays.setText(String.valueOf(mMykiCard.getPassExpiryThreshold()));
        sLowBalanceSwitch.setChecked(mMykiCard.getNotifyOnLowBalance());
        sPassExpirySwitch.setChecked(mMykiCard.getNotifyOnPassExpiry());

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.settings_save_button:
                // The switches are copied onto the card before the numbers are parsed. If parsing
                // fails, the in-memory card keeps the new switch values and any threshold parsed
                // before the failure, but update() is not called.
                mMykiCard.setNotifyOnLowBalance(sLowBalanceSwitch.isChecked());
                mMykiCard.setNotifyOnPassExpiry(sPassExpirySwitch.isChecked());
                // Integer.parseInt accepts only whole numbers. Empty text or a value such as
                // "5.50" is rejected with a toast, and the page stays open without saving.
                try {
                    mMykiCard.setLowBalanceThreshold(Integer.parseInt(eLowBalance.getText().toString()));
                    mMykiCard.setPassExpiryThreshold(Integer.parseInt(ePassExpiryDays.getText().toString()));
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), getString(R.string.toast_whole_numbers), Toast.LENGTH_LONG).show();
                    break;
                }
                // Persists through the card's own update(), unlike the DAO call that
                // MykiCardFragment uses.
                mMykiCard.update();
                Toast.makeText(getActivity(),getString(R.string.toast_save_title), Toast.LENGTH_LONG).show();
                // After saving, go back as well
            case R.id.settings_back_button:
                // Both the save path and the back button end with flipCard(0L) on the host, which
                // must be a MykiCardsActivity for the cast to succeed.
                MykiCardsActivity activity = (MykiCardsActivity) getActivity();
                activity.flipCard(0L);
                break;
            case R.id.notifications_upgrade_button:
                Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                startActivity(intent);
                break;
            case R.id.delete_nfc_link:
                // One listener serves both buttons. Only the positive button clears the NFC id,
                // saves the card and hides the section at once; No falls to the default case and
                // does nothing.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                mMykiCard.setNfcId(null);
                                mMykiCard.update();
                                lNfcSettings.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), getString(R.string.toast_delete_nfc_link), Toast.LENGTH_LONG).show();
                                break;
                            default:
                                break;
                        }
                    }
                };
                // The dialog is built and shown at once, and the deletion runs later, only when
                // Yes is tapped.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
                break;
        }
    }



}
