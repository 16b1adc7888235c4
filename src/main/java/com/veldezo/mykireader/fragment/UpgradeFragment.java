package com.veldezo.mykireader.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.veldezo.mykireader.R;
import com.veldezo.mykireader.utility.IabHelper;
import com.veldezo.mykireader.utility.IabResult;
import com.veldezo.mykireader.utility.Purchase;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;
import com.veldezo.mykireader.utility.Utility;

/**
 * Allows the user to purchase the upgrade.
 *
 */
public class UpgradeFragment extends Fragment implements View.OnClickListener {

    private IabHelper iabHelper;
    private boolean mBillingServiceReady;


    public UpgradeFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_upgrade, container, false);

        Button bUpgrade = (Button) rootView.findViewById(R.id.btn_upgrade);
        bUpgrade.setOnClickListener(this);

        initialiseBilling();

        return rootView;
    }


    private void initialiseBilling() {
        if (iabHelper == null) {
            // Create the helper, passing it our context and the public key to verify signatures with
            iabHelper = new IabHelper(getActivity(), Utility.getApplicationKey());

            // Start setup. This is asynchronous and the specified listener will be called once setup completes.
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {

                    // Have we been disposed of in the meantime? If so, quit.
                    if (iabHelper == null) return;

                    // IAB is fully set up.
                    if (result.isSuccess()) {
                        mBillingServiceReady = true;
                    }

                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_upgrade:
                if (!mBillingServiceReady) {
                    // billing service not available, therefore upgrade not possible
                    Toast.makeText(getActivity(), "Purchase requires Google Play Store (billing) on your Android.", Toast.LENGTH_LONG)
                            .show();
                    break;
                }

                if (iabHelper != null) iabHelper.flagEndAsync();
                    iabHelper.launchPurchaseFlow(getActivity(),
                        Utility.getUpgradeSKU(),
                        10,
                        mPurchaseFinishedListener,
                        "");
                break;
            default:
                break;
        }
    }


    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) return;
            // -1005: the user cancelled the purchase
            if (result.getResponse() == -1005) return;

            if (result.isSuccess()) {
                if (purchase.getSku().equals(Utility.getUpgradeSKU())) {
                    // The upgrade has been purchased
                    Toast.makeText(getActivity(), "Thank you for upgrading!", Toast.LENGTH_LONG)
                            .show();

                    Utility.setIsUpgraded(true);
                    SharedPreferencesHandler.setUniqueId(getActivity(), 10L);

                }
            }
        }
    };

}
