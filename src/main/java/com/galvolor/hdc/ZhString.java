package com.galvolor.hdc;

import android.icu.text.Transliterator;

/**
 * Traditional to simplified Chinese, by the platform's ICU "Hant-Hans" transliterator.
 */
public class ZhString {
    private static Transliterator sHantToHans;

    /**
     * Always converts. A null text stays null.
     */
    public static synchronized String toHansStringFrom(String s) {
        if (s == null) {
            return null;
        }
        if (sHantToHans == null) {
            sHantToHans = Transliterator.getInstance("Hant-Hans");
        }
        return sHantToHans.transliterate(s);
    }

    /**
     * The text in simplified Chinese while the F2J setting is on, unchanged while it is off.
     */
    public static String LS(String s) {
        return AppData.getInstance().isF2J() ? toHansStringFrom(s) : s;
    }

    public static String LSget(int strId) {
        return LS(MyApplication.appContext.getString(strId));
    }
}
