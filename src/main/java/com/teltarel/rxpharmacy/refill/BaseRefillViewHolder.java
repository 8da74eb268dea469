/*
 * Binds one refill result into a row: the medication's name and number, a status icon and colors,
 * a message chosen from the message code, and whether row actions are on. bind computes defaults
 * first, overrides them from the item when present, then applies the icon, name and message
 * visibility in one pass, so a recycled holder always gets fresh visibility. Status codes map to
 * an icon, a tint and a text color through parallel switches whose groups match. Subclasses supply
 * setActionsEnabled and may fill extra labels in bindTexts.
 */
package com.teltarel.rxpharmacy.refill;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.RefillResult;
import com.teltarel.rxpharmacy.model.Medication;

public abstract class BaseRefillViewHolder extends RecyclerView.ViewHolder {
    private ImageView icon;
    private TextView rxNumberLabel;
    private TextView rxNameLabel;
    private TextView messageLabel;
    protected View rootView;
    /**
     * Item from the latest bind, read later by subclasses such as click handlers; may be null.
     */
    protected RefillResult item;

    public BaseRefillViewHolder(View view) {
        super(view);
        rootView = view;
        icon = (ImageView) view.findViewById(R.id.icon);
        rxNumberLabel = (TextView) view.findViewById(R.id.rx_number);
        rxNameLabel = (TextView) view.findViewById(R.id.rx_name);
        messageLabel = (TextView) view.findViewById(R.id.message);
    }

    public void bind(RefillResult item, boolean allowEditing) {
        this.item = item;

        String rxName = null;
        String rxNumber = null;
        int iconVisibility = View.INVISIBLE;
        int messageVisibility = View.VISIBLE;
        boolean actionsEnabled = false;
        // Default message color, kept when the status is null; textColor's fallback uses the same
        // value.
        int textColor = 0xFF323232;

        if (item != null) {
            Medication medication = item.getMedication();
            if (medication != null) {
                rxName = medication.getRxName();
                rxNumber = medication.getRxNumber();
            }

            Integer rxStatus = item.getStatus();
            // Actions are enabled only when editing is allowed and the item needs correction; a
            // null item leaves them disabled.
            actionsEnabled = allowEditing && item.needsCorrection();
            // A non-null status always yields an icon, with unknown codes falling to the
            // exclamation icon; only a null status leaves the icon invisible, still taking its
            // space, and the text color at the default.
            int iconResource = iconResource(rxStatus);
            if (iconResource > 0) {
                int color = tintColor(rxStatus);
                textColor = textColor(rxStatus);
                icon.setImageResource(iconResource);
                icon.setColorFilter(color);
                iconVisibility = View.VISIBLE;
            }
            // The message is chosen from the message code, not the status; both are integer
            // codes but from different ranges (1001.. for status, 500.. for message).
            messageLabel.setText(messageResource(item.getMessageCode()));
            messageLabel.setTextColor(textColor);
        } else {
            // A null item hides the message, and the labels are then set to null text.
            messageVisibility = View.GONE;
        }

        // Runs for null items too, so a recycled row loses the actions of its previous item.
        setActionsEnabled(actionsEnabled);

        rxNumberLabel.setText(rxNumber);
        rxNameLabel.setText(rxName);
        // Hook called after the base labels are filled, with the same possibly null values.
        bindTexts(rxNumber, rxName);
        // The name label hides when empty, while the number label always stays visible.
        rxNameLabel.setVisibility(TextUtils.isEmpty(rxName) ? View.GONE : View.VISIBLE);

        icon.setVisibility(iconVisibility);
        messageLabel.setVisibility(messageVisibility);
    }

    protected void bindTexts(String rxNumber, String rxName) {}

