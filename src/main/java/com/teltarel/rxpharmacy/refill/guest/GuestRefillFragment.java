package com.teltarel.rxpharmacy.refill.guest;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.teltarel.rxpharmacy.db.loader.GuestRefillLoader;
import com.teltarel.rxpharmacy.model.PharmacyDetails;

/**
 * Base for each guest refill tab; every tab loads the shared guest model on its own and reports
 * whether its form is valid.
 */
public abstract class GuestRefillFragment extends Fragment {

    protected PharmacyDetails model;
    protected Context context;

    protected abstract void onModelLoaded(PharmacyDetails model);

    /**
     * Called by GuestRefillActivity when the user leaves this tab; returning false blocks access
     * to every later tab.
     */
    public abstract boolean isValid();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Holds the application context, so the loader keeps no reference to the activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //load data as requested
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyDetails>() {
            @Override
            public Loader<PharmacyDetails> onCreateLoader(int id, Bundle args) {
                return new GuestRefillLoader(context);
            }

            @Override
            public void onLoadFinished(Loader<PharmacyDetails> loader, PharmacyDetails data) {
                // The model is stored even when it is null, but the form is only told about a
                // model that is not null.
                model = data;
                if (data == null) {
                    return;
                }

                //hand the loaded model to the form
                onModelLoaded(data);
            }

            @Override
            public void onLoaderReset(Loader<PharmacyDetails> loader) {

            }
        });
    }

    /**
     * Does nothing when the host activity is not an ErrorMessageCallback. The value is passed to
     * showErrorMessage, which in GuestRefillActivity treats it as a string resource id.
     */
    protected void showErrorMessage(int messageId) {
        //need to see if the host activity shows error messages
        Object o = getActivity();
        if (o instanceof ErrorMessageCallback) {
            ErrorMessageCallback cb = (ErrorMessageCallback) o;
            cb.showErrorMessage(messageId);
        }
    }
}
