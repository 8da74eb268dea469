/*
 * Shows a pharmacy's logo in one ImageView, preferring a downloaded file kept per URL and falling
 * back to loading the URL directly. loadLogo chooses between keeping what is shown, loading an
 * existing file and queuing a download. Both the file path and the URL path record the shown URL
 * as the view tag on success. requestedUrl lets late download callbacks be ignored, and
 * logoChanged, which survives through saveState and restoreState, makes later file loads skip
 * Glide's memory cache. An Activity that implements LogoShownListener is told when a load ends.
 */
package com.teltarel.rxpharmacy.landing;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.db.GlideProvider;
import com.teltarel.rxpharmacy.model.Pharmacy;
import com.teltarel.rxpharmacy.request.FileDownloadRequest;
import com.teltarel.rxpharmacy.request.RequestManager;

import java.io.File;

public class LogoLoader {
    private Context appContext;
    private ImageView logoView;
    /**
     * Set once a logo replaces a different one; the saved bundle carries it across recreation.
     */
    private boolean logoChanged;
    // The URL last asked for; a download that ends after another URL was asked for is dropped.
    private String requestedUrl;
    
    public LogoLoader(Context context, ImageView logoView) {
        appContext = context.getApplicationContext();
        this.logoView = logoView;
        logoChanged = false;
    }
    
    public void restoreState(Bundle savedInstanceState) {
        // With nothing to restore, the flag keeps its current value.
        if (savedInstanceState == null) {
            return;
        }
        
        logoChanged = savedInstanceState.getBoolean("landing.EXTRA_LOGO_CHANGED_KEY", false);
    }
    
    public void saveState(Bundle outState) {
        outState.putBoolean("landing.EXTRA_LOGO_CHANGED_KEY", logoChanged);
    }

    public void loadLogo(Pharmacy pharmacy) {
        if (logoView == null) {
            return;
        }

        if (pharmacy == null) {
            clearLogo();
            return;
        }

        String logoUrl = pharmacy.getLogoUrl();
        if (TextUtils.isEmpty(logoUrl)) {
            clearLogo();
            return;
        }
        
        // The tag holds the URL of the image last shown successfully, or null after clearLogo.
        String oldUrl = (String) logoView.getTag(R.id.url_key);
        // Recorded before the equality check, so even when this URL is already shown, a download
        // still pending for another URL is ignored.
        requestedUrl = logoUrl;
        if (logoUrl.equals(oldUrl)) {
            return;
        }

        // Each logo URL has its own cached file, so a file kept from another URL, even one of an
        // earlier session, is never shown for this one.
        File file = FileDownloadRequest.getDestinationFile(appContext, getFileName(logoUrl));
        // A different logo was shown before, so it is marked as changed and its file removed.
        if (oldUrl != null) {
            logoChanged = true;
            FileDownloadRequest.getDestinationFile(appContext, getFileName(oldUrl)).delete();
        }
        
        if (file.exists()) {
            loadLogoFile(logoUrl, file);

        } else {
            FileDownloadRequest request = new FileDownloadRequest(appContext, logoUrl,
                    getFileName(logoUrl), new FileDownloadRequest.DownloadListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!logoUrl.equals(requestedUrl)) {
                        return;
                    }
                    // A failed download falls back to loading the URL directly through Glide.
                    loadLogoFile(logoUrl, null);
                }

                @Override
                public void onResponse(File response) {
                    if (!logoUrl.equals(requestedUrl)) {
                        return;
                    }
                    loadLogoFile(logoUrl, response);
                }
            });

            RequestManager.getInstance().addToRequestQueue(appContext, request);
        }
    }

    private void notifyLogoShown() {
        Context context = logoView.getContext();
        // The listener is reached through the view's context, which must also be an Activity so
        // that it can be tested for finishing.
        if (! (context instanceof LogoShownListener && context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) context;
        if (activity.isFinishing()) {
            return;
        }

        LogoShownListener listener = (LogoShownListener) context;
        listener.onLogoShown();
    }

    private void loadLogoFile(String logoUrl, File file) {
        // A missing file, as after a failed download, goes straight to the network URL.
        if (file == null || ! file.exists()) {
            loadLogoUrl(logoUrl);
            return;
        }

        // Glide keeps no disk copy of this local file, and it skips the memory cache once
        // logoChanged is set.
        GlideProvider.getRequests(appContext)
                .load(file)
                .override(Target.SIZE_ORIGINAL)
                .skipMemoryCache(logoChanged)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // A file that exists but cannot be loaded falls back to the URL.
                        loadLogoUrl(logoUrl);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        notifyLogoShown();
                        // The tag is set only after a successful display, so a later loadLogo with
                        // the same URL returns early.
                        logoView.setTag(R.id.url_key, logoUrl);
                        
                        return false;
                    }
                })
                .into(logoView);
    }

    private void loadLogoUrl(String logoUrl) {
        // An empty URL ends the load at once but still notifies the listener.
        if (TextUtils.isEmpty(logoUrl)) {
            notifyLogoShown();
            return;
        }
        
        GlideProvider.getRequests(appContext)
                .load(logoUrl)
                .override(Target.SIZE_ORIGINAL)
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The listener is notified even on failure; the view and its tag are then
                        // emptied, so a later call with the same URL tries again.
                        notifyLogoShown();
                        clearLogo();

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        notifyLogoShown();
                        logoView.setTag(R.id.url_key, logoUrl);

                        return false;
                    }
                })
                .into(logoView);
    }

    /**
     * Clearing the tag means the next non-empty URL counts as a first load, so its cached file is
     * kept.
     */
    private void clearLogo() {
        requestedUrl = null;
        logoView.setBackground(null);
        logoView.setImageDrawable(null);
        logoView.setTag(R.id.url_key, null);
    }

    private static String getFileName(String logoUrl) {
        // Example: a URL whose hashCode is 255 gives "logo-ff", and a hashCode of -1 gives
        // "logo-ffffffff", because toHexString treats the int as unsigned.
        return "logo-" + Integer.toHexString(logoUrl.hashCode());
    }
}
