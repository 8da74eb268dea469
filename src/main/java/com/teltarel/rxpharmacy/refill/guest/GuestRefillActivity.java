/*
 * Runs the four-step guest refill flow in a ViewPager with icon-only tabs: profile, medication,
 * delivery, then review. Every page change passes through onPageSelected, which checks the form on
 * the page being left and keeps maxAllowedPage, the furthest page the user may reach; a jump
 * beyond it is bounced back with setCurrentItem. A GuestRefillLoader supplies the PharmacyDetails
 * kept in refillModel. On the last page the Next button becomes Submit, which sends the order with
 * Volley, logs an analytics event on success or failure, and on success opens
 * GuestRefillConfirmationActivity. Forms report problems through the ErrorMessageCallback
 * snackbar.
 */
package com.teltarel.rxpharmacy.refill.guest;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.BaseActivity;
import com.teltarel.rxpharmacy.common.FragmentTabPagerAdapter;
import com.teltarel.rxpharmacy.common.KeyboardUtils;
import com.teltarel.rxpharmacy.common.SnackbarHelper;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.loader.GuestRefillLoader;
import com.teltarel.rxpharmacy.model.GuestRefillOrder;
import com.teltarel.rxpharmacy.model.DeliveryType;
import com.teltarel.rxpharmacy.model.PharmacyDetails;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.Medication;
import com.teltarel.rxpharmacy.request.GuestRefillRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class GuestRefillActivity extends BaseActivity implements ErrorMessageCallback {

    private ViewPager pager;
    private View bottomBar;
    private TabLayout tabLayout;
    private TextView nextButton;

    private View loadingSpinner;
    private PharmacyDetails refillModel;

    /**
     * The highest page index the user may land on. It is raised to at most one past the page being
     * left, and drops back to that page when its form is invalid.
     */
    private int maxAllowedPage;
    /**
     * The last page accepted by onPageSelected, which is the page the user is leaving when the
     * next change arrives.
     */
    private int currentPage;
    /**
     * True only while onPageSelected is bouncing the pager back, so the call that the bounce
     * itself triggers skips validation.
     */
    private boolean redirecting;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guest_refill;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.guest_refill_title);

        pager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        bottomBar = findViewById(R.id.bottom_bar);
        nextButton = (TextView) findViewById(R.id.next_button);
        loadingSpinner = findViewById(R.id.loading_spinner);

        // The tabs come from this adapter's four pages, so the setTabIcon calls below must run
        // after setupWithViewPager.
        pager.setAdapter(new GuestRefillPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(pager);

        // Icons must be set before applyThemeColors, because it tints whatever icons the tabs
        // already hold.
        setTabIcon(0, R.drawable.vector_icon_person_tab);
        setTabIcon(1, R.drawable.vector_icon_pills_tab);
        setTabIcon(2, R.drawable.vector_icon_truck_tab);
        setTabIcon(3, R.drawable.vector_icon_check_circle_tab);

        maxAllowedPage = 0;
        currentPage = 0;
        redirecting = false;

        applyThemeColors();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                //before changing tabs, make sure the previous tab fields are valid.
                //For example, we can't let them see the Medication tab if the Profile tab isn't complete.
                if (!redirecting) {
                    FragmentManager fragManager = getSupportFragmentManager();
                    Fragment currentFrag = null;
                    // The page after the one being left is the furthest a valid form can unlock.
                    int pagePosition = currentPage + 1;

                    // Only pages 0 to 2 hold forms. Leaving the review page finds no fragment and
                    // leaves maxAllowedPage unchanged. These tags are the strings makeItemName
                    // returns, so keep the two lists in step.
                    switch (currentPage) {
                        case 0:
                            currentFrag = fragManager.findFragmentByTag("rxpharmacy.refill.guest.PROFILE_FRAG_TAG");
                            break;
                        case 1:
                            currentFrag = fragManager.findFragmentByTag("rxpharmacy.refill.guest.MEDICATION_FRAG_TAG");
                            break;
                        case 2:
                            currentFrag = fragManager.findFragmentByTag("rxpharmacy.refill.guest.DELIVERY_FRAG_TAG");
                            break;
                    }

                    if (currentFrag instanceof GuestRefillFragment) {
                        GuestRefillFragment form = (GuestRefillFragment) currentFrag;
                        if (form.isValid()) {
                            // A valid form raises the limit but never lowers it, so pages unlocked
                            // earlier stay reachable.
                            if (pagePosition > maxAllowedPage) {
                                maxAllowedPage = pagePosition;
                            }
                        } else {
                            // An invalid form caps the user at the page they are leaving. Backward
                            // moves still pass because they are at or below that page.
                            maxAllowedPage = currentPage;
                        }
                    }
                }

                // Cleared here so the flag covers exactly one bounce.
                redirecting = false;
                // Example: on page 0 with a limit of 0, tapping the review tab gives position 3. A
                // valid profile raises the limit to 1, and since 3 > 1 the pager is sent to page
                // 1. That call selects page 1 again with redirecting true, skips validation and is
                // accepted.
                if (position > maxAllowedPage) {
                    redirecting = true;
                    pager.setCurrentItem(maxAllowedPage, true);
                } else {
                    // A bounce that lands back on the page already shown is not logged again.
                    if (position != currentPage) {
                        logTabScreen(position);
                    }

                    boolean isLastPage = position == 3;
                    if (isLastPage) {
                        // Page 3 is the review page; any open keyboard is closed when it is
                        // reached.
                        KeyboardUtils.hideKeyboard(GuestRefillActivity.this, nextButton);
                    }

                    nextButton.setText(isLastPage ? R.string.submit : R.string.next);
                    // Only accepted pages are recorded, never the out-of-range position that
                    // caused a bounce.
                    currentPage = position;
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advancing goes through onPageSelected just like a swipe, so Next on an invalid
                // form bounces back to the current page.
                int position = pager.getCurrentItem();
                if (position == 3) {
                    submitRefill();
                } else {
                    pager.setCurrentItem(position + 1, true);
                }
            }
        });

        //load guest data
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyDetails>() {
            @Override
            public Loader<PharmacyDetails> onCreateLoader(int id, Bundle args) {
                return new GuestRefillLoader(appContext);
            }

            @Override
            public void onLoadFinished(Loader<PharmacyDetails> loader, PharmacyDetails data) {
                // Replaced on every delivery, including null. submitRefill returns silently while
                // it is null.
                refillModel = data;
            }

            @Override
            public void onLoaderReset(Loader<PharmacyDetails> loader) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the activity view and then the tab shown, so returning to the screen records both.
        Analytics.getInstance().logPageView("Guest refill");
        int selectedIndex = pager.getCurrentItem();
        logTabScreen(selectedIndex);
    }

    /**
     * Maps a page index to its analytics panel name. An index outside 0 to 3 leaves the name null
     * and nothing is logged.
     */
    private void logTabScreen(int selectedIndex) {
        String screenName = null;
        switch (selectedIndex) {
            case 0:
                screenName = "Guest profile tab";
                break;
            case 1:
                screenName = "Guest medication tab";
                break;
            case 2:
                screenName = "Guest delivery tab";
                break;
            case 3:
                screenName = "Guest review tab";
                break;
        }

        if (!TextUtils.isEmpty(screenName)) {
            Analytics.getInstance().logPanelView("Guest refill", screenName);
        }
    }

    private void setTabIcon(int index, @DrawableRes int iconResId) {
        if (tabLayout == null) {
            return;
        }

        TabLayout.Tab tab = tabLayout.getTabAt(index);
        // A tab missing from the layout or a non-positive resource id is skipped without error.
        if (tab != null && iconResId > 0) {
            tab.setIcon(iconResId);
        }
    }

    private void applyThemeColors() {
        // Without a bar color nothing is themed, not even the tabs. Tab styling also needs both
        // the tab background and the accent color.
        Integer bottomBarColor = ThemeManager.getInstance().getBarColor();
        if (bottomBarColor == null) {
            return;
        }

        bottomBar.setBackgroundColor(bottomBarColor);

        Integer tabBackgroundColor = ThemeManager.getInstance().getTabBackgroundColor();
        Integer accentColor = ThemeManager.getInstance().getAccentColor();
        if (tabBackgroundColor == null || accentColor == null) {
            return;
        }

        tabLayout.setBackgroundColor(tabBackgroundColor);
        tabLayout.setSelectedTabIndicatorColor(accentColor);
        nextButton.setTextColor(accentColor);

        // Both state sets map to the accent color, and the empty set matches any state, so
        // selected and unselected icons are tinted alike.
        final int[][] states = new int[2][];
        states[0] = new int[] { android.R.attr.state_selected };
        states[1] = new int[] { };

        final int[] colors = new int[] {
                accentColor, accentColor
        };

        final ColorStateList colorStateList = new ColorStateList(states, colors);

        //tint the tab icons with the accent color
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) {
                continue;
            }

            Drawable unwrapped = tab.getIcon();
            if (unwrapped == null) {
                continue;
            }

            // DrawableCompat wrapping lets the tint list apply on platform versions without native
            // drawable tinting. The wrapped drawable must be set back on the tab to take effect.
            Drawable wrapped = DrawableCompat.wrap(unwrapped);
            DrawableCompat.setTintList(wrapped, colorStateList);
            tab.setIcon(wrapped);
        }
    }

    @Override
    public void showErrorMessage(int messageId) {
        // The snackbar is anchored on the tab layout, and messageId is a string resource id.
        SnackbarHelper.showLong(this, tabLayout, messageId);
    }

    /**
     * Each missing piece (model, config, pharmacy id or order) ends the call without any feedback
     * to the user.
     */
    private void submitRefill() {
        if (refillModel == null) {
            return;
        }

        Pharmacy config = refillModel.getConfig();
        if (config == null) {
            return;
        }

        String pharmacyId = config.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        final GuestRefillOrder order = refillModel.getOrder();
        if (order == null) {
            return;
        }

        //store the pharmacy id on the order
        order.setPharmacyId(pharmacyId);

        //show loading if it's not shown already.
        //If it is already shown, then this is a repeated click, ignore it.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }

        // The spinner stays up until a listener callback hides it, so it also serves as the
        // in-flight flag checked above.
        loadingSpinner.setVisibility(View.VISIBLE);

        // Sent under the "Refill Type" key in both analytics events below.
        final String refillTypeGuest = "Guest";
        Request<String> refillReq = new GuestRefillRequest(appContext,
                pharmacyId,
                order,
                new RxJsonRequest.Listener<String>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Success false with RxNum Resubmit false marks a failed first submission;
                        // the resubmit path in GuestRefillConfirmationActivity sends true instead.
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("Success", false);
                        data.put("Refill Type", refillTypeGuest);
                        data.put("RxNum Resubmit", false);

                        ArrayList<Medication> list = order.getItems();
                        // Counts the order's own items, or 0 when it has none. The success path
                        // counts from GuestRefillSession instead.
                        data.put("Medication Count", list == null ? 0 : list.size());

                        boolean hasComments = !TextUtils.isEmpty(order.getComment());
                        String deliveryType = DeliveryType.toDisplayName(order.getDeliveryType());
                        PharmacyLocation location = order.getLocation();
                        String locationId = location == null ? null : location.getLocationId();

                        data.put("Comments", hasComments);
                        // Delivery method and location id are added only when non-empty, so the
                        // event may lack either key.
                        if (!TextUtils.isEmpty(deliveryType)) {
                            data.put("Delivery Method", deliveryType);
                        }
                        if (!TextUtils.isEmpty(locationId)) {
                            data.put("Location ID", locationId);
                        }

                        Analytics.getInstance().logSystemEventWithParams("Refill", data);

                        hideSpinner();
                        // The user stays on the review page and can press Submit again once the
                        // spinner is gone.
                        showErrorMessage(R.string.refill_network_error);
                    }

                    @Override
                    public void onResponse(String response) {
                        HashMap<String, Object> data = new HashMap<>();
                        data.put("Success", true);
                        data.put("Refill Type", refillTypeGuest);
                        data.put("RxNum Resubmit", false);

                        // On success both the total and the successful item counts come from the
                        // session, not from the order.
                        int totalItemCount = GuestRefillSession.getInstance().getItemCount();
                        int successfulItemCount = GuestRefillSession.getInstance().getRefillCount();

                        data.put("Medication Count", totalItemCount);
                        data.put("Medication Success Count", successfulItemCount);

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

                        Analytics.getInstance().logSystemEventWithParams("Refill", data);

                        hideSpinner();
                        // The response string is passed on as the submitted refill id. finish
                        // removes this activity, so Back from the confirmation does not return to
                        // the form.
                        GuestRefillConfirmationActivity.start(GuestRefillActivity.this, response);
                        finish();
                    }
                });

        // The request runs asynchronously, so this method returns at once with the spinner still
        // shown.
        RequestManager.getInstance().addToRequestQueue(appContext, refillReq);
    }

    protected void hideSpinner() {
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * A fixed four-page adapter. Each position gets a new form fragment and a stable tag name.
     */
    public static class GuestRefillPagerAdapter extends FragmentTabPagerAdapter {

        GuestRefillPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment createItem(int position) {
            // Positions outside 0 to 3 return null; getCount keeps the pager inside that range.
            GuestRefillFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new ProfileFragment();
                    break;
                case 1:
                    fragment = new MedicationFragment();
                    break;
                case 2:
                    fragment = new DeliveryFragment();
                    break;
                case 3:
                    fragment = new GuestReviewFragment();
                    break;
            }

            return fragment;
        }

        @Override
        protected String makeItemName(int position) {
            String tag = null;
            switch (position) {
                case 0:
                    tag = "rxpharmacy.refill.guest.PROFILE_FRAG_TAG";
                    break;
                case 1:
                    tag = "rxpharmacy.refill.guest.MEDICATION_FRAG_TAG";
                    break;
                case 2:
                    tag = "rxpharmacy.refill.guest.DELIVERY_FRAG_TAG";
                    break;
                case 3:
                    tag = "rxpharmacy.refill.guest.REVIEW_FRAG_TAG";
                    break;
                default:
                    // Any other position falls back to the base naming.
                    tag = super.makeItemName(position);
                    break;
            }

            return tag;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // There are no titles; tabs show only the icons set in onCreate.
            return null;
        }
    }
}
