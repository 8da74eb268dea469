package com.teltarel.rxpharmacy.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.address.AddAddressActivity;
import com.teltarel.rxpharmacy.address.AddressSpinnerAdapter;
import com.teltarel.rxpharmacy.common.AddNewItem;
import com.teltarel.rxpharmacy.common.BaseActivity;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.DeliveryType;
import com.teltarel.rxpharmacy.model.PatientRecord;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.LocationProperties;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.request.AccountLinkRequest;
import com.teltarel.rxpharmacy.request.DateFormats;
import com.teltarel.rxpharmacy.request.PatientProfileRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Activity used to create and edit profiles.
 */
public abstract class EditProfileActivity extends BaseActivity {

    protected Spinner locationSpinner;
    protected Spinner monthSpinner;
    protected Spinner deliverySpinner;
    protected Spinner addressSpinner;
    protected View rxNumberContainer;
    protected EditText rxNumberField;
    protected EditText firstNameField;
    protected EditText lastNameField;
    protected EditText dayField;
    protected EditText yearField;
    protected LocationAdapter locationAdapter;
    protected DeliveryTypeAdapter deliveryAdapter;
    protected AddressSpinnerAdapter addressAdapter;

    private View addressContainer;
    private Button editButton;
    private View cancelButton;
    private View loadingIndicator;
    private LocationProperties locationDetails; // Metadata for the selected location
    /**
     * Null until the loader delivers, and may be replaced on each reload.
     */
    protected PatientRecord patientRecord; // Snapshot of the patient record
    /**
     * Set when a save is sent with an Rx number. It is cleared once the link request is sent, so a
     * retry does not link twice.
     */
    private boolean rxNumberProvided;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(getTitleRes());

        locationSpinner = (Spinner) findViewById(R.id.location_spinner);
        monthSpinner = (Spinner) findViewById(R.id.month_spinner);

        firstNameField = (EditText) findViewById(R.id.first_name);
        lastNameField = (EditText) findViewById(R.id.last_name);
        dayField = (EditText) findViewById(R.id.day);
        yearField = (EditText) findViewById(R.id.year);
        rxNumberContainer = findViewById(R.id.rx_number_container);
        addressContainer = findViewById(R.id.address_container);
        rxNumberField = (EditText) findViewById(R.id.rx_number);

        deliverySpinner = (Spinner) findViewById(R.id.delivery_spinner);
        addressSpinner = (Spinner) findViewById(R.id.address_spinner);

        editButton = (Button) findViewById(R.id.edit_button);
        cancelButton = findViewById(R.id.cancel_button);
        loadingIndicator = findViewById(R.id.loading_spinner);

        applyThemeColors();

        // Ask deriving classes to read extras from the intent
        readIntentExtras();

        // Set button text
        editButton.setText(getButtonTextRes());

        // Setup the dropdowns
        locationAdapter = new LocationAdapter(context);
        locationSpinner.setAdapter(locationAdapter);

        monthSpinner.setAdapter(new MonthSpinnerAdapter(context));

        deliveryAdapter = new DeliveryTypeAdapter(context);
        deliverySpinner.setAdapter(deliveryAdapter);

        addressAdapter = new AddressSpinnerAdapter(context);
        addressSpinner.setAdapter(addressAdapter);

        rxNumberProvided = false;

