/*
 * Holds the app's single settings object: reading options, font choice, colors, screen
 * orientation, and the lists of recently read books, favorites and past searches. The settings are
 * stored as pretty-printed JSON by Gson in settings.json under the app's files directory.
 * `loadAppData` must run first: it records the files directory that `jsonFile` builds its path
 * from, then copies a saved file's values onto the singleton through `restoreFromJsonFile`. `init`
 * supplies the defaults used when no file exists. `addRecentlyReadBook` and `addSearchString`
 * write the whole object back to disk straight away.
 */
package com.galvolor.hdc;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppData {
    static final int FONT_DEFAULT = 0;
    static final int FONT_MING = 1;
    static final int FONT_KAI = 2;
    private static final int DEFAULT_FONTSIZE = 20;
    /**
     * Compared with the stored version code on load, and used as the minimum version code when
     * none is stored.
     */
    public static final int VERSION_CODE = 107;

    public static final String USER_AGENT ="Mozilla/5.0 (Linux; Android 10; Google Pixel 4 Build/QD1A.190821.014.C2; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/78.0.3904.108 Mobile Safari/537.36";

    /**
     * Static and set only by loadAppData; until then jsonFile has no real directory to build its
     * path from.
     */
    private static File mFilesDir;
    public static File filesDir() {
        return mFilesDir;
    }

    private final static AppData ourInstance = new AppData();
    public static AppData getInstance() { return ourInstance; }
    public final static String DEBUG_TAG = "hdc";
    private final static String APPDATA_FILENAME = "settings.json";
    public static void dlog(final String msg) {
    }
    public static void elog(final Exception e) {
    }

    /**
     * Accepts only the three FONT_ constants (0, 1 or 2); any other index, such as 3 or -1, gives
     * false.
     */
    public static Boolean isValidFontIndex(final int fontIndex) {
        if ((fontIndex == FONT_DEFAULT) || (fontIndex == FONT_KAI) || (fontIndex == FONT_MING)) {
            return true;
        }
        return false;
    }

    /**
     * Transient, so Gson leaves the currently opened book out of settings.json and it is never
     * restored.
     */
    private transient BookInfo mBookInfo;
    private List<BookInfo> mBooksRecentlyRead;
    private List<Map<String, String>> mFavorites;
    private List<Map<String, String>> mBookSearches;
    private Map<String, String> mFavoriteTypes;
    private int mFontIndex;
    private int mFontSize;
    private boolean mF2J;
    private boolean mEasyRead;
    private boolean mLayoutVertical;
    private boolean mNightMode;
    private int mMinVersionCode;
    private String mTestServerUrl;
    private boolean mUseTabUI;
    private int mVersionCode;
    private int mScreenOrientation;

    /**
     * Paired with textColor so the two always contrast: black on white by day, white on black in
     * night mode.
     */
    public int backgroundColor() {
        return mNightMode ? Color.BLACK : Color.WHITE;
    }
    public BookInfo getBookInfo() { return mBookInfo; }
    public int getFontIndex() { return mFontIndex; }
    public int getFontSize() {
        return mFontSize;
    }
    public int getMinVersionCode() { return mMinVersionCode; }
    public String getTestServerUrl() { return mTestServerUrl; }
    public int getVersionCode() { return mVersionCode; }
    /**
     * This getter and the three list getters below create an empty container on first use, so
     * callers never get null.
     */
    public Map<String, String> getFavoriteTypes() {
        if (mFavoriteTypes == null) {
            mFavoriteTypes = new HashMap<>();
        }
        return mFavoriteTypes;
    }
    public List<Map<String, String>> getFavorites() {
        if (mFavorites == null) {
            mFavorites = new ArrayList<>();
        }
        return mFavorites;
    }

    public List<BookInfo> getBooksRecentlyRead() {
        if (mBooksRecentlyRead == null) {
            mBooksRecentlyRead = new ArrayList<>();
        }
        return mBooksRecentlyRead;
    }

    public List<Map<String, String>>getBookSearches() {
        if (mBookSearches == null) {
            mBookSearches = new ArrayList<>();
        }
        return mBookSearches;
    }

    public boolean isEasyRead() {
        return mEasyRead;
    }
    public boolean isF2J() { return mF2J; }
    public boolean isLayoutVertical() {
        return mLayoutVertical;
    }
    public boolean isNightMode() {
        return mNightMode;
    }
    public boolean isUseTabUI() { return mUseTabUI; }

    public void setBookInfo(BookInfo b) { mBookInfo = b; }
    public void setEasyRead(boolean easyRead) {
        mEasyRead = easyRead;
    }
    public void setFontIndex(final int fontIndex) { mFontIndex = fontIndex; }
    public void setFontSize(int fontSize) {
        mFontSize = fontSize;
    }
    public void setLayoutVertical(boolean layoutVertical) {
        mLayoutVertical = layoutVertical;
    }
    public void setMinVersionCode(int versionCode) { mMinVersionCode = versionCode; }
    public void setNightMode(boolean nightMode) {
        mNightMode = nightMode;
    }
    public void setF2J(final boolean f2j) { mF2J = f2j; }
    public void setTestServerUrl(String url) { mTestServerUrl = url; }
    public void setUseTabUI(boolean flag) { mUseTabUI = flag; }
    public void setVersionCode(int versionCode) { mVersionCode = versionCode; }

    // screen orientation, see ActivityInfo
    public int screenOrientation() { return mScreenOrientation; }
    public void setScreenOrientation(int orientation) {
        mScreenOrientation = orientation;
    }

    public int textColor() {
        return mNightMode ? Color.WHITE : Color.BLACK;
    }

    /**
     * Returns the stored instance, not the argument, so the caller sees the saved reading state;
     * matching is decided by BookInfo.indexInArray.
     */
    public BookInfo recentlyRead(final BookInfo bi) {
        List<BookInfo> rcList = getBooksRecentlyRead();
        int index = bi.indexInArray(rcList);
        if (index != -1) {
            return rcList.get(index);
        }
        return null;
    }

    /**
     * Keeps the list most-recent-first with no repeats: [A, B, C] plus B becomes [B, A, C]. A book
     * not yet present is simply prepended.
     */
    public void addRecentlyReadBook(final BookInfo bi) {
        List<BookInfo> rcList = getBooksRecentlyRead();
        int index = bi.indexInArray(rcList);
        if (index != -1) {
            rcList.remove(index);
        }
        // insert in head of list
        rcList.add(0, bi);
        this.save();
    }

    /**
     * Same move-to-front rule, keyed on the "text" entry: re-searching an existing text drops its
     * old map and puts a fresh one with the new href at index 0.
     */
    public void addSearchString(final String searchText, final String uri) {
        List<Map<String, String>> searches = getBookSearches();
        int index = index("text", searchText, searches);
        if (index != -1) {
            searches.remove(index);
        }
        Map<String,String> item = new HashMap<>();
        item.put("text", searchText);
        item.put("href", uri);
        item.put("mime", "application/atom+xml");
        // insert in head of list
        searches.add(0, item);
        this.save();
    }

    /**
     * Only the cached book files are deleted; the list entries stay and nothing is saved.
     */
    public void deleteBookCaches() {
        for (BookInfo bi: getBooksRecentlyRead()) {
            bi.deleteBookFiles();
        }
    }

    /**
     * Returns the position of the first map whose value under key equals value. It returns -1 for
     * a null or empty list, for a value UtilString.isEmpty rejects, or when nothing matches.
     */
    public int index(final String key, final String value, final List<Map<String, String>> kvArray) {
        if (kvArray != null && kvArray.size() > 0 && !UtilString.isEmpty(value)) {
            for (int i = 0; i < kvArray.size(); i++) {
                String s = kvArray.get(i).get(key);
                if (s != null && s.equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }
    /**
     * The same encoded query fills both placeholders; URLEncoder turns "a b" into "a+b".
     */
    public static String urlForSearch(final String searchText) {
        final String SEARCH_ENGINE_URL_TEMPLATE = "https://search.example/cgi-bin/haodoo-search.py?search={searchTerms}&display={displayTerms}";
        String url = SEARCH_ENGINE_URL_TEMPLATE;
        try {
            String encodeQuery = URLEncoder.encode(searchText, "utf-8");
            url = url.replace("{searchTerms}", encodeQuery);
            url = url.replace("{displayTerms}", encodeQuery);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Depends on mFilesDir, so it is only meaningful after loadAppData has run.
     */
    private File jsonFile() {
        return new File(AppData.filesDir() + "/" + APPDATA_FILENAME);
    }

    /**
     * Serializes every non-transient instance field; Gson skips static fields, so constants such
     * as VERSION_CODE are not written.
     */
    public void save(Writer writer) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        gson.toJson(this, writer);
    }

    /**
     * Replaces the whole file on each call. Write errors are printed and not rethrown, so callers
     * cannot tell whether the save succeeded.
     */
    public void save() {
        try(Writer writer = new FileWriter(this.jsonFile())) {
            this.save(writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields are copied one by one from a freshly deserialized instance, with zero or null values
     * replaced by defaults. If deserialization yields null or fails, the exception goes to elog.
     * Fields copied before the failure keep their new values and the rest keep their previous
     * ones.
     */
    public void restoreFromJsonFile(final InputStreamReader reader) {
        Gson gson = new Gson();
        try {
            AppData d = gson.fromJson(reader, AppData.class);

            mFontSize = d.getFontSize();
            // A stored size of 0 is treated as unset and becomes 20.
            if (mFontSize == 0) {
                mFontSize = DEFAULT_FONTSIZE;
            }

            mF2J = d.isF2J();
            mEasyRead = d.isEasyRead();
            mLayoutVertical = d.isLayoutVertical();
            mNightMode = d.isNightMode();

            mBooksRecentlyRead = d.getBooksRecentlyRead();
            if (mBooksRecentlyRead == null) {
                mBooksRecentlyRead = new ArrayList<>();
            }
            mFavorites = d.getFavorites();
            if (mFavorites == null) {
                mFavorites = new ArrayList<>();
            }
            mBookSearches = d.getBookSearches();
            if (mBookSearches == null) {
                mBookSearches = new ArrayList<>();
            }
            mFavoriteTypes = d.getFavoriteTypes();
            if (mFavoriteTypes == null) {
                mFavoriteTypes = new HashMap<>();
            }
            mMinVersionCode = d.getMinVersionCode();
            // A missing or zero minimum falls back to the current VERSION_CODE (107).
            if (mMinVersionCode == 0) {
                mMinVersionCode = VERSION_CODE;
            }
            mTestServerUrl = d.getTestServerUrl();
            mUseTabUI = d.isUseTabUI();
            mVersionCode = d.getVersionCode();
            if ( mVersionCode == 0) {
                // settings saved without a version code: turn easy read on
                mEasyRead = true;
            }
            mFontIndex = d.getFontIndex();
            mScreenOrientation = d.screenOrientation();
        } catch (Exception e) {
            elog(e);
        }
    }

    /**
     * Defaults for a first run: empty lists, font size 20, easy read on, portrait orientation.
     */
    private void init() {
        mBooksRecentlyRead = new ArrayList<>();
        mFavorites = new ArrayList<>();
        mBookSearches = new ArrayList<>();
        mFavoriteTypes = new HashMap<>();
        mFontSize = DEFAULT_FONTSIZE;
        mMinVersionCode = VERSION_CODE;
        mEasyRead = true;
        mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Order matters: the files directory must be recorded before jsonFile builds the path.
     */
    public void loadAppData(Context context) {
        mFilesDir = context.getFilesDir();

        BookInfo.initDirs();

        File data = jsonFile();
        // With no file, the defaults from init stay and nothing is written.
        if (data.exists()) {
            try (FileReader reader = new FileReader(data)) {
                this.restoreFromJsonFile(reader);

                // A file saved by another version code, or by none (0), is stamped with 107 and
                // rewritten, so the zero-version easy-read rule in restoreFromJsonFile applies
                // only once.
                if (mVersionCode != VERSION_CODE) {
                    mVersionCode = VERSION_CODE;
                    this.save();
                }

            } catch (Exception e) {
                Log.e(DEBUG_TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Private, so getInstance is the only access point; init runs once, when the class loads.
     */
    private AppData()  {
        init();
    }
}
