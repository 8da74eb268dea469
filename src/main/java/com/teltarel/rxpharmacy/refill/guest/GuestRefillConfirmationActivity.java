/*
 * Shows the confirmation screen after a guest refill by filling BaseRefillConfirmationActivity's
 * hooks with guest versions: the loader, the item adapter, the order taken from GuestRefillSession
 * and a GuestRefillRequest used for resubmitting. The refill id arrives as an intent extra written
 * by start, is read in initSignUp and is handed to RegistrationActivity when the user signs up.
 * Each resubmit result is logged as a Refill analytics event marked as a resubmit.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.db.loader.GuestRefillConfirmationLoader;
import com.teltarel.rxpharmacy.db.loader.RefillSummaryLoader;
import com.teltarel.rxpharmacy.model.GuestRefillOrder;
import com.teltarel.rxpharmacy.model.DeliveryType;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.RefillOrder;
import com.teltarel.rxpharmacy.refill.BaseRefillConfirmationActivity;
import com.teltarel.rxpharmacy.refill.RefillConfirmationAdapter;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.request.GuestRefillRequest;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

import java.util.HashMap;

public class GuestRefillConfirmationActivity extends BaseRefillConfirmationActivity {

    private String refillId;

    /**
     * With an empty id or no activity this returns without launching anything.
     */
    public static void start(Activity activity, String refillId) {
        if (TextUtils.isEmpty(refillId) || activity == null) {
            return;
        }

        Intent intent = new Intent(activity, GuestRefillConfirmationActivity.class);
        intent.putExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID", refillId);
        activity.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().logPageView("Guest refill results");
    }

    @Override
    protected void initSignUp() {
        super.initSignUp();
        // refillId stays null if there is no intent, and onSignUpClicked then passes null along.
        Intent input = getIntent();
        if (input == null) {
            return;
        }

        //get the refillId out so we can pass it onto the registration activity.
        refillId = input.getStringExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID");
    }

    @Override
    protected RefillSummaryLoader createLoader() {
        return new GuestRefillConfirmationLoader(appContext);
    }

    @Override
    protected RefillConfirmationAdapter createAdapter() {
        return new GuestRefillItemAdapter();
    }

    @Override
    protected RefillOrder createRefillOrder() {
        // The order comes from the shared session, not from the intent.
        return GuestRefillSession.getInstance().getOrder();
    }

    @Override
    protected Request<String> createRefillCall(RefillOrder refillOrder,
                                                              RxJsonRequest.Listener<String> listener) {
        // Only a GuestRefillOrder carries the pharmacy id, so any other model gives null
        // and no request is built.
        if (!(refillOrder instanceof  GuestRefillOrder)) {
            return null;
        }

        GuestRefillOrder order = (GuestRefillOrder) refillOrder;

        // Uses the pharmacy id already stored on the order; nothing is looked up here.
        String pharmacyId = order.getPharmacyId();

        return new GuestRefillRequest(appContext,
                pharmacyId,
                order,
                listener);
    }

    @Override
    protected void onSignUpClicked() {
        // Finishing means Back from registration does not return to this confirmation.
        RegistrationActivity.startWithRefillId(this, refillId);
        finish();
    }

    @Override
    protected void updateButtons(boolean modifiable) {
        super.updateButtons(modifiable);

        // Sign-up is offered only when nothing is left to correct (or after the resubmit).
        int signupVis = modifiable ? View.GONE : View.VISIBLE;
        signUpMessage.setVisibility(signupVis);
        signUpButton.setVisibility(signupVis);
    }

    @Override
    protected void onSubmitResult(boolean success) {
        // Built like GuestRefillActivity's Refill event, but with RxNum Resubmit true.
        HashMap<String, Object> data = new HashMap<>();

        data.put("Success", success);
        data.put("Refill Type", "Guest");
        data.put("RxNum Resubmit", true);

        int totalItemCount = GuestRefillSession.getInstance().getItemCount();
        data.put("Medication Count", totalItemCount);

        // The success count is added only for a successful resubmit.
        if (success) {
            int successfulItemCount = GuestRefillSession.getInstance().getRefillCount();
            data.put("Medication Success Count", successfulItemCount);
        }

        GuestRefillOrder order = GuestRefillSession.getInstance().getOrder();
        // Without a session order, only the success flag, type, resubmit flag and item count are
        // sent.
        if (order != null) {
            boolean hasComments = !TextUtils.isEmpty(order.getComment());
            String deliveryType = DeliveryType.toDisplayName(order.getDeliveryType());
            PharmacyLocation location = order.getLocation();
            String locationId = location == null ? null : location.getLocationId();

            data.put("Comments", hasComments);
            if (!TextUtils.isEmpty(deliveryType)) {
                data.put("Delivery Method", deliveryType);
            }
            if (!TextUtils.isEmpty(locationId)) {
                data.put("Location ID", locationId);
            }
        }

        Analytics.getInstance().logSystemEventWithParams("Refill", data);
    }
}
