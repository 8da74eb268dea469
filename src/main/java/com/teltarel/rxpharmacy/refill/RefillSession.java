/*
 * Process-wide holder for the current refill: its registered order, per-medication results and
 * refill count, plus a profile-restore flag and the last profile id. init replaces the three
 * refill fields and then notifies RefillConfirmationLoader, so observers reload against the new
 * values. The profile fields are set separately through their own setters.
 */
package com.teltarel.rxpharmacy.refill;

import android.content.Context;

import com.teltarel.rxpharmacy.db.loader.RefillConfirmationLoader;
import com.teltarel.rxpharmacy.model.RefillResult;
import com.teltarel.rxpharmacy.model.RegisteredRefillOrder;

import java.util.ArrayList;

public class RefillSession {
    private static RefillSession sharedInstance;

    private int refillCount;
    private RegisteredRefillOrder refillData;
    private ArrayList<RefillResult> medications;

    private boolean profileRestorePending;
    private String lastProfileId;

    /**
     * Synchronized so concurrent first calls create a single instance; the other accessors are not
     * synchronized.
     */
    public static synchronized RefillSession getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new RefillSession();
        }
        return sharedInstance;
    }

    private RefillSession() {
    }

    public RegisteredRefillOrder getRefillData() {
        return refillData;
    }

    public ArrayList<RefillResult> getMedications() {
        return medications;
    }

    /**
     * The list is stored by reference, not copied; profileRestorePending and lastProfileId are left as they
     * were.
     */
    public void init(Context context, RegisteredRefillOrder refillData, ArrayList<RefillResult> medications, int refillCount) {
        this.refillData = refillData;
        this.medications = medications;
        this.refillCount = refillCount;
        RefillConfirmationLoader.notifyRefillConfirmationChanged(context);
    }

    /**
     * Counts the stored results, 0 when none were set, independently of refillCount, which holds
     * whatever init received.
     */
    public int getItemCount() {
        return medications == null ? 0 : medications.size();
    }

    public int getRefillCount() {
        return refillCount;
    }

    public boolean isProfileRestorePending() {
        return profileRestorePending;
    }

    public void setProfileRestorePending(boolean profileRestorePending) {
        this.profileRestorePending = profileRestorePending;
    }

    public String getLastProfileId() {
        return lastProfileId;
    }

    public void setLastProfileId(final String lastProfileId) {
        this.lastProfileId = lastProfileId;
    }
}
