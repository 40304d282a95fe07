package com.tallerex.discounts.money;

/**
 * Outcome of a billing call: a response code, 0 for success, and its message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }

    public boolean isFailure() { return mResponse != 0; }
}
