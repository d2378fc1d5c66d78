/*
 * Loads a source ("raw") page in one WebView, pulls HTML out of it with JavaScript that a subclass
 * supplies, and shows that HTML in a second ("ripe") WebView. When the raw page's scripts have
 * loaded, onJsLoaded runs the extraction and stores the result. It then either renders it at once
 * or leaves that to a later loadRipeWebView call, and notifies the hosting DualWebActivity.
 */
package com.galvolor.hdc;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;

public abstract class RawWebViewClient extends SoloWebViewClient {
  private final boolean mLazyLoadRipeWebView;
  private final WebView mRipeWebView;
  private String mHtml;

  public RawWebViewClient(WebView ripeWebView, boolean lazyLoadRipeWebView) {
    mLazyLoadRipeWebView = lazyLoadRipeWebView;
    mRipeWebView = ripeWebView;
  }

  /**
   * Does nothing until HTML has been captured; the raw view's URL becomes the base URL so relative
   * links and images resolve against the source page.
   */
  public void loadRipeWebView(final WebView rawWebView) {
    String html = mHtml;
    if (!UtilString.isEmpty(html)) {
      AppData data = AppData.getInstance();
      if (data.isF2J()) {
        html = ZhString.toHansStringFrom(html);
      }
      html = Main.addFontFace(mRipeWebView.getContext().getApplicationContext(), html);
      WebSettings settings = mRipeWebView.getSettings();
      settings.setAllowFileAccess(true);
      settings.setCacheMode(WebSettings.LOAD_DEFAULT);
      mRipeWebView.loadDataWithBaseURL(rawWebView.getUrl(), html, "text/html; charset=utf-8", null, null);
    }
  }

  /**
   * JavaScript evaluated in the raw page to obtain its HTML.
   * @return js string, or null to skip extraction
   */
  abstract protected String jsToExtractHtml();

  @Override
  public void onJsLoaded(WebView webView, String url) {
    String js = jsToExtractHtml();
    if (js != null) {
      webView.evaluateJavascript(js, value -> {
        // evaluateJavascript hands back a JSON-encoded value, which Gson decodes into the plain
        // string; a JavaScript null gives a null or empty result, and it is ignored.
        String html = new Gson().fromJson(value, String.class);
        if (!UtilString.isEmpty(html)) {
          mHtml = html;
          if (!mLazyLoadRipeWebView) {
            loadRipeWebView(webView);
          }
          ((DualWebActivity)webView.getContext()).rawWebViewDidLoad();
        }
      });
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    return false;
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    AppData.dlog(error.getDescription().toString());
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    AppData.dlog("loaded: " +url);
    super.onPageFinished(view, url);
  }
}
