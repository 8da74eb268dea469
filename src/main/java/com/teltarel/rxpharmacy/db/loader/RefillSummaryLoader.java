package com.teltarel.rxpharmacy.db.loader;

import android.content.Context;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.model.ListState;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Prescription2;
import com.teltarel.rxpharmacy.model.RecordBase;

import java.util.ArrayList;

/**
 * Builds a list summary from a refill record and its named entries; subclasses choose where each
 * part comes from.
 */
public abstract class RefillSummaryLoader extends ContentUriLoader<ListState> {

    @Override
    public ListState loadInBackground() {
        return buildSummary();
    }

    public RefillSummaryLoader(Context context) {
        super(context);
    }

    protected abstract RecordBase fetchRefill();

    protected abstract ArrayList<Prescription> fetchRefillItems();

    protected abstract ArrayList<Prescription2> fetchItems(RecordBase refillData);

    public ListState buildSummary() {
        RecordBase refillData = fetchRefill();

        ArrayList<Prescription> medications = fetchRefillItems();

        // A missing refill or an empty entry list yields a null result rather than an empty
        // summary.
        if (refillData == null || CollectionUtils.isEmpty(medications)) {
            return null;
        }

        ArrayList<Prescription2> items = fetchItems(refillData);
        if (CollectionUtils.isEmpty(items)) {
            return null;
        }
        // The fetched items replace the refill's own item list before the summary is built.
        refillData.setItems(items);

        // Tally the states of the named entries and attach each one's matching item
        boolean hasPending = false;
        boolean hasMore = false;
        int itemCount = 0;
        for (Prescription medication : medications) {

            String medicationId = medication.getName();
            // Entries without a name are skipped entirely: they are not counted and get no
            // matching item.
            if (TextUtils.isEmpty(medicationId)) {
                continue;
            }

            if (medication.isCompleted()) {
                hasPending = true;
            }
            if (medication.isActive()) {
                hasMore = true;
                // Counts the failed (active) entries; for example, three named entries with one
                // active give a page value of one.
                ++itemCount;
            }

            for (Prescription2 item : items) {
                // Only the first item with an equal medication id is attached; later duplicates
                // are ignored.
                if (medicationId.equals(item.getMedicationId())) {
                    medication.setMedication(item);
                    break;
                }
            }
        }

        ListState summary = new ListState();

        summary.setSelection(refillData);
        summary.setItems(medications);
        summary.setRefreshing(hasPending);
        summary.setHasMore(hasMore);
        summary.setPage(itemCount);

        return summary;
    }

}
