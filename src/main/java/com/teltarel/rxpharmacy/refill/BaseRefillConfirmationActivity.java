/*
 * Displays the outcome of a refill order and lets the user resubmit the items that need
 * correction. A loader from the subclass delivers a RefillSummary, and each delivery is stored in
 * refillResult. That summary sets the headline and message through showResult, toggles the
 * resubmit controls and fills the adapter. Resubmission asks the subclass for an order and a
 * request, narrows the order to medications whose results need correction, and queues the request
 * through RequestManager. The spinner's visibility doubles as the in-flight flag, and
 * allowEditing, kept in the saved state, turns off once a resubmission is queued.
 */
package com.teltarel.rxpharmacy.refill;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.common.BaseActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.loader.RefillSummaryLoader;
import com.teltarel.rxpharmacy.model.RefillSummary;
import com.teltarel.rxpharmacy.model.RefillResult;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.model.RefillOrder;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

import java.util.ArrayList;

public abstract class BaseRefillConfirmationActivity extends BaseActivity {

    private TextView titleLabel;
    private TextView messageLabel;
    private RecyclerView medicationList;
    private View doneButton;
    private View resubmitButton;
    private View donePadding;
    private View loadingSpinner;
    /**
     * Resting visibility of the spinner that hideSpinner restores; updateButtons sets it to
     * INVISIBLE when resubmission is offered and GONE otherwise.
     */
    private int spinnerVisibility = View.GONE;
    private RefillConfirmationAdapter adapter;
    /**
     * Whether the summary may be corrected and resubmitted; it gates the resubmit button and the
     * correction wording, is passed to the adapter, and becomes false once a resubmission is
     * queued.
     */
    private boolean allowEditing;
    protected View signUpMessage;
    protected View signUpButton;

