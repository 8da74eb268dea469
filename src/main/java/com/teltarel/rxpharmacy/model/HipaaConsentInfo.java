/*
 * Holds the three consent strings, set once in the constructor and read only through getters. The
 * constructor does not check them, so any of them may be null.
 */
package com.teltarel.rxpharmacy.model;

/**
 * The HIPAA consent document: its identifier, title and HTML text.
 */
public class HipaaConsentInfo {

    private final String consentIdentifier;
    private final String title;
    private final String body;

    public HipaaConsentInfo(String consentIdentifier, String title, String body) {
        this.consentIdentifier = consentIdentifier;
        this.title = title;
        this.body = body;
    }

    public String getConsentIdentifier() {
        return consentIdentifier;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
