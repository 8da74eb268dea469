package com.teltarel.rxpharmacy.model;

import java.util.ArrayList;

/**
 * Summary of a submitted refill: its per-medication results, whether any failed or need
 * correction, and how many failed.
 */
public class RefillSummary {

    /**
     * Null until setItems is called. The confirmation screen treats null and empty the same way.
     */
    private ArrayList<RefillResult> items;
    /**
     * These flags and failedCount are set separately and never derived from items, so whoever
     * fills the summary must keep them consistent.
     */
    private boolean correctionNeeded = false;
    private boolean hasFailures = false;

    /**
     * The refill is only ever set and is never read within this class.
     */
    private RefillOrder refill;
    private int failedCount = 0;

    public void setRefill(RefillOrder refill) {
        this.refill = refill;
    }

    public ArrayList<RefillResult> getItems() {
        return items;
    }

    public void setItems(ArrayList<RefillResult> items) {
        this.items = items;
    }

    public boolean isCorrectionNeeded() {
        return correctionNeeded;
    }

    public void setCorrectionNeeded(boolean correctionNeeded) {
        this.correctionNeeded = correctionNeeded;
    }

    public boolean hasFailures() {
        return hasFailures;
    }

    public void setHasFailures(boolean hasFailures) {
        this.hasFailures = hasFailures;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }
}
