/*
 * Stand-in for the YooGame SDK's payment result (com.yoogame.sdk.inner.base).
 */
package com.yoogame.sdk.inner.base;

public class PayResult {

    private final boolean mPaid;

    public PayResult(boolean paid) {
        mPaid = paid;
    }

    public boolean isPaid() {
        return mPaid;
    }
}
