/*
 * Runs the app from the console and prints what a person would see. It builds LoginActivity from
 * the intent that the launcher category resolves to. Given -Dusername and -Dpassword, it logs in,
 * opens the cards screen and runs any alarm that is already due. It then prints the visible screen
 * as text to standard output. Error output is discarded so the printout stays readable, and the
 * card service process is started by AppTestBase's @Before.
 */
package com.veldezo.mykireader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.veldezo.mykireader.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The README's start, no test: opens LoginActivity as the launcher would, with the card service
 * stand-in running, and prints what the screen shows. Given -Dusername and -Dpassword it types them
 * into the form, logs in and prints the cards screen.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        PrintStream out = System.out;
        // Framework logging on stderr is dropped; the report goes to the stdout saved above.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // If no launcher activity resolves, resolveActivity returns null and this line fails with
        // a NullPointerException.
        launch.setComponent(app.getPackageManager().resolveActivity(launch, 0).activityInfo.getComponentName());
        Activity screen = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        String username = System.getProperty("username");
        if (username != null) {
            ((EditText) screen.findViewById(R.id.login_username)).setText(username);
            ((EditText) screen.findViewById(R.id.login_password)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.login_button).performClick();
            // An effectively final copy for the lambda, since screen is reassigned below.
            Activity login = screen;
            // Stops at the first sign of either outcome: a toast for a failed login, or a cards
            // screen started for a result on success.
            serveUntil(() -> ShadowToast.getLatestToast() != null || shadowOf(login).peekNextStartedActivityForResult() != null);
            if (shadowOf(login).peekNextStartedActivityForResult() != null) {
                screen = openCards(login).get();
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    // Only alarms whose trigger time has already passed are run, as the system
                    // would already have fired them by now.
                    if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                        runUpdate(shadowOf(alarm.operation).getSavedIntent());
                    }
                }
            }
        }

        out.println("==== " + screen.getClass().getSimpleName() + " ====");
        print(screen.getWindow().getDecorView(), out);
        // Toasts are not part of the view tree, so the latest one is printed on its own.
        if (ShadowToast.getLatestToast() != null) {
            out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view, PrintStream out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is checked first because it is also a TextView and would otherwise print only
        // its text, without its hint.
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.println("[" + field.getHint() + ": " + field.getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println((view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Only ViewGroups are walked, so an empty TextView prints nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
