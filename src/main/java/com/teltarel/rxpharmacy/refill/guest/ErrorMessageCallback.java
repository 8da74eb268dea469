package com.teltarel.rxpharmacy.refill.guest;

/**
 * Callback that shows an error message, given as a string resource id.
 */
interface ErrorMessageCallback {

    void showErrorMessage(int messageId);
}
