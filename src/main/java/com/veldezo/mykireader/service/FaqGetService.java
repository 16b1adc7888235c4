/*
 * Fetches the FAQ sections from the API and hands them back through a ResultReceiver passed in the
 * starting intent. onHandleIntent builds a Retrofit RestAdapter from the api_url resource, creates
 * MykiApi, and calls getFaqs with a callback. On success the callback sends RESULT_OK with the
 * section list under FAQ_GET_SERVICE_RESULT. On failure it sends RESULT_ERROR with a reason string
 * under ERROR_RESULT_REASON. Without a receiver, results are dropped.
 */
package com.veldezo.mykireader.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.veldezo.mykireader.MykiApi;
import com.veldezo.mykireader.R;
import com.veldezo.mykireader.model.FaqSection;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FaqGetService extends IntentService {

    /**
     * Extra and bundle keys that the caller must use to pass the receiver and read the result or
     * error text.
     */
    public static final String FAQ_GET_SERVICE_RECEIVER = "faqreceiver";
    public static final String FAQ_GET_SERVICE_RESULT = "helpfaqs";
    public static final String ERROR_RESULT_REASON = "ohnoesidunerror";

    /**
     * Result codes passed to ResultReceiver.send, telling the caller which bundle key to read.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 0;

    public FaqGetService() {
        super("FaqGetService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The receiver may be absent, so each send below is guarded by a null check.
        final ResultReceiver resultReceiver = (ResultReceiver) intent.getParcelableExtra(FAQ_GET_SERVICE_RECEIVER);

        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getString(R.string.api_url)).build();
        MykiApi service = restAdapter.create(MykiApi.class);

        Callback<ArrayList<FaqSection>> callback = new Callback<ArrayList<FaqSection>>() {
            @Override
            public void success(ArrayList<FaqSection> sections, Response response) {
                Bundle b = new Bundle();

                // ArrayList is Serializable and FaqSection and FaqQuestion implement Serializable,
                // which lets the whole list go into the bundle as one value.
                b.putSerializable(FAQ_GET_SERVICE_RESULT, sections);

                if (resultReceiver != null) {
                    resultReceiver.send(RESULT_OK, b);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

                String errorText;
                // No response means the request never got an HTTP reply, so a generic network
                // message is used; otherwise the server's HTTP reason phrase is passed on.
                if (retrofitError.getResponse() == null) {
                    errorText = getString(R.string.error_network);
                } else {
                    errorText = retrofitError.getResponse().getReason();
                }

                Bundle b = new Bundle();
                b.putString(ERROR_RESULT_REASON, errorText);

                if (resultReceiver != null) {
                    resultReceiver.send(RESULT_ERROR, b);
                }
            }
        };

        service.getFaqs(callback);
    }
}
