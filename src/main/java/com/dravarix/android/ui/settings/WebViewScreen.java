/*
 * Displays one static web page inside the screen, chosen by the type string it is created with.
 * The URL is built from a fixed base, the current app language code and the type. The loader
 * overlay stays up until the page reports it has finished. Links tapped in the page are never
 * loaded in the WebView: mail and phone links open the matching app and everything else goes to an
 * external viewer, while the nav bar title comes from the same type string.
 */
package com.dravarix.android.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.ui.base.LoaderLayout;
import com.dravarix.android.ui.navbar.NavBarScreen;

public class WebViewScreen extends NavBarScreen<View, String> {

    private LoaderLayout mLoader;
    private WebView mWebView;
    /**
     * Prefix for every page URL; the language code and page type are appended in onViewCreated.
     */
    private final String BASE_URL = "https://app.example/pages/";

    public WebViewScreen(Context context, String type) {
        super(context, type);
    }

    @Override
    protected View onCreateView(Context context, ViewGroup container, String type) {
        return inflateLayout(R.layout.screen_web_view);
    }

    @Override
    protected void onViewCreated(View view, String type) {
        super.onViewCreated(view, type);
        mWebView = view.findViewById(R.id.web_view);
        mLoader = view.findViewById(R.id.ldl_loader);
        // Switches the nav bar from back navigation to close navigation for this screen.
        getNavBar().setCloseNavEnabled(true);
        getNavBar().setBackNavEnabled(false);

        mLoader.showProgressOverContent();
        // For language code de and type imprint the URL ends in de/imprint.html after the base;
        // Locale.getLanguage gives the lowercase ISO 639 code.
        startWebView(BASE_URL + App.getSettingsStore().getLanguage().getLocale().getLanguage() + "/" + type + ".html");
    }

    private void startWebView(String url) {
        mWebView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                // Hides the progress overlay shown in onViewCreated once the page has loaded.
                mLoader.showContents();
            }

            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Newer-API requests are reduced to their URL string so both overloads share one
                // routing path.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("mailto:")) {
                        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        view.getContext().startActivity(mailIntent);
                    } else if (url.startsWith("tel:")) {
                        Intent mailIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        view.getContext().startActivity(mailIntent);
                    } else {
                        // All others links, open in new browser.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    // No app can handle this link; ignore it.
                }
                // Returning true for every URL keeps the WebView on the first page; the loadUrl
                // call below does not pass through this callback.
                return true;
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(url);
    }

    @Override
    protected String getTitle() {
        String state = getState();
        String title;
        // Types other than the two known ones fall back to the raw type string as the title.
        switch (state) {
            case "data-policy":
                title = getContext().getString(R.string.data_policy);
                break;

            case "imprint":
                title = getContext().getString(R.string.imprint);
                break;

            default:
                title = getState();
                break;
        }

        return title;
    }
}
