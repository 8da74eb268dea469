/*
 * Shows one news article in a WebView. start puts a URL path in the intent; onCreate reads it,
 * joins it to the rx_news_url base with hideBanner=true and loads it with JavaScript on.
 * ArticleWebViewClient opens PDF URLs with an ACTION_VIEW intent and, after any other page
 * finishes, injects a script that trims the page and then hides the spinner.
 */
package com.teltarel.rxpharmacy.news;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltarel.a1543587138.R;
import com.teltarel.rxpharmacy.analytics.Analytics;
import com.teltarel.rxpharmacy.common.BaseActivity;

public class NewsArticleActivity extends BaseActivity {

    /**
     * Intent key shared by start and readUrlExtra; both must use it or the path arrives null.
     */
    private static final String EXTRA_URL_PATH =
            "rxpharmacy.news.EXTRA_URL_PATH";

    // Script that strips the header and footer from the loaded article page
    private static final String HIDE_ELEMENTS_SCRIPT =
            "var el = document.getElementById('header'); if (el) el.parentNode.removeChild(el); " +
            "var el1 = document.getElementById('footer-wrap'); if (el1) el1.parentNode.removeChild(el1); " +
            "var el2 = document.getElementById('content'); if (el2) el2.setAttribute('style', 'margin-top:-60px;'); " +
            "var style = document.createElement('style'); " +
            "style.type = 'text/css'; " +
            "style.innerHTML = 'body div.swoop-container { display: none !important; }'; " +
            "document.getElementsByTagName('head')[0].appendChild(style);";

    private String urlPath;
    private WebView webView;
    private View loadingSpinner;

    public static void start(Activity activity, String urlPath) {
        if (activity == null || TextUtils.isEmpty(urlPath)) {
            // Can't start without an activity and a path.
            return;
        }
        Intent i = new Intent(activity, NewsArticleActivity.class);
        i.putExtra(EXTRA_URL_PATH, urlPath);
        activity.startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.news_article_title);
        webView = (WebView) findViewById(R.id.webview);
        loadingSpinner = findViewById(R.id.loading_spinner);
        readUrlExtra();
        // The client and JavaScript are set before loadUrl so the first page already goes through
        // ArticleWebViewClient and the injected script can run.
        webView.setWebViewClient(new ArticleWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        if (!TextUtils.isEmpty(urlPath)) {

            String webBaseUrl = getApplicationContext().getString(R.string.rx_news_url);
            // appendPath encodes the path as one segment, so for a path of flu-tips the result is
            // the base URL followed by /flu-tips?hideBanner=true.
            String loadUrl = Uri.parse(webBaseUrl).buildUpon()
                    .appendPath(urlPath)
                    .appendQueryParameter("hideBanner", "true")
                    .build().toString();

            // Shown only when a load starts; onPageFinished hides it again. With no path nothing
            // loads and the spinner keeps whatever state the layout gave it.
            loadingSpinner.setVisibility(View.VISIBLE);

            webView.loadUrl(loadUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().logPageView("News article");
    }

    private void readUrlExtra() {
        Intent intent = getIntent();
        // A missing intent leaves urlPath null, and onCreate then skips loading.
        if (intent == null) {
            return;
        }
        urlPath = intent.getStringExtra(EXTRA_URL_PATH);
    }

    private void openExternalUrl(Uri uri) {
        Intent externalIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(externalIntent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_news_article;
    }

    private class ArticleWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            if (url == null) {
                return false;
            }
            if (url.toString().endsWith(".pdf")) {
                openExternalUrl(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A PDF that loads directly, not through a clicked link, is caught here.
            if (url.endsWith(".pdf")) {
                loadingSpinner.setVisibility(View.GONE);
                openExternalUrl(Uri.parse(url));
                return;
            }

            // Inject script to hide unnecessary elements
            // Loading a javascript: URL runs the script in the current page without leaving it.
            webView.loadUrl("javascript:" + HIDE_ELEMENTS_SCRIPT);

            // Hidden last, after the script has been queued, for every finished page that is not a
            // PDF.
            super.onPageFinished(view, url);
            loadingSpinner.setVisibility(View.GONE);
        }
    }
}
