/*
 * STAND-IN, part of the billing stand-in (see IabHelper): one bought item.
 */
package com.veldezo.mykireader.utility;

public class Purchase {

    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
