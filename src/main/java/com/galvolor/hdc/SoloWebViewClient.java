/*
 * Runs a script read from a raw resource in each page the WebView finishes loading, then calls the
 * onJsLoaded hook, which RipeWebViewClient overrides to apply color scheme, font size and reading
 * position.
 */
package com.galvolor.hdc;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoloWebViewClient extends WebViewClient {

    /**
     * Holds the script after the first getJs call, so later pages skip reading and decoding; null
     * means not loaded yet.
     */
    private String jsString = null;

    private String getJs(Context context) {
        if (jsString != null) {
            return jsString;
        }
        InputStream inputStream = context.getResources().openRawResource(R.raw.haodoo);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        try {
            while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            byteArrayOutputStream.flush();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsString = Encryptor.decryptMsg(byteArrayOutputStream.toByteArray());
    }

    public void onJsLoaded(WebView view, String lastUrl) {}

    @Override
    public void onPageFinished(WebView view, String url) {
        String js = getJs(view.getContext());
        if (UtilString.isEmpty(js)) {
            return;
        }
        // onJsLoaded runs in the evaluateJavascript callback, after the script has been evaluated;
        // an empty script skips both steps.
        view.evaluateJavascript(js, result -> onJsLoaded(view, url));
    }
}
