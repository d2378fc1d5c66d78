/*
 * Swaps Chinese punctuation between horizontal and vertical forms one char at a time, using two
 * index-aligned strings. Each direction's map is built on first call and reused after that, and
 * chars missing from a map pass through unchanged.
 */
package com.galvolor.hdc;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ZhPuncString {

    // Horizontal punctuation and its vertical counterpart at the same index:
    private static final String horizPuncString = "\u300c\u300d\u300e\u300f\u2014\u2026\u2013(){}[]\u2025\uff08\uff09\uff5b\uff5d\u3008\u3009\u300a\u300b\u300c\u300d\u300e\u300f\u3010\u3011\u3014\u3015\u3016\u3017\u3018\u3019\u301a\u301b-\u2500\u2501\u2504\u2505\u2508\u2509\uff3f\uff0d";
    /**
     * Both strings are 45 chars long; pairing is by index, so an edit to one needs the matching
     * edit at the same position in the other, or charAt fails past the end of the shorter.
     */
    private static final String vertiPuncString = "\ufe41\ufe42\ufe43\ufe44\ufe31\ufe19\ufe32\ufe35\ufe36\ufe37\ufe38\ufe47\ufe48\u205a\ufe35\ufe36\ufe37\ufe38\ufe3f\ufe40\ufe3d\ufe3e\ufe41\ufe42\ufe43\ufe44\ufe3b\ufe3c\ufe39\ufe3a\ufe3b\ufe3c\ufe39\ufe3a\ufe39\ufe3a|\u2502\u2503\u2506\u2507\u250a\u250b\ufe33\uff5c";

    /**
     * Null until the first conversion in that direction.
     */
    private static Map<Character, Character> mh2vPunc;
    private static Map<Character, Character> mv2hPunc;

    private static Map<Character, Character> getH2VPuncMap() {
        if (mh2vPunc == null) {
            mh2vPunc = new HashMap<>();
            for (int i = 0; i < horizPuncString.length(); i++) {
                mh2vPunc.put(horizPuncString.charAt(i), vertiPuncString.charAt(i));
            }
        }
        return mh2vPunc;
    }

    /**
     * Some vertical forms repeat, so put keeps the horizontal char from the last index where each
     * appears.
     */
    private static Map<Character, Character> getV2HPuncMap() {
        if (mv2hPunc == null) {
            mv2hPunc = new HashMap<>();
            for (int i = 0; i < vertiPuncString.length(); i++) {
                mv2hPunc.put(vertiPuncString.charAt(i), horizPuncString.charAt(i));
            }
        }
        return mv2hPunc;
    }

    private static String convertPunc(String s, Map<Character, Character> puncMap) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // Any char without an entry is kept as is.
            c[i] = Objects.requireNonNullElse(puncMap.get(c[i]), c[i]);
        }
        return String.valueOf(c);
    }

    public static String verticalZhString(String s) {
        return convertPunc(s, getH2VPuncMap());
    }

    public static String horizontalZhString(String s) {
        return convertPunc(s, getV2HPuncMap());
    }
}
