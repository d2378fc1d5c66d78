package com.galvolor.hdc;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the startup feed, an XML document whose minVersionCode element holds the lowest version
 * code the server still serves, into AppData.
 */
public class StartupFeedParser {
    public void parse(InputStream inputStream) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, null);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("minVersionCode")) {
                    AppData appData = AppData.getInstance();
                    appData.setMinVersionCode(Integer.parseInt(parser.nextText().trim()));
                    appData.save();
                }
            }
        } finally {
            inputStream.close();
        }
    }
}