    /**
     * 1001 gets the check icon, 1002 the info icon, 1101 to 1103 the cancel icon and any other
     * non-null code the exclamation icon; 0 means no icon.
     */
    private int iconResource(Integer statusCode) {
        if (statusCode == null) {
            return 0;
        }
        switch (statusCode) {
            case 1001:
                return R.drawable.vector_icon_check_circle_black;
            case 1002:
                return R.drawable.vector_icon_info_black;
            case 1101:
            case 1102:
            case 1103:
                return R.drawable.vector_icon_cancel_black;
            default:
                return R.drawable.vector_icon_exclamation_black;
        }
    }

    /**
     * Groups codes the same way as iconResource so the tint follows its icon; unknown and null
     * codes share the tint of 1002.
     */
    private int tintColor(Integer statusCode) {
        if (statusCode == null) {
            return 0xFFFBC02D;
        }
        switch (statusCode) {
            case 1001:
                return 0xFF388E3C;
            case 1002:
                return 0xFFFBC02D;
            case 1101:
            case 1102:
            case 1103:
                return 0xFFD32F2F;
            default:
                return 0xFFFBC02D;
        }
    }

    /**
     * Same grouping again, except that the text color for 1002 differs from its icon tint; unknown
     * codes keep the default text color.
     */
    private int textColor(Integer statusCode) {
        if (statusCode == null) {
            return 0xFF323232;
        }
        switch (statusCode) {
            case 1001:
                return 0xFF388E3C;
            case 1002:
                return 0xFFE5B029;
            case 1101:
            case 1102:
            case 1103:
                return 0xFFD32F2F;
            default:
                return 0xFF323232;
        }
    }

    /**
     * Null and unmapped codes, including gaps such as 511, get the generic retry message; 500 and
     * 501 share the success text, and 560 and 561 share the unreachable-pharmacy text.
     */
    private int messageResource(Integer messageCode) {
        if (messageCode == null) {
            return R.string.unknown_error_try_again;
        }
        switch (messageCode) {
            case 500:
            case 501:
                return R.string.refill_message_code_success;
            case 502:
                return R.string.refill_message_code_already_in_queue;
            case 503:
                return R.string.refill_message_code_being_filled;
            case 504:
                return R.string.refill_message_code_ready_for_pickup;
            case 505:
                return R.string.refill_message_code_ready_for_delivery;
            case 506:
                return R.string.refill_message_code_on_delivery_vehicle;
            case 507:
                return R.string.refill_message_code_ready_for_mail;
            case 508:
                return R.string.refill_message_code_already_picked_up;
            case 509:
                return R.string.refill_message_code_already_delivered;
            case 510:
                return R.string.refill_message_code_filled;
            case 540:
                return R.string.refill_message_code_no_online;
            case 541:
                return R.string.refill_message_code_transferred;
            case 542:
                return R.string.refill_message_code_deleted;
            case 543:
                return R.string.refill_message_code_verify_personal_info;
            case 544:
                return R.string.refill_message_code_address_not_found;
            case 545:
                return R.string.refill_message_code_doctor_reject;
            case 520:
                return R.string.refill_message_code_too_soon;
            case 521:
                return R.string.refill_message_code_rx_number_expired;
            case 522:
                return R.string.refill_message_code_no_refills_available;
            case 523:
                return R.string.refill_message_code_doctor_approval;
            case 524:
                return R.string.refill_message_code_doctor_contact;
            case 525:
                return R.string.refill_message_code_verify_insurance;
            case 526:
                return R.string.refill_message_code_rx_number_on_hold;
            case 527:
                return R.string.refill_message_code_partial_fill;
            case 528:
                return R.string.refill_message_code_out_of_stock;
            case 529:
                return R.string.refill_message_code_special_order;
            case 530:
                return R.string.refill_message_code_rx_number_not_found;
            case 560:
            case 561:
                return R.string.refill_message_code_unable_to_reach_pharmacy;
            case 550:
                return R.string.refill_message_code_email_update;
            case 564:
                return R.string.refill_message_code_unable_to_reach_pharmacy_try_again;
            default:
                return R.string.unknown_error_try_again;
        }
    }

    /**
     * Called on every bind with the computed flag, so implementations must handle both
     * true and false.
     */
    protected abstract void setActionsEnabled(boolean enabled);
}
