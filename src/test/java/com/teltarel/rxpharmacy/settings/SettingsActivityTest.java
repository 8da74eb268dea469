package com.teltarel.rxpharmacy.settings;

import static com.teltarel.rxpharmacy.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.teltarel.a1543587138.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Settings with about, credits, terms, privacy policy and the HIPAA document.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        clearDatabase();
        loadPharmacy();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void aboutCreditsTermsAndPrivacy() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.hippa).getVisibility());

        settings.findViewById(R.id.about_row).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("Version 2.0.4", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        assertEquals("Build 20181211", ((TextView) about.findViewById(R.id.version_code)).getText().toString());
        about.findViewById(R.id.credits_button).performClick();
        next = shadowOf(about).getNextStartedActivity();
        assertEquals(CreditsActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(CreditsActivity.class, next).setup();

        settings.findViewById(R.id.terms_of_service).performClick();
        assertEquals(settings.getString(R.string.terms_of_service_dialog_title), dialogTitle());

        settings.findViewById(R.id.privacy).performClick();
        next = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(settings.getString(R.string.privacy_policy_url), next.getDataString());
        HttpURLConnection page = (HttpURLConnection) new URL(next.getDataString()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new Scanner(page.getInputStream()).useDelimiter("\\A").next().contains("<h1>Privacy policy</h1>"));
    }

    @Test
    public void hipaaDocumentShownWhenSignedIn() {
        signedInAccount();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View hipaaRow = settings.findViewById(R.id.hippa);
        idleUntil(() -> hipaaRow.getVisibility() == View.VISIBLE);

        hipaaRow.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Notice of Privacy Practices", dialogTitle());
    }
}
