/*
 * Exercises the three history screens reached from the home list: recent searches, favourites and
 * recently read books. Each test writes settings JSON through TestApp.settings, opens a screen by
 * tapping its home row or by starting it directly, then checks the shown texts, the started
 * intents, the saved settings and the book cache folders on disk. The helpers cache,
 * touchCallback, row and tick create cache files and drive the list's ItemTouchHelper callback and
 * row checkboxes without touch events. All tests share the AppData singleton and the files dir, so
 * each one rewrites settings before opening a screen.
 */
package com.galvolor.hdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tall screen qualifier gives every row used here a laid-out view holder, since
 * findViewHolderForAdapterPosition returns null for rows not laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HistoryTest {
    /**
     * Used both as the favourite's href and as the key in mFavoriteTypes, so the type lookup for
     * that favourite finds "book".
     */
    static final String FAVOURITE = "https://haodoo.net/?M=hd&P=fav";
    /**
     * A second recent book with a different id (B456) from TestApp.BOOK (A123), so cache clearing
     * can be checked per book.
     */
    static final String OTHER_BOOK = "{\"id\":\"B456\",\"title\":\"另一本\",\"author\":\"某人\","
            + "\"url\":\"https://haodoo.net/PDB/B/456.epub\"}";

    /** Opens a history list from its home row, as the home list does. */
    private static <T extends android.app.Activity> T openFromHome(int row, Class<T> type) {
        // Row positions are adapter positions in the home list: these tests use 5 for recent
        // reads, 6 for favourites and 7 for searches.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TestApp.tap(main.findViewById(R.id.recyclerView), row);
        // Robolectric only records the started intent, so the target class is checked and the
        // activity is then built from that same intent to keep its extras.
        Intent intent = TestApp.nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Writes a 300-byte book.epub, above the 256 bytes that RulesTest shows isBookInCache needs,
     * and returns the id's folder so tests can check that clearing removed it.
     */
    static File cache(String id) throws Exception {
        File book = new File(AppData.filesDir(), "cache/" + id + "/book.epub");
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), new byte[300]);
        return book.getParentFile();
    }

    /**
     * ItemTouchHelper attaches itself as an item decoration; its callback sits in the private
     * mCallback field, read by reflection so tests can call onMove and onSwiped directly.
     */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no ItemTouchHelper attached");
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Clicks the row's checkbox; the tests first enter selection mode with action_clear_cache.
     */
    private static void tick(RecyclerView list, int position) {
        row(list, position).itemView.findViewById(R.id.item_checkbox).performClick();
    }

    @Test
    public void recentSearchesRerunTheSearch() throws Exception {
        // The stored search keeps the href built by AppData.urlForSearch; tapping the row must
        // start FeedActivity with that same URL.
        TestApp.settings("\"mBookSearches\":[{\"text\":\"紅樓夢\",\"href\":\"" + AppData.urlForSearch("紅樓夢")
                + "\",\"mime\":\"application/atom+xml\"}]");
        TableActivity table = openFromHome(7, TableActivity.class);
        RecyclerView list = table.findViewById(R.id.recyclerView);
        assertEquals(List.of("紅樓夢"), TestApp.texts(list));
        Toolbar toolbar = table.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.search).isVisible());

        TestApp.tap(list, 0);
        assertEquals(AppData.urlForSearch("紅樓夢"), TestApp.nextStarted().getStringExtra(FeedActivity.URL_KEY));
    }

    @Test
    public void favouritesShowTheirTypeAndReopenAtTheSavedPosition() throws Exception {
        // The favourite's text holds a separator that splits it into the two texts 頁名 and 副題; the
        // stored position string "[3,4]" must come back unchanged as the progress extra.
        TestApp.settings("\"mFavorites\":[{\"text\":\"頁名\u2409副題\",\"href\":\"" + FAVOURITE + "\",\"position\":\"[3,4]\"}],"
                + "\"mFavoriteTypes\":{\"" + FAVOURITE + "\":\"book\"}");
        TableActivity table = openFromHome(6, TableActivity.class);
        RecyclerView list = table.findViewById(R.id.recyclerView);
        assertEquals(List.of("頁名", "副題"), TestApp.texts(list));
        ImageView icon = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_image);
        // The icon follows mFavoriteTypes: the type "book" for this href gives ic_web_book.
        assertEquals(R.drawable.ic_web_book, shadowOf(icon.getDrawable()).getCreatedFromResId());

        TestApp.tap(list, 0);
        Intent page = TestApp.nextStarted();
        assertEquals(FAVOURITE, page.getStringExtra("com.galvolor.hdc.col_activity.url"));
        assertEquals("[3,4]", page.getStringExtra("com.galvolor.hdc.col_activity.progress"));
    }

    @Test
    public void recentReadsOpenBooksAndClearTheChosenCaches() throws Exception {
        // Only A123 has a lastDate, so it alone shows the third text 2010年3月5日版.
        TestApp.settings("\"mBooksRecentlyRead\":[" + TestApp.BOOK + "," + OTHER_BOOK + "]");
        File first = cache("A123");
        BookHistoryActivity history = openFromHome(5, BookHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        assertEquals(List.of("書名", "作者", "2010年3月5日版", "另一本", "某人"), TestApp.texts(list));
        // B456 has no cache file yet, and its cloud marker is visible.
        View cloud = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_cloud);
        assertEquals(View.VISIBLE, cloud.getVisibility());

        TestApp.tap(list, 0);
        assertEquals(BookActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
        // assertSame checks that the opened book is the very object from the recent list, not a
        // copy.
        assertSame(AppData.getInstance().getBooksRecentlyRead().get(0), AppData.getInstance().getBookInfo());

        // B456 is cached only now; entering selection mode, ticking row 1 (B456) and pressing go
        // deletes B456's folder while A123's stays.
        File second = cache("B456");
        shadowOf(history).clickMenuItem(R.id.action_clear_cache);
        TestApp.tap(list, 1);
        shadowOf(history).clickMenuItem(R.id.action_go);
        assertTrue(first.exists());
        assertFalse(second.exists());
    }

    @Test
    public void dragReordersAndSwipeDeletesAndSaves() throws Exception {
        TestApp.settings("\"mFavorites\":[{\"text\":\"甲\",\"href\":\"https://haodoo.net/1\"},"
                + "{\"text\":\"乙\",\"href\":\"https://haodoo.net/2\"}],"
                + "\"mBooksRecentlyRead\":[" + TestApp.BOOK + "," + OTHER_BOOK + "]");
        TableActivity table = openFromHome(6, TableActivity.class);
        RecyclerView list = table.findViewById(R.id.recyclerView);
        // Idling lets the list lay out its rows before the callback and view holders are used.
        shadowOf(Looper.getMainLooper()).idle();
        // Moving row 0 onto row 1 swaps the two favourites in AppData and saves at once: the saved
        // JSON lists 乙 before 甲.
        touchCallback(list).onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        assertEquals("乙", AppData.getInstance().getFavorites().get(0).get("text"));
        assertTrue(TestApp.saved().indexOf("乙") < TestApp.saved().indexOf("甲"));

        File book = cache("A123");
        File other = cache("B456");
        BookHistoryActivity history = Robolectric.setupActivity(BookHistoryActivity.class);
        RecyclerView books = history.findViewById(R.id.recyclerView);
        shadowOf(history).clickMenuItem(R.id.action_clear_cache);
        shadowOf(Looper.getMainLooper()).idle();
        // A123 at position 0 is ticked and then moved to position 1, so the swipe at position 0
        // hits B456: its folder goes, the list drops to one row and settings no longer hold B456.
        // The tick follows A123 to its new position, so go then deletes A123's folder.
        tick(books, 0);
        touchCallback(books).onMove(books, row(books, 0), row(books, 1));
        touchCallback(books).onSwiped(row(books, 0), ItemTouchHelper.START);
        assertFalse(other.exists());
        assertEquals(1, books.getAdapter().getItemCount());
        assertFalse(TestApp.saved().contains("B456"));
        shadowOf(history).clickMenuItem(R.id.action_go);
        assertFalse(book.exists());

        // Second round in reverse order: the move comes first, so ticking position 0 selects B456
        // and go deletes only its folder. Selection mode is then entered again, and select all
        // with go removes A123's folder too.
        TestApp.settings("\"mBooksRecentlyRead\":[" + TestApp.BOOK + "," + OTHER_BOOK + "]");
        book = cache("A123");
        other = cache("B456");
        history = Robolectric.setupActivity(BookHistoryActivity.class);
        books = history.findViewById(R.id.recyclerView);
        shadowOf(history).clickMenuItem(R.id.action_clear_cache);
        shadowOf(Looper.getMainLooper()).idle();
        touchCallback(books).onMove(books, row(books, 0), row(books, 1));
        tick(books, 0);
        shadowOf(history).clickMenuItem(R.id.action_go);
        assertFalse(other.exists());
        assertTrue(book.exists());
        shadowOf(history).clickMenuItem(R.id.action_clear_cache);
        shadowOf(history).clickMenuItem(R.id.action_select_all);
        shadowOf(history).clickMenuItem(R.id.action_go);
        assertFalse(book.exists());
    }
}
