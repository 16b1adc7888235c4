/*
 * Starts FaqGetService as soon as the screen is created, handing it a result receiver bound to a
 * main-thread handler, and renders whatever comes back. On success the FAQ sections become one
 * block of plain text in help_text; on failure the service's reason is toasted. Nothing but the
 * receiver in the intent links onCreate to the callback.
 */
package com.veldezo.mykireader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.veldezo.mykireader.R;
import com.veldezo.mykireader.model.FaqQuestion;
import com.veldezo.mykireader.model.FaqSection;
import com.veldezo.mykireader.receiver.MykiUpdateServiceResultReceiver;
import com.veldezo.mykireader.service.FaqGetService;

import java.util.List;

/**
 * Shows the frequently asked questions that FaqGetService fetches from the card service.
 */
public class HelpActivity extends Activity implements MykiUpdateServiceResultReceiver.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // The Handler is created on the main thread here, so onReceiveResult runs where views can
        // be touched.
        MykiUpdateServiceResultReceiver receiver = new MykiUpdateServiceResultReceiver(new Handler());
        receiver.setListener(this);

        Intent intent = new Intent(this, FaqGetService.class);
        intent.putExtra(FaqGetService.FAQ_GET_SERVICE_RECEIVER, receiver);
        startService(intent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode == FaqGetService.RESULT_OK) {
            List<FaqSection> sections = (List<FaqSection>) resultData.getSerializable(FaqGetService.FAQ_GET_SERVICE_RESULT);

            // Each title and each question-and-answer pair is followed by a blank line, for
            // example "What does the upgrade add?\nAll your cards at once\n\n"; trim drops the
            // final newlines.
            StringBuilder text = new StringBuilder();
            for (FaqSection section : sections) {
                text.append(section.title).append("\n\n");
                for (FaqQuestion question : section.questions) {
                    text.append(question.question).append("\n").append(question.answer).append("\n\n");
                }
            }
            ((TextView) findViewById(R.id.help_text)).setText(text.toString().trim());
        } else {
            Toast.makeText(this, resultData.getString(FaqGetService.ERROR_RESULT_REASON), Toast.LENGTH_LONG).show();
        }
    }
}
