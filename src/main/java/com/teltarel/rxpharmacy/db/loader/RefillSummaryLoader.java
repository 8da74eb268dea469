/*
 * Builds a RefillSummary from three hooks that subclasses fill in: fetchRefill gives the order,
 * fetchRefillItems the per-medication results, and fetchItems the medication details. buildSummary
 * calls them in that order and returns null if any is missing or empty. It then writes the items
 * back into the order and walks the results. Along the way it flags correction needs and failures,
 * counts the failures and attaches each result's matching medication.
 */
package com.teltarel.rxpharmacy.db.loader;

import android.content.Context;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.model.RefillSummary;
import com.teltarel.rxpharmacy.model.RefillResult;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.RefillOrder;

import java.util.ArrayList;

public abstract class RefillSummaryLoader extends ContentUriLoader<RefillSummary> {

    @Override
    public RefillSummary loadInBackground() {
        return buildSummary();
    }

    public RefillSummaryLoader(Context context) {
        super(context);
    }

    /**
     * The order comes first; a null order stops the build before fetchItems runs.
     */
    protected abstract RefillOrder fetchRefill();

    protected abstract ArrayList<RefillResult> fetchRefillItems();

    /**
     * Receives a non-null order; the list it returns replaces that order's items.
     */
    protected abstract ArrayList<Medication> fetchItems(RefillOrder refillData);

    public RefillSummary buildSummary() {
        RefillOrder refillData = fetchRefill();

        ArrayList<RefillResult> medications = fetchRefillItems();

        // A null summary leaves ContentUriLoader without cached data, so each start forces a
        // reload.
        if (refillData == null || CollectionUtils.isEmpty(medications)) {
            return null;
        }

        ArrayList<Medication> items = fetchItems(refillData);
        if (CollectionUtils.isEmpty(items)) {
            return null;
        }
        // This changes the object fetchRefill returned, not a copy made here.
        refillData.setItems(items);

        // Tally the states of the named entries and attach each one's matching item
        boolean correctionNeeded = false;
        boolean hasFailures = false;
        int failedCount = 0;
        // The result objects are changed in place too, through setMedication below.
        for (RefillResult medication : medications) {

            String medicationId = medication.getMedicationId();
            // Entries without a medication id are skipped entirely: they are not counted and get no
            // matching item.
            if (TextUtils.isEmpty(medicationId)) {
                continue;
            }

            if (medication.needsCorrection()) {
                correctionNeeded = true;
            }
            if (medication.isFailed()) {
                hasFailures = true;
                // Counts the failed entries; for example, three named entries with one failed
                // give a failed count of one.
                ++failedCount;
            }

            // The first item with the same id wins; a result with no match keeps whatever
            // medication it already had.
            for (Medication item : items) {
                if (medicationId.equals(item.getMedicationId())) {
                    medication.setMedication(item);
                    break;
                }
            }
        }

        RefillSummary summary = new RefillSummary();

        summary.setRefill(refillData);
        // The summary holds the full result list, including the unnamed entries the loop skipped.
        summary.setItems(medications);
        summary.setCorrectionNeeded(correctionNeeded);
        summary.setHasFailures(hasFailures);
        summary.setFailedCount(failedCount);

        return summary;
    }

}
