/*
 * Lets the user manage the settings of one stored card. onCreateView loads the card by the id in
 * its arguments, binds the views, registers this fragment as the click listener and fills the
 * form. The NFC link section appears only when the card has a non-empty NFC id, and the link can
 * be removed after a confirmation. For free users the notification inputs are disabled and an
 * upgrade button takes the place of save. Save and back both return to the card page through the
 * host activity.
 */
package com.veldezo.mykireader;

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

import com.veldezo.mykireader.gen.MykiCard;
import com.veldezo.mykireader.activity.UpgradeActivity;

public class MykiCardSettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key for the long card id read in onCreateView.
     */
    public static final String MYKI_ID = "mykiId";
    private DaoSingleton mDao;
    /**
     * Loaded once per view creation; the delete and save actions edit this object and then call
     * its update().
     */
    private MykiCard mMykiCard;

    // UI Elements
    private Button bDeleteLink;
    private LinearLayout lNfcSettings;
    private TextView tNfcId;
    private EditText eLowBalance;
    private EditText ePassExpiryDays;
    private Switch sLowBalanceSwitch;
    private Switch sPassExpirySwitch;
    private TextView tLowBalanceTitle;
    private TextView tLowBalanceDollar;
    private TextView tPassExpiryTitle;
    private TextView tUpgradeText;
    private Button bUpgradeButton;
    private Button bSave;
    private Button bBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Intialise the DAO
        mDao = DaoSingleton.getSingletonInstance(getActivity()
                .getApplicationContext());

        // Load the myki data for this fragment
        Bundle args = getArguments();
        long mykiId = args.getLong(MYKI_ID);
        mMykiCard = mDao.getMykiCardDao().load(mykiId);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mykicard_settings,
                container, false);

        // Binding must come before registering listeners and filling, because both use the bound
        // fields. setUiElements reads the upgrade state again each time the view is created.
        linkUiElements(rootView);
        setOnClickListeners();
        setUiElements();

        return rootView;
    }

    private void linkUiElements(View rootView) {

        lNfcSettings = (LinearLayout) rootView
                .findViewById(R.id.nfc_settings);
        tNfcId = (TextView) rootView
                .findViewById(R.id.nfc_id);
        bDeleteLink = (Button) rootView
                .findViewById(R.id.delete_nfc_link);
        eLowBalance = (EditText) rootView
                .findViewById(R.id.low_balance);
        ePassExpiryDays = (EditText) rootView
                .findViewById(R.id.pass_expiry_days);
        sLowBalanceSwitch = (Switch) rootView
                .findViewById(R.id.low_balance_switch);
        sPassExpirySwitch = (Switch) rootView
                .findViewById(R.id.pass_expiry_switch);
        tLowBalanceTitle = (TextView) rootView
                .findViewById(R.id.low_balance_title);
        tLowBalanceDollar = (TextView) rootView
                .findViewById(R.id.low_balance_dollar);
        tPassExpiryTitle = (TextView) rootView
                .findViewById(R.id.pass_expiry_title);
        tUpgradeText = (TextView) rootView
                .findViewById(R.id.notifications_upgrade_text);
        bUpgradeButton = (Button) rootView
                .findViewById(R.id.notifications_upgrade_button);
        bSave = (Button) rootView
                .findViewById(R.id.settings_save_button);
        bBack = (Button) rootView
                .findViewById(R.id.settings_back_button);

    }

    private void setOnClickListeners() {
        bSave.setOnClickListener(this);
        bBack.setOnClickListener(this);
        bUpgradeButton.setOnClickListener(this);
        bDeleteLink.setOnClickListener(this);

    }

    /**
     * A null or empty NFC id hides the whole NFC section, so the delete button can be reached only
     * for a linked card.
     */
    private void setUiElements() {
        // Set ID text
        if (mMykiCard.getNfcId() != null
                && !mMykiCard.getNfcId().isEmpty()) {
            tNfcId.setText("Linked to " + mMykiCard.getNfcId());
        } else {
            lNfcSettings.setVisibility(View.GONE);
        }

        // Notification settings are only editable on the upgraded version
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
            // Free users lose the save button, so notification settings can be stored only on the
            // upgraded version; back stays visible on both versions.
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

        // The stored values fill the form on both versions, so free users see their thresholds
        // without being able to edit them. The numbers pass through text here, and saving parses
        // them back.
        eLowBalance.setText(String.valueOf(mMykiCard.getLowBalanceThreshold()));
        ePassExpiryDays.setText(String.valueOf(mMykiCard
                .getPassExpiryThreshold()));
        sLowBalanceSwitch.setChecked(mMykiCard.getNotifyOnLowBalance());
        sPassExpirySwitch.setChecked(mMykiCard.getNotifyOnPassExpiry());
    }

    @Override
    public void onClick(View view) {
        // The back case, which a successful save also reaches by falling through, casts the host
        // to MykiCardsActivity, so any other host activity would throw ClassCastException there.
        switch (view.getId()) {
            // Delete link
            case R.id.delete_nfc_link: {
                // One listener serves both dialog buttons and dispatches on which; only the
                // positive button changes data.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Delete
                                mMykiCard.setNfcId(null);
                                mMykiCard.update();

                                lNfcSettings.setVisibility(View.GONE);

                                Toast.makeText(getActivity(),
                                        getString(R.string.toast_delete_nfc_link), Toast.LENGTH_LONG).show();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked

                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setMessage("Are you sure?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
                break;
            }

            // Opens the upgrade screen on top of this one; the settings page is not closed.
            case R.id.notifications_upgrade_button: {

                Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                startActivity(intent);

                break;
            }
            // parseInt throws NumberFormatException on empty or non-numeric text such as "" or
            // "5.5", while "07" gives 7. The notify flags are set on the card before parsing, so a
            // rejected value leaves them changed in memory but not stored, and the page does not
            // flip.
            case R.id.settings_save_button: {
                mMykiCard.setNotifyOnLowBalance(sLowBalanceSwitch.isChecked());
                mMykiCard.setNotifyOnPassExpiry(sPassExpirySwitch.isChecked());
                try {
                    mMykiCard.setLowBalanceThreshold(Integer
                            .parseInt(eLowBalance.getText().toString()));
                    mMykiCard.setPassExpiryThreshold(Integer
                            .parseInt(ePassExpiryDays.getText().toString()));
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), getString(R.string.toast_whole_numbers),
                            Toast.LENGTH_LONG).show();
                    break;
                }
                // Reached only when both thresholds parsed, so the flags and thresholds are
                // written together in one update.
                mMykiCard.update();
                Toast.makeText(getActivity(), getString(R.string.toast_save_title),
                        Toast.LENGTH_LONG).show();
            }
            // Saving also flips back to the card

            case R.id.settings_back_button: {
                ((MykiCardsActivity) getActivity()).flipCard(0L);
            }
        }

    }
}
