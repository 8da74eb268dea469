package com.teltarel.rxpharmacy.refill;

import android.content.Context;

import com.teltarel.rxpharmacy.db.loader.RefillConfirmationLoader;
import com.teltarel.rxpharmacy.model.RefillResult;
import com.teltarel.rxpharmacy.model.RegisteredRefillOrder;

import java.util.ArrayList;

/**
 * Process-wide holder for the current refill request; init replaces all refill data and notifies
 * the confirmation loader.
 */
public class RefillSession {
    private static RefillSession sharedInstance;

    private int refillCount;
    private RegisteredRefillOrder refillData;
    private ArrayList<RefillResult> medications;

    private boolean submitted;
    private String statusMessage;

    /**
     * Synchronized so concurrent first calls create only one instance.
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
     * The list is stored by reference, not copied; submitted and statusMessage are left as they
     * were.
     */
    public void init(Context context, RegisteredRefillOrder refillData, ArrayList<RefillResult> medications, int quantity) {
        this.refillData = refillData;
        this.medications = medications;
        this.refillCount = quantity;
        RefillConfirmationLoader.notifyRefillConfirmationChanged(context);
    }

    /**
     * A null list counts as 0.
     */
    public int getItemCount() {
        return medications == null ? 0 : medications.size();
    }

    public int getRefillCount() {
        return refillCount;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(final String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
