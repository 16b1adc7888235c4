/*
 * STAND-IN, part of the billing stand-in (see IabHelper): the outcome of a billing call.
 */
package com.veldezo.mykireader.utility;

public class IabResult {

    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
