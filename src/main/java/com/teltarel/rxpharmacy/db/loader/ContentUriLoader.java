package com.teltarel.rxpharmacy.db.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

/**
 * A loader that keeps its last result and reloads when a change is
 * notified on its content {@link Uri}.
 */
public abstract class ContentUriLoader<D> extends AsyncTaskLoader<D> {

    // The last delivered result.
    private D data;

    /**
     * Created once on first start and removed on reset, so at most one registration exists per
     * loader.
     */
    private ContentObserver observer;

    public ContentUriLoader(Context context) {
        super(context);
    }

    /**
     * Subclasses provide the URI whose change notifications trigger a reload.
     */
    protected abstract Uri getContentUri();

    /**
     * Returns the URI the observer is registered on; by default the content URI itself.
     */
    protected Uri toObservedUri(Uri contentUri) {
        return contentUri;
    }

    @Override
    protected void onStartLoading() {

        //  Deliver the cached data if it has been previously loaded
        if (data != null) {
            deliverResult(data);
        }

        // Register a content observer if we don't already have one.
        if (observer == null) {
            Uri contentUri = getContentUri();
            // A null or empty URI stops loading with an exception, since there would be nothing to
            // observe.
            if (contentUri == null || TextUtils.isEmpty(contentUri.toString())) {
                throw new IllegalStateException("Content uri cannot be empty");
            }

            observer = new ForceLoadContentObserver();
            Uri observedUri = toObservedUri(contentUri);
            // Descendant URIs are not observed, so only notifications on this exact URI trigger a
            // reload.
            getContext().getContentResolver().registerContentObserver(
                    observedUri,
                    false,
                    observer
            );
        }

        // Load if the data has changed or we don't have any data yet
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(D data) {
        super.onCanceled(data);
        // Results of canceled loads are passed to the release hook because they are never
        // delivered.
        onDataReplaced(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (data != null) {
            onDataReplaced(data);
            data = null;
        }

        // Unregister observer
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    /**
     * Called with a result that was canceled or dropped on reset; subclasses
     * can override this to release it.
     */
    protected void onDataReplaced(D data) {
    }

    @Override
    public void deliverResult(D data) {
        super.deliverResult(data);
        // The result is stored after delivery so that a later start can redeliver it without
        // reloading.
        this.data = data;
    }
}
