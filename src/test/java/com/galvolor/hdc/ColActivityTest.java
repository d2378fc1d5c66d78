/*
 * Robolectric tests of ColActivity, the page screen, each opened on one fixed page with settings
 * given per test. They cover the two WebView modes and the saved easy-read flag, favourite marking
 * and URL copying, the table of contents built from adjacent links, overscroll navigation, keeping
 * the reader position across recreation, and reading or saving the books found on a page.
 */
package com.galvolor.hdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ColActivityTest {
    static final String PAGE = "https://haodoo.net/?M=hd&P=x";

    /**
     * The last intent argument is the position string, empty here; idling the main looper lets
     * posted work finish before the asserts.
     */
    private static ColActivity open(String settings) throws Exception {
        TestApp.settings(settings);
        ColActivity activity = Robolectric.buildActivity(ColActivity.class,
                ColActivity.newIntent(TestApp.app(), PAGE, false, "")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void pageScreenLoadsThePageSwitchesModesAndMarksFavourites() throws Exception {
        // With easy read off, the raw WebView loads the page, and because the page is in the
        // favourites the collect item starts checked.
        ColActivity activity = open("\"mEasyRead\":false,\"mFavorites\":[{\"text\":\"頁\",\"href\":\"" + PAGE + "\"}]");
        assertEquals(PAGE, shadowOf(activity.mRawWebView).getLastLoadedUrl());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_collect).isChecked());
        assertTrue(menu.findItem(R.id.action_raw).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_copy_url);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(PAGE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // action_raw brings up the ripe WebView and saves mEasyRead true; action_ripe brings back
        // the raw view and saves false.
        shadowOf(activity).clickMenuItem(R.id.action_raw);
        assertEquals(View.VISIBLE, activity.mRipeWebView.getVisibility());
        assertEquals(View.INVISIBLE, activity.mRawWebView.getVisibility());
        assertTrue(TestApp.saved().contains("\"mEasyRead\": true"));
        shadowOf(activity).clickMenuItem(R.id.action_ripe);
        assertEquals(View.VISIBLE, activity.mRawWebView.getVisibility());
        assertTrue(TestApp.saved().contains("\"mEasyRead\": false"));
    }

    @Test
    public void tableOfContentsListsAdjacentLinksAndOpensThem() throws Exception {
        ColActivity activity = open("");
        // The adjacent links use keys upText, upHref, prevText, prevHref, curText, curHref,
        // nextText and nextHref, one text and one href for each direction.
        Map<String, String> links = new HashMap<>();
        links.put("upText", "目錄");
        links.put("upHref", "https://haodoo.net/?M=hd&P=up");
        links.put("prevText", "前篇");
        links.put("prevHref", "https://haodoo.net/?M=hd&P=prev");
        links.put("curText", "本篇");
        links.put("curHref", PAGE);
        links.put("nextText", "後篇");
        links.put("nextHref", "https://haodoo.net/?M=hd&P=next");
        HashMap<String, String> entry = new HashMap<>();
        entry.put("text", "第一節");
        entry.put("href", "https://haodoo.net/?M=hd&P=one");
        // Before any adjacent links are set, the next hint reports that no next chapter exists,
        // and an overscroll toward NEXT leaves the page URL loaded.
        activity.showHint(ExtendedWebView.ScrollDirection.NEXT);
        assertTrue(TestApp.texts(activity.findViewById(android.R.id.content)).contains("沒有下一章"));
        activity.onOverScrolledY(ExtendedWebView.ScrollDirection.NEXT);
        assertEquals(PAGE, shadowOf(activity.mRawWebView).getLastLoadedUrl());
        activity.mAdjacentLinks = links;
        // Once links are set, a sideways overscroll toward PREV loads prevHref.
        activity.onOverScrolledX(ExtendedWebView.ScrollDirection.PREV);
        assertEquals("https://haodoo.net/?M=hd&P=prev", shadowOf(activity.mRawWebView).getLastLoadedUrl());
        RecyclerView toc = activity.mTocRecyclerView;
        // Built by hand from one entry and the links, the list reads: exit, up, previous, current,
        // next, the entry indented by two spaces, and a blank row.
        toc.setAdapter(new ColTocAdapter(activity, List.of(entry), links));
        activity.mDrawerLayout.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("退出", "目錄", "上一頁：前篇", "這一頁：本篇", "下一頁：後篇", "  第一節", " "), TestApp.texts(toc));

        // Position 4 is the next-page row, so tapping it loads nextHref.
        TestApp.tap(toc, 4);
        assertEquals("https://haodoo.net/?M=hd&P=next", shadowOf(activity.mRawWebView).getLastLoadedUrl());
    }

    @Test
    public void recreatedPageKeepsItsReaderPosition() throws Exception {
        TestApp.settings("");
        ActivityController<ColActivity> controller = Robolectric.buildActivity(ColActivity.class,
                ColActivity.newIntent(TestApp.app(), PAGE, false, "[3,0.5]")).setup();
        controller.recreate();
        assertEquals("[3,0.5]", controller.get().getPositionString());
        assertEquals(PAGE, shadowOf(controller.get().mRawWebView).getLastLoadedUrl());
    }

    @Test
    public void booksOnThePageAreReadOrSaved() throws Exception {
        ColActivity activity = open("");
        BookInfo book = new Gson().fromJson(TestApp.BOOK, BookInfo.class);
        // The page's books are set directly, and HistoryTest.cache stores this book so reading
        // opens BookActivity without a download.
        activity.mDownloadableBooks = new BookInfo[]{book};
        HistoryTest.cache(book.id);

        shadowOf(activity).clickMenuItem(R.id.action_read);
        assertEquals(BookActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_save_updb);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Saving requests the book from DownloadManager; id A123 maps to the file path
        // PDB/A/123.updb.
        assertEquals("https://haodoo.net/PDB/A/123.updb", shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
    }
}
