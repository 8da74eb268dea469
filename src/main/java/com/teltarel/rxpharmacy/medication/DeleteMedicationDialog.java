/*
 * Asks the user to confirm deleting one medication and, if they confirm, queues a remove request
 * for it. The anchor view does two jobs: it is made visible while the request runs and then set to
 * hiddenVisibility, and it anchors the error snackbar. The optional callback is invoked when the
 * flow ends through missing inputs, cancelling, or either request outcome. Both outcomes log a
 * "Remove Medication" analytics event with a Success flag, and success can also finish the hosting
 * activity.
 */
package com.teltarel.rxpharmacy.medication;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.android.volley.VolleyError;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.request.RemoveMedicationRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

import java.util.HashMap;

public class DeleteMedicationDialog {

    private Activity activity;
    private PharmacyAccount account;
    private Medication prescription;
    private View anchorView;
    private DeleteMedicationCallback callback;
    /**
     * The visibility given to the anchor view when the request ends. It defaults to GONE;
     * setHiddenVisibility can choose INVISIBLE to keep its layout space.
     */
    private int hiddenVisibility;
    /**
     * When true, the host activity is finished after a successful delete only; an error leaves it
     * open.
     */
    private boolean finishOnDelete;

    public interface DeleteMedicationCallback {
        void onDone();
    }

    public DeleteMedicationDialog(Activity activity, PharmacyAccount account, Medication prescription, View anchorView) {
        // With a null callback, every path that reports completion does nothing.
        this(activity, account, prescription, anchorView, null);
    }

    public DeleteMedicationDialog(Activity activity, PharmacyAccount account, Medication prescription, View anchorView, DeleteMedicationCallback callback) {
        this.activity = activity;
        this.account = account;
        this.prescription = prescription;
        this.anchorView = anchorView;
        this.callback = callback;
        this.hiddenVisibility = View.GONE;
        this.finishOnDelete = false;
    }

    public void setHiddenVisibility(int visibility) {
        this.hiddenVisibility = visibility;
    }

    public void setFinishOnDelete(boolean finishOnDelete) {
        this.finishOnDelete = finishOnDelete;
    }

    public void show() {
        // Any missing input, or an activity that is finishing, skips the dialog and reports
        // completion at once, so a caller waiting on onDone still hears back.
        if (activity == null || activity.isFinishing() || prescription == null || account == null || anchorView == null) {
            invokeCallback();
            return;
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.delete_medication_dialog_title);
        builder.setMessage(R.string.delete_medication_dialog_message);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                invokeCallback();
            }
        });

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back press or an outside touch cancels the dialog and also reports completion; the
        // negative button reports through its own listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                invokeCallback();
            }
        });
        dialog.show();
    }

    private void delete() {
        // Checked again because the activity may have begun finishing while the dialog was
        // showing.
        if (activity == null || activity.isFinishing()) {
            invokeCallback();
            return;
        }

        if (account == null || prescription == null || anchorView == null) {
            invokeCallback();
            return;
        }

        // A visible anchor means a delete is already in flight, so this confirmation is ignored
        // and the callback is not invoked.
        if (anchorView.getVisibility() == View.VISIBLE) {
            return;
        }

        anchorView.setVisibility(View.VISIBLE);

        RemoveMedicationRequest request = new RemoveMedicationRequest(activity, account, prescription, new RxJsonRequest.Listener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                HashMap<String, Object> attributes = new HashMap<>();
                attributes.put("Success", false);
                Analytics.getInstance().logSystemEventWithParams("Remove Medication", attributes);

                // The anchor is hidden and the callback runs before the snackbar, which is shown
                // only if the activity is still alive.
                applyVisibility();
                invokeCallback();
                if (activity != null && !activity.isFinishing() && anchorView != null) {
                    SnackbarHelper.showLong(activity, anchorView, R.string.delete_medication_network_error);
                }
            }

            @Override
            public void onResponse(Void response) {
                HashMap<String, Object> attributes = new HashMap<>();
                attributes.put("Success", true);
                Analytics.getInstance().logSystemEventWithParams("Remove Medication", attributes);

                applyVisibility();
                invokeCallback();

                // Runs after the callback, so onDone sees the activity before it finishes.
                if (finishOnDelete && activity != null) {
                    activity.finish();
                }
            }
        });
        RequestManager.getInstance().addToRequestQueue(activity, request);
    }

    private void invokeCallback() {
        if (callback == null) {
            return;
        }

        callback.onDone();
    }

    private void applyVisibility() {
        if (anchorView == null) {
            return;
        }

        anchorView.setVisibility(hiddenVisibility);
    }
}
