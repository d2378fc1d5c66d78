/*
 * Supplies RawWebViewClient with the JavaScript call that extracts the page, passing day or night
 * colors and vertical-rl or horizontal-tb layout from the current AppData settings.
 */
package com.galvolor.hdc;

import android.webkit.WebView;

public class BookRawWebViewClient extends RawWebViewClient {
    public BookRawWebViewClient(WebView webView) {
        super(webView, false);
    }

    @Override
    protected String jsToExtractHtml() {
        AppData appData = AppData.getInstance();
        return "genCoreHtml(document.body, '"
                + (appData.isNightMode() ? "night" : "day")
                + "','"
                + (appData.isLayoutVertical() ? "vertical-rl" : "horizontal-tb")
                + "')";
    }
}
