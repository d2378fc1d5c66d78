/*
 * WebView client for the reader-mode view: it keeps the ripe view from navigating, hands matching
 * links to the raw view (whose load then rebuilds the reader content), marks the reader content
 * current once it loads, and hides audio in vertical layout. It casts the view's context to
 * ColActivity.
 */
package com.galvolor.hdc;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class ColRipeWebViewClient extends RipeWebViewClient {

    private boolean sharedShouldOverrideUrlLoading(WebView view, String url) {
        if (UtilString.isHaodooUrl(url)) {
            ColActivity colAc = (ColActivity) view.getContext();
            colAc.getRawWebView().loadUrl(url);
        }
        // Always true, so the ripe view itself never navigates and non-matching links do nothing.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return sharedShouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return sharedShouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Load errors are only logged; the view stays as it is.
        AppData.dlog(error.getDescription().toString());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ColActivity colActivity = (ColActivity) view.getContext();
        // The ripe content is now current, so switchReaderMode will not rebuild it until the next
        // raw navigation sets the flag again.
        colActivity.setRipeWebViewNeedsReload(false);

        AppData ad = AppData.getInstance();
        if (ad.isLayoutVertical()) {
            view.evaluateJavascript("hideAudios();", null);
        }

        super.onPageFinished(view, url);
    }
}
