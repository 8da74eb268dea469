/*
 * Runs a signed-in refill end to end: setup stores one profile at loc-downtown with three
 * medications, one of them with an Rx number the pharmacy does not know. The test picks all three
 * in a dialog and submits. It then checks that RefillConfirmationActivity reports one failure out
 * of three. It corrects the failed medication with UpdateMedicationRequest, waits for the results
 * to reload, and resubmits until the header reports success.
 */
package com.teltarel.rxpharmacy.refill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.medication.UpdateMedicationActivity;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.request.UpdateMedicationRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A signed-in refill of a profile's medications, its results per item, and the
 * correction and resubmission of the item the pharmacy did not know.
 */
@RunWith(RobolectricTestRunner.class)
public class RefillTest {

    private PharmacyAccount account;
    /**
     * The medication expected to fail, kept so the test can change its Rx number and send the
     * update.
     */
    private Medication unknown;

    @Before
    public void signedInWithThreeMedications() {
        // The database is emptied before loading so that records left by earlier tests do not
        // appear in the picker.
        TestSupport.clearDatabase();
        TestSupport.loadPharmacy();
        // The session outlives screens (and tests): no profile of an earlier account to restore.
        RefillSession.getInstance().setLastProfileId(null);
        account = TestSupport.signedInAccount();
        Profile profile = TestSupport.createProfile(account, "Pickup", "loc-downtown");
        TestSupport.createMedication(account, profile, "7000001", "Lisinopril 10 mg");
        TestSupport.createMedication(account, profile, "7000003", "Atorvastatin 20 mg");
        unknown = TestSupport.createMedication(account, profile, "7999999", "Metformin 500 mg");
    }

    /**
     * The signed-in container shows only once the stored account has loaded, so forms are returned
     * only after that.
     */
    static RefillActivity openForm() {
        RefillActivity activity = Robolectric.buildActivity(RefillActivity.class).setup().get();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.registered_refill_container).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void refillShowsEachResultAndResubmitsTheCorrectedItem() {
        RefillActivity form = openForm();
        assertEquals(View.GONE, form.findViewById(R.id.empty_state).getVisibility());

        // Choose all three medications of the profile in the picker.
        form.findViewById(R.id.select_medications_button).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each click toggles one row of the multi-choice picker, and the positive button commits
        // the choice; the selected list should then show three rows.
        picker.getListView().performItemClick(null, 0, 0);
        picker.getListView().performItemClick(null, 1, 1);
        picker.getListView().performItemClick(null, 2, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> ((RecyclerView) form.findViewById(R.id.selected_medication_list)).getAdapter().getItemCount() == 3);

        form.findViewById(R.id.refill_button).performClick();
        // The form finishes after submitting and starts the results screen with the intent checked
        // below.
        TestSupport.idleUntil(form::isFinishing);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(RefillConfirmationActivity.class.getName(), next.getComponent().getClassName());

        RefillConfirmationActivity results = Robolectric.buildActivity(RefillConfirmationActivity.class, next).setup().get();
        TestSupport.idleUntil(() -> results.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        View root = results.findViewById(android.R.id.content);
        // The header's format arguments are 1 failure out of 3 items.
        assertTrue(TestSupport.shows(root, results.getString(R.string.refill_partially_complete_please_correct, 1, 3)));
        assertTrue(TestSupport.shows(root, results.getString(R.string.refill_message_code_rx_number_not_found)));
        assertTrue(TestSupport.shows(root, results.getString(R.string.refill_message_code_success)));
        assertEquals(View.VISIBLE, results.findViewById(R.id.resubmit_button).getVisibility());

        // The failed row (failures first) opens the medication to correct it.
        RecyclerView list = (RecyclerView) results.findViewById(R.id.medication_list);
        list.getChildAt(0).performClick();
        assertEquals(UpdateMedicationActivity.class.getName(),
                shadowOf(results).getNextStartedActivity().getComponent().getClassName());
        // The Rx number is changed on the local object first, because that object is what the
        // request sends.
        unknown.setRxNumber("7000002");
        TestSupport.Result<Void> updated = new TestSupport.Result<>();
        // sendOk sends the request and waits on updated until it reports success.
        TestSupport.sendOk(new UpdateMedicationRequest(TestSupport.app(), account, unknown, updated), updated);
        // The update reloads the results in the background, and that reload sets the order's items: wait for it.
        TestSupport.idleUntil(() -> TestSupport.shows(root, "7000002"));

        results.findViewById(R.id.resubmit_button).performClick();
        // The header and the list follow the resubmitted item's result, which may reach them one after the other.
        TestSupport.idleUntil(() -> TestSupport.shows(root, results.getString(R.string.refill_confirmation_header_success))
                && list.getAdapter().getItemCount() == 1);
        // Once the resubmission succeeds nothing is left to correct, so the resubmit button is
        // hidden.
        assertEquals(View.GONE, results.findViewById(R.id.resubmit_button).getVisibility());
    }

    @Test
    public void refillWithoutMedicationsIsRefused() {
        RefillActivity form = openForm();
        // With no medications chosen, the refill is refused with a message and no screen is
        // started.
        form.findViewById(R.id.refill_button).performClick();
        TestSupport.idleUntil(() -> TestSupport.shows(form, R.string.medications_missing));
        assertEquals(null, shadowOf(form).getNextStartedActivity());
    }
}
