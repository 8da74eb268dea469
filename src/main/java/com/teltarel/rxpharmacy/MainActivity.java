/*
 * Acts as the launch screen. It shows a full-screen loading spinner while two independent sources
 * settle: a loader that delivers the stored PatientRecord, and the Branch session started in
 * onStart, which may carry a pharmacy id and a pending NavTo destination. The loader callback
 * decides whether to fetch pharmacy info, sync the account, register the pharmacy, ask for terms
 * of service or send the user to search. The Branch callback fills branchResolved,
 * branchPharmacyId and navTo, which the loader path reads. A five-second timeout hides the spinner
 * if neither finishes, and a forced update or a refused terms dialog closes the activity.
 */
package com.teltarel.rxpharmacy;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.analytics.Logger;
import com.teltarel.rxpharmacy.common.BaseActivity;
import com.teltarel.rxpharmacy.common.CollectionUtils;
import com.teltarel.rxpharmacy.common.DeviceInfo;
import com.teltarel.rxpharmacy.common.ThemeManager;
import com.teltarel.rxpharmacy.db.async.SavePharmacyTask;
import com.teltarel.rxpharmacy.db.loader.RxDataLoader;
import com.teltarel.rxpharmacy.landing.LandingFragment;
import com.teltarel.rxpharmacy.landing.LogoShownListener;
import com.teltarel.rxpharmacy.landing.SidebarFeatureAdapter;
import com.teltarel.rxpharmacy.model.Feature;
import com.teltarel.rxpharmacy.model.NavTo;
import com.teltarel.rxpharmacy.model.PharmacyRegistration;
import com.teltarel.rxpharmacy.model.PatientRecord;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.PharmacyLocation;
import com.teltarel.rxpharmacy.request.AccountLinkRequest;
import com.teltarel.rxpharmacy.request.JsonUtils;
import com.teltarel.rxpharmacy.request.PharmacyInfoRequest;
import com.teltarel.rxpharmacy.request.PharmacyRegistrationRequest;
import com.teltarel.rxpharmacy.request.RequestManager;
import com.teltarel.rxpharmacy.request.RxJsonRequest;
import com.teltarel.rxpharmacy.search.SearchActivity;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LogoShownListener so that onLogoShown can end the splash state; this class also calls
 * it itself from the load timeout and on pharmacy load failure.
 */
public class MainActivity extends BaseActivity implements LogoShownListener
{
    /**
     * Guards scheduleLoadTimeout so at most one delayed spinner-hiding runnable is posted per
     * activity instance; it is never reset to false.
     */
    private boolean timeoutScheduled = false;
    /**
     * Set when the loader finds no pharmacy and Branch has not resolved yet, so that
     * finishBranchResolution can open search later; a Branch link carrying a pharmacy id clears
     * it.
     */
    private boolean awaitingPharmacySelection;
    /**
     * Becomes true once the Branch callback finishes on any path (error, no link click, parse
     * failure or success), and is only reset in onCreate.
     */
    private boolean branchResolved;
    /**
     * Set by openSearch; onLogoShown then fades the spinner out over 250 ms instead of hiding it
     * at once.
     */
    private boolean searchLaunched = false;
    private View emptyStateView;
    private View loadingSpinner;
    /**
     * Destination parsed from a Branch link's "nav_to" object, held until a pharmacy is loaded and
     * has agreed to the terms, then navigated once and cleared.
     */
    private NavTo navTo;
    private DrawerLayout drawerLayout;
    /**
     * Last loaded record that had a non-null pharmacy; it stays null until then, and most helpers
     * below return early while it is null.
     */
    private PatientRecord landingData;
    private RecyclerView featureRecyclerView;
    private SidebarFeatureAdapter featureAdapter;
    /**
     * Number of pharmacy info requests counted by the loader path; sendPharmacyRequest does
     * nothing once this exceeds 5.
     */
    private int retryCount;
    /**
     * Number of account sync attempts; sendSyncRequest does nothing once this exceeds 5, so at
     * most five syncs are sent.
     */
    private int refreshCount;
    /**
     * Non-null while the forced update dialog exists, which lets showForcedUpdateDialog refuse to
     * stack a second copy.
     */
    private AlertDialog updateDialog;
    private AlertDialog termsDialog;
    /**
     * Pharmacy id from the clicked Branch link, or null; it is only used by sendPharmacyRequest
     * when no built-in id and no loaded record exist.
     */
    private String branchPharmacyId;
    /**
     * Screen name waiting to be logged; onStart sets it and logPendingScreenView records it at
     * most once before clearing it.
     */
    private String pendingScreenName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The window starts full screen with the primary color behind it so the splash covers the
        // status bar; onLogoShown removes the fullscreen flag.
        setFullscreen(true);
        final View root = getWindow().getDecorView();
        root.setBackgroundColor(context.getResources().getColor(R.color.pharmacy_color_primary));

