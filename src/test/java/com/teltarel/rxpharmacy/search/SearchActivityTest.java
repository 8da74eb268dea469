package com.teltarel.rxpharmacy.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.MainActivityTest;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.db.PharmacyDao;
import com.teltarel.rxpharmacy.model.Pharmacy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    // A postal code lists the nearby locations; choosing one stores its pharmacy and the
    // search closes, so the home loads it.
    @Test
    public void searchListsLocationsAndChoosingOneStoresThePharmacy() {
        TestSupport.standIn();
        TestSupport.clearDatabase();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input)).setText("606");
        activity.findViewById(R.id.search_button).performClick();
        RecyclerView list = activity.findViewById(R.id.location_list);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 0);

        assertEquals(2, list.getAdapter().getItemCount());
        MainActivityTest.layout(activity);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Riverside Uptown", ((TextView) row.findViewById(R.id.location_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.distance)).getText().toString().endsWith(" mi"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.results_title).getVisibility());

        MainActivityTest.click(row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        MainActivityTest.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        TestSupport.idleUntil(activity::isFinishing);
        Pharmacy pharmacy = PharmacyDao.getPharmacy(TestSupport.db());
        assertEquals(TestSupport.PHARMACY_ID, pharmacy.getPharmacyId());
        assertEquals("loc-uptown", pharmacy.getDefaultLocationId());
    }

    // An empty postal code sends nothing and says that nothing was found.
    @Test
    public void emptyPostalCodeShowsNoResults() {
        TestSupport.clearDatabase();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        activity.findViewById(R.id.search_button).performClick();

        TextView empty = activity.findViewById(R.id.empty_state);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.search_no_results), empty.getText().toString());
        assertNull(PharmacyDao.getPharmacy(TestSupport.db()));
    }
}
