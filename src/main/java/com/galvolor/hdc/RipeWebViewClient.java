package com.galvolor.hdc;

import android.content.Context;
import android.webkit.WebView;

public class RipeWebViewClient extends SoloWebViewClient {

    @SuppressWarnings("ConstantConditions")
    public String getPositionString(Context context) {
        // Ripe web views use dual web activity:
        DualWebActivity dualWebActivity = (DualWebActivity) context;
        // The context must be a DualWebActivity, or this cast throws ClassCastException.
        return dualWebActivity.getPositionString();
    }

    @Override
    public void onJsLoaded(WebView view, String lastUrl) {
        // Applies color scheme and font size, then restores the position:
        AppData appData = AppData.getInstance();
        // The position is restored only in the callback, after the colour and font script has run,
        // so the page layout already reflects the new font size when scrolling.
        String js = "setColorScheme('" + (appData.isNightMode() ? "night" : "day") + "');";
        final int fontSize = appData.getFontSize();
        // A size of zero or less leaves the page's own font size unchanged.
        if (fontSize > 0) {
            js += "setFontSize('" + fontSize + "px');";
        }
        view.evaluateJavascript(js, result -> {
            String positionString = getPositionString(view.getContext());
            // An empty position in horizontal layout leaves the scroll where it is.
            if (UtilString.isEmpty(positionString)) {
                if (appData.isLayoutVertical()) {
                    // No saved position in vertical layout: scroll to the start.
                    view.evaluateJavascript("window.scrollTo(0,0);", null);
                }
            } else {
                // The saved position string is inserted as-is into the call, so it must already be
                // valid script arguments.
                view.evaluateJavascript("setPosition(" + positionString + ")", null);
            }
        });
    }
}