        // The drawer toggle stays hidden until refreshVisibility finds at least one feature.
        setHomeButtonEnabled(false);
        // The white tint also recolors the menu icon through the applyToolbarTint override below.
        applyToolbarTint(Color.WHITE);

        setToolbarTitle(R.string.my_pharmacy_title);

        drawerLayout = findViewById(R.id.drawer_root);
        loadingSpinner = findViewById(R.id.loading_spinner);

        emptyStateView = findViewById(R.id.empty_state);

        featureRecyclerView = findViewById(R.id.feature_recycler_view);
        featureRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        featureAdapter = new SidebarFeatureAdapter();
        featureRecyclerView.setAdapter(featureAdapter);

        // Counters and flags are reset per activity instance, so the five-attempt limits apply to
        // each onCreate.
        retryCount = 0;
        refreshCount = 0;
        branchResolved = false;
        awaitingPharmacySelection = false;

        // Attaching any click listener makes the view clickable, which is what lets it consume
        // touches meant for the views beneath it.
        loadingSpinner.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // Steal clicks from the underlying UI until the loading spinner goes away
            }
        });

        // The loader with id 0 supplies PatientRecord data, and onLoadFinished runs each time the
        // loader delivers, so every step below can repeat for one activity instance.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PatientRecord>()
        {
            @Override
            public Loader<PatientRecord> onCreateLoader(int id, Bundle args)
            {
                return new RxDataLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<PatientRecord> loader, PatientRecord data)
            {
                // A null pharmacy means none is stored yet; that branch waits, searches or fetches
                // the built-in pharmacy, and always returns before the full landing setup.
                Pharmacy pharmacy = data.getPharmacy();

                if (pharmacy == null)
                {
                    // An empty pharmacy_id resource means the app has no built-in pharmacy, so one
                    // has to come from a Branch link or from search.
                    if (TextUtils.isEmpty(getResources().getString(R.string.pharmacy_id)))
                    {
                        // If there isn't a pharmacy selected and we've resolved Branch without
                        // a pharmacy association, display the search page.
                        if (branchResolved && TextUtils.isEmpty(branchPharmacyId))
                        {
                            openSearch();
                        }
                        else if (!branchResolved)
                        {
                            // When Branch has resolved with a pharmacy id, neither branch runs,
                            // because the Branch callback has already requested that pharmacy
                            // itself.
                            awaitingPharmacySelection = true;
                        }
                    }
                    else
                    {
                        // A built-in pharmacy exists, so Home will be shown; the page view is
                        // logged now and the spinner timeout armed before fetching that pharmacy.
                        logPendingScreenView();
                        scheduleLoadTimeout();
                        // Counted before sending. sendPharmacyRequest gives up once retryCount
                        // passes 5, so repeated loads that still lack a pharmacy stop after five
                        // requests.
                        retryCount++;
                        sendPharmacyRequest();
                    }

                    return;
                }

                // From here the record has a pharmacy, so it becomes landingData and drives the
                // rest of the screen.
                logPendingScreenView();
                landingData = data;
                // This only posts a timeout if the spinner is still visible and none was posted
                // before.
                scheduleLoadTimeout();

                PharmacyAccount account = landingData.getAccount();

                // Analytics
                Analytics.getInstance().setPharmacy( pharmacy );
                Analytics.getInstance().setUser( account );
                Logger.getInstance().setPharmacy( pharmacy );

                ArrayList<Feature> items = landingData.getFeatures();

                // Example: a stored pharmacy with no features and not stale gives needsMenuContent
                // true and needsServerContact false, so only a pharmacy request is sent and the
                // method returns.
                boolean needsMenuContent = CollectionUtils.isEmpty(items);
                boolean needsServerContact = pharmacy.isStale() || pharmacy.isForceUpdate();

                // A sync needs an account; refreshCount goes 1 to 5 with sends, and from the sixth
                // stale delivery on, sendSyncRequest stops.
                if (account != null && needsServerContact)
                {
                    refreshCount++;
                    sendSyncRequest();
                }

                // Example: features present but the pharmacy stale makes a pharmacy request and
                // still continues to show the existing content; no features makes a request and
                // returns, leaving the spinner to the timeout.
                if (needsMenuContent || needsServerContact)
                {
                    retryCount++;
                    sendPharmacyRequest();

                    // Without menu content there is nothing more to show yet.
                    if (needsMenuContent)
                    {
                        return;
                    }
                }

                // Registration only goes out while Analytics has it pending, so repeated
                // deliveries send it at most once per pending state.
                sendPharmacyRegistration();

                // Show the terms of service if the user hasn't agreed to it.
                if (!pharmacy.hasAgreedToTerms())
                {
                    // A pending navTo is kept while the terms are unanswered; it is only followed
                    // on a later delivery or Branch callback once hasAgreedToTerms is true.
                    showTermsDialog();
                }
                else
                {
                    // Send the user to any pending NavTo destination
                    if (navTo != null)
                    {
                        navTo.navigate( MainActivity.this );
                        navTo = null;
                    }
                }

                // The pharmacy's colors are applied on every delivery, so a refreshed pharmacy
                // repaints the screen.
                applyPharmacyTheme(pharmacy);

                // The sidebar items are set before refreshVisibility, which reads the adapter's
                // count to choose between content and the empty state.
                featureAdapter.setItems(items);
                refreshVisibility();

                // If the current Fragment is the LandingFragment, set the new data.
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content);

                // Any other fragment in the content container keeps its data; only a
                // LandingFragment is refreshed.
                if (frag instanceof LandingFragment)
                {
                    ((LandingFragment) frag).setLandingData( data );
                }
            }

            @Override
            public void onLoaderReset(Loader<PatientRecord> loader)
            {
                // Data is not available, or we are being restarted.
            }
        });
    }

    /**
     * Logs the pending page view at most once; both the loader path and finishBranchResolution
     * call it, and whichever runs first records it.
     */
    private void logPendingScreenView()
    {
        if ( !TextUtils.isEmpty( pendingScreenName ) )
        {
            Analytics.getInstance().logPageView( pendingScreenName );
        }

        pendingScreenName = null;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reset on each start, so returning to this activity can log Home again.
        pendingScreenName = "Home";

        // The session is opened with the current intent's URI; onNewIntent replaces the intent so
        // a link that reopens this activity is the one read here.
        Branch.getInstance().initSession(new Branch.BranchReferralInitListener()
        {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error)
            {
                // A Branch error is treated like an open without a link: resolution finishes,
                // which may open search, and the app open is tracked.
                if (error != null)
                {
                    branchResolved = true;

                    finishBranchResolution();

                    trackAppOpen();

                    return;
                }

                try
                {
                    // If we have data from the user's link click, take some additional actions.
                    boolean clickedBranchLink = JsonUtils.getBooleanOrDefault(referringParams, "+clicked_branch_link", false);

                    // The flag is only ever set to true here, so a later open without a link does
                    // not clear it in this method.
                    if ( clickedBranchLink )
                    {
                        Analytics.getInstance().setFromBranchLink( clickedBranchLink );
                    }

                    // This runs after setFromBranchLink, so the "Branch Open" property reflects
                    // this click.
                    trackAppOpen();

                    // Without a link click there is no pharmacy id or destination to read, so
                    // resolution finishes straight away.
                    if ( !clickedBranchLink )
                    {
                        branchResolved = true;
                        finishBranchResolution();
                        return;
                    }

                    // The id defaults to null when the link payload has no "PharmacyId" key.
                    branchPharmacyId = JsonUtils.getStringOrDefault(referringParams, "PharmacyId", null);

                    // Send a request against the associated pharmacy if one is included in the link.
                    if (!TextUtils.isEmpty(branchPharmacyId))
                    {
                        // Clear this flag in case the user was on the search page. They can
                        // switch pharmacies via the link.
                        awaitingPharmacySelection = false;

                        // This call does not increase retryCount; with no landingData it fetches
                        // the link's pharmacy, while with a loaded record sendPharmacyRequest
                        // fetches the loaded pharmacy instead.
                        sendPharmacyRequest();
                    }

                    // If we are supposed to send the user to a specific screen, create a
                    // NavTo and store it until we have pharmacy data to work with. The
                    // loader callback checks for the pending NavTo.
                    if ( referringParams.has( "nav_to" ) )
                    {
                        // getJSONObject throws JSONException if "nav_to" is not an object, which
                        // the catch below handles.
                        JSONObject json = referringParams.getJSONObject( "nav_to" );

                        if ( json != null )
                        {
                            navTo = new NavTo( json );

                            // If we already have pharmacy data and it has agreed to the TOS, we can send the user
                            // somewhere special. Otherwise, the NavTo is sent once the data is loaded.
                            if ( landingData != null )
                            {
                                Pharmacy pharmacy = landingData.getPharmacy();

                                if ( pharmacy != null && pharmacy.hasAgreedToTerms() )
                                {
                                    navTo.navigate( MainActivity.this );
                                    navTo = null;
                                }
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    // A malformed payload still counts as resolved, so a user who is waiting for a
                    // pharmacy is sent to search.
                    branchResolved = true;
                    finishBranchResolution();

                    Logger.getInstance().error("MainActivity", "Unable to parse branch payload: " + e.getMessage());
                }

                // Reached on every path that does not return above; search opens here only if
                // awaitingPharmacySelection is still true, which means the link carried no
                // pharmacy id.
                branchResolved = true;

                finishBranchResolution();
            }
        }, getIntent().getData(), this);
    }

    /**
     * "App Open" is logged only while the pending flag set at application start is on, and that
     * flag is cleared either way, so each process start logs it at most once.
     */
    private void trackAppOpen()
    {
        // If the app was opened via a Branch link, track it.
        if (Analytics.getInstance().isAppOpenPending() )
        {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put( "Branch Open", Analytics.getInstance().isFromBranchLink() );
            Analytics.getInstance().logSystemEventWithParams("App Open", properties);
        }
        Analytics.getInstance().setAppOpenPending( false );

        // If the app was installed via a Branch link, track it.
        if (Analytics.getInstance().isAppInstallPending() )
        {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put( "Branch Install", Analytics.getInstance().isFromBranchLink() );
            Analytics.getInstance().logSystemEventWithParams("App Install", properties);

            // Unlike the open flag, the install flag is only cleared after it has been logged.
            Analytics.getInstance().setAppInstallPending(false);
        }
    }

    /**
     * Sends a one-time pharmacy registration; it needs the pending flag, a loaded record, a
     * pharmacy and a non-empty id, and silently does nothing otherwise.
     */
    private void sendPharmacyRegistration()
    {
        if (!Analytics.getInstance().isRegistrationPending())
        {
            return;
        }

        if (landingData == null)
        {
            return;
        }

        Pharmacy pharmacy = landingData.getPharmacy();

        if (pharmacy == null)
        {
            return;
        }

        String id = pharmacy.getPharmacyId();

        if (TextUtils.isEmpty(id))
        {
            return;
        }

        // Send the pharmacy registration request
        Analytics.getInstance().setRegistrationPending(false);

        PharmacyRegistration item = new PharmacyRegistration();
        item.setPharmacyId(id);
        item.setPharmacyName(pharmacy.getPharmacyName());

        // The phone comes from the default location and is sent as null when the record has none.
        PharmacyLocation location = landingData.getDefaultLocation();
        String phone = null;

        if (location != null)
        {
            phone = location.getPhone();
        }

        item.setPhone(phone);
        item.setFromBranchLink( Analytics.getInstance().isFromBranchLink() );

        PharmacyRegistrationRequest registration = new PharmacyRegistrationRequest(getApplicationContext(), item, new RxJsonRequest.Listener<Void>()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Retry the registration on the next attempt.
                Analytics.getInstance().setRegistrationPending(true);
            }

            @Override
            public void onResponse(Void data)
            {
                // A successful registration is recorded on the device through DeviceInfo.
                DeviceInfo.getInstance().markRegistered(MainActivity.this.context);
            }
        });

        RequestManager.getInstance().addToRequestQueue(getApplicationContext(), registration);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Replacing the intent lets the next onStart hand the new link's URI to Branch instead of
        // the one the activity was first launched with.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            // The home button is the drawer toggle here, not up navigation; refreshVisibility only
            // shows it when there are features.
            case android.R.id.home:
                // Toggle the navigation drawer
                if ( drawerLayout.isDrawerOpen( Gravity.START ) )
                {
                    drawerLayout.closeDrawer( Gravity.START );
                }
                else
                {
                    drawerLayout.openDrawer( Gravity.START );
                }

                return true;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * Returns null until a record with a pharmacy has been loaded, or when that record has no
     * account.
     */
    public PharmacyAccount getAccount()
    {
        // Return the account of the loaded pharmacy data, if we have one.
        if ( landingData == null )
        {
            return null;
        }

        return landingData.getAccount();
    }

    /**
     * Does nothing if the drawer is already closed.
     */
    public void closeDrawer()
    {
        if ( drawerLayout.isDrawerOpen( Gravity.START ) )
        {
            drawerLayout.closeDrawer( Gravity.START );
        }
    }

    /**
     * Arms a single five-second fallback while the spinner is showing, so a slow Branch session or
     * loader cannot leave the user on the splash.
     */
    private void scheduleLoadTimeout()
    {
        if ( !timeoutScheduled && loadingSpinner.getVisibility() == View.VISIBLE )
        {
            Runnable disableSpinner = new Runnable()
            {
                @Override
                public void run()
                {
                    // If the spinner is still in the way, show the main content anyway.
                    finishBranchResolution();
                    onLogoShown();
                    refreshVisibility();
                    sendPharmacyRegistration();
                }
            };

            // Hide the spinner if Branch and the pharmacy load don't complete in time.
            loadingSpinner.postDelayed( disableSpinner, 5000 );
            timeoutScheduled = true;
        }
    }

    private void refreshVisibility()
    {
        // Zero sidebar features shows the empty state and hides the drawer and toggle; one or more
        // does the opposite.
        final boolean emptyState = ( featureAdapter.getItemCount() <= 0 );
        final int emptyVisibility = ( emptyState ) ? View.VISIBLE : View.GONE;
        final int contentVisibility = ( emptyState ) ? View.GONE : View.VISIBLE;

        emptyStateView.setVisibility( emptyVisibility );
        drawerLayout.setVisibility( contentVisibility );
        setHomeButtonEnabled( !emptyState );
    }

    private void setHomeButtonEnabled( boolean enabled )
    {
        ActionBar actionBar = getSupportActionBar();

        if ( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled( enabled );
        }
    }

    /**
     * Called by every Branch outcome and by the timeout; it opens search only if the loader asked
     * to wait, then clears the flag so search opens once.
     */
    private void finishBranchResolution()
    {
        // If we were told not to progress until pharmacy resolution completes and
        // the Branch request completes without one, send the user to search.
        if ( awaitingPharmacySelection )
        {
            openSearch();
        }

        awaitingPharmacySelection = false;
        logPendingScreenView();
    }

    private void openSearch()
    {
        // Clearing the name first stops a later logPendingScreenView from recording Home for a user
        // who never saw it.
        pendingScreenName = null;

        Intent intent = new Intent( this, SearchActivity.class );
        startActivity( intent );

        // Remembered so that onLogoShown fades the spinner instead of hiding it abruptly.
        searchLaunched = true;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_main;
    }

    @Override
    public void onLogoShown()
    {
        setFullscreen( false );
        drawerLayout.setVisibility( View.VISIBLE );

        if ( !searchLaunched )
        {
            loadingSpinner.setVisibility( View.GONE );
        }
        else
        {
            loadingSpinner.animate().alpha( 0.0f ).setDuration( 250 ).setListener( new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd( Animator animation )
                {
                    loadingSpinner.setVisibility( View.GONE );
                }
            } );
        }
    }

    /**
     * The pharmacy's title color is used as the theme's secondary color; a null pharmacy leaves
     * the theme unchanged.
     */
    private void applyPharmacyTheme( Pharmacy pharmacy )
    {
        if ( pharmacy == null )
        {
            return;
        }

        ThemeManager.getInstance().setPrimaryColor( pharmacy.getPrimaryColor() );
        ThemeManager.getInstance().setSecondaryColor( pharmacy.getTitleColor() );

        applyTheme();
    }

    /**
     * Sets or clears only the fullscreen bit, keeping the window's other flags.
     */
    private void setFullscreen( boolean fullscreen )
    {
        WindowManager.LayoutParams params = getWindow().getAttributes();

        if ( fullscreen )
        {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        else
        {
            params.flags &= ~( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }

        getWindow().setAttributes( params );
    }

    /**
     * Keeps the decor background in step with the theme color, as onCreate does with the default
     * primary color.
     */
    @Override
    protected void applyPrimaryColor( int color )
    {
        super.applyPrimaryColor( color );

        View root = getWindow().getDecorView();
        root.setBackgroundColor( color );
    }

    /**
     * Replaces the home indicator with the menu icon tinted to match the toolbar; the icon is
     * wrapped with DrawableCompat so the tint also applies on older platform versions.
     */
    @Override
    protected void applyToolbarTint( int tintColor )
    {
        super.applyToolbarTint( tintColor );

        ActionBar actionBar = getSupportActionBar();

        if ( actionBar == null )
        {
            return;
        }

        Drawable menuIcon = ResourcesCompat.getDrawable( getResources(), R.drawable.vector_icon_menu_black, null );

        if ( menuIcon == null )
        {
            return;
        }

        Drawable tintedIcon = DrawableCompat.wrap( menuIcon );
        DrawableCompat.setTint( tintedIcon, tintColor );
        actionBar.setHomeAsUpIndicator( tintedIcon );
    }

    /**
     * Shows a non-optional update prompt: going to the store, pressing cancel or backing out all
     * end in finish.
     */
    private void showForcedUpdateDialog()
    {
        if ( isFinishing() )
        {
            return;
        }

        // A dialog already on screen is reused rather than stacked, since pharmacy responses can
        // arrive more than once.
        if ( updateDialog != null && updateDialog.isShowing() )
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( this, android.R.style.Theme_Material_Light_Dialog );

        builder
            .setTitle( R.string.forced_update_dialog_title )
            .setMessage( R.string.forced_update_dialog_message );

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                Intent intent = new Intent( Intent.ACTION_VIEW );
                // Opens the store listing for the app's own package id.
                intent.setData( Uri.parse( "market://details?id=com.teltarel.a1543587138" ) );
                startActivity( intent );

                updateDialog = null;

                // Close the app after sending the user to the Play Store.
                finish();
            }
        };

        builder.setPositiveButton( R.string.dialog_play_store_button, listener );

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                dismissUpdateDialog();
            }
        };

        builder.setNegativeButton( android.R.string.cancel, cancelListener );

        updateDialog = builder.create();
        updateDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        updateDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                dismissUpdateDialog();
            }
        } );

        updateDialog.show();
    }

    private void dismissUpdateDialog()
    {
        updateDialog = null;

        // If the user doesn't follow through with the update, close the app.
        finish();
    }

    /**
     * Asks for terms of service before Home is used; agreeing saves the choice, while cancel or
     * back closes the activity.
     */
    private void showTermsDialog()
    {
        if ( isFinishing() )
        {
            return;
        }

        if ( landingData == null )
        {
            return;
        }

        if ( termsDialog != null && termsDialog.isShowing() )
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( this, android.R.style.Theme_Material_Light_Dialog );

        final View html = getLayoutInflater().inflate( R.layout.html_dialog, null );
        TextView title = html.findViewById( R.id.title );
        TextView terms = html.findViewById( R.id.body );

        title.setText( R.string.terms_of_service_dialog_title );
        // The terms text is a string resource rendered as HTML.
        terms.setText( Html.fromHtml( html.getContext().getApplicationContext().getString( R.string.terms_of_service_html ) ) );

        builder.setView( html );

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // Store that the user agreed to the terms
                Pharmacy pharmacy = landingData.getPharmacy();
                pharmacy.setAcceptedTermsOfService( true );

                SavePharmacyTask task = new SavePharmacyTask( MainActivity.this.context );
                task.execute( pharmacy );

                termsDialog = null;
            }
        };

        builder.setPositiveButton( R.string.agree, listener );

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                dismissTermsDialog();
            }
        };

        builder.setNegativeButton( android.R.string.cancel, cancelListener );

        termsDialog = builder.create();
        termsDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        termsDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                dismissTermsDialog();
            }
        } );

        termsDialog.show();

        // The panel view is logged each time the dialog is actually shown, not when a duplicate is
        // refused.
        Analytics.getInstance().logPanelView( "Home", "Terms of service" );
    }

    private void dismissTermsDialog()
    {
        termsDialog = null;

        // If the user doesn't agree, close the app.
        finish();
    }

    /**
     * Sends an account link request for the loaded account; it needs refreshCount at 5 or less, a
     * loaded record and an account.
     */
    private void sendSyncRequest()
    {
        if ( refreshCount > 5 )
        {
            return;
        }

        if ( landingData == null )
        {
            return;
        }

        final PharmacyAccount account = landingData.getAccount();

        if ( account == null )
        {
            return;
        }

        AccountLinkRequest request = new AccountLinkRequest( context, account, new RxJsonRequest.Listener<Void>()
        {
            @Override
            public void onErrorResponse( VolleyError error )
            {
            }

            @Override
            public void onResponse( Void data )
            {
            }
        } );

        RequestManager.getInstance().addToRequestQueue( context, request );
    }

    /**
     * Fetches pharmacy info for the best known id, picking the built-in id, then the loaded
     * pharmacy, then the Branch id.
     */
    private void sendPharmacyRequest()
    {
        // Give up after five attempts.
        if ( retryCount > 5 )
        {
            return;
        }

        // A pharmacy in a shipped app takes priority. Use that first then resort to the loaded
        // pharmacy or the one from the Branch link.
        String pharmacyId = null;

        String staticId = getResources().getString( R.string.pharmacy_id );

        // If we have a static pharmacy set in strings.xml, use that.
        if ( !TextUtils.isEmpty( staticId ) )
        {
            pharmacyId = staticId;
        }
        else
        {
            // Otherwise check the landingData. It will be null if we don't have a selected pharmacy.
            if ( landingData != null )
            {
                Pharmacy pharmacy = landingData.getPharmacy();
                // A loaded record with no pharmacy gives a null id, which is handled as a failure
                // below.
                pharmacyId = ( pharmacy != null ) ? pharmacy.getPharmacyId() : null;
            }
            else
            {
                // If landingData is null (ie. there isn't a previously selected pharmacy), use
                // the Branch pharmacy id if we have one.
                if ( !TextUtils.isEmpty( branchPharmacyId ) )
                {
                    pharmacyId = branchPharmacyId;

                    // Track the pharmacy selection
                    HashMap<String, Object> props = new HashMap<String, Object>();
                    props.put( "Branch Install", true );
                    props.put( "Pharmacy ID", pharmacyId );

                    Analytics.getInstance().logSystemEventWithParams( "App Select Location", props );
                }
            }
        }

        // If none of the above are available to us, we can't get an update.
        if ( TextUtils.isEmpty( pharmacyId ) )
        {
            // With no id there is nothing to fetch, so the splash is ended and the empty state or
            // existing content is shown.
            onPharmacyLoadFailed();
            return;
        }

        // If we made it to here with at least one of these, send a pharmacy request
        PharmacyInfoRequest request = new PharmacyInfoRequest( getApplicationContext(), pharmacyId, new RxJsonRequest.Listener<Boolean>()
        {
            @Override
            public void onErrorResponse( VolleyError error )
            {
                onPharmacyLoadFailed();
            }

            @Override
            public void onResponse( Boolean data )
            {
                // A true result means the app must be updated.
                if ( data )
                {
                    showForcedUpdateDialog();
                }
            }
        } );

        RequestManager.getInstance().addToRequestQueue( getApplicationContext(), request );
    }

    /**
     * Ends the splash and shows whatever features the adapter holds, which is the empty state when
     * it has none.
     */
    private void onPharmacyLoadFailed()
    {
        onLogoShown();
        refreshVisibility();
    }
}