        // Setup cancel button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Setup edit/add button
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitProfile();
            }
        });

        // Setup location spinner listener
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if(item instanceof PharmacyLocation) {
                    onLocationSelected((PharmacyLocation) item);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onLocationSelected(null);
            }
        });

        // Setup delivery type spinner listener
        deliverySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if(item instanceof Integer) {
                    updateAddressVisibility((Integer) item);
                } else if(addressContainer != null) {
                    addressContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if(addressContainer != null) {
                    addressContainer.setVisibility(View.GONE);
                }
            }
        });

        // Setup address list
        addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if(item instanceof AddNewItem) {
                    // Picking the add-address row opens the add screen and resets the spinner to
                    // row 0, so the placeholder never stays selected.
                    startActivity(new Intent(EditProfileActivity.this, AddAddressActivity.class));

                    addressSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Load the patient record
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PatientRecord>() {
            @Override
            public Loader<PatientRecord> onCreateLoader(int id, Bundle args) {
                return new RxDataLoader(context);
            }

            @Override
            public void onLoadFinished(Loader<PatientRecord> loader, PatientRecord data) {
                patientRecord = data;
                // Subclasses see every result, including null, before the null check.
                onProfileLoaded();

                if(data == null) {
                    return;
                }

                applyThemeColors();

                PharmacyAccount account = data.getAccount();
                if(account == null) {
                    // Nothing can be edited without an account
                    finish();
                    return;
                }

                // The adapters are filled before bindProfile, whose selections depend on their
                // items.
                locationAdapter.setLocations(data.getLocations());
                addressAdapter.setItems(data.getAddresses());

                bindProfile();
            }

            @Override
            public void onLoaderReset(Loader<PatientRecord> loader) {

            }
        });
    }

    /**
     * Read extras from the intent.  Derived classes should override this method
     * if they need to read extras from the activity intent.
     */
    protected void readIntentExtras() {
        // no-op by default
    }

    /**
     * Called when the patient record has been loaded or reloaded, before the
     * controls are updated in {@link #bindProfile}.
     */
    protected void onProfileLoaded() {
        // no-op by default
    }

    /**
     * Called to update controls on the GUI.  It's guaranteed that this method
     * will be called AFTER the activity layout has been initialized.  This method
     * may be called an arbitrary number of times, so your implementation must
     * take that into consideration.
     */
    protected void bindProfile() {
        if(patientRecord == null) {
            return;
        }

        PharmacyLocation location = patientRecord.getDefaultLocation();
        selectLocation(location);
    }

    protected void selectLocation(PharmacyLocation location) {
        if(location == null) {
            return;
        }

        int index = locationAdapter.getPosition(location);
        if(index < 0) {
            return;
        }

        locationSpinner.setSelection(index);
    }

    /**
     * Applies the background color to the buttons at the bottom of the
     * screen based on the app theme.
     */
    private void applyThemeColors() {
        Integer primaryColor = ThemeManager.getInstance().getPrimaryColor();
        if(primaryColor == null) {
            return;
        }

        editButton.setBackgroundColor(primaryColor);
        cancelButton.setBackgroundColor(primaryColor);
    }

    /**
     * Called when a location is selected in the location spinner.
     *
     * @param location Selected location.
     */
    protected void onLocationSelected(PharmacyLocation location) {
        // Without a location the delivery spinner goes back to its default single item.
        if(location == null || patientRecord == null) {
            deliveryAdapter.setItems(null);
            return;
        }

        // Get the details for the selected location.
        locationDetails = patientRecord.getLocationDetails(location.getLocationId());

        if(locationDetails == null) {
            deliveryAdapter.setItems(null);
            return;
        }

        // Show the location's delivery options
        List<Integer> deliveryOptions = locationDetails.getDeliveryOptions();
        deliveryAdapter.setItems(deliveryOptions);
    }

    /**
     * Updates the address contol visibility based on whether the selected
     * delivery option is deliverable.
     *
     * @param deliveryType Selected delivery type (pickup/mail-order, etc.)
     */
    private void updateAddressVisibility(int deliveryType) {
        if(addressContainer == null) {
            return;
        }

        boolean shippable = DeliveryType.isShippable(deliveryType);
        addressContainer.setVisibility(shippable ? View.VISIBLE : View.GONE);
    }

    private void hideLoading() {
        // Hide loading spinner
        loadingIndicator.setVisibility(View.INVISIBLE);
    }

    private void showSelectionError() {
        SnackbarHelper.showLong(this, locationSpinner, getErrorRes());
    }

    /**
     * Called when the "Edit" button is pressed.  This method reads, validates,
     * and saves the data entered by the user.
     */
    private void submitProfile() {
        if(patientRecord == null) {
            return;
        }

        PharmacyAccount account = patientRecord.getAccount();
        if(account == null) {
            return;
        }

        Profile profile = getProfile();
        if(profile == null) {
            return;
        }

        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String day = dayField.getText().toString();
        String year = yearField.getText().toString();

        String deliveryType;
        boolean shippable;
        Object delivery = deliverySpinner.getSelectedItem();
        if(delivery instanceof Integer) {
            Integer deliveryTypeId = (Integer)delivery;
            deliveryType = DeliveryType.toDisplayName(deliveryTypeId);
            shippable = DeliveryType.isShippable(deliveryTypeId);
        } else {
            showSelectionError();
            return;
        }

        String locationId;
        Object location = locationSpinner.getSelectedItem();
        if(location instanceof PharmacyLocation) {
            locationId = ((PharmacyLocation)location).getLocationId();
        } else {
            showSelectionError();
            return;
        }

        String addressId = null;
        Object address = addressSpinner.getSelectedItem();
        if(address instanceof Address) {
            addressId = ((Address)address).getAddressId();
        }

        // Check for missing info
        if(locationDetails != null && locationDetails.isFirstNameRequired() && TextUtils.isEmpty(firstName)) {
            SnackbarHelper.showLong(this, locationSpinner, R.string.first_name_missing);
            return;
        } else if(TextUtils.isEmpty(lastName)) {
            SnackbarHelper.showLong(this, locationSpinner, R.string.last_name_missing);
            return;
        }

        Object selection = monthSpinner.getSelectedItem();
        int month;
        if(selection instanceof Integer) {
            month = (Integer)selection;
        } else {
            showSelectionError();
            return;
        }

        if(TextUtils.isEmpty(day) || TextUtils.isEmpty(year)) {
            SnackbarHelper.showLong(this, locationSpinner, R.string.date_of_birth_missing);
            return;
        }

        // Non-lenient UTC calendar, so a date such as Feb 30 throws in getTime and is reported as
        // an invalid date.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setLenient(false);
        // A non-numeric day or year makes Integer.valueOf throw NumberFormatException, which is
        // not caught here.
        calendar.set(Integer.valueOf(year), month, Integer.valueOf(day));

        DateFormat format = DateFormats.getDateFormat();

        Date date = null;
        try {
            date = calendar.getTime();
        } catch(Exception e) {
            // Invalid input {day/month/year} combination
        }

        if(date == null) {
            SnackbarHelper.showLong(this, locationSpinner, R.string.invalid_date);
            return;
        }

        // Date must be within about 130 years (130 * 364 days), and not in the future
        long now = System.currentTimeMillis();
        // 130 × 364 days = 47,320 days, or 4,088,448,000,000 ms. The cast to long keeps the
        // product from overflowing int.
        long years130 = (long) 130 * 364 * 24 * 60 * 60 * 1000;
        long oldest = now - years130;
        long dob = date.getTime();

        if(dob >= now) {
            SnackbarHelper.showLong(this, locationSpinner, R.string.future_date_error);
            return;
        } else if(dob <= oldest) {
            SnackbarHelper.showLong(this, locationSpinner, R.string.invalid_date);
            return;
        }

        String dateOfBirth = format.format(date);

        // Setup the profile object
        profile.setFirstName(firstName);
        profile.setLastName(lastName);
        profile.setDateOfBirth(dateOfBirth);
        profile.setDefaultDeliveryType(deliveryType);
        profile.setDefaultLocationId(locationId);
        // The address is kept only for shippable delivery types. For pickup it is cleared.
        profile.setDefaultAddressId(shippable ? addressId : null);

        String rxNumber = rxNumberField.getText().toString();

        // Show loading spinner
        if(loadingIndicator.getVisibility() == View.VISIBLE) {
            // Protect against multiple clicks by ignoring them
            return;
        }
        loadingIndicator.setVisibility(View.VISIBLE);

        rxNumberProvided = !TextUtils.isEmpty(rxNumber);
        // Copied into a final local so the listener reports the value from this submit, even after
        // rxNumberProvided is cleared.
        final boolean hasRxNumber = !TextUtils.isEmpty(rxNumber);

        PatientProfileRequest request = createRequest(account, profile, rxNumber, new RxJsonRequest.Listener<Void>() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                onSaveResult(false, hasRxNumber);

                hideLoading();

                // Show the network error
                SnackbarHelper.showLong(EditProfileActivity.this, locationSpinner, getNetworkErrorRes());
            }

            @Override
            public void onResponse(Void response) {
                onSaveResult(true, hasRxNumber);

                // A save with an Rx number finishes only after the account link succeeds. If the
                // link fails the screen stays open for a retry.
                if(rxNumberProvided) {
                    syncSeededProfile();
                } else {
                    hideLoading();
                    finish();
                }
            }
        });

        RequestManager.getInstance().addToRequestQueue(context, request);
    }

    /**
     * Hides the loading spinner and shows the profile sync error
     */
    private void showSyncError() {
        hideLoading();
        SnackbarHelper.showLong(this, locationSpinner, R.string.profile_user_sync_network_error);
    }

    /**
     * Sends the account link request after a profile was saved with an Rx number
     */
    private void syncSeededProfile() {
        if(patientRecord == null) {
            showSyncError();
            return;
        }

        PharmacyAccount account = patientRecord.getAccount();
        if(account == null) {
            showSyncError();
            return;
        }

        // Cleared before sending, so a later resubmit of the form sends the link again only if an
        // Rx number is present.
        rxNumberProvided = false;

        AccountLinkRequest request = new AccountLinkRequest(context, account, new RxJsonRequest.Listener<Void>() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // Show an error and let the user retry
                showSyncError();
            }

            @Override
            public void onResponse(Void result) {
                hideLoading();
                finish();
            }
        });
        RequestManager.getInstance().addToRequestQueue(context, request);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_profile;
    }

    /**
     * Get the profile object being edited.
     *
     * @return Profile being edited, or null if it is unavailable
     */
    protected abstract Profile getProfile();

    /**
     * Get the string resource containing the activity title.
     *
     * @return Activity title string resource
     */
    protected abstract int getTitleRes();

    /**
     * Get the string resource containing the edit button text.
     *
     * @return Edit button text string resource
     */
    protected abstract int getButtonTextRes();

    /**
     * Get the string resource containing the form validation error message.
     *
     * @return Form validation error message string resource.
     */
    protected abstract int getErrorRes();

    /**
     * Get the string resource containing the network connectivity error
     * message.
     *
     * @return Network error message string resource
     */
    protected abstract int getNetworkErrorRes();

    /**
     * Get a request for creating or updating a profile
     * @param profile Profile being edited
     */
    protected abstract PatientProfileRequest createRequest(PharmacyAccount account, Profile profile, String rxNumber, RxJsonRequest.Listener<Void> inputListener);

    protected abstract void onSaveResult(boolean success, boolean seededProfile);

}
