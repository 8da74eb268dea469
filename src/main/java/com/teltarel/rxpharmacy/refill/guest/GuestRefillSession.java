package com.teltarel.rxpharmacy.refill.guest;

import android.content.Context;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.loader.GuestRefillLoader;
import com.teltarel.rxpharmacy.model.Announcement;
import com.teltarel.rxpharmacy.model.Prescription;
import com.teltarel.rxpharmacy.model.Prescription2;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This class handles maintaining the refill session for a guest.
 */
public class GuestRefillSession
{
    /**
     * The process-wide guest session. Only getInstance is synchronized.
     */
    private static GuestRefillSession instance;

    private ArrayList<Prescription> items;
    private int position;
    private Announcement order;


    public static synchronized GuestRefillSession getInstance()
    {
        if ( instance == null )
            instance = new GuestRefillSession();

        // Done.
        return instance;
    }


    private GuestRefillSession()
    {
        // Nothing to do here.
    }


    public Announcement getOrder()
    {
        return order;
    }


    public void setOrder( Context context, Announcement order )
    {
        this.order = order;
        GuestRefillLoader.notifyGuestRefillChanged( context );
    }


    public ArrayList<Prescription> getItems()
    {
        return items;
    }


    /**
     * This also stores the prescription list and the current position within it. getItemCount and
     * getPosition read these back.
     */
    public void setOrderWithItems( Context context, Announcement order, ArrayList<Prescription> items, int position )
    {
        this.order = order;
        this.items = items;
        this.position = position;
        GuestRefillLoader.notifyGuestRefillChanged( context );
    }


    /**
     * Replaces a medication matched by equals and moves it to the end of the list. Nothing happens
     * without a medication id or with an empty list. Unlike the other setters, it sends no change
     * notification.
     */
    public void updateMedication( Prescription2 medication )
    {
        // Can't do anything without an rx or an order.
        if ( ( medication == null) || ( order == null ) )
            return;
        else if ( TextUtils.isEmpty( medication.getMedicationId() ) )
            return;

        // Prepare an up-to-date list.
        ArrayList<Prescription2> existing = order.getItems();
        if ( CollectionUtils.isEmpty( existing ) )
            return;

        // Remove the existing rx if it is in the list.
        existing.remove( medication );

        // Add it back and update the order.
        existing.add( medication );
        order.setItems( existing );
    }


    public void addMedication( Context context, Prescription2 medication )
    {
        if ( order == null )
            order = new Announcement();

        ArrayList<Prescription2> medications = order.getItems();
        if ( medications == null )
            medications = new ArrayList<>();

        // Give the medication it's own identifier for updating later.
        medication.setMedicationId( UUID.randomUUID().toString() );
        medications.add( medication );
        order.setItems( medications );

        // Notify that the order has changed.
        GuestRefillLoader.notifyGuestRefillChanged( context );
    }


    public void removeMedication( Context context, Prescription2 medication )
    {
        if ( ( order == null ) || ( medication == null ) )
            return;

        // Try to remove the medication from the order.
        ArrayList<Prescription2> medications = order.getItems();
        if ( medications == null )
            return;

        // Remove the medication from the order.
        medications.remove( medication );
        order.setItems( medications );

        // Notify that the order has changed.
        GuestRefillLoader.notifyGuestRefillChanged( context );
    }


    /**
     * Only the order is cleared. The items and position stay.
     */
    public void clearOrder( Context context )
    {
        this.order = null;
        GuestRefillLoader.notifyGuestRefillChanged( context );
    }


    public int getItemCount()
    {
        // Done.
        return ( items == null ? 0 : items.size() );
    }


    public int getPosition()
    {
        // Done.
        return position;
    }
}
