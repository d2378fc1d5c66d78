/*
 * Shows a page in two stacked WebViews: the raw view loads the site page and the ripe view holds a
 * reader-mode rendering built from it, with mInReaderMode choosing which one is visible. After
 * each raw load, rawWebViewDidLoad asks the page's scripts for the title, downloadable books,
 * cover link, table of contents and adjacent links. Those results drive the options menu, the
 * drawer adapter and overscroll page turning. Reader mode is stored in AppData, and
 * mRipeWebViewNeedsReload records whether the ripe view must be rebuilt before it is shown. The
 * reading position arrives through the intent or the saved bundle and is written into the current
 * favorite on pause.
 */
package com.galvolor.hdc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColActivity extends DualWebActivity {

    /**
     * Each key serves both as an intent extra and as a saved-bundle key; onCreate reads the intent
     * first and lets the bundle override it.
     */
    private static final String URL_KEY = "com.galvolor.hdc.col_activity.url";
    private static final String READER_MODE_PROGRESS = "com.galvolor.hdc.col_activity.progress";

    protected String mTitle;
    protected BookInfo[] mDownloadableBooks;
    /**
     * Filled from the page's getNavs(); a non-empty list in reader mode is what makes the drawer
     * button appear.
     */
    List<HashMap<String, String>> mTocEntries;
    /**
     * prevHref and nextHref drive overscroll paging; ColTocAdapter also reads the up, prev, cur
     * and next text and href keys.
     */
    Map<String, String> mAdjacentLinks;
    private boolean mInReaderMode;
    /**
     * Set on every raw load and link tap, and cleared when the ripe view finishes loading, so
     * switchReaderMode can skip a rebuild when the ripe content is already current.
     */
    private boolean mRipeWebViewNeedsReload;
    private String mCoverImageLink = null;

    public static Intent newIntent(Context packageContext, String url, boolean isScripture, String position) {
        Intent intent = new Intent(packageContext, ColActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(READER_MODE_PROGRESS, position);
        // NEW_TASK lets callers start this activity from a context that is not itself an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The two views overlap, so exactly one is visible; INVISIBLE rather than GONE keeps the
     * hidden view laid out.
     */
    private void updateDisplay() {
        mRawWebView.setVisibility(mInReaderMode ? View.INVISIBLE : View.VISIBLE);
        mRipeWebView.setVisibility(mInReaderMode ? View.VISIBLE : View.INVISIBLE);
        if (isInReaderMode() && mTocEntries != null && mTocEntries.size() > 0) {
            showDrawerButton();
        } else {
            hideDrawerButton();
        }
    }

    /**
     * Persisting the choice matters because rawWebViewDidLoad re-reads it from AppData on every
     * page, so the next page keeps the same mode.
     */
    public void switchReaderMode(boolean inReaderMode) {
        mInReaderMode = inReaderMode;
        AppData ad = AppData.getInstance();
        ad.setEasyRead(inReaderMode);
        ad.save();
        // Only entering reader mode with stale content triggers a rebuild; leaving reader mode
        // just swaps visibility.
        if (mInReaderMode && mRipeWebViewNeedsReload) {
            mRawWebViewClient.loadRipeWebView(mRawWebView);
        }
        updateDisplay();
        invalidateOptionsMenu();
    }

    /**
     * Returns the favorites list together with the index of the entry whose "href" equals the raw
     * view's URL, or null when there is none; the list itself is returned so onPause can reorder
     * it in place.
     */
    private Pair<List<Map<String, String>>, Integer> isCurHrefCollected() {
        AppData ad = AppData.getInstance();
        List<Map<String, String>> favorites = ad.getFavorites();
        int favIdx = ad.index("href", mRawWebView.getUrl(), favorites);
        if (favIdx != -1) {
            return Pair.create(favorites, favIdx);
        } else {
            return null;
        }
    }

    @Override
    public void rawWebViewDidLoad() {
        mProgressBar.setVisibility(View.GONE);
        // Pages that fail this check skip all script extraction, so the title, books and links
        // from the previous page stay in place.
        if (!UtilString.isHaodooUrl(mRawWebView.getUrl())) {
            return;
        }
        // Resetting from the stored preference undoes a disableReaderMode that happened on an
        // earlier off-host page.
        mInReaderMode = AppData.getInstance().isEasyRead();
        mRipeWebViewNeedsReload = true;

        // evaluateJavascript hands back a JSON-encoded value, so fromJson to String unquotes it;
        // the title is split on a separator character and only the first part is shown, after
        // ZhString.LS.
        mRawWebView.evaluateJavascript("getTitle()", (state) -> {
            mTitle = sGson.fromJson(state, String.class);
            if (!UtilString.isEmpty(mTitle)) {
                String[] parts = mTitle.split("\u2409");
                if (parts.length > 0) {
                    setTitle(ZhString.LS(parts[0]));
                }
            }
        });

        // The value is decoded twice: the first fromJson turns the quoted result into the JSON
        // text that JSON.stringify produced, and the second parses that text into BookInfo
        // objects.
        mRawWebView.evaluateJavascript("JSON.stringify(getBooks())", (state) -> {
            String booksString = sGson.fromJson(state, String.class);
            if (UtilString.isEmpty(booksString)) {
                return;
            }
            mDownloadableBooks = sGson.fromJson(booksString, BookInfo[].class);
            invalidateOptionsMenu();

            // Requested only after the books are parsed so the loop has an array; the single cover
            // link is copied onto every book.
            mRawWebView.evaluateJavascript("getCoverImageLink()", (state2) -> {
                mCoverImageLink = sGson.fromJson(state2, String.class);
                if (!UtilString.isEmpty(mCoverImageLink)) {
                    for (BookInfo book : mDownloadableBooks) {
                        book.coverUrl = mCoverImageLink;
                    }
                }
            });
        });

        // The adjacent-links request is nested inside this one so the adapter is built only once
        // both results exist; an empty links result returns early and leaves the previous adapter
        // in the drawer.
        mRawWebView.evaluateJavascript("JSON.stringify(getNavs())", (state) -> {
            String navString = sGson.fromJson(state, String.class);
            if (UtilString.isEmpty(navString)) {
                return;
            }
            // An anonymous TypeToken subclass keeps the generic list type, which Gson needs to
            // build maps instead of raw objects.
            Type type = new TypeToken<List<HashMap<String, String>>>() {
            }.getType();
            mTocEntries = sGson.fromJson(navString, type);

            mRawWebView.evaluateJavascript("JSON.stringify(getAdjacentLinks())", (state2) -> {
                String linksString = sGson.fromJson(state2, String.class);
                if (UtilString.isEmpty(linksString)) {
                    return;
                }
                Type type2 = new TypeToken<HashMap<String, Object>>() {
                }.getType();
                mAdjacentLinks = sGson.fromJson(linksString, type2);

                mTocRecyclerView.setAdapter(new ColTocAdapter(this, mTocEntries, mAdjacentLinks));

                updateDisplay();
            });

        });

        // Outside reader mode the rebuild is deferred until switchReaderMode(true), and
        // mRipeWebViewNeedsReload stays true so that call knows to do it.
        if (mInReaderMode) {
            mRawWebViewClient.loadRipeWebView(mRawWebView);
        }
    }

    @Override
    public boolean hasPrev() {
        // False until the adjacent links arrive, and false when prevHref is missing or empty.
        return mAdjacentLinks != null && !UtilString.isEmpty(mAdjacentLinks.get("prevHref"));
    }

    @Override
    public boolean hasNext() {
        return mAdjacentLinks != null && !UtilString.isEmpty(mAdjacentLinks.get("nextHref"));
    }

    /**
     * NEXT maps to "nextHref" and any other direction to "prevHref". Links not loaded yet, or a
     * missing or empty link, do nothing.
     */
    private void onOverScrolledXY(ExtendedWebView.ScrollDirection scrollDirection) {
        if (mAdjacentLinks == null) return;
        String key = (scrollDirection == ExtendedWebView.ScrollDirection.NEXT ? "next" : "prev") + "Href";
        String link = mAdjacentLinks.get(key);
        if (!UtilString.isEmpty(link)) {
            mRawWebView.loadUrl(link);
        }
    }

    /**
     * Vertical and horizontal overscroll share one handler, so either axis turns the page.
     */
    @Override
    public void onOverScrolledY(ExtendedWebView.ScrollDirection scrollDirection) {
        onOverScrolledXY(scrollDirection);
    }

    @Override
    public void onOverScrolledX(ExtendedWebView.ScrollDirection scrollDirection) {
        onOverScrolledXY(scrollDirection);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // In reader mode action_ripe is the visible item and selecting it leaves reader mode;
        // outside it, action_raw enters reader mode and is offered only on host URLs, and the
        // reader-only items are hidden.
        boolean inReader = isInReaderMode();

        if (inReader) {
            menu.findItem(R.id.action_raw).setVisible(false);
            menu.findItem(R.id.action_ripe).setVisible(true);
        } else {
            menu.findItem(R.id.action_ripe).setVisible(false);
            menu.findItem(R.id.action_raw).setVisible(UtilString.isHaodooHost(this.mRawWebView.getUrl()));
            menu.findItem(R.id.action_night_mode).setVisible(false);
            menu.findItem(R.id.action_to_jian).setVisible(false);
            menu.findItem(R.id.action_vlayout).setVisible(false);
            menu.findItem(R.id.action_inc_font_size).setVisible(false);
            menu.findItem(R.id.action_dec_font_size).setVisible(false);
            menu.findItem(R.id.action_select_font).setVisible(false);
            menu.findItem(R.id.action_delete_fonts).setVisible(false);
        }

        MenuItem miCollect = menu.findItem(R.id.action_collect);
        miCollect.setVisible(true);
        Pair<List<Map<String, String>>, Integer> favoritesAndIdx = isCurHrefCollected();
        // The checkmark mirrors whether the current URL is a favorite, and onOptionsItemSelected
        // passes this state to addToFavorites.
        miCollect.setChecked(favoritesAndIdx != null);

        boolean realBooks = mDownloadableBooks != null && mDownloadableBooks.length > 0;
        // Read is offered only when at least one downloadable book was parsed from the page.
        menu.findItem(R.id.action_read).setVisible(realBooks);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings handler gets the first chance at every item.
        if (onSettingsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();

        if (id == R.id.action_ripe) {
            switchReaderMode(false);
        } else if (id == R.id.action_raw) {
            switchReaderMode(true);
        } else if (id == R.id.action_collect) {
            KtExtensionsKt.addToFavorites(this, item.isChecked());
        } else if (id == R.id.action_read) {
            KtExtensionsKt.readBook(this);
        } else if (id == R.id.action_save_epub) {
            KtExtensionsKt.saveBook(this, false);
        } else if (id == R.id.action_save_updb) {
            KtExtensionsKt.saveBook(this, true);
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Every handled item refreshes the menu so the mode items and the checkmark show the new
        // state; unhandled items already returned through super.
        invalidateOptionsMenu();

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A favorite that is the current page moves to the front, so the list runs from most
        // recent: for [A, B, C] with C current it becomes [C, A, B]. The ripe view's position is
        // then stored asynchronously, and AppData is saved in the callback even when no position
        // came back.
        Pair<List<Map<String, String>>, Integer> res = isCurHrefCollected();
        if (res != null) {
            List<Map<String, String>> favorites = res.first;
            int favIdx = res.second;
            Map<String, String> favorite = favorites.get(favIdx);
            // favIdx is an int, so this removes by index, not by object.
            favorites.remove(favIdx);
            favorites.add(0, favorite);
            mRipeWebView.evaluateJavascript("getPosition()", state -> {
                mPositionString = sGson.fromJson(state, String.class);
                if (!UtilString.isEmpty(mPositionString)) {
                    favorite.put("position", mPositionString);
                }
                AppData.getInstance().save();
            });
        }
    }

    @Override
    protected void onResume() {
        // reload() runs each time the activity returns to the foreground.
        super.onResume();
        reload();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(URL_KEY, mRawWebView.getUrl());
        // The bundle is kept once this returns, so the last known position goes in now. The
        // script's answer comes later and serves the next save through mPositionString.
        outState.putString(READER_MODE_PROGRESS, mPositionString);
        mRipeWebView.evaluateJavascript("getPosition()", state -> {
            mPositionString = sGson.fromJson(state, String.class);
            if (UtilString.isEmpty(mPositionString)) {
                return;
            }
            outState.putString(READER_MODE_PROGRESS, mPositionString);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ripe view starts empty, so it counts as stale until its first load finishes.
        mRipeWebViewNeedsReload = true;

        mInReaderMode = AppData.getInstance().isEasyRead();
        // No table of contents exists yet, so this call hides the drawer button and shows the view
        // for the stored mode.
        updateDisplay();
        mProgressBar.setVisibility(View.VISIBLE);
        mRawWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
                // At 100 the bar hides here; rawWebViewDidLoad also hides it once the page is
                // handled.
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });

        String url = getIntent().getStringExtra(URL_KEY);
        setTitle("");
        mPositionString = getIntent().getStringExtra(READER_MODE_PROGRESS);

        // After recreation the bundle wins for both the URL and the position, and either may be
        // null.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(URL_KEY);
            mPositionString = savedInstanceState.getString(READER_MODE_PROGRESS);
        }

        // The clients must be installed before loadUrl so that the first page already goes through
        // them; true is passed as the lazy-load flag for the ripe view.
        mRawWebViewClient = new ColRawWebViewClient(mRipeWebView, true);
        mRawWebView.setWebViewClient(mRawWebViewClient);
        mRipeWebView.setWebViewClient(new ColRipeWebViewClient());

        if (url != null) {
            mRawWebView.loadUrl(url);
        }
        updateTocBackground();
    }

    /**
     * Called when an off-host page finishes; unlike switchReaderMode the change is not saved, so
     * the next host page restores the stored preference.
     */
    public void disableReaderMode() {
        mInReaderMode = false;
        updateDisplay();
        invalidateOptionsMenu();
    }

    @Override
    protected int contentViewId() {
        return R.layout.activity_col;
    }

    public boolean isInReaderMode() {
        return this.mInReaderMode;
    }

    public void setRipeWebViewNeedsReload(boolean value) {
        this.mRipeWebViewNeedsReload = value;
    }
}
