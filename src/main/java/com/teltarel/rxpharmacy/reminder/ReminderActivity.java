/*
 * Builds on BaseActivity with the reminder layout. onCreate sets the title and the empty-state
 * texts, attaches a ReminderAdapter to the recycler, wires swipe-to-delete and the add button, and
 * starts loader 0 with a ReminderLoader. Each load result replaces the adapter's reminders and
 * shows the empty state when the list is empty. Deletion goes through ReminderDeleteHelper, which
 * receives the loading spinner. A page view is logged each time the screen resumes.
 */
package com.teltarel.rxpharmacy.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.BaseActivity;
import com.teltarel.rxpharmacy.common.SwipeCallback;
import com.teltarel.rxpharmacy.db.loader.ReminderLoader;
import com.teltarel.rxpharmacy.model.Reminder;

import java.util.ArrayList;

/**
 * Displays the stored reminders with their next dose and refill. A tap edits a reminder, a swipe
 * deletes it and the add button creates a new one.
 */
public class ReminderActivity extends BaseActivity {

    private ReminderAdapter adapter;
    private View emptyState;
    private View loadingSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the content view from getLayoutId, so every findViewById below
        // depends on it running first.
        super.onCreate(savedInstanceState);

        // Set up the action bar.
        setToolbarTitle(R.string.reminders_title);

        emptyState = findViewById(R.id.empty_state);
        loadingSpinner = findViewById(R.id.loading_spinner);
        ((TextView) findViewById(R.id.header)).setText(R.string.reminder_screen_header);
        ((TextView) findViewById(R.id.message)).setText(R.string.reminder_screen_message);
        ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.vector_icon_clock_black);

        adapter = new ReminderAdapter();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // Set up swipe-to-delete; a swiped row is redrawn when the delete is not confirmed.
        ItemTouchHelper helper = new ItemTouchHelper(new SwipeCallback(context,
                new SwipeCallback.SwipeListener() {
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder) {
                        // Only a ReminderViewHolder row carries a reminder; for any other holder,
                        // null is passed to ReminderDeleteHelper.
                        Reminder reminder = (viewHolder instanceof ReminderViewHolder
                                ? ((ReminderViewHolder) viewHolder).getReminder() : null);
                        new ReminderDeleteHelper(ReminderActivity.this, reminder, loadingSpinner,
                                new ReminderDeleteHelper.DeleteDismissCallback() {
                                    @Override
                                    public void onDismissed() {
                                        // Rebinding every row brings the swiped-away row back into
                                        // view.
                                        adapter.notifyDataSetChanged();
                                    }
                                }).showConfirmDialog();
                    }
                }));
        helper.attachToRecyclerView(recyclerView);

        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, UpdateReminderActivity.class));
            }
        });

        // initLoader reuses an existing loader with this id across configuration changes, so
        // rotating the screen delivers the current list again rather than creating a new loader.
        // BaseActivity's colour loader runs under its own id in the same manager.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<ArrayList<Reminder>>() {
            @Override
            public Loader<ArrayList<Reminder>> onCreateLoader(int id, Bundle args) {
                return new ReminderLoader(context);
            }

            @Override
            public void onLoadFinished(Loader<ArrayList<Reminder>> loader, ArrayList<Reminder> data) {
                adapter.setReminders(data);
                // Checked after setReminders so that the count reflects the list just delivered.
                emptyState.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onLoaderReset(Loader<ArrayList<Reminder>> loader) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logged on every resume, so coming back from the edit screen counts as another view.
        Analytics.getInstance().logPageView("Reminders");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reminder;
    }
}
