/*
 * Checks the promotions list in two ways. The first test stores a loaded pharmacy, starts the home
 * screen and clicks the landing page's promoted item at position 1. It then builds
 * PromotionsActivity from the intent that click started and checks its single row and title. The
 * second test builds PromotionsActivity directly, waits for the first row's image to load, then
 * rebinds that row to a Promotion with no icon.
 */
package com.teltarel.rxpharmacy.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.MainActivityTest;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.model.Promotion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    // The landing page's promotion opens the promotions list, which shows the active
    // promotions only.
    @Test
    public void promotionOpensListOfActivePromotions() throws Exception {
        MainActivityTest.storeLoadedPharmacy(true);
        MainActivity home = MainActivityTest.start();
        RecyclerView drawer = home.findViewById(R.id.feature_recycler_view);
        // The drawer's features load asynchronously; the landing list is read only after they are
        // there.
        TestSupport.idleUntil(() -> drawer.getAdapter().getItemCount() > 0);
        RecyclerView landing = MainActivityTest.layout(home).findViewById(R.id.promoted_recycler_view);
        // Adapter position 1 of the promoted list is the promotion entry that opens
        // PromotionsActivity.
        MainActivityTest.click(landing.findViewHolderForAdapterPosition(1).itemView);
        Intent intent = MainActivityTest.awaitStarted(home, PromotionsActivity.class);

        // The activity is built from the captured intent, so it starts with whatever extras the
        // click added.
        PromotionsActivity promotions = Robolectric.buildActivity(PromotionsActivity.class, intent).setup().get();
        RecyclerView list = promotions.findViewById(R.id.promotion_recycler_view);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(promotions.getString(R.string.promotions_title), promotions.getSupportActionBar().getTitle().toString());
        // measure and layout give the RecyclerView a 1080x1920 size so it creates row views;
        // before layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView text = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.display_text);
        assertTrue(text.getText().toString().startsWith("Flu shots are here."));
    }

    @Test
    public void rowReboundToAPromotionWithoutIconShowsNone() {
        MainActivityTest.storeLoadedPharmacy(true);
        PromotionsActivity promotions = Robolectric.buildActivity(PromotionsActivity.class).setup().get();
        RecyclerView list = promotions.findViewById(R.id.promotion_recycler_view);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        PromotionHolder row = (PromotionHolder) list.findViewHolderForAdapterPosition(0);
        ImageView image = row.itemView.findViewById(R.id.promotion_image);
        // The icon loads asynchronously, so the row first shows a drawable before the rebind.
        TestSupport.idleUntil(() -> image.getDrawable() != null);

        // Rebinding the same holder to a promotion with no icon must clear the old drawable rather
        // than keep the previous image.
        row.bind(new Promotion("no-icon", TestSupport.PHARMACY_ID));
        assertNull(image.getDrawable());
    }
}
