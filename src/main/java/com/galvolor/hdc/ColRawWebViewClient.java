/*
 * WebView client for ColActivity's raw view: it marks the reader content stale on every
 * navigation, keeps matching URLs in the raw view, picks the extraction script from AppData
 * settings, and turns reader mode off when a page outside the host finishes. It casts the view's
 * context to ColActivity, so it only works inside that activity.
 */
package com.galvolor.hdc;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public class ColRawWebViewClient extends RawWebViewClient {

    public ColRawWebViewClient(WebView ripeWebView, boolean lazyLoadRipeWebView) {
        super(ripeWebView, lazyLoadRipeWebView);
    }

    /**
     * A matching URL is loaded explicitly in the raw view and also returns false; any other URL
     * returns true, so the WebView does not load it and nothing here opens it.
     */
    private boolean sharedShouldOverrideUrlLoading(WebView view, String url) {
        ColActivity colAc = (ColActivity) view.getContext();
        colAc.setRipeWebViewNeedsReload(true);
        if (UtilString.isHaodooUrl(url)) {
            colAc.getRawWebView().loadUrl(url);
            return false;
        }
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
    protected String jsToExtractHtml() {
        AppData ad = AppData.getInstance();
        String name = ad.isNightMode() ? "night" : "day";
        // With night mode on and a vertical layout this returns "genCoreHtmlV('night');".
        return (ad.isLayoutVertical() ? "genCoreHtmlV(" : "genCoreHtmlH(") + "'" + name + "');";
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        ColActivity colAc = (ColActivity) view.getContext();
        // Uses the host check, not the URL check used elsewhere, to decide when reader mode must
        // be turned off.
        if (!UtilString.isHaodooHost(url)) {
            colAc.disableReaderMode();
        }
    }
}
