/*
 * Static string helpers: a blank test that treats whitespace as empty, path trimming, host checks
 * for haodoo addresses including Google redirect links, and a trim that also drops leading
 * ideographic spaces.
 */
package com.galvolor.hdc;

import android.net.Uri;

import java.util.Objects;

public class UtilString {
    public static boolean isEmpty(String string) {
        return string == null || string.trim().isEmpty();
    }

    /**
     * Drops the text after the last slash: a/b/c gives a/b, /a gives an empty string, abc gives an
     * empty string, while null, empty and / come back unchanged.
     */
    public static String stringByDeletingLastPathComponent(String path) {
        if (path == null) {
            return null;
        }
        if (path.length() == 0) {
            return path;
        }
        if (path.equals("/")) {
            return path;
        }
        int lastIndex = path.lastIndexOf("/");
        if (lastIndex == -1) {
            return "";
        }
        return path.substring(0, lastIndex);
    }

    public static boolean isHaodooUrl(String url) {
        Uri uri = Uri.parse(url);
        // Matching is by suffix of the authority, so any subdomain counts.
        String host = Objects.requireNonNullElse(uri.getAuthority(), "");
        if (host.endsWith("haodoo.net")) {
            return true;
        } else if (host.endsWith("haodoo.blog")) {
            return true;
        } else if (host.endsWith("google.com")) {
            String path = Objects.requireNonNullElse(uri.getPath(), "");
            // A Google redirect counts only when its q parameter points at a haodoo.net host.
            if (path.equals("/url")) {
                String googleUrl = Objects.requireNonNullElse(uri.getQueryParameter("q"), "");
                Uri googleUri = Uri.parse(googleUrl);
                String googleHost = Objects.requireNonNullElse(googleUri.getAuthority(), "");
                return googleHost.endsWith("haodoo.net");
            }
            return false;
        } else {
            return false;
        }
    }

    public static boolean isHaodooHost(String hostedOn) {
        Uri uri = Uri.parse(hostedOn);
        String host = Objects.requireNonNullElse(uri.getAuthority(), "");
        return host.endsWith("haodoo.net");
    }

    /**
     * String.trim strips only chars up to U+0020, hence the regex for U+3000; trailing U+3000
     * stays.
     */
    public static String trim(String s) {
        // Remove leading and trailing white space, then leading ideographic spaces:
        return s.trim().replaceAll("^\u3000*", "");
    }
}
