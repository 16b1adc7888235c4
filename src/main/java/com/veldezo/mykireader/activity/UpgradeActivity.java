/*
 * Hosts UpgradeFragment as the whole content, adding it only on first creation because the
 * fragment manager restores it after a recreation.
 */
package com.veldezo.mykireader.activity;

import android.app.Activity;
import android.os.Bundle;

import com.veldezo.mykireader.fragment.UpgradeFragment;

public class UpgradeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new UpgradeFragment()).commit();
        }
    }
}
