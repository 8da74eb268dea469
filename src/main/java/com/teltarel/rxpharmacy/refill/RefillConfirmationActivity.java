/*
 * Confirmation step of a refill for a signed-in user, plugged into the base confirmation flow by
 * supplying its loader, adapter, order and network request. The order is read from the shared
 * RefillSession. After submission, onSubmitResult logs one analytics event built from that same
 * session's counts and order details.
 */
package com.teltarel.rxpharmacy.refill;

import android.text.TextUtils;

import com.android.volley.Request;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.db.loader.RefillConfirmationLoader;
import com.teltarel.rxpharmacy.db.loader.RefillSummaryLoader;
import com.teltarel.rxpharmacy.model.DeliveryType;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.RefillOrder;
import com.teltarel.rxpharmacy.model.RegisteredRefillOrder;
import com.teltarel.rxpharmacy.request.RefillRequest;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

import java.util.HashMap;

public class RefillConfirmationActivity extends BaseRefillConfirmationActivity
{
  @Override protected void onResume()
  {
    super.onResume();
    // Logged on every resume, so coming back to this screen logs the event again.
    Analytics.getInstance().logSystemEvent("Registered refill results");
  }

  @Override protected RefillSummaryLoader createLoader()
  {
    return new RefillConfirmationLoader(context);
  }

  @Override protected RefillConfirmationAdapter createAdapter()
  {
    return new RefillItemAdapter();
  }

  @Override protected RefillOrder createRefillOrder()
  {
    // Taken from the session singleton, which must already hold the order when this screen runs.
    return RefillSession.getInstance().getRefillData();
  }

  /**
   * Returns null when the session order is not a RegisteredRefillOrder, so no request is made.
   */
  @Override protected Request<String> createRefillCall(RefillOrder refillOrder,
                                                 RxJsonRequest.Listener<String> listener)
  {
    Request<String> call = null;
    if (refillOrder instanceof RegisteredRefillOrder)
    {
      RegisteredRefillOrder order = (RegisteredRefillOrder) refillOrder;
      PharmacyAccount account = order.getAccount();
      // The account used for the request comes from the order itself.
      call = new RefillRequest(context, account, order, listener);
    }
    return call;
  }

  @Override protected void onSubmitResult(boolean success)
  {
    HashMap<String, Object> paramMap = new HashMap<>();
    paramMap.put("Success", success);
    paramMap.put("Refill Type", "Signed In");
    // These flags are fixed for this screen: "Signed In" and resubmit true are sent whatever the
    // outcome.
    paramMap.put("RxNum Resubmit", true);
    paramMap.put("Medication Count", RefillSession.getInstance().getItemCount());
    if (success)
    {
      // Failed submissions carry no success count key at all.
      paramMap.put("Medication Success Count", RefillSession.getInstance().getRefillCount());
    }
    // Assigned with no cast, so the session's getRefillData returns a RegisteredRefillOrder.
    RegisteredRefillOrder order = RefillSession.getInstance().getRefillData();
    if (order != null)
    {
      boolean hasComments = !TextUtils.isEmpty(order.getComment());
      String deliveryMethodName = DeliveryType.toDisplayName(order.getDeliveryType());
      PharmacyLocation location = order.getLocation();
      String locationId = null;
      if (location != null)
      {
        locationId = location.getLocationId();
      }
      paramMap.put("Comments", hasComments);
      // Empty delivery names and location ids leave their keys out, while "Comments" is always
      // present once an order exists.
      if (!TextUtils.isEmpty(deliveryMethodName))
      {
        paramMap.put("Delivery Method", deliveryMethodName);
      }
      if (!TextUtils.isEmpty(locationId))
      {
        paramMap.put("Location ID", locationId);
      }
    }
    // Sent even when the session has no order, carrying only the flags and counts.
    Analytics.getInstance().logSystemEventWithParams("Refill", paramMap);
  }
}