    /**
     * Latest summary from the loader, null until the first delivery; submitRefill returns early
     * while it is null.
     */
    protected RefillSummary refillResult;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.refill_confirmation_title);
        titleLabel = (TextView) findViewById(R.id.title);
        messageLabel = (TextView) findViewById(R.id.message);
        medicationList = (RecyclerView) findViewById(R.id.medication_list);
        doneButton = findViewById(R.id.done_button);
        resubmitButton = findViewById(R.id.resubmit_button);
        donePadding = findViewById(R.id.done_padding);
        loadingSpinner = findViewById(R.id.loading_spinner);
        signUpMessage = findViewById(R.id.sign_up_message);
        signUpButton = findViewById(R.id.sign_up_button);
        // Must run after the views are found, since it colors the done, resubmit and sign-up
        // buttons.
        applyThemeColors();
        initSignUp();
        adapter = createAdapter();
        medicationList.setLayoutManager(new LinearLayoutManager(context, OrientationHelper.VERTICAL, false));
        medicationList.setAdapter(adapter);
        medicationList.setNestedScrollingEnabled(false);
        medicationList.setFocusable(false);

        // Read only from the saved instance state, so a fresh start and a saved state lacking the
        // key both allow editing.
        allowEditing = bundle == null || bundle.getBoolean("rxpharmacy.refill.EXTRA_ALLOW_EDITING", true);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        resubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRefill();
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSignUpClicked();
            }
        });

        // onLoadFinished runs for each summary the loader delivers, so later reloads refresh the
        // header, buttons and rows.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<RefillSummary>() {
            @Override
            public Loader<RefillSummary> onCreateLoader(int i, Bundle bundle) {
                return createLoader();
            }

            @Override
            public void onLoadFinished(Loader<RefillSummary> loader, RefillSummary items) {
                refillResult = items;
                // Called before the null check so a null summary hides the title and message.
                showResult(items);
                if (items == null) {
                    return;
                }

                // The resubmit button shows only when editing is allowed and the summary needs
                // correction; the adapter also receives allowEditing for its rows.
                updateButtons(allowEditing && items.isCorrectionNeeded());
                adapter.setMedications(items.getItems(), allowEditing);
            }

            @Override
            public void onLoaderReset(Loader<RefillSummary> loader) {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Persisted so a recreated activity stays read-only after a resubmission instead of
        // falling back to the default of true.
        bundle.putBoolean("rxpharmacy.refill.EXTRA_ALLOW_EDITING", allowEditing);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_refill_confirmation;
    }

    /**
     * Without a primary theme color the layout's own colors stay; a missing secondary color falls
     * back to the primary for the sign-up button.
     */
    private void applyThemeColors() {
        Integer primaryColor = ThemeManager.getInstance().getPrimaryColor();
        if (primaryColor == null) {
            return;
        }
        Integer secondaryColor = ThemeManager.getInstance().getSecondaryColor();
        if (secondaryColor == null) {
            secondaryColor = primaryColor;
        }
        doneButton.setBackgroundColor(primaryColor);
        resubmitButton.setBackgroundColor(primaryColor);
        signUpButton.setBackgroundColor(secondaryColor);
    }

    protected void initSignUp() {
    }

    protected abstract RefillSummaryLoader createLoader();

    protected abstract RefillConfirmationAdapter createAdapter();

    /**
     * With modifiable true the done padding keeps its space as INVISIBLE and the resubmit button
     * shows; otherwise both are GONE.
     */
    protected void updateButtons(boolean modifiable) {
        donePadding.setVisibility(modifiable ? View.INVISIBLE : View.GONE);
        resubmitButton.setVisibility(modifiable ? View.VISIBLE : View.GONE);
        spinnerVisibility = modifiable ? View.INVISIBLE : View.GONE;
        loadingSpinner.setVisibility(spinnerVisibility);
    }

    /**
     * Picks three resources: titleId for the title label, titleResource for the toolbar and
     * messageResource for the message. Example: a summary with 2 failures out of 5 items that
     * needs correction, with editing allowed, gives the unsuccessful title, the fix-refill toolbar
     * title and the please-correct message formatted with 2 and 5. With no failures and no
     * correction it shows the congratulations title and the plain success message.
     */
    private void showResult(RefillSummary orderResult) {
        if (orderResult == null) {
            setResultVisible(false);
            return;
        }
        ArrayList<RefillResult> medications = orderResult.getItems();
        if (CollectionUtils.isEmpty(medications)) {
            setResultVisible(false);
            return;
        }
        int titleResource = R.string.refill_confirmation_title;
        int messageResource = R.string.refill_confirmation_header_success;
        int titleId = R.string.congratulations;
        boolean partial = orderResult.hasFailures();
        boolean showMessage = partial;
        boolean needsCorrection = orderResult.isCorrectionNeeded();
        if (partial) {
            titleId = R.string.refill_unsuccessful;
            messageResource = R.string.refill_partially_complete;
        }
        // Correction outranks a plain partial result and always shows a formatted message, worded
        // by whether editing is still allowed.
        if (needsCorrection) {
            if (allowEditing) {
                messageResource = R.string.refill_partially_complete_please_correct;
                titleResource = R.string.fix_refill_title;
            } else {
                messageResource = R.string.resubmitted_refill_partially_complete;
            }
            showMessage = true;
        }
        int numFailed = orderResult.getFailedCount();
        int medicationCount = medications.size();
        titleLabel.setText(titleId);
        // Only the failure and correction messages receive the failed count and item count as
        // format arguments; the success message is set as a plain resource.
        if (showMessage) {
            String message = context.getString(messageResource, numFailed, medicationCount);
            messageLabel.setText(message);
        } else {
            messageLabel.setText(messageResource);
        }
        setResultVisible(true);
        setToolbarTitle(titleResource);
    }

    private void setResultVisible(boolean visible) {
        titleLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        messageLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void hideSpinner() {
        loadingSpinner.setVisibility(spinnerVisibility);
    }

    /**
     * Resubmits only the items needing correction and leaves the spinner visible until the
     * response or an early exit hides it again.
     */
    private void submitRefill() {
        RefillOrder refillOrder = createRefillOrder();
        if (refillResult == null || refillOrder == null) {
            return;
        }
        ArrayList<RefillResult> results = refillResult.getItems();
        ArrayList<Medication> prescriptions = refillOrder.getItems();
        if (CollectionUtils.isEmpty(results) || CollectionUtils.isEmpty(prescriptions)) {
            return;
        }
        // A visible spinner means a request is already in flight, so repeated taps send nothing.
        boolean busy = loadingSpinner.getVisibility() == View.VISIBLE;
        if (busy) {
            return;
        }
        loadingSpinner.setVisibility(View.VISIBLE);
        // Matches results needing correction to order items by medication id; a result with an
        // empty id is skipped, and every order item sharing a matching id is added.
        ArrayList<Medication> selectedRx = new ArrayList<Medication>();
        for (RefillResult result : results) {
            if (!result.needsCorrection()) {
                continue;
            }
            String medicationId = result.getMedicationId();
            if (TextUtils.isEmpty(medicationId)) {
                continue;
            }
            for (Medication medication : prescriptions) {
                if (medicationId.equals(medication.getMedicationId())) {
                    selectedRx.add(medication);
                }
            }
        }
        // Nothing matched, so the spinner returns to rest and no request is sent.
        if (CollectionUtils.isEmpty(selectedRx)) {
            hideSpinner();
            return;
        }

        refillOrder.setItems(selectedRx);
        RxJsonRequest.Listener<String> listener = new RxJsonRequest.Listener<String>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure reports to the subclass, restores the spinner and shows a snackbar
                // anchored to the done button.
                onSubmitResult(false);
                hideSpinner();
                SnackbarHelper.showLong(BaseRefillConfirmationActivity.this, doneButton, R.string.refill_network_error);
            }

            @Override
            public void onResponse(String response) {
                onSubmitResult(true);
                hideSpinner();
            }
        };
        Request<String> call = createRefillCall(refillOrder, listener);
        if (call == null) {
            hideSpinner();
            return;
        }
        // Cleared only when a request is really queued; the screen itself changes only on the next
        // loader delivery, since showResult and updateButtons run from there.
        allowEditing = false;
        RequestManager.getInstance().addToRequestQueue(context, call);
    }

    protected abstract RefillOrder createRefillOrder();

    protected abstract Request<String> createRefillCall(RefillOrder refillOrder, RxJsonRequest.Listener<String> listener);

    protected abstract void onSubmitResult(boolean success);

    protected void onSignUpClicked() {
        // nothing by default
    }
}
