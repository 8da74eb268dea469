package com.teltarel.rxpharmacy.refill.guest;

import android.content.Context;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.db.loader.GuestRefillLoader;
import com.teltarel.rxpharmacy.model.GuestRefillOrder;
import com.teltarel.rxpharmacy.model.RefillResult;
import com.teltarel.rxpharmacy.model.Medication;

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

    private ArrayList<RefillResult> items;
    private int refillCount;
    private GuestRefillOrder order;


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


    public GuestRefillOrder getOrder()
    {
        return order;
    }


    public void setOrder( Context context, GuestRefillOrder order )
    {
        this.order = order;
        GuestRefillLoader.notifyGuestRefillChanged( context );
    }


    public ArrayList<RefillResult> getItems()
    {
        return items;
    }


    /**
     * This also stores the refill results and how many of them were refilled. getItemCount and
     * getRefillCount read these back.
     */
    public void setOrderWithItems( Context context, GuestRefillOrder order, ArrayList<RefillResult> items, int refillCount )
    {
        this.order = order;
        this.items = items;
        this.refillCount = refillCount;
        GuestRefillLoader.notifyGuestRefillChanged( context );
    }


    /**
     * Replaces a medication matched by equals and moves it to the end of the list. Nothing happens
     * without a medication id or with an empty list. Unlike the other setters, it sends no change
     * notification.
     */
    public void updateMedication( Medication medication )
    {
        // Can't do anything without an rx or an order.
        if ( ( medication == null) || ( order == null ) )
            return;
        else if ( TextUtils.isEmpty( medication.getMedicationId() ) )
            return;

        // Prepare an up-to-date list.
        ArrayList<Medication> existing = order.getItems();
        if ( CollectionUtils.isEmpty( existing ) )
            return;

        // Remove the existing rx if it is in the list.
        existing.remove( medication );

        // Add it back and update the order.
        existing.add( medication );
        order.setItems( existing );
    }


    public void addMedication( Context context, Medication medication )
    {
        if ( order == null )
            order = new GuestRefillOrder();

        ArrayList<Medication> medications = order.getItems();
        if ( medications == null )
            medications = new ArrayList<>();

        // Give the medication it's own identifier for updating later.
        medication.setMedicationId( UUID.randomUUID().toString() );
        medications.add( medication );
        order.setItems( medications );

        // Notify that the order has changed.
        GuestRefillLoader.notifyGuestRefillChanged( context );
    }


    public void removeMedication( Context context, Medication medication )
    {
        if ( ( order == null ) || ( medication == null ) )
            return;

        // Try to remove the medication from the order.
        ArrayList<Medication> medications = order.getItems();
        if ( medications == null )
            return;

        // Remove the medication from the order.
        medications.remove( medication );
        order.setItems( medications );

        // Notify that the order has changed.
        GuestRefillLoader.notifyGuestRefillChanged( context );
    }


    /**
     * Only the order is cleared. The items and refill count stay.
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


    public int getRefillCount()
    {
        // Done.
        return refillCount;
    }
}
