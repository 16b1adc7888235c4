/*
 * If a logged-in user id is stored, the entry screen hides its form and opens the cards screen for
 * a result straight away. Otherwise the login button sends the typed name and password as a new
 * User, with a result receiver, to MykiUpdateService. A successful result opens the cards screen,
 * and a failure toasts the service's reason and leaves the form as it was. When the cards screen
 * finishes with RESULT_OK, the password is cleared and the form shown again.
 */
package com.veldezo.mykireader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.veldezo.mykireader.R;
import com.veldezo.mykireader.gen.User;
import com.veldezo.mykireader.receiver.MykiUpdateServiceResultReceiver;
import com.veldezo.mykireader.service.MykiUpdateService;
import com.veldezo.mykireader.utility.SharedPreferencesHandler;

/**
 * The app's start. A logged-in user goes straight to the cards screen; anyone else logs in here,
 * and MykiUpdateService checks the account against the card service.
 */
public class LoginActivity extends Activity implements View.OnClickListener, MykiUpdateServiceResultReceiver.Listener {

    private static final int CARDS_REQUEST_CODE = 1;

    private View mLoginForm;
    private EditText eUsername;
    private EditText ePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mLoginForm = findViewById(R.id.login_form);
        eUsername = (EditText) findViewById(R.id.login_username);
        ePassword = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(this);

        // -1 means no user is logged in; tests check for this same value after failed logins and
        // after logout.
        if (SharedPreferencesHandler.getLoggedInUserId(this) != -1) {
            showCards();
        }
    }

    private void showCards() {
        // INVISIBLE rather than GONE, and shown again only by onActivityResult, so the screen
        // under the cards screen carries no form.
        mLoginForm.setVisibility(View.INVISIBLE);
        startActivityForResult(new Intent(this, MykiCardsActivity.class), CARDS_REQUEST_CODE);
    }

    @Override
    public void onClick(View view) {
        MykiUpdateServiceResultReceiver receiver = new MykiUpdateServiceResultReceiver(new Handler());
        receiver.setListener(this);

        Intent intent = new Intent(this, MykiUpdateService.class);
        // The id is null because this User only carries the typed name and password to the
        // service.
        intent.putExtra(MykiUpdateService.USER, new User(null, eUsername.getText().toString(), ePassword.getText().toString()));
        intent.putExtra(MykiUpdateService.MYKI_UPDATE_SERVICE_RECEIVER, receiver);
        startService(intent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode == MykiUpdateService.RESULT_OK) {
            showCards();
        } else {
            Toast.makeText(this, resultData.getString(MykiUpdateService.ERROR_RESULT_REASON), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cards screen finishes with RESULT_OK when the user has logged out.
        if (requestCode == CARDS_REQUEST_CODE && resultCode == RESULT_OK) {
            ePassword.setText("");
            mLoginForm.setVisibility(View.VISIBLE);
        }
    }
}
