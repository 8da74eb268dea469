/*
 * Lists the user's medications on top of BaseFragment, which provides the context, recyclerView,
 * anchorView, patientRecord and host activity used here. createAdapter keeps the
 * MedicationListAdapter it builds, so onDataLoaded can fill it with all items and refreshList can
 * redraw it. Swiping a row does not remove it at once; instead it opens a DeleteMedicationDialog.
 * Every path that stops short of the dialog refreshes the list, and so does the dialog's onDone,
 * so the swiped row is redrawn.
 */
package com.teltarel.rxpharmacy.medication;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.app.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.BaseFragment;
import com.teltarel.rxpharmacy.common.SwipeCallback;
import com.teltarel.rxpharmacy.model.PatientRecord;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;

/**
 * Displays a list of the user's medications.
 */
public class MedicationFragment extends BaseFragment {

    // Declare other members.
    private MedicationListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built first because the touch helper below attaches to the recyclerView field.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // Set up swipe-to-delete.
        ItemTouchHelper helper = new ItemTouchHelper(new SwipeCallback(
                context,
                new SwipeCallback.SwipeListener() {

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder) {
                        if (viewHolder instanceof MedicationViewHolder) {
                            MedicationViewHolder holder = (MedicationViewHolder)viewHolder;
                            // The medication comes from the swiped holder, so the dialog acts on
                            // exactly the row the user moved.
                            showDeleteDialog(holder.getMedication());
                            return;
                        }

                        // Even if the swiped view is not a medication, the view needs to be
                        // refreshed.
                        refreshList();
                    }
                }));
        helper.attachToRecyclerView(recyclerView);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().logPageView("Medications");
    }

    /**
     * With no patient record or no account, nothing can be deleted. The list is only refreshed, so
     * the swiped row is redrawn in place.
     */
    private void showDeleteDialog(Medication medication) {
        if (patientRecord == null) {
            refreshList();
            return;
        }

        // Get the account.
        PharmacyAccount account = patientRecord.getAccount();
        if (account == null) {
            refreshList();
            return;
        }

        // The dialog gets the host activity, the record's account, the swiped medication and the
        // base anchor view. Its onDone callback refreshes the list.
        DeleteMedicationDialog dialog = new DeleteMedicationDialog(
                getHostActivity(),
                account,
                medication,
                anchorView,
                new DeleteMedicationDialog.DeleteMedicationCallback() {
                    @Override
                    public void onDone() {
                        // Refresh the list.
                        refreshList();
                    }
                });
        dialog.show();
    }

    /**
     * Does nothing until createAdapter has run; after that, notifyDataSetChanged rebinds every
     * row, including one left displaced by a swipe.
     */
    private void refreshList() {
        if (adapter == null) return;

        adapter.notifyDataSetChanged();
    }

    /* Implement BaseFragment methods
     * ------------------------------------------------------------------------------------------*/

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
        // Stored as well as returned, so onDataLoaded and refreshList work on the same instance
        // the base fragment uses.
        adapter = new MedicationListAdapter();
        return adapter;
    }

    @Override
    protected void onDataLoaded(PatientRecord data) {
        // A null record is ignored, so the previous list stays on screen.
        if (data == null || adapter == null) return;

        // Bind the data to the adapter.
        adapter.setMedications(data.getAllItems());
    }

    @Override
    protected Class<?> getAddActivityClass() {
        // Hands the base fragment AddMedicationActivity as the screen it opens for adding.
        return AddMedicationActivity.class;
    }

    @Override
    protected int getHeaderRes() {
        return R.string.medication_screen_header;
    }

    @Override
    protected int getMessageRes() {
        return R.string.medication_screen_message;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.vector_icon_pills_gray;
    }
}
