package com.teltarel.rxpharmacy;

import android.app.Activity;
import android.net.Uri;

import io.branch.referral.Branch;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Branch has no key here, so it never answers with link data. This shadow keeps the listener that
 * MainActivity hands to Branch.initSession, and a test then answers it as Branch would. Use with
 * {@code @Config(shadows = ShadowBranch.class, instrumentedPackages = "io.branch.referral")}.
 */
@Implements(Branch.class)
public class ShadowBranch {
    private static Branch.BranchReferralInitListener listener;

    @Implementation
    public boolean initSession(Branch.BranchReferralInitListener callback, Uri data, Activity activity) {
        listener = callback;
        return true;
    }

    /** Delivers a session's link data, e.g. {"+clicked_branch_link":false} for an open without a link. */
    public static void open(JSONObject referringParams) {
        listener.onInitFinished(referringParams, null);
    }
}
