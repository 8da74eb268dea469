/*
 * Collects the delivery step of a guest refill: a contact email, optional comments, a delivery
 * type chosen from a spinner, and a shipping address that is shown only for shippable types. When
 * the model loads, onModelLoaded fills the spinner from the delivery options of the order's store,
 * restores the saved type, and copies the order's email, comment and address into the form. The
 * spinner listener keeps the address section in step with the selection. isValid reads the form
 * back, checks the address when it is needed, and writes the result into the GuestRefillSession
 * order, whose setOrder sends the change notification.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.teltarel.app.R;
import com.teltarel.rxpharmacy.model.Address;
import com.teltarel.rxpharmacy.model.GuestRefillOrder;
import com.teltarel.rxpharmacy.model.DeliveryType;
import com.teltarel.rxpharmacy.model.PharmacyDetails;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.LocationProperties;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.profile.DeliveryTypeAdapter;

import java.util.List;

public class DeliveryFragment extends GuestRefillFragment
{
    private EditText emailInput;
    private EditText commentsInput;
    private View commentContainer;
    private Spinner deliverySpinner;
    private View addressContainer;
    private EditText addressLineOneInput;
    private EditText addressLineTwoInput;
    private EditText cityInput;
    private EditText stateInput;
    private EditText zipInput;

    private DeliveryTypeAdapter deliveryAdapter;
    /**
     * Properties of the order's store, assigned in onModelLoaded; setComments reads its comment
     * rules from here and, while it is null, blanks the comment field.
     */
    private LocationProperties store;


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_guest_delivery, container, false );

        emailInput = (EditText)view.findViewById( R.id.email );
        commentsInput = (EditText)view.findViewById( R.id.comments );
        commentContainer = view.findViewById( R.id.comment_container );
        deliverySpinner = (Spinner)view.findViewById( R.id.delivery_spinner );
        addressContainer = view.findViewById( R.id.address_container );
        addressLineOneInput = (EditText)view.findViewById( R.id.address_line_one );
        addressLineTwoInput = (EditText)view.findViewById( R.id.address_line_two );
        cityInput = (EditText)view.findViewById( R.id.city );
        stateInput = (EditText)view.findViewById( R.id.state );
        zipInput = (EditText)view.findViewById( R.id.zip_code );

        // The adapter starts empty; loadDeliveryOptions later fills it with the store's Integer
        // delivery type codes.
        deliveryAdapter = new DeliveryTypeAdapter( context );
        deliverySpinner.setAdapter( deliveryAdapter );
        deliverySpinner.setOnItemSelectedListener
                (
                        new AdapterView.OnItemSelectedListener()
                        {
                            @Override
                            public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
                            {
                                // Items are expected to be Integer delivery type codes; any other
                                // item hides the address section instead of guessing a type.
                                Object selected = parent.getItemAtPosition( position );

                                if ( selected instanceof Integer )
                                    updateAddressVisibility( ( (Integer)selected ).intValue() );
                                else if ( addressContainer != null )
                                    addressContainer.setVisibility( View.GONE );
                            }

                            @Override
                            public void onNothingSelected( AdapterView<?> parent )
                            {
                                // With no selection there is no type to ship to, so the address
                                // section is hidden.
                                if ( addressContainer != null )
                                    addressContainer.setVisibility( View.GONE );
                            }
                        }
                );

        // Done.
        return view;
    }


    /**
     * Fills the form from the model's order. Nothing happens when there is no order.
     */
    @Override
    protected void onModelLoaded( PharmacyDetails model )
    {
        GuestRefillOrder order = model.getOrder();

        if ( order == null )
            return;

        // Load the store for the specified order.
        PharmacyLocation orderLocation = order.getLocation();
        // loadDeliveryOptions looks up its own store. The field is set next because setComments reads
        // this.store, so the field must be assigned before setComments runs.
        loadDeliveryOptions( orderLocation );
        if ( orderLocation != null )
            this.store = model.getLocationProperties( orderLocation.getLocationId() );

        // Do we have an existing request? If so we're editing that so use it's values.
        emailInput.setText( order.getEmail() );
        setComments( order.getComment() );

        // Visibility here follows the saved order's type; after that the spinner listener updates
        // it whenever the selection changes.
        boolean isShippable = DeliveryType.isShippable( order.getDeliveryType() );
        addressContainer.setVisibility( isShippable ? View.VISIBLE : View.GONE );

        Address address = order.getAddress();
        // The address inputs are filled only when the order has an address; otherwise whatever
        // they already hold stays.
        if ( address != null )
        {
            addressLineOneInput.setText( address.getAddressLine1() );
            addressLineTwoInput.setText( address.getAddressLine2() );
            cityInput.setText( address.getCity() );
            stateInput.setText( address.getState() );
            zipInput.setText( address.getZipCode() );
        }
    }


    /**
     * Shows the comment section only if the store allows comments, and caps typing at the store's
     * character limit. A saved comment that is empty, not allowed or longer than the limit is
     * replaced by an empty string rather than cut short.
     */
    private void setComments( String comments )
    {
        if ( store == null )
        {
            commentsInput.setText( "" );
            return;
        }

        int characterLimit = store.getCommentCharLimit();
        boolean allowed = store.isAllowsComments();

        // A limit of zero or less is treated as 255; for example, with a limit of 0 a
        // 200-character comment is kept, while with a limit of 100 the same comment becomes an
        // empty field.
        if ( characterLimit <= 0 )
            characterLimit = 255;

        // Only allow valid comments to get set.
        if ( ( TextUtils.isEmpty( comments ) || !allowed || ( comments.length() > characterLimit ) ) )
            comments = "";

        commentContainer.setVisibility( allowed ? View.VISIBLE : View.GONE );
        if ( allowed )
            commentsInput.setFilters( new InputFilter[]{ new InputFilter.LengthFilter( characterLimit ) } );
        commentsInput.setText( comments );
    }


    @Override
    public boolean isValid()
    {
        if ( model == null )
            return false;

        // Get the user's information.
        String email = emailInput.getText().toString();
        String comments = commentsInput.getText().toString();

        // Get the delivery type.
        Object selectedItem = deliverySpinner.getSelectedItem();
        // An empty adapter, for example when the store offers no options, leaves no selected item,
        // so no type can be saved.
        if ( !( selectedItem instanceof Integer ) )
        {
            showDeliveryError();
            return false;
        }

        Integer type = (Integer)selectedItem;
        // The order keeps the Integer code, while the profile's default delivery type gets the
        // display name form of it.
        String deliveryType = DeliveryType.toDisplayName( type );
        boolean isShippable = DeliveryType.isShippable( type );

        // Get the order we're filling in, or make a new one.
        GuestRefillSession session = GuestRefillSession.getInstance();
        // getOrder returns the session's own instance, so the setters below change it in place,
        // even on a path that later returns false. A new order is made only when the session has
        // none.
        GuestRefillOrder order = session.getOrder();
        if ( order == null )
            order = new GuestRefillOrder();

        // Get the order's profile, or make a new one.
        Profile profile = order.getProfile();
        if ( profile == null )
            profile = new Profile();

        // Update the profile's information.
        order.setDeliveryType( type );
        profile.setDefaultDeliveryType( deliveryType );

        Address address = null;
        // Address line two is optional. The other four fields are checked in order, and the first
        // empty one stops validation with its own message.
        if ( isShippable )
        {
            String addressLineOne = addressLineOneInput.getText().toString();
            String addressLineTwo = addressLineTwoInput.getText().toString();
            String city = cityInput.getText().toString();
            String state = stateInput.getText().toString();
            String zipCode = zipInput.getText().toString();

            // Verify we have all of the address information.
            if ( TextUtils.isEmpty( addressLineOne ) )
            {
                showErrorMessage( R.string.address_line_one_missing );
                return false;
            }

            if ( TextUtils.isEmpty( city ) )
            {
                showErrorMessage( R.string.city_missing );
                return false;
            }

            if ( TextUtils.isEmpty( state ) )
            {
                showErrorMessage( R.string.state_missing );
                return false;
            }

            if ( TextUtils.isEmpty( zipCode ) )
            {
                showErrorMessage( R.string.zip_code_missing );
                return false;
            }

            // Prepare the address.
            address = order.getAddress();
            if ( address == null )
                address = new Address();

            // Update the address information.
            address.setAddressLine1( addressLineOne );
            address.setAddressLine2( addressLineTwo );
            address.setCity( city );
            address.setState( state );
            address.setZipCode( zipCode );
        }

        // Clear the address if the delivery type isn't shippable.
        order.setAddress( address );

        // Update the order.
        order.setProfile( profile );
        order.setEmail( email );
        // The comment comes straight from the field; when the store disallows comments,
        // setComments has already emptied the field and hidden its section.
        order.setComment( comments );

        // Update to the session.
        session.setOrder( context, order );

        // Done.
        return true;
    }


    private void showDeliveryError()
    {
        showErrorMessage( R.string.guest_delivery_error );
    }


    /**
     * Refills the spinner with the delivery options of the given location's store, then reselects
     * the order's saved type. Before onCreateView the adapter is null and nothing happens. A null
     * location, an unloaded model or an unknown store empties the list.
     */
    public void loadDeliveryOptions( PharmacyLocation location )
    {
        if ( deliveryAdapter == null )
            return;
        else if ( location == null || model == null )
        {
            deliveryAdapter.setItems( null );
            return;
        }

        // Attempt to find a local information about the store.
        LocationProperties store = model.getLocationProperties( location.getLocationId() );
        if ( store == null )
        {
            deliveryAdapter.setItems( null );
            return;
        }

        // Populate the delivery options.
        List<Integer> items = store.getDeliveryOptions();
        // The selection is restored only after the items are set, because the saved type's
        // position is looked up in this adapter.
        deliveryAdapter.setItems( items );


        // This will restore the selection if applicable.
        restoreDeliverySelection();
    }


    /**
     * Moves the spinner to the order's saved delivery type. A missing model, order or type leaves
     * the current selection untouched, and so does a type the store does not offer, for which
     * getPosition gives a negative position.
     */
    private void restoreDeliverySelection()
    {
        if ( model == null )
            return;

        GuestRefillOrder order = model.getOrder();
        if ( order == null )
            return;

        // We need to have a non null delivery type.
        Integer deliveryType = order.getDeliveryType();
        if ( deliveryType == null )
            return;

        // Find the delivery type in the adapter.
        int position = deliveryAdapter.getPosition( deliveryType );
        if ( position < 0 )
            return;

        deliverySpinner.setSelection( position );
    }


    /**
     * Called from the spinner listener. For example, a shippable type shows the address fields,
     * and any other type collapses them with GONE so they take no space.
     */
    private void updateAddressVisibility( int deliveryType )
    {
        if ( addressContainer == null )
            return;

        // The address is only visible if it matches a shipping method.
        boolean isShippable = DeliveryType.isShippable( deliveryType );
        addressContainer.setVisibility( ( isShippable ? View.VISIBLE : View.GONE ) );
    }
}
