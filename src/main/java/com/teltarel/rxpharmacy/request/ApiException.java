package com.teltarel.rxpharmacy.request;

/**
 * The service answered, but not with what the request needs.
 */
public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
