package com.teltarel.rxpharmacy.refill.guest;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.teltarel.app.R;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.model.GuestRefillOrder;
import com.teltarel.rxpharmacy.model.PharmacyDetails;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.LocationProperties;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.profile.LocationAdapter;
import com.teltarel.rxpharmacy.profile.MonthSpinnerAdapter;
import com.teltarel.rxpharmacy.request.DateFormats;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Profile step. It covers the location, name and date of birth, and writes them to the session
 * order.
 */
public class ProfileFragment extends GuestRefillFragment
{
    private Spinner locationSpinner;
    private Spinner monthSpinner;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText dayInput;
    private EditText yearInput;

    private LocationAdapter locationAdapter;


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_guest_profile, container, false );

        locationSpinner = (Spinner)view.findViewById( R.id.location_spinner );
        monthSpinner = (Spinner)view.findViewById( R.id.month_spinner );
        firstNameInput = (EditText)view.findViewById( R.id.first_name );
        lastNameInput = (EditText)view.findViewById( R.id.last_name );
        dayInput = (EditText)view.findViewById( R.id.day );
        yearInput = (EditText)view.findViewById( R.id.year );

        // Create an adapter for locations.
        locationAdapter = new LocationAdapter( context );
        locationSpinner.setAdapter( locationAdapter );

        // Create an adapter for the months.
        monthSpinner.setAdapter( new MonthSpinnerAdapter( context ) );

        return view;
    }


    @Override
    protected void onModelLoaded( PharmacyDetails model )
    {
        locationAdapter.setLocations( model.getLocations() );

        // Update the UI with possible existing information.
        PharmacyLocation location = null;
        Profile profile = null;

        GuestRefillOrder order = model.getOrder();
        if ( order != null )
        {
            location = order.getLocation();
            profile = order.getProfile();
        }

        // Select the current location.
        if ( location == null )
            location = model.getPrimaryLocation();

        selectLocation( location );

        // Fill in the profile's information.
        if ( profile != null )
        {
            String firstName = profile.getFirstName();
            String lastName = profile.getLastName();
            String birthDateStr = profile.getDateOfBirth();

            firstNameInput.setText( firstName );
            lastNameInput.setText( lastName );

            // Create a calendar from the profile's date-of-birth.
            Calendar birthDate = CollectionUtils.parseDate( DateFormats.getDateFormat(), birthDateStr );
            if ( birthDate != null )
            {
                // Get the date components for display.
                int month = birthDate.get( Calendar.MONTH ) + 1;
                int day = birthDate.get( Calendar.DAY_OF_MONTH );
                int year = birthDate.get( Calendar.YEAR );

                // Set the date components if they are valid.
                if ( ( month >= 1 ) && ( month <= 12 ) )
                    monthSpinner.setSelection( month );
                if ( ( day >= 1 ) && ( day <= 31 ) )
                    dayInput.setText( "" + day );
                // Years before 1900 are not shown, and the field stays empty.
                if ( ( year >= 1900 ) )
                    yearInput.setText( "" + year );
            }
        }
    }


    @Override
    public boolean isValid()
    {
        if ( model == null )
            return false;
        else if ( locationSpinner == null )
            return false;

        // Get the location.
        Object selectItem = locationSpinner.getSelectedItem();
        PharmacyLocation location = ( selectItem instanceof PharmacyLocation ? (PharmacyLocation)selectItem : null );
        if ( location == null )
        {
            showProfileError();
            return false;
        }

        // Get information about the pharmacy location to figure out what fields the customer needs to fill in.
        String locationId = location.getLocationId();
        LocationProperties locationSettings = model.getLocationProperties( locationId );

        // Get the user's information.
        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();
        String day = dayInput.getText().toString();
        String year = yearInput.getText().toString();

        // The first name is required only when the location settings say so. The last name is
        // always required.
        boolean requireFirstName = ( locationSettings != null && locationSettings.isFirstNameRequired() );

        // Verify the required first name.
        if ( requireFirstName && TextUtils.isEmpty( firstName ) )
        {
            showErrorMessage( R.string.first_name_missing );
            return false;
        }

        if ( TextUtils.isEmpty( lastName ) )
        {
            showErrorMessage( R.string.last_name_missing );
            return false;
        }


        // Next validate the date.
        String dateOfBirth;
        {
            Object selected = monthSpinner.getSelectedItem();
            if ( !( selected instanceof Integer ) )
            {
                showProfileError();
                return false;
            }

            // Get the date values.
            final int monthValue = ( (Integer)selected ).intValue();

            // Day can't be blank.
            if ( TextUtils.isEmpty( day ) )
            {
                showErrorMessage( R.string.date_of_birth_missing );
                return false;
            }

            // Year can't be blank.
            if ( TextUtils.isEmpty( year ) )
            {
                showErrorMessage( R.string.date_of_birth_missing );
                return false;
            }

            // Create the calendar.
            Calendar calendar = new GregorianCalendar( TimeZone.getTimeZone( "UTC" ), Locale.US );
            // Non-lenient, so an impossible date such as day 31 of a 30-day month makes getTime
            // throw. The catch below then leaves date null and shows invalid_date.
            calendar.setLenient( false );
            calendar.set( Integer.valueOf( year ).intValue(), monthValue, Integer.valueOf( day ).intValue() );

            // Get the date format we'll use for display purposes.
            DateFormat df = DateFormats.getDateFormat();

            // Make sure we have a valid date.
            Date date = null;

            try
            {
                date = calendar.getTime();
            }

            catch ( Exception e )
            {
                // Bad date...
            }

            if ( date == null )
            {
                showErrorMessage( R.string.invalid_date );
                return false;
            }

            long now = System.currentTimeMillis();

            // Oldest accepted age in ms.
            long maxAge = 4088448000000L;

            // Earliest we'll accept a date of birth.
            long earliest = now - maxAge;

            long dateTime = date.getTime();

            // A user can't be born in the future.
            if ( dateTime >= now )
            {
                showErrorMessage( R.string.future_date_error );
                return false;
            }

            // Reject dates too far in the past.
            if ( dateTime <= earliest )
            {
                showErrorMessage( R.string.invalid_date );
                return false;
            }

            // Format the date as a string.
            dateOfBirth = df.format( date );
        }

        // Get the order we're filling in, or make a new one.
        GuestRefillSession session = GuestRefillSession.getInstance();
        GuestRefillOrder order = session.getOrder();
        if ( order == null )
            order = new GuestRefillOrder();

        // Get the order's profile, or make a new one.
        Profile profile = order.getProfile();
        if ( profile == null )
            profile = new Profile();

        // Update the profile's information.
        profile.setFirstName( firstName );
        profile.setLastName( lastName );
        profile.setDateOfBirth( dateOfBirth );

        // The location was selected.
        order.setLocation( location );

        // Apply the changes to the order.
        order.setProfile( profile );

        // Update to the session.
        session.setOrder( context, order );

        // Done.
        return true;
    }


    private void showProfileError()
    {
        showErrorMessage( R.string.add_profile_error );
    }


    private void selectLocation( PharmacyLocation location )
    {
        if ( location == null )
            return;

        // Find the position of the location.
        int position = locationAdapter.getPosition( location );
        if ( position < 0 )
            return;

        locationSpinner.setSelection( position );
    }
}
