/*
 * Shared activity setup. onCreate inflates the subclass's layout, turns on the up arrow, applies
 * the colours held by ThemeManager and starts a ColorLoader; each finished load applies the
 * colours again. applyTheme paints the action bar and status bar with the primary colour, colours
 * the title text with the secondary colour, then calls onThemeUpdated so a screen can colour its
 * own views. The last tint is remembered, so a title set later through setToolbarTitle gets the
 * same colour. The home item closes the screen.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import com.teltarel.rxpharmacy.db.loader.ColorLoader;

/**
 * Base of the app's screens: sets the layout, shows up navigation, and paints the action bar and
 * status bar in the pharmacy's colours, again whenever the stored colours change.
 */
public abstract class BaseActivity extends AppCompatActivity {

    // Subclasses use loader id 0 (and a few small ids) for their own data.
    private static final int COLOR_LOADER_ID = 1000;

    protected Context context;
    protected Context appContext;

    /**
     * Stays null until a secondary colour has been applied, and setToolbarTitle recolours the
     * title only once it is set.
     */
    private Integer toolbarTint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        appContext = getApplicationContext();

        setContentView(getLayoutId());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Applied right away so the screen shows any colours already in ThemeManager before the
        // loader reports.
        applyTheme();

        getSupportLoaderManager().initLoader(COLOR_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Void>() {
            @Override
            public Loader<Void> onCreateLoader(int id, Bundle args) {
                return new ColorLoader(appContext);
            }

            @Override
            public void onLoadFinished(Loader<Void> loader, Void data) {
                // The loader delivers no data; its finishing is only the signal to read
                // ThemeManager again.
                applyTheme();
            }

            @Override
            public void onLoaderReset(Loader<Void> loader) {
            }
        });
    }

    protected abstract int getLayoutId();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        // setTitle replaces the coloured title with plain text, so the stored tint has to be
        // applied again.
        if (toolbarTint != null) {
            applyToolbarTint(toolbarTint);
        }
    }

    /**
     * Applies the primary colour to the bars and the secondary (the pharmacy's title colour) to
     * the title, then lets the screen colour its own views.
     */
    protected void applyTheme() {
        Integer primaryColor = ThemeManager.getInstance().getPrimaryColor();
        if (primaryColor != null) {
            applyPrimaryColor(primaryColor);
        }

        Integer secondaryColor = ThemeManager.getInstance().getSecondaryColor();
        if (secondaryColor != null) {
            applyToolbarTint(secondaryColor);
        }

        onThemeUpdated();
    }

    protected void applyPrimaryColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
        getWindow().setStatusBarColor(color);
    }

    protected void applyToolbarTint(int tintColor) {
        toolbarTint = tintColor;

        ActionBar actionBar = getSupportActionBar();
        // The tint is stored before this check, so a later setToolbarTitle still uses it even when
        // no title can be coloured yet.
        if (actionBar == null || getTitle() == null) {
            return;
        }

        SpannableString title = new SpannableString(getTitle().toString());
        title.setSpan(new ForegroundColorSpan(tintColor), 0, title.length(), 0);
        actionBar.setTitle(title);
    }

    protected void onThemeUpdated() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateMenu(menu);
    }

    protected boolean onCreateMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate finishes this screen and consumes the event, so the
        // super handling is not reached.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
