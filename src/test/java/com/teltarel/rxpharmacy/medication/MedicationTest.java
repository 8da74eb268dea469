/*
 * Drives the medication screens under Robolectric against a database that each test seeds with one
 * signed-in account, one pickup profile and one medication. Each test builds an activity, then
 * polls with TestSupport.idleUntil until loaders or background work have produced the state it
 * checks. It reads results back from the database through RecordDao as well as from the views.
 * Every delete path, whether from the menu, the dialog or a swipe, ends in an AlertDialog that
 * confirmDelete answers. After each test, pending loaders are awaited so that work started by one
 * test does not run into the next.
 */
package com.teltarel.rxpharmacy.medication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.barcode.BarcodeCaptureActivity;
import com.teltarel.rxpharmacy.barcode.BarcodeCaptureActivityTest;
import com.teltarel.rxpharmacy.db.RecordDao;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.refill.RefillSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The medication list, add, edit, delete (swipe and menu) and a scanned Rx number,
 * against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MedicationTest {

    /**
     * All three are set fresh before every test; medication is the single stored record, and its
     * id is what the edit tests put in the intent.
     */
    private PharmacyAccount account;
    private Profile profile;
    private Medication medication;

    /**
     * The order matters: pharmacy data is loaded before signing in, the account must exist before
     * its profile, and the profile before its medication.
     */
    @Before
    public void signedInWithOneMedication() {
        TestSupport.loadPharmacy();
        account = TestSupport.signedInAccount();
        profile = TestSupport.createProfile(account, "Pickup", "loc-uptown");
        medication = TestSupport.createMedication(account, profile, "7000001", "Lisinopril 10 mg");
        // The last-used profile id outlives a test; this account's profiles are new.
        RefillSession.getInstance().setLastProfileId(null);
    }

    @After
    public void awaitLoaders() {
        TestSupport.awaitLoaders();
    }

    /** The profile's stored medications. */
    private ArrayList<Medication> stored() {
        // getMedicationsByProfile returns a map keyed by profile id, and a profile with no rows
        // has no entry; mapping null to an empty list lets the delete tests check isEmpty instead
        // of failing on null.
        ArrayList<Medication> list = RecordDao.getMedicationsByProfile(TestSupport.db(), account).get(profile.getProfileId());
        return list == null ? new ArrayList<Medication>() : list;
    }

    private static String text(Activity activity, int id) {
        // Works for any TextView, EditText included, and returns a plain String so it can be
        // compared with equals.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirmDelete() {
        // Presses the positive button of the latest dialog, so it must run right after the action
        // that opened the confirmation, or it would answer an older dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private AddMedicationActivity openAddForm() {
        AddMedicationActivity form = Robolectric.buildActivity(AddMedicationActivity.class).setup().get();
        // The profile spinner gets its Profile items asynchronously; the form is returned only
        // once one is selected, so a later save never runs without a profile.
        TestSupport.idleUntil(() -> form.findViewById(R.id.profile_spinner) != null
                && ((android.widget.Spinner) form.findViewById(R.id.profile_spinner)).getSelectedItem() instanceof Profile);
        return form;
    }

    @Test
    public void listShowsEachMedicationWithItsProfile() {
        MedicationActivity activity = Robolectric.buildActivity(MedicationActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.medication_fragment) instanceof MedicationFragment);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // One row is expected, the medication stored in setup.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // Robolectric does not lay out views on its own; measuring and laying out at 480 by 800
        // makes the RecyclerView create the child views that getChildAt reads.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        View row = list.getChildAt(0);
        assertEquals("7000001", ((TextView) row.findViewById(R.id.rx_number)).getText().toString());
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.profile_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_state).getVisibility());

        // A tap on the row opens the edit screen for that medication.
        row.performClick();
        // The shadow records started activities instead of launching them, so the intent's target
        // class and medication id extra can be checked directly.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateMedicationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(medication.getMedicationId(), next.getStringExtra("rxpharmacy.medication.EXTRA_MEDICATION_ID"));
    }

    @Test
    public void addSavesTheNewMedication() {
        AddMedicationActivity form = openAddForm();
        ((EditText) form.findViewById(R.id.rx_number)).setText("7000002");
        ((EditText) form.findViewById(R.id.rx_name)).setText("Metformin 500 mg");
        form.findViewById(R.id.edit_button).performClick();

        // The form finishes only after its save has completed, so waiting for isFinishing makes
        // the database read below safe to assert on.
        TestSupport.idleUntil(form::isFinishing);
        // The stored record plus the new one gives two, with the new medication expected second in
        // the list.
        assertEquals(2, stored().size());
        assertEquals("Metformin 500 mg", stored().get(1).getRxName());
    }

    @Test
    public void emptyRxNumberIsNotSent() {
        AddMedicationActivity form = openAddForm();
        // With no Rx number typed, the save is refused without any background request, so one idle
        // of the main looper is enough for the message to appear.
        form.findViewById(R.id.edit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(TestSupport.shows(form, R.string.rx_number_missing));
        // The loading spinner staying invisible and the form staying open show that no request was
        // started.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.loading_spinner).getVisibility());
        assertFalse(form.isFinishing());
    }

    @Test
    public void editLoadsAndUpdatesTheMedication() {
        UpdateMedicationActivity form = Robolectric.buildActivity(UpdateMedicationActivity.class,
                new Intent(TestSupport.app(), UpdateMedicationActivity.class)
                        .putExtra("rxpharmacy.medication.EXTRA_MEDICATION_ID", medication.getMedicationId())).setup().get();
        // The existing values load asynchronously, so the test waits for the Rx number field
        // before it reads the name.
        TestSupport.idleUntil(() -> "7000001".equals(text(form, R.id.rx_number)));
        assertEquals("Lisinopril 10 mg", text(form, R.id.rx_name));

        ((EditText) form.findViewById(R.id.rx_name)).setText("Lisinopril 20 mg");
        form.findViewById(R.id.edit_button).performClick();

        TestSupport.idleUntil(form::isFinishing);
        // The count stays at one, so the edit changed the medication in place rather than adding a
        // second record.
        assertEquals(1, stored().size());
        assertEquals("Lisinopril 20 mg", stored().get(0).getRxName());
    }

    @Test
    public void deleteFromTheEditMenu() {
        UpdateMedicationActivity form = Robolectric.buildActivity(UpdateMedicationActivity.class,
                new Intent(TestSupport.app(), UpdateMedicationActivity.class)
                        .putExtra("rxpharmacy.medication.EXTRA_MEDICATION_ID", medication.getMedicationId())).setup().get();
        TestSupport.idleUntil(() -> "7000001".equals(text(form, R.id.rx_number)));

        // The menu's delete item opens the same confirmation dialog that confirmDelete answers.
        shadowOf(form).clickMenuItem(R.id.action_delete);
        confirmDelete();

        TestSupport.idleUntil(form::isFinishing);
        assertTrue(stored().isEmpty());
    }

    @Test
    public void deleteTellsItsCallerWhenDone() {
        MedicationActivity activity = Robolectric.buildActivity(MedicationActivity.class).setup().get();
        // DeleteMedicationDialog takes an anchor view; a hidden one is passed because only the
        // completion callback is under test here.
        View anchor = new View(activity);
        anchor.setVisibility(View.GONE);
        // A one-element array lets the lambda set a flag that the later idleUntil condition can
        // read.
        boolean[] done = { false };
        new DeleteMedicationDialog(activity, account, medication, anchor, () -> done[0] = true).show();
        confirmDelete();

        TestSupport.idleUntil(() -> done[0]);
        assertTrue(stored().isEmpty());
    }

    @Test
    public void swipeDeletesAfterConfirming() throws Exception {
        MedicationActivity activity = Robolectric.buildActivity(MedicationActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        // The swipe gesture ends in the helper's callback.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        // ItemTouchHelper keeps its callback in the private support-library field mCallback;
        // reading it by reflection lets the test call onSwiped directly, as a finished left swipe
        // would, without simulating touch events.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        confirmDelete();

        // Once the delete is confirmed the list empties and the empty-state view turns visible,
        // the reverse of what listShowsEachMedicationWithItsProfile checks.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(stored().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void scannedRxNumberFillsTheForm() {
        // The scan button is shown only when the package manager reports a camera, so the feature
        // is switched on before the form is built.
        shadowOf(TestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AddMedicationActivity form = openAddForm();
        View scan = form.findViewById(R.id.barcode);
        // The button's visibility is set after the form loads, so the test waits for it before
        // clicking.
        TestSupport.idleUntil(() -> scan.getVisibility() == View.VISIBLE);

        scan.performClick();
        // The scanner is started for a result; the scan map extra it receives is passed unchanged
        // to BarcodeCaptureActivityTest.scan, and the scanner's result code and intent are then
        // fed back to the form as if it had returned.
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("2,7", request.getStringExtra(BarcodeCaptureActivity.EXTRA_SCAN_MAP));

        BarcodeCaptureActivity scanner = BarcodeCaptureActivityTest.scan(
                request.getStringExtra(BarcodeCaptureActivity.EXTRA_SCAN_MAP), "007000003912");
        shadowOf(form).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        assertEquals("7000003", text(form, R.id.rx_number));
    }

    @Test
    public void noScanButtonWithoutACamera() {
        // Without the camera feature switched on, the scan button stays invisible and no activity
        // is started.
        AddMedicationActivity form = openAddForm();
        assertEquals(View.INVISIBLE, form.findViewById(R.id.barcode).getVisibility());
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
