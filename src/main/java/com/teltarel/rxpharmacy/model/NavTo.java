/*
 * Carries navigation data from a push payload and routes the app to a screen. The JSON constructor
 * reads the target screen name from "activity" and four content strings from the nested "data"
 * object. navigate puts this object into a Bundle inside the Intent it starts, using the same two
 * extra keys that fromIntent reads, so the destination screen can recover it with fromIntent.
 * Parcelable support lets the object travel inside that Bundle.
 */
package com.teltarel.rxpharmacy.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.request.JsonUtils;
import com.teltarel.rxpharmacy.survey.SurveyActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push navigation data.
 *
 */
public class NavTo implements Parcelable
{
    private String activity;
    private String contentId;
    private String contentSummary;
    private String contentTitle;
    private String accountMessage;

    /**
     * Creates a {@link NavTo}.
     *
     * @param json JSON.
     * @throws JSONException
     */
    public NavTo(JSONObject json) throws JSONException {
        // Only "activity" sits at the top level. The content fields come from the nested "data"
        // object, and json.getJSONObject throws JSONException when "data" is missing or is not an
        // object.
        activity = JsonUtils.getRequiredString(json, "activity");

        JSONObject data = json.getJSONObject("data");

        contentId = JsonUtils.getRequiredString(data, "content_id");
        contentSummary = JsonUtils.getRequiredString(data, "content_summary");
        contentTitle = JsonUtils.getRequiredString(data, "content_title");
        accountMessage = JsonUtils.getRequiredString(data, "account_message");
    }

    /**
     * Retrieves {@link NavTo} from {@link Intent}.
     *
     * @param intent Intent.
     * @return {@link NavTo} if successful, {@code null} otherwise.
     */
    public static NavTo fromIntent(Intent intent) {
        // The NavTo is nested two levels deep, in a Bundle extra that holds the parcelable.
        // Returns null when the bundle is missing or its entry is not a NavTo.
        Bundle navToBundle = intent.getBundleExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE");

        if (navToBundle == null) {
            return null;
        }

        Parcelable navToData = navToBundle.getParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA");

        if (!(navToData instanceof NavTo)) {
            return null;
        }
        return (NavTo) navToData;
    }

    /**
     * Reads the five strings in exactly the order writeToParcel writes them.
     */
    protected NavTo(Parcel in) {
        activity = in.readString();
        contentId = in.readString();
        contentSummary = in.readString();
        contentTitle = in.readString();
        accountMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(activity);
        dest.writeString(contentId);
        dest.writeString(contentSummary);
        dest.writeString(contentTitle);
        dest.writeString(accountMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NavTo> CREATOR = new Creator<NavTo>() {
        @Override
        public NavTo createFromParcel(Parcel in) {
            return new NavTo(in);
        }

        @Override
        public NavTo[] newArray(int size) {
            return new NavTo[size];
        }
    };

    public String getContentId() {
        return contentId;
    }

    public String getContentSummary() {
        return contentSummary;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getAccountMessage() {
        return accountMessage;
    }

    /**
     * Navigates according to the specified object data.
     *
     * @param mainActivity Main activity.
     */
    public void navigate(MainActivity mainActivity) {
        // Does nothing when there is no activity to launch from or the payload named no screen.
        if ((mainActivity == null) || TextUtils.isEmpty(activity)) {
            return;
        }

        Class destinationClass = null;

        // "survey" is the only screen name that maps to a destination. Any other value leaves
        // destinationClass null, and the method then returns without navigating.
        switch (activity) {
            case "survey":
                destinationClass = SurveyActivity.class;
                break;
        }

        if (destinationClass == null) {
            return;
        }

        Intent navigateIntent = new Intent(mainActivity, destinationClass);
        Bundle navBundle = new Bundle();
        // The keys here must match the ones fromIntent reads, or the destination cannot recover
        // this object.
        navBundle.putParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA", this);
        navigateIntent.putExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE", navBundle);
        mainActivity.startActivity(navigateIntent);
    }
}
