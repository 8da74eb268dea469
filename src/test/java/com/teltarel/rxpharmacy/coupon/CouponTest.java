/*
 * Checks CouponFragment inside CouponActivity with and without a stored pharmacy config. With the
 * pharmacy loaded, its WebView loads the coupons URL and the empty state stays hidden. With
 * nothing loaded, the empty state shows and the WebView loads no page. Each test clears the
 * database first so that data from the other test cannot carry over.
 */
package com.teltarel.rxpharmacy.coupon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The coupons page of the stored pharmacy config, or the empty state without one.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    private View fragmentView(CouponActivity activity) {
        return ((CouponFragment) activity.getSupportFragmentManager().findFragmentById(R.id.coupon_fragment)).getView();
    }

    @Test
    public void showsPharmacyCouponPage() {
        TestSupport.clearDatabase();
        TestSupport.loadPharmacy();
        CouponActivity activity = Robolectric.buildActivity(CouponActivity.class).setup().get();
        WebView webView = (WebView) fragmentView(activity).findViewById(R.id.webview);
        // Loading is asynchronous, so the test waits for any URL and then checks that it is the
        // coupons page.
        TestSupport.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals("http://localhost:18080/v1/content/coupons", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void noCouponUrlShowsEmptyState() {
        TestSupport.clearDatabase();
        CouponActivity activity = Robolectric.buildActivity(CouponActivity.class).setup().get();
        View emptyState = fragmentView(activity).findViewById(R.id.empty_state);
        TestSupport.idleUntil(() -> emptyState.getVisibility() == View.VISIBLE);
        // A null last-loaded URL means the WebView was never asked to load a page.
        assertEquals(null, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
