/*
 * Loads the current coupon through a loader and shows its URL in a WebView, falling back to an
 * empty-state view when there is no holder, no coupon or no URL. A spinner shows while the page
 * loads. Once the page finishes, injected JavaScript strips the page header and footer. Links to
 * PDF files leave the WebView and open elsewhere through an ACTION_VIEW intent. Each resume logs a
 * page view.
 */
package com.teltarel.rxpharmacy.coupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.db.loader.CouponLoader;
import com.teltarel.rxpharmacy.model.Coupon;
import com.teltarel.rxpharmacy.model.CouponHolder;

public class CouponFragment extends Fragment {
  private WebView webView;
  private View loadingSpinner;
  private View emptyState;

  /**
   * The loader is given the application context, which outlives this fragment and its activity.
   */
  private Context appContext;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    appContext = context.getApplicationContext();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.fragment_coupon, container, false);

    webView = (WebView) layout.findViewById(R.id.webview);
    loadingSpinner = layout.findViewById(R.id.loading_spinner);
    emptyState = layout.findViewById(R.id.empty_state);

    webView.setWebViewClient(new CouponWebViewClient());
    // Needed for the javascript: URL that onPageFinished loads to trim the page.
    webView.getSettings().setJavaScriptEnabled(true);

    return layout;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // initLoader keeps an existing loader under the same id, so a recreated fragment gets the last
    // result again instead of starting a new load.
    getLoaderManager().initLoader(7, null, new LoaderManager.LoaderCallbacks<CouponHolder>() {
      @Override
      public Loader<CouponHolder> onCreateLoader(int id, Bundle args) {
        return new CouponLoader(appContext);
      }

      @Override
      public void onLoadFinished(Loader<CouponHolder> loader, CouponHolder data) {
        if (data == null) {
          showEmptyState();
          return;
        }

        Coupon coupon = data.getCoupon();
        if (coupon == null) {
          showEmptyState();
          return;
        }

        String couponUrl = coupon.getCouponUrl();
        if (TextUtils.isEmpty(couponUrl)) {
          showEmptyState();
          return;
        }

        // The spinner stays up until onPageFinished hides it.
        emptyState.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);
        webView.loadUrl(couponUrl);
      }

      @Override
      public void onLoaderReset(Loader<CouponHolder> loader) {
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    Analytics.getInstance().logPageView("Coupons");
  }

  private void showEmptyState() {
    loadingSpinner.setVisibility(View.GONE);
    emptyState.setVisibility(View.VISIBLE);
  }

  private void openExternalLink(Uri uri) {
    Activity activity = getActivity();
    // getActivity is null once the fragment is detached, which can happen before the WebView calls
    // back.
    if (activity == null) {
      return;
    }

    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
    activity.startActivity(browserIntent);
  }

  private class CouponWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      if (uri == null) {
        return false;
      }

      String url = uri.toString();
      // Returning true stops the WebView from loading the PDF itself; the external app opens it
      // instead.
      if (url.endsWith(".pdf")) {
        openExternalLink(uri);
        return true;
      }

      return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // loadUrl does not pass through shouldOverrideUrlLoading, so a coupon URL that is itself a
      // PDF is caught here once it has loaded.
      if (url.endsWith(".pdf")) {
        loadingSpinner.setVisibility(View.GONE);
        openExternalLink(Uri.parse(url));
        return;
      }

      // Remove the page header and footer, shift the content up and hide the swoop container.
      webView.loadUrl("javascript:" +
              "var el = document.getElementById('header'); " +
              "if (el) el.parentNode.removeChild(el); " +
              "var el1 = document.getElementById('footer-wrap'); " +
              "if (el1) el1.parentNode.removeChild(el1); " +
              "var el2 = document.getElementById('content'); " +
              "if (el2) el2.setAttribute('style', 'margin-top:-60px;'); " +
              "var style = document.createElement('style'); " +
              "style.type = 'text/css'; " +
              "style.innerHTML = 'body div.swoop-container { display: none !important; }'; " +
              "document.getElementsByTagName('head')[0].appendChild(style);");

      super.onPageFinished(view, url);
      // Whichever branch led here, the loaded page is now the only view left showing.
      loadingSpinner.setVisibility(View.GONE);
      emptyState.setVisibility(View.GONE);
    }
  }
}
