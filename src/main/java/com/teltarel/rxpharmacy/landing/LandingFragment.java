package com.teltarel.rxpharmacy.landing;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PatientRecord;

/**
 * Shows the landing list: a logo row, an optional promotion row, then the promoted features taken
 * from the patient record.
 */
public class LandingFragment extends Fragment {
    private Context appContext;

    private PatientRecord landingData;
    
    private RecyclerView recyclerView;
    private LandingAdapter adapter;
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeps the application context so the layout manager never holds on to the hosting
        // activity.
        appContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_landing, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.promoted_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false));

        adapter = new LandingAdapter();
        recyclerView.setAdapter(adapter);
        
        return view;
    }

    // Hands the saved state to the adapter so the logo holder can restore it
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the adapter already exists. If the logo holder is not built
        // yet, the state waits in the adapter until it is.
        adapter.setSavedState(savedInstanceState);
    }
    
    // Lets the adapter write the logo holder state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        adapter.saveState(outState);
    }
    
    /**
     * The record is stored even when null. The list is only updated when both the record and its
     * pharmacy are present, so a null record leaves the old rows on screen.
     */
    public void setLandingData(PatientRecord landingData) {
        this.landingData = landingData;
        
        if (landingData == null) {
            return;
        }
        
        Pharmacy pharmacy = landingData.getPharmacy();
        if (pharmacy == null) {
            return;
        }
        
        // The promoted features fill the feature rows, the pharmacy supplies the logo and color,
        // and the promotion fills the promotion slot.
        adapter.setData(landingData.getPromotedFeatures(), pharmacy, landingData.getPromotion());
    }
}
