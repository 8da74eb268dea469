/*
 * Shared form screen that turns six text fields into an Address and sends it to the server.
 * onCreate binds the views, lets the subclass read its extras, then starts a loader whose result
 * is cached in patientRecord; after each load the subclass hook runs first, then the form is
 * filled through populateFields once an account is present. saveAddress reads that cached record,
 * validates the fields, asks the subclass for the Address and the request, and queues it, with the
 * spinner's visibility marking a request in flight. Subclasses pick create or update through
 * getAddress and createRequest and supply the title, button and error resources.
 */
package com.teltarel.rxpharmacy.address;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.BaseActivity;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.PatientRecord;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.request.AddressRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

/**
 * Base screen for adding or editing a saved address.
 */
public abstract class AddressEditActivity extends BaseActivity {
    /**
     * Form inputs, protected so subclasses can prefill them in populateFields; saveAddress reads
     * all six, and line2 is the only one allowed to be empty.
     */
    protected EditText nameField;
    protected EditText line1Field;
    protected EditText line2Field;
    protected EditText cityField;
    protected EditText stateField;
    protected EditText zipField;
    private Button saveButton;
    private View cancelButton;

    /**
     * Visible while a save request is pending; saveAddress refuses to start another request while
     * it is shown, and hideLoading clears it in both request callbacks.
     */
    private View loadingSpinner;

    /**
     * Set only in onLoadFinished and null until the first load finishes, so a save tapped before
     * then does nothing.
     */
    protected PatientRecord patientRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title and button text come from subclass hooks called during creation, so they must
        // return fixed resource ids that need no loaded data.
        setToolbarTitle(getTitleRes());

        nameField = (EditText) findViewById(R.id.address_name);
        line1Field = (EditText) findViewById(R.id.address_line_one);
        line2Field = (EditText) findViewById(R.id.address_line_two);
        cityField = (EditText) findViewById(R.id.city);
        stateField = (EditText) findViewById(R.id.state);
        zipField = (EditText) findViewById(R.id.zip_code);
        saveButton = (Button) findViewById(R.id.edit_button);
        cancelButton = findViewById(R.id.cancel_button);
        loadingSpinner = findViewById(R.id.loading_spinner);

        // Must follow the findViewById calls because it colors saveButton and cancelButton; it
        // runs again after each non-null load.
        applyThemeColor();

        // Runs before the loader starts, so a subclass has its extras, such as an address id,
        // before onAddressLoaded can fire.
        loadExtras();

