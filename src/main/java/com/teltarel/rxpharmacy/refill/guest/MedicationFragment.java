/*
 * Lets a guest build the list of prescriptions to refill: each entry is an Rx number with an
 * optional name, typed in or filled from a barcode scan. Adding goes straight to the
 * GuestRefillSession order, which gives the entry a fresh id and sends a change notification, and
 * the inputs are then cleared for the next entry. onModelLoaded shows the order's medications and
 * uses the settings of the order's location to decide whether the scan button appears. It also
 * caches the scan map and location id that the scan request passes on. isValid adds any pending
 * number and then requires the order to hold at least one medication.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.teltarel.app.R;
import com.teltarel.rxpharmacy.barcode.BarcodeCaptureActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.medication.MedicationNameAdapter;
import com.teltarel.rxpharmacy.model.GuestRefillOrder;
import com.teltarel.rxpharmacy.model.PharmacyDetails;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.LocationProperties;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.refill.SelectedMedicationAdapter;

import java.util.ArrayList;

public class MedicationFragment extends GuestRefillFragment
{
    private EditText rxNumberInput;
    private AutoCompleteTextView rxNameInput;
    private View barcodeButton;
    private Button addButton;
    private RecyclerView selectedMedicationList;
    private View selectedMedicationsTitle;

    private MedicationNameAdapter rxNameAdapter;
    private SelectedMedicationAdapter medicationAdapter;
    /**
     * Set by updateBarcodeButton and reset to null by hideBarcodeButton; the scan click listener
     * forwards each of these only when it is non-empty.
     */
    private String barcodeScanMap;
    private String locationId;


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_guest_medication, container, false );

        rxNumberInput = (EditText)view.findViewById( R.id.rx_number );
        rxNameInput = (AutoCompleteTextView)view.findViewById( R.id.rx_name );
        barcodeButton = view.findViewById( R.id.barcode );
        addButton = (Button)view.findViewById( R.id.add_button );
        selectedMedicationList = (RecyclerView)view.findViewById( R.id.selected_medication_list );
        selectedMedicationsTitle = view.findViewById( R.id.selected_medications_title );

        applyAddButtonColor();

        // Create an adapter for the list.
        medicationAdapter = new GuestMedicationAdapter();
        selectedMedicationList.setLayoutManager( new LinearLayoutManager( context, LinearLayoutManager.VERTICAL, false ) );
        selectedMedicationList.setAdapter( medicationAdapter );
        selectedMedicationList.setNestedScrollingEnabled( false );

        rxNameAdapter = new MedicationNameAdapter( context );
        rxNameInput.setAdapter( rxNameAdapter );
        // The keyboard action on the name field only hides the keyboard; it does not add the
        // medication.
        KeyboardUtils.setActionCallback( rxNameInput, new KeyboardUtils.ActionCallback()
        {
            @Override
            public void onAction()
            {
                KeyboardUtils.hideKeyboard( getActivity(), rxNameInput );
            }
        } );

        // Allow listening for the barcode scanner.
        barcodeButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                Activity activity = getActivity();
                if ( activity == null || activity.isFinishing() )
                    return;

                // Launch the scanner.
                Intent scanner = new Intent( activity, BarcodeCaptureActivity.class );
                // Each extra is added only when present, so the scanner can start without a map or
                // a location id.
                if (!TextUtils.isEmpty(barcodeScanMap))
                {
                    scanner.putExtra("rxpharmacy.barcode.extra.EXTRA_SCAN_MAP", barcodeScanMap);
                }
                if (!TextUtils.isEmpty(locationId))
                {
                    scanner.putExtra("rxpharmacy.barcode.extra.EXTRA_LOCATION_ID", locationId);
                }
                // Request code 44 is the value onActivityResult matches to recognise this scan's
                // result.
                startActivityForResult( scanner, 44 );
            }
        } );


        // Allow adding medications.
        addButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                addMedication();
            }
        } );


        // Done.
        return view;
    }


    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        // Cancelled scans, and results without data, are ignored and leave the Rx number field
        // unchanged.
        if ( data == null || ( resultCode != Activity.RESULT_OK ) )
            return;

        if ( requestCode == 44 )
        {
            // The valid barcode has been received, so populate it.
            String barcode = data.getStringExtra( "rxpharmacy.barcode.extra.EXTRA_BARCODE" );
            // A non-empty barcode replaces whatever Rx number was typed; the name field is left
            // alone.
            if ( !TextUtils.isEmpty( barcode ) )
                rxNumberInput.setText( barcode );
        }
    }


    @Override
    protected void onModelLoaded( PharmacyDetails model )
    {
        // Enable/disable barcode button
        updateBarcodeButton();

        GuestRefillOrder order = model.getOrder();
        if ( order == null )
            return;

        // Populate the medication adapter with the medications of the current session.
        ArrayList<Medication> medications = order.getItems();
        medicationAdapter.setMedications( medications );

        // Hide the title if the medication list is empty.
        selectedMedicationsTitle.setVisibility( ( CollectionUtils.isEmpty( medications ) ? View.GONE : View.VISIBLE ) );
    }


    @Override
    public boolean isValid()
    {
        if ( model == null )
            return false;

        KeyboardUtils.hideKeyboard( getActivity(), rxNameInput );

        // We must have the rx number.
        String number = rxNumberInput.getText().toString();
        String name = rxNameInput.getText().toString();

        boolean hasNumber = !TextUtils.isEmpty( number );
        boolean hasName = !TextUtils.isEmpty( name );
        // A typed number is added on the way out, so the guest need not press Add for the last
        // entry. A name without a number is rejected because each medication needs its Rx number.
        // With both fields empty, validation falls through to the order check.
        if ( hasNumber )
            addMedication();
        else if ( hasName )
        {
            showErrorMessage( R.string.rx_number_missing );
            return false;
        }

        // Get the order we're filling in.
        GuestRefillOrder order = model.getOrder();
        // A missing order and an order with no items both get the same not-found message.
        if ( order == null )
        {
            showErrorMessage( R.string.medications_not_found_message );
            return false;
        }

        ArrayList<Medication> medications = order.getItems();
        if ( CollectionUtils.isEmpty( medications ) )
        {
            showErrorMessage( R.string.medications_not_found_message );
            return false;
        }

        return true;
    }


    /**
     * Builds a Medication from the two inputs and hands it to the session, which assigns it a
     * random UUID id and notifies that the order changed. An empty number shows an error and adds
     * nothing; the name may be empty.
     */
    private void addMedication()
    {
        String number = rxNumberInput.getText().toString();
        String name = rxNameInput.getText().toString();

        if ( TextUtils.isEmpty( number ) )
        {
            showErrorMessage( R.string.rx_number_missing );
            return;
        }

        // Make a new medication and add it to the session.
        Medication pr = new Medication();
        pr.setRxNumber( number );
        pr.setRxName( name );
        GuestRefillSession.getInstance().addMedication( context, pr );

        // Clear the fields to allow for the next medication to be added.
        rxNumberInput.setText( "" );
        // Clearing both fields means a later isValid sees no pending number and does not add this
        // entry a second time.
        rxNameInput.setText( "" );

        // Hide the keyboard.
        KeyboardUtils.hideKeyboard( getActivity(), rxNameInput );
    }


    private void applyAddButtonColor()
    {
        // A null accent colour keeps the button's default background.
        Integer color = ThemeManager.getInstance().getAccentColor();
        if ( color == null )
            return;

        addButton.setBackgroundColor( color );
    }


    /**
     * Shows the scan button only when the order's location has settings with scanning enabled and
     * a non-empty barcode scan map. Every other case ends in INVISIBLE, which keeps the button's
     * space in the layout.
     */
    private void updateBarcodeButton()
    {
        if ( model == null )
        {
            hideBarcodeButton();
            return;
        }

        // Check the order first.
        GuestRefillOrder order = model.getOrder();
        if ( order == null )
        {
            hideBarcodeButton();
            return;
        }

        // Check the location.
        PharmacyLocation location = order.getLocation();
        if ( location == null )
        {
            hideBarcodeButton();
            return;
        }

        // Cache location id
        this.locationId = location.getLocationId();
        // Check the settings for the location.
        LocationProperties locationSettings = model.getLocationProperties( locationId );
        // locationId is cached before this check, but a missing settings object goes through
        // hideBarcodeButton, which clears it again.
        if ( locationSettings == null )
        {
            hideBarcodeButton();
            return;
        }

        // Only if the barcode is supported will we show the button.
        int visibility = ( locationSettings.isScanningEnabled( context ) ? View.VISIBLE : View.INVISIBLE );
        barcodeScanMap = locationSettings.getBarcodeScanMap();
        // An empty scan map overrides an enabled scanner, so both conditions must hold for the
        // button to be VISIBLE.
        if ( TextUtils.isEmpty( barcodeScanMap ))
        {
            visibility = View.INVISIBLE;
        }
        // Apply the button visibility.
        barcodeButton.setVisibility( visibility );
    }


    /**
     * Clears the cached scan values at the same time as hiding the button, so the listener does
     * not send values left over from an earlier location.
     */
    private void hideBarcodeButton()
    {
        barcodeButton.setVisibility( View.INVISIBLE );
        barcodeScanMap = null;
        locationId = null;
    }
}
