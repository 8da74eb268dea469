/*
 * Configures ItemTouchHelper for horizontal swipes only, with dragging turned off, and passes each
 * swiped row to a listener.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swipe left or right to delete a row; the listener decides what happens to it.
 */
public class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    public interface SwipeListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder);
    }

    private final SwipeListener listener;

    public SwipeCallback(Context context, SwipeListener listener) {
        // 0 turns off dragging, and LEFT | RIGHT allows a swipe in either direction; onSwiped
        // ignores which way it went.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The row is not removed from the adapter here; the listener decides whether it goes or is
        // redrawn.
        listener.onSwiped(viewHolder);
    }
}