        saveButton.setText(getButtonTextRes());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAddress();
            }
        });

        // Load the customer data through a loader.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PatientRecord>() {
            // Called only when no loader with id 0 exists yet; across a configuration change the
            // LoaderManager keeps the existing loader and redelivers its data to onLoadFinished.
            @Override
            public Loader<PatientRecord> onCreateLoader(int i, Bundle bundle) {
                // Create the db loader and return it.
                return new RxDataLoader(context);
            }

            // Can run again whenever the loader delivers new data, so every step here has to
            // tolerate repeats; the order is cache, notify the subclass, check the record, then
            // fill the form.
            @Override
            public void onLoadFinished(Loader<PatientRecord> loader, PatientRecord patientRecord) {
                // Cache the data.
                AddressEditActivity.this.patientRecord = patientRecord;

                // Runs before the null check so subclasses also see a null record and can reset
                // their state.
                onAddressLoaded();

                if (patientRecord == null) {
                    return;
                }

                // Skipped when the record is null; applyThemeColor itself returns early when no
                // primary color is set.
                applyThemeColor();

                PharmacyAccount account = patientRecord.getAccount();
                if (account == null) {
                    // Without the account the address can't be saved, so close the screen.
                    finish();
                    return;
                }

                // Populate the UI fields.
                populateFields();
            }

            // Left empty, so patientRecord keeps the last delivered record after a reset.
            @Override
            public void onLoaderReset(Loader<PatientRecord> loader) {
            }
        });
    }

    private void applyThemeColor() {
        Integer color = ThemeManager.getInstance().getPrimaryColor();
        if (color == null) {
            return;
        }
        saveButton.setBackgroundColor(color);
        cancelButton.setBackgroundColor(color);
    }

    /**
     * Hook called once from onCreate before the loader starts; the default reads nothing.
     */
    protected void loadExtras() {
    }

    /**
     * Hook called after each load with patientRecord already updated, possibly to null, and before
     * the account check.
     */
    protected void onAddressLoaded() {
    }

    /**
     * Populates views with the cached customer data once it has loaded.
     */
    protected void populateFields() {
    }

    protected abstract int getTitleRes();

    protected abstract int getButtonTextRes();

    /**
     * Gets the address to save. Subclasses return either a new or an existing address.
     */
    protected abstract Address getAddress();

    /**
     * The listener passed here is the one that hides the spinner and reports through onSaveResult,
     * so the returned request has to deliver its outcome to it.
     */
    protected abstract AddressRequest createRequest(Context context, PharmacyAccount account,
                                                    Address address,
                                                    RxJsonRequest.Listener<Void> listener);

    /**
     * Called with false from the error callback and true from the success callback, each time
     * before the spinner is hidden.
     */
    protected abstract void onSaveResult(boolean success);

    /**
     * Gets the message resource shown when saving fails.
     */
    protected abstract int getErrorRes();

    /**
     * Steps in order: require the record and account, validate the fields, fill the address, then
     * send at most one request at a time.
     */
    private void saveAddress() {
        // Before the first load there is no account to send with the request, so the tap is
        // ignored without feedback.
        if (patientRecord == null) {
            return;
        }

        PharmacyAccount account = patientRecord.getAccount();
        if (account == null) {
            return;
        }

        // Text is read as typed; TextUtils.isEmpty only catches zero length, so a field holding
        // only spaces passes the checks below.
        String name = nameField.getText().toString();
        String line1 = line1Field.getText().toString();
        String line2 = line2Field.getText().toString();
        String city = cityField.getText().toString();
        String state = stateField.getText().toString();
        String zip = zipField.getText().toString();

        // Fields are checked in screen order and only the first missing one is reported; every
        // message is anchored to nameField.
        if (TextUtils.isEmpty(name)) {
            SnackbarHelper.showLong(this, nameField, R.string.address_name_missing);
            return;
        }
        if (TextUtils.isEmpty(line1)) {
            SnackbarHelper.showLong(this, nameField, R.string.address_line_one_missing);
            return;
        }
        if (TextUtils.isEmpty(city)) {
            SnackbarHelper.showLong(this, nameField, R.string.city_missing);
            return;
        }
        if (TextUtils.isEmpty(state)) {
            SnackbarHelper.showLong(this, nameField, R.string.state_missing);
            return;
        }
        if (TextUtils.isEmpty(zip)) {
            SnackbarHelper.showLong(this, nameField, R.string.zip_code_missing);
            return;
        }

        // The subclass supplies a new or an existing Address; null ends the save without a
        // message.
        Address address = getAddress();
        if (address == null) {
            return;
        }

        // Fields are copied before the in-flight check, so a tap during a pending save still
        // writes into the Address that getAddress returned, though no second request is sent.
        address.setAddressName(name);
        address.setAddressLine1(line1);
        address.setAddressLine2(line2);
        address.setCity(city);
        address.setState(state);
        address.setZipCode(zip);

        // The spinner doubles as the in-flight flag: while it is visible another request is
        // pending, and this tap is dropped.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }
        loadingSpinner.setVisibility(View.VISIBLE);

        AddressRequest request = createRequest(context, account, address,
                new RxJsonRequest.Listener<Void>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The form stays open with the entered values, so the user can tap save
                        // again once the spinner is hidden.
                        onSaveResult(false);

                        hideLoading();
                        SnackbarHelper.showLong(AddressEditActivity.this, nameField, getErrorRes());
                    }

                    @Override
                    public void onResponse(Void result) {
                        onSaveResult(true);

                        hideLoading();

                        // Save succeeded. We're done.
                        finish();
                    }
                });

        // Sending is asynchronous: saveAddress returns right away and one of the listener methods
        // above runs when the queue finishes the request.
        RequestManager.getInstance().addToRequestQueue(context, request);
    }

    protected void hideLoading() {
        // INVISIBLE keeps the spinner's space in the layout and lets the next save pass the
        // VISIBLE check.
        loadingSpinner.setVisibility(View.INVISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_address;
    }
}
