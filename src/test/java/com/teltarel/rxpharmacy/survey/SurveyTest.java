package com.teltarel.rxpharmacy.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.MainActivityTest;
import com.teltarel.rxpharmacy.TestSupport;
import com.teltarel.rxpharmacy.model.NavTo;
import com.teltarel.rxpharmacy.model.PharmacyAccount;
import com.teltarel.rxpharmacy.model.Profile;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.request.AccountLinkRequest;
import com.teltarel.rxpharmacy.request.RequestManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The health survey a link opens: the sign-in prompt without an account, the re-sync of an
 * unverified one, and for a verified one the profile choice and the survey page.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    /** Requests in flight: a test waits for its own, lest they store an account into the next test. */
    private final Set<Request<?>> inFlight = Collections.synchronizedSet(new HashSet<>());
    private boolean resynced;
    private final RequestQueue.RequestEventListener tracker = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            inFlight.add(request);
        } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
            inFlight.remove(request);
            resynced |= request instanceof AccountLinkRequest;
        }
    };

    @Before
    public void pharmacy() {
        RequestManager.getInstance().getRequestQueue(TestSupport.app()).addRequestEventListener(tracker);
        MainActivityTest.storeLoadedPharmacy(true);
    }

    @After
    public void closeAndSettle() {
        TestSupport.closeScreens();
        TestSupport.idleUntil(inFlight::isEmpty);
        RequestManager.getInstance().getRequestQueue(TestSupport.app()).removeRequestEventListener(tracker);
    }

    /** What NavTo.navigate starts from the home for the link's nav_to. */
    private SurveyActivity openSurvey() throws Exception {
        NavTo navTo = new NavTo(new JSONObject("{\"activity\":\"survey\",\"data\":{\"content_id\":\"flu-survey\","
                + "\"content_summary\":\"Two questions\",\"content_title\":\"Flu shot survey\","
                + "\"account_message\":\"Sign in to answer\"}}"));
        MainActivity home = TestSupport.open(MainActivity.class, null);
        navTo.navigate(home);
        Intent intent = MainActivityTest.awaitStarted(home, SurveyActivity.class);
        return TestSupport.open(SurveyActivity.class, intent);
    }

    @Test
    public void verifiedAccountChoosesProfileAndLoadsSurvey() throws Exception {
        PharmacyAccount account = TestSupport.signedInAccount();
        Profile profile = TestSupport.createProfile(account, "Pickup", "loc-uptown");

        SurveyActivity activity = openSurvey();
        assertTrue(TestSupport.shows(activity.getWindow().getDecorView(), "Flu shot survey"));
        View start = activity.findViewById(R.id.start_survey_button);
        TestSupport.idleUntil(() -> start.getVisibility() == View.VISIBLE);
        TestSupport.idleUntil(() -> TestSupport.shows(activity.findViewById(R.id.profile_spinner), "Ann Lee"));
        start.performClick();

        WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertEquals("http://localhost:18080/v1/content/flu-survey?patientProfileIdentifier=" + profile.getProfileId()
                + "&locationIdentifier=loc-uptown", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization")
                .endsWith(",PharmacyId=pharmacy-1,UserToken=" + account.getUserToken()));
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void noAccountPromptsSignIn() throws Exception {
        SurveyActivity activity = openSurvey();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.shows(dialog.getWindow().getDecorView(), "Sign in to answer"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivityTest.awaitStarted(activity, RegistrationActivity.class);
    }

    @Test
    public void unverifiedAccountIsAskedToValidate() throws Exception {
        TestSupport.signUp();
        resynced = false;
        SurveyActivity activity = openSurvey();
        View validate = activity.findViewById(R.id.validate_account_message);
        TestSupport.idleUntil(() -> validate.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.start_survey_button).getVisibility());
        TestSupport.idleUntil(() -> resynced);
    }
}
