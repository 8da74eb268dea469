/*
 * Runs the signed-in refill form: a loader delivers the patient record, which fills the location,
 * profile, delivery and address spinners and restores the last chosen profile. Selections cascade
 * through listeners: a profile selects its default location and address and arms a pending
 * delivery method, a location loads its delivery options and comment rules and then applies that
 * pending method, and a delivery type shows or hides the address picker. A multi-choice dialog
 * builds the selected medication list. submitRefill reads all spinners, checks the order, sends
 * it, logs analytics and opens the confirmation screen on success.
 */
package com.teltarel.rxpharmacy.refill;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.address.AddAddressActivity;
import com.teltarel.rxpharmacy.address.AddressActivity;
import com.teltarel.rxpharmacy.address.AddressSpinnerAdapter;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.AddNewItem;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.medication.MedicationActivity;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.DeliveryType;
import com.teltarel.rxpharmacy.model.PatientRecord;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.LocationProperties;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.model.RegisteredRefillOrder;
import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.teltarel.rxpharmacy.profile.DeliveryTypeAdapter;
import com.teltarel.rxpharmacy.profile.LocationAdapter;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.profile.ProfileSpinnerAdapter;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillActivity;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillSession;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.request.RefillRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RefillFragment extends Fragment {

    protected LocationAdapter locationAdapter;
    protected ProfileSpinnerAdapter profileAdapter;
    protected DeliveryTypeAdapter deliveryAdapter;
    protected AddressSpinnerAdapter addressAdapter;

    private SelectedMedicationAdapter medicationListAdapter;
    /**
     * Adapters, the loader and the refill request get this application context rather than the
     * host activity, so they can keep working while the fragment is detached.
     */
    private Context appContext;

    /**
     * Set by onProfileSelected and used once by onLocationSelected, because the delivery options
     * only exist after the new location has loaded them. pendingDeliveryMethod holds a display
     * name that DeliveryType.fromDisplayName turns into a delivery code.
     */
    private boolean pendingDeliverySelection;
    private String pendingDeliveryMethod;

    private PatientRecord patientRecord;
    /**
     * Details of the current location taken from patientRecord; updateComments reads its comment
     * rules, and it keeps its old value when the location spinner reports nothing.
     */
    private LocationProperties selectedLocation;
    /**
     * One checked flag per medication in the open picker dialog, rebuilt on each
     * showMedicationPicker call and shared between the dialog's check listener and its Select
     * button.
     */
    private boolean[] selectedMedicationFlags;
    /**
     * Survives across picker dialogs so earlier choices are pre-checked, and is the list
     * submitRefill puts on the order.
     */
    private ArrayList<Medication> selectedMedications;

    private View registeredContainer;
    private View emptyStateView;
    private View loadingView;
    private View signInButton;
    private View guestButton;
    private View refillButton;
    private Spinner locationSpinner;
    private Spinner profileSpinner;
    private Spinner deliverySpinner;
    private Spinner addressSpinner;
    private RecyclerView selectedMedicationList;
    private TextView manageProfilesButton;
    private TextView manageMedicationsButton;
    private TextView manageAddressesButton;
    private View selectMedicationsButton;
    private View selectedMedicationsTitle;
    private View commentContainer;
    private View addressContainer;
    private EditText commentsInput;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_refill, container, false);
        registeredContainer = v.findViewById(R.id.registered_refill_container);
        emptyStateView = v.findViewById(R.id.empty_state);
        loadingView = v.findViewById(R.id.loading_spinner);
        signInButton = v.findViewById(R.id.sign_in_button);
        guestButton = v.findViewById(R.id.guest_button);
        locationSpinner = (Spinner)v.findViewById(R.id.location_spinner);
        profileSpinner = (Spinner)v.findViewById(R.id.profile_spinner);
        deliverySpinner = (Spinner)v.findViewById(R.id.delivery_spinner);
        addressSpinner = (Spinner)v.findViewById(R.id.address_spinner);
        manageProfilesButton = (TextView)v.findViewById(R.id.manage_profiles_button);
        manageMedicationsButton = (TextView)v.findViewById(R.id.manage_medications_button);
        manageAddressesButton = (TextView)v.findViewById(R.id.manage_addresses_button);
        commentsInput = (EditText)v.findViewById(R.id.comments);
        commentContainer = v.findViewById(R.id.comment_container);
        addressContainer = v.findViewById(R.id.address_container);
        selectMedicationsButton = v.findViewById(R.id.select_medications_button);
        refillButton = v.findViewById(R.id.refill_button);
        selectedMedicationList = (RecyclerView)v.findViewById(R.id.selected_medication_list);
        selectedMedicationsTitle = v.findViewById(R.id.selected_medications_title);
        // Colours the views as soon as they are found; if the theme has no primary colour yet this
        // returns early and is run again when data loads.
        applyThemeColors();

        locationAdapter = new LocationAdapter(appContext);
        locationSpinner.setAdapter(locationAdapter);
        profileAdapter = new ProfileSpinnerAdapter(appContext);
        profileSpinner.setAdapter(profileAdapter);
        deliveryAdapter = new DeliveryTypeAdapter(appContext);
        deliverySpinner.setAdapter(deliveryAdapter);
        addressAdapter = new AddressSpinnerAdapter(appContext);
        addressSpinner.setAdapter(addressAdapter);

        // A new view starts with no selected medications, even when the fragment instance is
        // reused.
        selectedMedications = new ArrayList<>();
        medicationListAdapter = new SelectedMedicationAdapter();
        selectedMedicationList.setLayoutManager(new LinearLayoutManager(appContext,
                RecyclerView.VERTICAL, false));
        selectedMedicationList.setAdapter(medicationListAdapter);
        selectedMedicationList.setNestedScrollingEnabled(false);
        // Arms the profile restore for each new view, so the next onLoadFinished selects the last
        // used profile instead of the default location.
        RefillSession.getInstance().setProfileRestorePending(true);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegistrationActivity.start(getActivity());
            }
        });

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Only PharmacyLocation items reach onLocationSelected; rows of any other type
                // leave the current location state untouched.
                if (item instanceof PharmacyLocation) {
                    onLocationSelected((PharmacyLocation)item);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Passing null clears the delivery options through the early branch of
                // onLocationSelected.
                onLocationSelected(null);
            }
        });

        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                handleProfileSelection(parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                /* NOP */
            }
        });

        deliverySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                handleDeliverySelection(parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Without a delivery type there is nothing to ship, so the address picker is
                // hidden.
                if (addressContainer != null) {
                    addressContainer.setVisibility(View.GONE);
                }
            }
        });

        addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                handleAddressSelection(parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                /* NOP */
            }
        });

        manageProfilesButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity == null) { return; }
                startActivity(new Intent(activity, ProfileActivity.class));
            }
        });

        manageMedicationsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity == null) { return; }
                startActivity(new Intent(activity, MedicationActivity.class));
            }
        });

        manageAddressesButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity == null) { return; }
                startActivity(new Intent(activity, AddressActivity.class));
            }
        });

        selectMedicationsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showMedicationPicker();
            }
        });

        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier guest order before the guest flow starts. Finishing the host
                // afterwards takes this screen off the back stack.
                GuestRefillSession.getInstance().clearOrder(appContext);
                Activity activity = getActivity();
                if (activity == null) { return; }
                activity.startActivity(new Intent(activity, GuestRefillActivity.class));
                activity.finish();
            }
        });

        refillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRefill();
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader with id 0 reconnects to the existing loader after a configuration change
        // instead of starting a new load.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PatientRecord>() {
            @Override
            public Loader<PatientRecord> onCreateLoader(int id, Bundle args) {
                // Create a new Loader for the refill data.
                return new RxDataLoader(appContext);
            }

            @Override
            public void onLoadFinished(Loader<PatientRecord> loader, PatientRecord data) {
                // Assigned before the adapters are filled so that selection callbacks triggered by
                // the new data can read the record.
                patientRecord = data;
                // A null record leaves the views and adapters as they were. submitRefill and
                // showMedicationPicker then do nothing because patientRecord stays null.
                if (data == null) {
                    return;
                }

                // Re-applied on each non-null load; because applyThemeColors stops while the
                // primary colour is null, this call can colour views the one in onCreateView
                // skipped.
                applyThemeColors();
                PharmacyAccount account = data.getAccount();
                updateRegisteredVisibility(account);

                locationAdapter.setLocations(data.getLocations());

                ArrayList<Profile> profiles = data.getProfiles();
                profileAdapter.setProfiles(profiles);

                ArrayList<Address> addresses = data.getAddresses();
                addressAdapter.setItems(addresses);

                // Select the correct profile
                if (RefillSession.getInstance().isProfileRestorePending() == false ||
                        CollectionUtils.isEmpty(profiles) || profiles.size() < 1) {
                    PharmacyLocation location = data.getDefaultLocation();
                    selectLocation(location == null ? null : location.getLocationId());
                    return;
                }

                Profile selected = null;
                // Holds the profile id of the last chosen profile (written by onProfileSelected).
                // If it is empty, the first profile is used. If no profile matches, nothing is
                // selected and the restore stays armed.
                String profileId = RefillSession.getInstance().getLastProfileId();
                if (TextUtils.isEmpty(profileId)) {
                    selected = profiles.get(0);
                }
                else {
                    for (Profile p : profiles) {
                        if (profileId.equals(p.getProfileId())) {
                            // Found our target profile
                            selected = p;
                            break;
                        }
                    }
                }

                // Setting the spinner position fires the profile listener, which calls
                // onProfileSelected to pick that profile's location, address and delivery method.
                selectProfile(selected);
                if (selected != null) {
                    // Disarming here means a later reload keeps the user's current choices instead
                    // of jumping back to the stored profile.
                    RefillSession.getInstance().setProfileRestorePending(false);
                }
            }

            @Override
            public void onLoaderReset(Loader<PatientRecord> loader) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name depends on sign-in state, e.g. a signed-in user is logged as "Registered
        // refill".
        boolean isRegistered = Analytics.getInstance().isSignedIn();
        String name = isRegistered ? "Registered refill" : "Refill landing";
        Analytics.getInstance().logPageView(name);
    }

    private void updateRegisteredVisibility(PharmacyAccount account) {
        // A null account means not signed in. In that case the empty state, with its sign-in and
        // guest buttons, is shown and the registered content hidden. The two visibilities are
        // always opposite.
        boolean isNull = CollectionUtils.isNull(account);
        int emptyStateViewVis = isNull ? View.VISIBLE : View.GONE;
        int contentVis = isNull ? View.GONE : View.VISIBLE;

        emptyStateView.setVisibility(emptyStateViewVis);
        registeredContainer.setVisibility(contentVis);
    }

    private void updateComments() {
        if (selectedLocation == null) { return; }

        // Any comment typed for the previous location is dropped when the location changes.
        commentsInput.setText("");
        int charLimit = selectedLocation.getCommentCharLimit();
        boolean showComment = selectedLocation.isAllowsComments();
        // A limit of zero or less falls back to 255 characters, e.g. a limit of 0 becomes 255
        // while 120 stays 120.
        charLimit = charLimit <= 0 ? 255 : charLimit;
        commentContainer.setVisibility(showComment ? View.VISIBLE : View.GONE);
        if (showComment) {
            // The length filter is set only while comments are shown; a hidden container keeps its
            // previous filter.
            commentsInput.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(charLimit)});
        }
    }

    private void applyThemeColors() {
        Integer primaryColor = ThemeManager.getInstance().getPrimaryColor();
        // Without a primary colour nothing is themed, and the accent colour is not read either.
        if (primaryColor == null) { return; }

        signInButton.setBackgroundColor(primaryColor);
        guestButton.setBackgroundColor(primaryColor);
        refillButton.setBackgroundColor(primaryColor);
        manageProfilesButton.setTextColor(primaryColor);
        manageMedicationsButton.setTextColor(primaryColor);
        manageAddressesButton.setTextColor(primaryColor);

        Integer accentColor = ThemeManager.getInstance().getAccentColor();
        // With a primary but no accent colour, the manage buttons keep the plain primary text
        // colour set above.
        if (accentColor == null) { return; }

        selectMedicationsButton.setBackgroundColor(accentColor);
        // A ColorStateList uses the first state set that matches, and the empty set matches every
        // state, so the pressed entry must come first. Pressed text shows the accent colour and
        // all other states the primary colour.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed}, // pressed
                new int[] { }, // default
        };

        int[] colors = new int[] {
                accentColor,
                primaryColor,
        };

        ColorStateList textCSL = new ColorStateList(states, colors);
        manageProfilesButton.setTextColor(textCSL);
        manageMedicationsButton.setTextColor(textCSL);
        manageAddressesButton.setTextColor(textCSL);
    }

    protected void onProfileSelected(Profile profile) {
        if (profile == null) { return; }

        // The flag must be set before selectLocation, since the location change it triggers is
        // what replaces the delivery options and then applies this method.
        pendingDeliverySelection = true;
        pendingDeliveryMethod = profile.getDefaultDeliveryType();
        selectLocation(profile.getDefaultLocationId());
        selectAddress(profile.getDefaultAddressId());
        // Stored so the restore in onLoadFinished can pick this profile again on the next view.
        RefillSession.getInstance().setLastProfileId(profile.getProfileId());
    }

    private void selectProfile(Profile profile) {
        if (profile == null) { return; }

        int ndx = profileAdapter.getPosition(profile);
        // A profile missing from the adapter leaves the current selection unchanged.
        if (ndx < 0) { return; }

        // Now, select the found profile
        profileSpinner.setSelection(ndx);
    }

    private void selectLocation(String locationId) {
        if (TextUtils.isEmpty(locationId)) { return; }

        // First, get the index of the location to be selected
        int ndx = -1;
        // Linear scan by location id; items of other types are skipped, so the index found matches
        // the spinner position.
        for (int i = 0; i < locationAdapter.getCount(); ++i) {
            Object item = locationAdapter.getItem(i);
            if ((item instanceof PharmacyLocation) == false) { continue; }

            PharmacyLocation l = (PharmacyLocation)item;
            if (locationId.equals(l.getLocationId())) {
                ndx = i;
                break;
            }
        }

        // An unknown id leaves the spinner where it was, and therefore triggers no location
        // change.
        if (ndx < 0) { return; }

        // Now, select the found location
        locationSpinner.setSelection(ndx);
    }

    private void selectAddress(String addressId) {
        if (TextUtils.isEmpty(addressId)) { return; }

        // First, get the index of the address to be selected
        int ndx = -1;
        // Same id scan as selectLocation, over the address adapter.
        for (int i = 0; i < addressAdapter.getCount(); ++i) {
            Object item = addressAdapter.getItem(i);
            if ((item instanceof Address) == false) { continue; }

            Address a = (Address)item;
            if (addressId.equals(a.getAddressId())) {
                ndx = i;
                break;
            }
        }

        if (ndx < 0) { return; }

        // Now, select the found address
        addressSpinner.setSelection(ndx);
    }

    private void handleProfileSelection(Object item) {
        if (item instanceof Profile) {
            onProfileSelected((Profile) item);
        }
        else if (item instanceof AddNewItem) {
            // The add row is not a real profile, so after opening the add page the spinner goes
            // back to position 0, which fires the listener again for that item.
            FragmentActivity activity = getActivity();
            if (activity == null) { return; }

            // Go to the add profile page to allow adding a new one
            startActivity(new Intent(activity, AddProfileActivity.class));

            // Reset selected profile to first one
            profileSpinner.setSelection(0);
        }
    }

    private void showMedicationPicker() {
        FragmentActivity host = getActivity();
        if (host == null) { return; }
        // Until the loader has delivered a record there are no medications to list, so the button
        // does nothing.
        if (patientRecord == null) { return; }

        String profileId = null;
        Object item = profileSpinner.getSelectedItem();
        if (item instanceof Profile) {
            profileId = ((Profile)item).getProfileId();
        }

        // Medications are listed per profile, so a missing or empty profile id shows a message
        // instead of the dialog.
        if (TextUtils.isEmpty(profileId)) {
            SnackbarHelper.showShort(
                    host,
                    profileSpinner,
                    R.string.profile_missing);
            return;
        }

        // Captured as final so the Select button reads the same list the flags were built from,
        // even if patientRecord changes while the dialog is open.
        final ArrayList<Medication> medications = patientRecord.getMedicationsFor(profileId);
        if (CollectionUtils.isEmpty(medications)) {
            SnackbarHelper.showShort(
                    host,
                    profileSpinner,
                    R.string.medications_not_found_message);
            return;
        }

        int count = medications.size();
        CharSequence[] medArray = new CharSequence[count];
        // A fresh array per call keeps its length equal to this medication list, so indexes from
        // the dialog always fit.
        selectedMedicationFlags = new boolean[count];
        for (int i = 0; i < count; ++i) {
            Medication rx = medications.get(i);
            medArray[i] = rx.getDisplayText(appContext);
            // Pre-checks items already chosen. This relies on Medication equality, since the
            // list is rebuilt per call.
            selectedMedicationFlags[i] = selectedMedications.contains(rx);
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(host,
                android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.select_medications_label)
                .setMultiChoiceItems(medArray, selectedMedicationFlags,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                // Keep track of selections
                                selectedMedicationFlags[which] = isChecked;
                            }
                        })
                .setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rebuilds the selection from the flags in list order. Example:
                        // medications [A, B, C] with B chosen earlier give flags [false, true,
                        // false]; checking C makes them [false, true, true], and Select stores [B,
                        // C]. Cancel leaves the old selection as it was.
                        selectedMedications.clear();
                        for (int i = 0; i < medications.size(); ++i) {
                            if (selectedMedicationFlags[i] == false) { continue; }
                            Medication rx = medications.get(i);
                            selectedMedications.add(rx);
                        }

                        medicationListAdapter.setMedications(selectedMedications);
                        // The heading is shown only while at least one medication is selected.
                        selectedMedicationsTitle.setVisibility(
                                CollectionUtils.isEmpty(selectedMedications) ? View.GONE : View.VISIBLE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NOP
                    }
                });

        // Create the dialog and show it without a title
        android.support.v7.app.AlertDialog dialog = builder.create();
        // Window features must be requested before the dialog's content is installed, which
        // happens when it is first shown, so this call has to come before show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    private void handleDeliverySelection(Object item) {
        // Delivery options are Integer codes; any other item hides the address picker.
        if (item instanceof Integer) {
            updateAddressVisibility((Integer)item);
        }
        else if (addressContainer != null) {
            addressContainer.setVisibility(View.GONE);
        }
    }

    private void handleAddressSelection(Object item) {
        FragmentActivity activity = getActivity();
        if (activity == null) { return; }

        // Only the add row needs handling; a real address is read from the spinner at submit time.
        // Resetting to position 0 moves the spinner off the add row.
        if (item instanceof AddNewItem) {
            // Go to the add address page to allow adding a new one
            startActivity(new Intent(activity, AddAddressActivity.class));

            // Reset selected address to first one
            addressSpinner.setSelection(0);
        }
    }

    protected void onLocationSelected(PharmacyLocation location) {
        // With no location, or no record to look it up in, the delivery options are emptied so no
        // stale option stays selectable.
        if (location == null || patientRecord == null) {
            deliveryAdapter.setItems(null);
            return;
        }

        // Location has changed, so this data is now tied to the new location
        selectedLocation = patientRecord.getLocationDetails(location.getLocationId());
        // A location id the record has no details for is treated like no location.
        if (selectedLocation == null) {
            deliveryAdapter.setItems(null);
            return;
        }

        // Must run after selectedLocation is updated, because updateComments reads the new
        // location's comment rules.
        updateComments();
        List<Integer> options = selectedLocation.getDeliveryOptions();
        deliveryAdapter.setItems(options);

        // If there is a type we need to pre-selected after the spinner has been updated,
        // apply it now
        if (pendingDeliverySelection) {
            // Applied only after setItems so the pending method can be found among the new
            // location's options. The flag is then cleared, so later location changes keep the
            // user's own delivery choice.
            applyPendingDeliveryMethod();
            pendingDeliverySelection = false;
        }
    }

    private void applyPendingDeliveryMethod() {
        Integer method = DeliveryType.fromDisplayName(pendingDeliveryMethod);
        // A display name with no matching delivery type, or a type this location does not offer,
        // leaves the delivery spinner unchanged.
        if (method == null) { return; }

        int pos = deliveryAdapter.getPosition(method);
        if (pos < 0) { return; }

        deliverySpinner.setSelection(pos);
    }

    private void updateAddressVisibility(int deliveryType) {
        if (addressContainer == null) { return; }
        // Hide address view if not for delivery
        boolean delivery = DeliveryType.isShippable(deliveryType);
        addressContainer.setVisibility(delivery ? View.VISIBLE : View.GONE);
    }

    private void submitRefill() {
        Activity host = getActivity();
        // A host that is finishing would be gone before the response arrives, so nothing is sent.
        if (host == null || host.isFinishing()) { return; }
        if (patientRecord == null) { return; }
        PharmacyAccount account = patientRecord.getAccount();
        if (account == null) { return; }

        String comments = commentsInput.getText().toString();
        Profile profile = null;
        Object profileItem = profileSpinner.getSelectedItem();
        if (profileItem instanceof Profile) {
            profile = (Profile)profileItem;
        }

        // Checks run in order: profile first, then medications, then the completeness of the whole
        // order, and each failure shows its own message.
        if (profile == null) {
            SnackbarHelper.showShort(
                    host,
                    profileSpinner,
                    R.string.profile_missing);
            return;
        }
        if (CollectionUtils.isEmpty(selectedMedications)) {
            SnackbarHelper.showShort(
                    host,
                    profileSpinner,
                    R.string.medications_missing);
            return;
        }

        PharmacyLocation location = null;
        Object locationItem = locationSpinner.getSelectedItem();
        if (locationItem instanceof PharmacyLocation) {
            location = (PharmacyLocation)locationItem;
        }

        Integer delivery = null;
        Address address = null;
        Object deliveryItem = deliverySpinner.getSelectedItem();
        boolean shippable = false;
        if (deliveryItem instanceof Integer) {
            delivery = (Integer)deliveryItem;
            shippable = DeliveryType.isShippable(delivery);
        }

        // An address is taken only for a shippable delivery type; for other types the order gets
        // null even if an address is selected.
        if (shippable) {
            Object addressItem = addressSpinner.getSelectedItem();

            if (addressItem instanceof Address) {
                address = (Address)addressItem;
            }
        }

        final RegisteredRefillOrder order = new RegisteredRefillOrder(account);
        order.setProfile(profile);
        order.setLocation(location);
        order.setItems(selectedMedications);
        order.setDeliveryType(delivery);
        order.setAddress(address);
        order.setComment(comments);

        // Location, delivery type and address are not checked one by one here, so isComplete
        // decides whether missing values block the order.
        if (order.isComplete() == false) {
            SnackbarHelper.showLong(
                    getActivity(),
                    profileSpinner,
                    R.string.refill_data_missing);
            return;
        }

        // The visible loading view marks a request in flight, so a second tap cannot send the
        // order twice. Both response callbacks hide it again.
        if (loadingView.getVisibility() == View.VISIBLE) {
            // Currently submitting, so do not submit again
            return;
        }

        loadingView.setVisibility(View.VISIBLE);

        RefillRequest request = new RefillRequest(appContext, account,
                order, new RxJsonRequest.Listener<String>() {
            @Override
            public void onResponse(String response) {
                HashMap<String, Object> attribs = new HashMap<String, Object>();
                attribs.put("Success", true);
                attribs.put("Refill Type", "Signed In");
                attribs.put("RxNum Resubmit", false);

                // The counts on success come from RefillSession, while the error path counts the
                // items on the order.
                int total = RefillSession.getInstance().getItemCount();
                int refilled = RefillSession.getInstance().getRefillCount();
                attribs.put("Medication Count", total);
                attribs.put("Medication Success Count", refilled);
                boolean hasComments = TextUtils.isEmpty(order.getComment()) == false;
                String delivery = DeliveryType.toDisplayName(order.getDeliveryType());
                PharmacyLocation location = order.getLocation();
                String locationId = location == null ? null : location.getLocationId();

                attribs.put("Comments", hasComments);
                if (TextUtils.isEmpty(delivery) == false) {
                    attribs.put("Delivery Method", delivery);
                }
                if (TextUtils.isEmpty(locationId) == false) {
                    attribs.put("Location ID", locationId);
                }

                Analytics.getInstance().logSystemEventWithParams("Refill", attribs);

                // The indicator is reset before the host check, so it is cleared even if the
                // fragment has been detached.
                hideLoading();
                Activity host = getActivity();
                if (host == null) { return; }

                // Finishing the host after opening the confirmation screen means Back cannot
                // return to this form.
                host.startActivity(new Intent(host, RefillConfirmationActivity.class));
                host.finish();
            }

            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                HashMap<String, Object> attribs = new HashMap<String, Object>();
                attribs.put("Success", false);
                attribs.put("Refill Type", "Signed In");
                attribs.put("RxNum Resubmit", false);

                ArrayList<Medication> medications = order.getItems();
                attribs.put("Medication Count", medications == null ? 0 : medications.size());
                boolean hasComments = TextUtils.isEmpty(order.getComment()) == false;
                String delivery = DeliveryType.toDisplayName(order.getDeliveryType());
                PharmacyLocation location = order.getLocation();
                String locationId = location == null ? null : location.getLocationId();

                attribs.put("Comments", hasComments);
                if (TextUtils.isEmpty(delivery) == false) {
                    attribs.put("Delivery Method", delivery);
                }
                if (TextUtils.isEmpty(locationId) == false) {
                    attribs.put("Location ID", locationId);
                }

                Analytics.getInstance().logSystemEventWithParams("Refill", attribs);

                // After an error the form keeps its data, so the user can submit again once the
                // indicator is hidden.
                hideLoading();
                SnackbarHelper.showLong(
                        getActivity(),
                        profileSpinner,
                        R.string.refill_network_error);
            }

        });

        // The request is queued with the application context, so the send does not depend on the
        // host staying alive.
        RequestManager.getInstance().addToRequestQueue(appContext, request);
    }

    protected void hideLoading() {
        // INVISIBLE keeps the view's space in the layout, and it still counts as not submitting,
        // since the check in submitRefill only looks for VISIBLE.
        loadingView.setVisibility(View.INVISIBLE);
    }

}
