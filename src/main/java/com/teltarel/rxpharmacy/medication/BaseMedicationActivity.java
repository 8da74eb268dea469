/*
 * Runs the shared add/edit medication form. onCreate binds the views, wires the buttons and starts
 * a loader for the PatientRecord; when the record arrives, the profile spinner is filled and the
 * subclass hooks run. Choosing a Profile looks up its default location in the loaded record. That
 * decides whether the barcode button shows, and which scan map and location id are passed to the
 * scanner, whose result is written into the Rx number field. Saving validates the form, asks the
 * subclass for a record and a request, and queues the request. The loading spinner's visibility
 * also marks a save in flight. Subclasses supply the title, button text, error text, record,
 * request and result logging.
 */
package com.teltarel.rxpharmacy.medication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.barcode.BarcodeCaptureActivity;
import com.teltarel.rxpharmacy.common.AddNewItem;
import com.teltarel.rxpharmacy.common.BaseActivity;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.PatientRecord;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.LocationProperties;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.teltarel.rxpharmacy.profile.ProfileSpinnerAdapter;
import com.teltarel.rxpharmacy.refill.RefillSession;
import com.teltarel.rxpharmacy.request.MedicationRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

public abstract class BaseMedicationActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches to route scanner results; it only needs to be
     * unique among this activity's requests.
     */
    private static final int REQUEST_SCAN = 44;

    protected Spinner profileSpinner;
    protected ProfileSpinnerAdapter profileAdapter;
    protected TextView profileLabel;
    protected TextView profileNameView;
    protected EditText rxNumberField;
    protected AutoCompleteTextView rxNameField;
    /**
     * Null until the loader delivers data. saveMedication and onProfileSelected both check it
     * before use.
     */
    protected PatientRecord patientRecord;
    /**
     * Set only by a non-empty scan result; it is protected so subclasses can read it when building
     * their record.
     */
    protected String scannedBarcode;
    protected View loadingSpinner;
    private View cancelButton;
    private View barcodeButton;
    private MedicationNameAdapter rxNameAdapter;
    private Button editButton;
    /**
     * scanMap and locationId are filled by onProfileSelected and cleared by hideBarcodeButton, so
     * the scanner gets values only for the currently selected profile's location.
     */
    private String scanMap;
    private String locationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(getTitleResId());

        profileSpinner = (Spinner) findViewById(R.id.profile_spinner);
        profileLabel = (TextView) findViewById(R.id.profile_label);
        profileNameView = (TextView) findViewById(R.id.profile_name);
        rxNumberField = (EditText) findViewById(R.id.rx_number);
        rxNameField = (AutoCompleteTextView) findViewById(R.id.rx_name);
        editButton = (Button) findViewById(R.id.edit_button);
        cancelButton = findViewById(R.id.cancel_button);
        barcodeButton = findViewById(R.id.barcode);
        loadingSpinner = findViewById(R.id.loading_spinner);

        // Colors the buttons from whatever theme color ThemeManager holds now; it is applied again
        // once the record loads.
        applyThemeColor();

        // Runs after the views are bound but before the adapters and listeners exist, so an
        // override can read intent extras and fill fields, but the spinner holds no profiles yet.
        setupExtras();

        editButton.setText(getButtonTextResId());

        // The adapter starts empty; the loader callback fills it with the record's profiles.
        profileAdapter = new ProfileSpinnerAdapter(context);
        profileSpinner.setAdapter(profileAdapter);

        // Name suggestions come from a fixed resource list and do not depend on the loaded record.
        rxNameAdapter = new MedicationNameAdapter(context);
        rxNameField.setAdapter(rxNameAdapter);

        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner can hold a Profile, an AddNewItem entry, or some other item;
                // only a Profile enables scanning.
                Object value = parent.getItemAtPosition(position);
                if (value instanceof Profile) {
                    onProfileSelected((Profile) value);
                } else if (value instanceof AddNewItem) {
                    Intent intent = new Intent(BaseMedicationActivity.this, AddProfileActivity.class);
                    startActivity(intent);
                    profileSpinner.setSelection(0);
                } else {
                    // Any item that is neither a Profile nor AddNewItem hides scanning and clears
                    // the scan map and location id.
                    hideBarcodeButton();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        barcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseMedicationActivity.this, BarcodeCaptureActivity.class);
                // Extras are added only when non-empty, so with no selected location the scanner
                // gets neither extra.
                if (!TextUtils.isEmpty(scanMap)) {
                    intent.putExtra("rxpharmacy.barcode.extra.EXTRA_SCAN_MAP", scanMap);
                }
                if (!TextUtils.isEmpty(locationId)) {
                    intent.putExtra("rxpharmacy.barcode.extra.EXTRA_LOCATION_ID", locationId);
                }
                // The result comes back through onActivityResult under REQUEST_SCAN.
                startActivityForResult(intent, REQUEST_SCAN);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMedication();
            }
        });

        KeyboardUtils.setActionCallback(rxNameField, new KeyboardUtils.ActionCallback() {
            @Override
            public void onAction() {
                KeyboardUtils.hideKeyboard(BaseMedicationActivity.this, rxNameField);
            }
        });

        // Loader id 0 delivers the PatientRecord.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PatientRecord>() {
            @Override
            public android.support.v4.content.Loader<PatientRecord> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(BaseMedicationActivity.this.context);
            }

            @Override
            public void onLoadFinished(android.support.v4.content.Loader<PatientRecord> loader, PatientRecord data) {
                // Stored before the null check, so a null delivery also clears the record and
                // turns later save taps into no-ops.
                patientRecord = data;

                BaseMedicationActivity.this.onLoadFinished();

                if (data == null) {
                    return;
                }

                // Applied again here, after the data arrives, besides the first call in onCreate.
                applyThemeColor();

                PharmacyAccount account = data.getAccount();
                // Without an account nothing can be saved, so the screen closes instead of showing
                // an unusable form.
                if (account == null) {
                    finish();
                    return;
                }

                profileAdapter.setProfiles(data.getProfiles());

                // Reached only for non-null data with an account, after the spinner holds the
                // profiles, so subclasses can select a profile or fill fields here.
                onMedicationLoaded();
            }

            @Override
            public void onLoaderReset(android.support.v4.content.Loader<PatientRecord> loader) {

            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_medication;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or data-less results are ignored for every request code.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_SCAN:
                String barcode = data.getStringExtra("rxpharmacy.barcode.extra.EXTRA_BARCODE");
                // An empty barcode leaves both scannedBarcode and the Rx number field unchanged.
                if (TextUtils.isEmpty(barcode)) {
                    return;
                }
                scannedBarcode = barcode;
                // The scan replaces whatever was typed; the user can still edit the field before
                // saving.
                rxNumberField.setText(scannedBarcode);
                break;
        }

    }

    /**
     * The three hooks do nothing by default. setupExtras runs during onCreate, onLoadFinished runs
     * on every loader delivery even when the data is null, and onMedicationLoaded runs only after
     * a usable record.
     */
    protected void setupExtras() {

    }

    protected void onLoadFinished() {

    }

    protected void onMedicationLoaded() {

    }

    /**
     * When no theme color is set, the buttons keep their layout colors.
     */
    private void applyThemeColor() {
        Integer color = ThemeManager.getInstance().getThemeColor();
        if (color == null) {
            return;
        }
        editButton.setBackgroundColor(color);
        cancelButton.setBackgroundColor(color);
    }

    /**
     * Validates the form, builds the record, then queues the save. Checks run in order: loaded
     * data, account, a selected Profile with a profile id, a non-empty Rx number, a non-null
     * record from buildRecord. The first failure stops the save.
     */
    private void saveMedication() {
        if (patientRecord == null) {
            return;
        }

        PharmacyAccount account = patientRecord.getAccount();
        if (account == null) {
            return;
        }

        String rxNumber = rxNumberField.getText().toString();
        String rxName = rxNameField.getText().toString();
        Object value = profileSpinner.getSelectedItem();

        // profileId stays null when the selection is not a Profile, for example nothing selected
        // or an AddNewItem. The emptiness check then reports a missing profile, and a Profile with
        // an empty id fails the same way.
        String profileId = null;
        if (value instanceof Profile) {
            Profile profile = (Profile) value;
            profileId = profile.getProfileId();
        }

        if (TextUtils.isEmpty(profileId)) {
            SnackbarHelper.showLong(this, profileSpinner, R.string.profile_missing);
            return;
        }

        if (TextUtils.isEmpty(rxNumber)) {
            SnackbarHelper.showLong(this, profileSpinner, R.string.rx_number_missing);
            return;
        }

        // A null from buildRecord cancels the save without any message from this class.
        Medication prescription = buildRecord();
        if (prescription == null) {
            return;
        }

        // Set after buildRecord, so these three values replace any the subclass put on the record.
        prescription.setProfileId(profileId);
        prescription.setRxNumber(rxNumber);
        prescription.setRxName(rxName);

        // A visible loading spinner means a save is already queued, so this tap is dropped. The
        // record built above is simply discarded.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        MedicationRequest saveTask = createSaveTask(context, account, prescription, new RxJsonRequest.Listener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // logSaveResult(false) reports failure to the subclass; logSaveResult(true) below reports
                // success before the screen closes.
                logSaveResult(false);
                hideLoading();
                // The spinner is hidden first so the user can tap again to retry; the error text
                // comes from the subclass.
                SnackbarHelper.showLong(BaseMedicationActivity.this, profileSpinner, getErrorMessageResId());
            }

            @Override
            public void onResponse(Void response) {
                logSaveResult(true);
                hideLoading();

                // The screen closes only on success; after an error the form keeps its input.
                finish();
            }
        });
        RequestManager.getInstance().addToRequestQueue(context, saveTask);
    }

    protected void hideLoading() {
        // INVISIBLE keeps the spinner's layout space, so the form does not shift when loading
        // ends.
        loadingSpinner.setVisibility(View.INVISIBLE);
    }

    private void hideBarcodeButton() {
        barcodeButton.setVisibility(View.INVISIBLE);
        scanMap = null;
        locationId = null;
    }

    private void onProfileSelected(Profile profile) {
        // Without loaded data there are no location details, so scanning stays hidden and the
        // last-used profile is not recorded.
        if (patientRecord == null) {
            hideBarcodeButton();
            return;
        }

        // If this location has no details, hideBarcodeButton below clears locationId again.
        locationId = profile.getDefaultLocationId();
        LocationProperties location = patientRecord.getLocationDetails(locationId);
        if (location == null) {
            hideBarcodeButton();
            return;
        }

        // Scanning is offered only when enabled for the location and a scan map is present.
        int visibility = location.isScanningEnabled(context) ? View.VISIBLE : View.INVISIBLE;
        scanMap = location.getBarcodeScanMap();
        if (TextUtils.isEmpty(scanMap)) {
            visibility = View.INVISIBLE;
        }
        barcodeButton.setVisibility(visibility);

        // Saves the profile as the last one used only when its location details exist; each early
        // return above skips this.
        RefillSession.getInstance().setLastProfileId(profile.getProfileId());
    }

    protected abstract void logSaveResult(boolean success);

    /**
     * Must return a request that reports to the given listener; the base class queues it and
     * handles the loading, error and finish steps.
     */
    protected abstract MedicationRequest createSaveTask(Context context, PharmacyAccount account, Medication prescription, RxJsonRequest.Listener<Void> listener);

    protected abstract
    int getButtonTextResId();

    protected abstract int getTitleResId();

    protected abstract int getErrorMessageResId();

    /**
     * Called only after the account, profile and Rx number checks pass. Afterwards the base class
     * sets the profile id, Rx number and name on the result.
     */
    protected abstract Medication buildRecord();
}
