/*
 * Robolectric tests of the book flow: downloading an EPUB from a MockWebServer, unpacking and
 * caching it, opening it in BookActivity, moving between chapters, and changing reader settings
 * and fonts. The dispatcher serves a generated three-chapter EPUB, a tiny cover, a path that drops
 * the connection, and an HTML page for every other path. Each test parses a fresh book from
 * TestApp.BOOK with its cover pointed at the server, and cache() and read() recreate a finished
 * download so the reader tests skip the network. Results are read from the raw WebView's last
 * loaded URL and from text in the saved settings.
 */
package com.galvolor.hdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookTest {
    /**
     * JUnit makes a new instance for each test, so each test starts and shuts down its own server.
     */
    private final MockWebServer server = new MockWebServer();
    private BookInfo book;

    /**
     * Builds a minimal EPUB in memory: a title and three sections stored as ch1.html to ch3.html,
     * whose section titles later show up as the table of contents and as the reader's subtitle.
     */
    static byte[] epub() throws Exception {
        Book epub = new Book();
        epub.getMetadata().addTitle("書名");
        for (int i = 1; i <= 3; i++) {
            String html = "<html><head><title>" + i + "</title></head><body><p>第" + i + "章</p></body></html>";
            epub.addSection("第" + i + "章", new Resource(html.getBytes("UTF-8"), "ch" + i + ".html"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new EpubWriter().write(epub, out);
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        // Built once, before the dispatcher is set, so every request for /book.epub returns the
        // same bytes.
        byte[] epub = epub();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/book.epub")) {
                    return new MockResponse().setHeader("Content-Type", "application/epub+zip").setBody(new Buffer().write(epub));
                }
                // The server reads the request and then closes the connection, so a download from
                // /lost.jpg fails with no response.
                if (request.getPath().equals("/lost.jpg")) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                if (request.getPath().equals("/cover.jpg")) {
                    // The body is three bytes, not a real image; the download test checks only
                    // that the saved cover is 3 bytes long.
                    return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(new byte[]{1, 2, 3}));
                }
                // Any other path, /bad.epub included, gets an HTML page that the book download has
                // to reject.
                return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html>not a book</html>");
            }
        });
        server.start();
        TestApp.settings("\"mBooksRecentlyRead\":[" + TestApp.BOOK + "]");
        book = new Gson().fromJson(TestApp.BOOK, BookInfo.class);
        // Points the cover at this server's /cover.jpg so cover downloads reach the dispatcher
        // above.
        book.coverUrl = TestApp.root(server) + "/cover.jpg";
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Puts the book in the cache as a download leaves it. */
    private void cache() throws Exception {
        // For TestApp.BOOK this folder ends in cache/A123, as the chapter path asserted in
        // readerShowsChaptersAndItsTableOfContents shows.
        File dir = book.pathForBook();
        new File(dir, "epub").mkdirs();
        // Both the packed book.epub and the unpacked epub tree are written, the same layout the
        // download test checks, so the reader finds the chapter files without any request.
        Files.write(new File(dir, "book.epub").toPath(), epub());
        UtilFile.unzip(new ByteArrayInputStream(epub()), new File(dir, "epub"));
    }

    /** Puts the book in the cache and opens it as the app does. */
    private BookActivity read() throws Exception {
        cache();
        // readBook only starts BookActivity by intent; the activity is then built from that same
        // intent so it gets the extras the app passes.
        book.readBook(TestApp.app());
        Intent intent = TestApp.nextStarted();
        return Robolectric.buildActivity(BookActivity.class, intent).setup().get();
    }

    private static String loaded(BookActivity activity) {
        // The chapter on screen is judged by the URL Robolectric recorded as last loaded into the
        // raw WebView.
        return shadowOf(activity.mRawWebView).getLastLoadedUrl();
    }

    @Test
    public void downloadUnzipsSavesTheCoverAndOpensTheReader() throws Exception {
        BookHistoryActivity activity = Robolectric.setupActivity(BookHistoryActivity.class);
        // The download runs off the main thread, so waitFor polls until the reader's launch
        // appears.
        book.loadBookFromUrl(activity, TestApp.root(server) + "/book.epub", null, null);
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        assertEquals(BookActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());
        // Above 256 bytes shows a real EPUB was saved, the chapter file shows it was unpacked, and
        // 3 matches the three cover bytes.
        assertTrue(new File(book.pathForBook(), "book.epub").length() > 256);
        assertTrue(new File(book.pathForBook(), "epub/OEBPS/ch2.html").exists());
        assertEquals(3, book.pathForCover().length());
        assertEquals(book, AppData.getInstance().getBooksRecentlyRead().get(0));
        // The third argument is the /lost.jpg URL, whose connection drops; the reader still opens,
        // so a failed cover does not stop the book.
        book.loadBookFromUrl(activity, TestApp.root(server) + "/book.epub", TestApp.root(server) + "/lost.jpg", null);
        TestApp.waitFor(() -> shadowOf(TestApp.app()).peekNextStartedActivity() != null);
        assertEquals(BookActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());

        // A second book with its own id, so its cache folder is separate from the first book's.
        BookInfo other = new Gson().fromJson("{\"id\":\"Z9\",\"title\":\"壞\",\"url\":\"x\"}", BookInfo.class);
        // /bad.epub answers with HTML; the test expects an error dialog and no book.epub left in
        // that book's folder.
        other.loadBookFromUrl(activity, TestApp.root(server) + "/bad.epub", null, null);
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(other.pathForBook(), "book.epub").exists());
    }

    @Test
    public void changedBookAsksToUpdateAndAnUnchangedOneResumes() throws Exception {
        BookHistoryActivity activity = Robolectric.setupActivity(BookHistoryActivity.class);
        // With lastDate set, loadBookCheckUpdate asks through a dialog, and the negative button
        // declines the update but still opens the reader.
        book.lastDate = "2011/1/1";
        book.loadBookCheckUpdate(activity, null);
        TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(BookActivity.class.getName(), TestApp.nextStarted().getComponent().getClassName());

        // Adds curOrdinal, position and coverUrl to the stored entry by replacing the closing
        // brace of the book JSON.
        TestApp.settings("\"mBooksRecentlyRead\":[" + TestApp.BOOK.replace("}",
                ",\"curOrdinal\":1,\"position\":\"[7,0.25]\",\"coverUrl\":\"" + book.coverUrl + "\"}") + "]");
        cache();
        // A fresh BookInfo without those fields is opened, yet the reader loads ch2.html:
        // curOrdinal 1 counts from zero, so it names the second chapter, and the stored position
        // and cover stay in the saved settings.
        new Gson().fromJson(TestApp.BOOK, BookInfo.class).loadBookCheckUpdate(activity, null);
        BookActivity reader = Robolectric.buildActivity(BookActivity.class, TestApp.nextStarted()).setup().get();
        assertTrue(loaded(reader).endsWith("/ch2.html"));
        assertTrue(TestApp.saved().contains("\"position\": \"[7,0.25]\""));
        assertTrue(TestApp.saved().contains("/cover.jpg"));
    }

    @Test
    public void readerShowsChaptersAndItsTableOfContents() throws Exception {
        BookActivity activity = read();
        // The first chapter comes from the unpacked cache path; the title is the EPUB's metadata
        // title and the subtitle is the first section's title.
        assertTrue(loaded(activity).endsWith("/cache/A123/epub/OEBPS/ch1.html"));
        assertEquals("書名", activity.getTitle().toString());
        assertEquals("第1章", activity.getSupportActionBar().getSubtitle().toString());
        RecyclerView toc = activity.findViewById(R.id.toc_recyclerView);
        // Opened without animation, then the main looper is idled so the drawer's list is laid out
        // before its texts are read.
        activity.mDrawerLayout.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("退出", "第1章", " ", "第2章", "第3章"), TestApp.texts(toc));
        // Position 1 is the current chapter, which gets the light gray background.
        View current = toc.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(Color.LTGRAY, ((ColorDrawable) current.getBackground()).getColor());

        // Adapter position 2 loads ch2.html and moves the subtitle to the second chapter.
        TestApp.tap(toc, 2);
        assertTrue(loaded(activity).endsWith("/ch2.html"));
        assertEquals("第2章", activity.getSupportActionBar().getSubtitle().toString());

        ExtendedWebView page = activity.findViewById(R.id.ripeWebView);
        long now = SystemClock.uptimeMillis();
        // A drag from y 400 up to y 300, then an overscroll with clampedY true, arms the
        // next-chapter hint.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        page.onOverScrolled(0, 0, false, true);
        assertEquals("鬆手就會跳到下一章", ((TextView) activity.findViewById(R.id.hintLabel)).getText().toString());
        // Lifting the finger after the armed hint loads the next chapter, ch3.html, so curOrdinal
        // becomes 2, counting from zero.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 300, 0));
        assertTrue(loaded(activity).endsWith("/ch3.html"));
        assertEquals(2, book.curOrdinal);
    }

    @Test
    public void readerSettingsChangeAndAreSaved() throws Exception {
        BookActivity activity = read();
        // Each menu action is checked both on screen and in the saved settings text; night mode
        // also turns the table of contents black.
        shadowOf(activity).clickMenuItem(R.id.action_night_mode);
        assertTrue(TestApp.saved().contains("\"mNightMode\": true"));
        RecyclerView toc = activity.findViewById(R.id.toc_recyclerView);
        assertEquals(Color.BLACK, ((ColorDrawable) toc.getBackground()).getColor());
        shadowOf(activity).clickMenuItem(R.id.action_vlayout);
        assertTrue(activity.mRipeWebView.isLayoutVertical);
        assertTrue(TestApp.saved().contains("\"mLayoutVertical\": true"));
        // One press of the font size action leaves 21 in the saved settings.
        shadowOf(activity).clickMenuItem(R.id.action_inc_font_size);
        assertTrue(TestApp.saved().contains("\"mFontSize\": 21"));
        // Switching to simplified Chinese also converts the book title shown in the bar.
        shadowOf(activity).clickMenuItem(R.id.action_to_jian);
        assertEquals("书名", activity.getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.action_screen_orientation);
        // List item 2 of the orientation dialog requests landscape, saved as 0, the value of
        // ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.
        TestApp.dialog().getListView().performItemClick(null, 2, 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(TestApp.saved().contains("\"mScreenOrientation\": 0"));
    }

    @Test
    public void fontsAreChosenDownloadedAndDeleted() throws Exception {
        // Starting from index 1 makes the change to item 0 visible in the saved settings.
        AppData.getInstance().setFontIndex(1);
        BookActivity activity = read();
        shadowOf(activity).clickMenuItem(R.id.action_select_font);
        TestApp.dialog().getListView().performItemClick(null, 0, 0);
        assertTrue(TestApp.saved().contains("\"mFontIndex\": 0"));

        shadowOf(activity).clickMenuItem(R.id.action_select_font);
        // Item 2 is a font not on disk, so the app asks before downloading it.
        TestApp.dialog().getListView().performItemClick(null, 2, 2);
        assertEquals("下載字體?", TestApp.message(TestApp.dialog()));
        TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog progress = TestApp.dialog();
        assertEquals("取消", ((TextView) progress.findViewById(R.id.cancel_button)).getText().toString());
        // This download ends in an error toast; the test then expects the progress dialog closed
        // and font index 0 unchanged.
        TestApp.waitFor(() -> "有錯誤".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        assertEquals(0, AppData.getInstance().getFontIndex());

        // A ten-byte file at the font path, with index 2 chosen, so deleting fonts must remove the
        // whole fonts folder and reset the index to 0.
        File font = new File(AppData.filesDir(), "fonts/AR_KAI_BIG5.ttf");
        Files.write(font.toPath(), new byte[10]);
        AppData.getInstance().setFontIndex(2);
        shadowOf(activity).clickMenuItem(R.id.action_delete_fonts);
        TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(font.getParentFile().exists());
        assertEquals(0, AppData.getInstance().getFontIndex());
    }
}
