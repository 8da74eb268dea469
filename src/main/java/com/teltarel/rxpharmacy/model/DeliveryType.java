/*
 * Maps the three delivery-type codes to display names, string resource ids and a shippable flag,
 * and maps display names back to codes. Every method accepts null and answers null, 0 or false for
 * null or unknown input, so callers must check the result.
 */
package com.teltarel.rxpharmacy.model;

import android.text.TextUtils;

import com.teltarel.a1543587138.R;

public class DeliveryType {

    // delivery types
    public static final int PICKUP = 0;
    public static final int DELIVERY = 1;
    public static final int MAIL = 2;

    /**
     * These names must match the cases in fromDisplayName for a round trip to work, for example 1
     * becomes "Delivery" and then 1 again.
     */
    public static String toDisplayName(Integer deliveryType) {
        if (deliveryType == null) {
            return null;
        } else switch (deliveryType) {
            case PICKUP: return "Pickup";
            case DELIVERY: return "Delivery";
            case MAIL: return "Mail";
            default: return null;
        }
    }

    public static Integer fromDisplayName(String displayName) {
        if (TextUtils.isEmpty(displayName)) {
            return null;
        }
        switch (displayName) {
            case "Pickup": return PICKUP;
            case "Delivery": return DELIVERY;
            case "Mail": return MAIL;
            default: return null;
        }
    }

    /**
     * Returns 0 for null or unknown codes, which no generated resource id uses.
     */
    public static int getLabelResId(Integer deliveryType) {
        if (deliveryType == null) {
            return 0;
        } else switch (deliveryType) {
            case PICKUP: return R.string.pickup;
            case DELIVERY: return R.string.delivery;
            case MAIL: return R.string.mail;
            default: return 0;
        }
    }

    /**
     * Delivery and mail count as shippable, while pickup, null and unknown codes do not.
     */
    public static boolean isShippable(Integer deliveryType) {
        if (deliveryType == null) {
            return false;
        } else switch (deliveryType) {
            case DELIVERY:
            case MAIL:
                return true;
            default: return false;
        }
    }
}
