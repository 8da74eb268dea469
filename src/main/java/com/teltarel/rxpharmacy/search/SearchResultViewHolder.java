/*
 * Displays one pharmacy location and handles choosing it. bind stores the position, the pair and
 * the total count in fields, then writes the name, distance, address and phone. Tapping the row
 * opens a confirmation dialog, and Confirm logs an analytics event, marks a pharmacy as selected
 * and saves the pair with SaveSessionTask. The click handler reads only the fields set by the
 * latest bind, so a recycled holder always acts on the item it currently shows.
 */
package com.teltarel.rxpharmacy.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.ViewUtils;
import com.teltarel.rxpharmacy.db.async.SaveSessionTask;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.RecordPair;

import java.util.HashMap;

/**
 * View holder for each search result
 */
public class SearchResultViewHolder extends RecyclerView.ViewHolder {

    /**
     * The application context serves strings and the save task; the dialog instead needs the
     * activity taken from the clicked view.
     */
    private Context context;
    private TextView nameView;
    private TextView distanceView;
    private TextView addressView;
    private TextView phoneView;
    /**
     * position, result and resultCount are written only in bind and read when Confirm is tapped.
     */
    private int position;
    private RecordPair result;
    private int resultCount;

    public SearchResultViewHolder(View itemView) {
        super(itemView);

        context = itemView.getContext().getApplicationContext();
        nameView = (TextView) itemView.findViewById(R.id.location_name);
        distanceView = (TextView) itemView.findViewById(R.id.distance);
        addressView = (TextView) itemView.findViewById(R.id.address);
        phoneView = (TextView) itemView.findViewById(R.id.phone);

        ViewUtils.applyStyle(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prompt for confirmation before assigning to new pharmacy
                Context currentContext = v.getContext();
                // When the view's context is not an Activity, the tap does nothing.
                if (! (currentContext instanceof Activity)) {
                    return;
                }
                Activity currentActivity = (Activity) currentContext;
                // Skipping finishing activities keeps the dialog off a window that is being
                // closed.
                if (currentActivity.isFinishing()) {
                    return;
                }
                // The second element of the pair is the location; its name fills the title
                // placeholder.
                String pharmacyName = result.getSecond().getName();
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(currentActivity, android.R.style.Theme_Material_Light_Dialog)
                );
                builder.setTitle(context.getString(R.string.confirm_pharmacy_selection_dialog_title, pharmacyName));
                builder.setMessage(R.string.confirm_pharmacy_selection_dialog_message);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are read when Confirm is tapped, so they match whatever item
                        // the holder is bound to at that moment.
                        if (null == result) {
                            return;
                        }

                        String pharmacyId = result.getFirst().getPharmacyId();
                        String locationId = result.getSecond().getLocationId();

                        // Track successful association with pharmacy location in analytics
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("Branch Install", Analytics.getInstance().isFromBranchLink());
                        // The zero-based position passed by bind.
                        data.put("Result Position", position);
                        data.put("Result Count", resultCount);
                        data.put("Pharmacy ID", pharmacyId);
                        data.put("Location ID", locationId);
                        Analytics.getInstance().logSystemEventWithParams("App Select Location", data);
                        Analytics.getInstance().setPharmacySelected(true);

                        // Write results in database
                        SaveSessionTask task = new SaveSessionTask(context);
                        // The pair is written on SaveSessionTask's background path; this listener
                        // does not close the screen itself.
                        task.execute(result);
                    }
                });
                // Cancel only dismisses the dialog, and nothing is logged or saved.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // no-op
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Update the text on the view to reflect the current data
     *
     * @param pos The position of the result within the list
     * @param result The result to bind
     * @param resultCount The number of results available
     */
    public void bind(int pos, RecordPair result, int resultCount) {
        this.position = pos;
        this.result = result;
        this.resultCount = resultCount;

        // result must not be null, since its second element is used without a check.
        PharmacyLocation location = result.getSecond();

        String address1 = location.getAddressLine1();
        Double distance = location.getDistance();
        // Only a positive distance is shown: 1.5 is formatted through distance_miles, while null,
        // 0 or a negative value clears the text.
        if (distance != null && distance > 0D) {
            distanceView.setText(context.getResources().getString(R.string.distance_miles, distance));
        } else {
            distanceView.setText(null);
        }

        String address2 = location.getAddressLine2();
        String fullAddress;
        // A null or empty second line is skipped; "12 Main St", "", "Springfield", "IL", "62701"
        // gives "12 Main St\nSpringfield, IL 62701".
        if (! TextUtils.isEmpty(address2)) {
            fullAddress = address1 + "\n" + address2;
        } else {
            fullAddress = address1;
        }
        fullAddress += "\n" + location.getCity() + ", " + location.getState() + " " + location.getZipCode();

        nameView.setText(location.getName());
        addressView.setText(fullAddress);
        phoneView.setText(location.getPhone());

        // This reads the text just set above, so it must stay after the distance branch; a cleared
        // distance hides the view.
        int visibility = TextUtils.isEmpty(distanceView.getText().toString())
                ? View.GONE
                : View.VISIBLE;
        distanceView.setVisibility(visibility);
    }

}
