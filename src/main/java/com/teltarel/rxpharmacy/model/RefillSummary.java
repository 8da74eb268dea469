package com.teltarel.rxpharmacy.model;

import java.util.ArrayList;

/**
 * Paging state for a list of prescriptions. The page starts at 0 and hasMore starts false until a
 * load sets them.
 */
public class RefillSummary {

    private ArrayList<RefillResult> items;
    private boolean refreshing = false;
    private boolean hasMore = false;

    /**
     * The selection is only ever set and is never read within this class.
     */
    private RefillOrder selection;
    private int page = 0;

    public void setSelection(RefillOrder selection) {
        this.selection = selection;
    }

    public ArrayList<RefillResult> getItems() {
        return items;
    }

    public void setItems(ArrayList<RefillResult> items) {
        this.items = items;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
