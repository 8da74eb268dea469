/*
 * Holds one pharmacy account's identity, user token, email and consent flags, loaded from a Cursor
 * row or built from the two IDs. toContentValues writes it back under the same column names. The
 * Boolean flags may be null, and the is* getters give each null its own default: not verified, and
 * consent prompt still required.
 */
package com.teltarel.rxpharmacy.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.teltarel.rxpharmacy.db.CursorHelper;

/**
 * Contains pharmacy account information.
 *
 */
public class PharmacyAccount
{
    private String pharmacyId;
    private String accountId;
    private String userToken;
    private String email;
    private Boolean emailVerified;
    /**
     * Null when never set. isPromptHipaaConsent reads null as true.
     */
    private Boolean promptHipaaConsent;

    /**
     * Creates a {@link PharmacyAccount}.
     *
     * @param pharmacyId Pharmacy ID.
     * @param accountId Account ID.
     */
    public PharmacyAccount(String pharmacyId, String accountId) {
        this.pharmacyId = pharmacyId;
        this.accountId = accountId;
    }

    /**
     * Creates a {@link PharmacyAccount}.
     */
    public PharmacyAccount(Cursor cursor) {
        this.pharmacyId = CursorHelper.getString(cursor, "PharmacyId");
        this.accountId = CursorHelper.getString(cursor, "AccountId");
        this.userToken = CursorHelper.getString(cursor, "UserToken");
        this.email = CursorHelper.getString(cursor, "Email");
        this.emailVerified = CursorHelper.getBoolean(cursor, "EmailVerified");
        this.promptHipaaConsent = CursorHelper.getBoolean(cursor, "PromptHipaaConsent");
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * For example, emailVerified true with promptHipaaConsent null gives true && !true, which is
     * false. The result is true only when both flags are set explicitly, verified true and prompt
     * false.
     */
    public boolean isEmailVerifiedOnly() {
        return isEmailVerified() && !isPromptHipaaConsent();
    }

    public boolean isEmailVerified() {
        // An unset verification flag counts as not verified.
        if (emailVerified == null) {
            return false;
        }
        return emailVerified;
    }

    public void setEmailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public boolean isPromptHipaaConsent() {
        // An unset consent flag means the consent prompt is still required.
        if (promptHipaaConsent == null) {
            return true;
        }
        return promptHipaaConsent;
    }

    public void setPromptHipaaConsent(Boolean promptHipaaConsent) {
        this.promptHipaaConsent = promptHipaaConsent;
    }

    /**
     * The other fields go through CursorHelper's put helpers, which skip nulls; the two IDs are
     * always put directly.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("PharmacyId", pharmacyId);
        contentValues.put("AccountId", accountId);
        CursorHelper.putString(contentValues, "UserToken", userToken);
        CursorHelper.putString(contentValues, "Email", email);
        CursorHelper.putBoolean(contentValues, "EmailVerified", emailVerified);
        CursorHelper.putBoolean(contentValues, "PromptHipaaConsent", promptHipaaConsent);
        return contentValues;
    }
}
