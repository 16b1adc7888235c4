package com.veldezo.mykireader.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands the results that the services send on to its listener, on the handler's thread.
 */
public class MykiUpdateServiceResultReceiver extends ResultReceiver {

    private Listener mListener;

    public interface Listener {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public MykiUpdateServiceResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mListener != null) {
            mListener.onReceiveResult(resultCode, resultData);
        }
    }
}
