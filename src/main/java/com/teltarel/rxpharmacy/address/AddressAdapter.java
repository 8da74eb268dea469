/*
 * Shows the customer's saved addresses in a RecyclerView, one address_item row per entry, each
 * filled through AddressViewHolder; the list arrives through setAddresses and can be replaced at
 * any time.
 */
package com.teltarel.rxpharmacy.address;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Address;

import java.util.ArrayList;

public class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Null until setAddresses is first called; the list is held by reference, so the rows read the
     * caller's list.
     */
    private ArrayList<Address> addresses;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.address_item, parent, false);
        return new AddressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left unbound.
        if (!(holder instanceof AddressViewHolder)) {
            return;
        }

        AddressViewHolder vh = (AddressViewHolder) holder;
        bindItem(vh, position);
    }

    private void bindItem(AddressViewHolder vh, int position) {
        Address address = addresses.get(position);
        vh.bind(address);
    }

    @Override
    public int getItemCount() {
        // Zero while no list has been set, which keeps bindItem from reading a null list.
        return addresses == null ? 0 : addresses.size();
    }

    public void setAddresses(ArrayList<Address> addresses) {
        this.addresses = addresses;
        // Redraws every row, since no per-item change information is kept.
        notifyDataSetChanged();
    }
}
