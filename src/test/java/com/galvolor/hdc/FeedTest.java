/*
 * Robolectric tests of the catalog screens against a MockWebServer that serves small Atom feeds: a
 * first page with a search link, a next-page link and three entries, a second page, a subcatalog
 * and a startup document. Settings point the app at that server and hold one favourite. Tests open
 * catalogs from the home list and check rows, icons, links, paging and search, then walk the tab
 * UI through home, nested feeds, back and up navigation, search results and favourites. The
 * h1200dp qualifier runs every test on a tall screen.
 */
package com.galvolor.hdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FeedTest {
    /**
     * The column entry's thumbnail; its row still shows the ic_folder_shared resource, as
     * columnCatalogUsesTheAuthorIcon asserts.
     */
    static final String AUTHOR_ICON = "https://findicons.com/files/icons/93/milkanodised/128/folder_user_graphite.png";
    /**
     * Relative hrefs resolve against the catalog URL, so sub.xml becomes the server root plus
     * /haodoo/catalog/sub.xml, and &amp; decodes to &. The book entry shows its author and its
     * category label as extra texts.
     */
    static final String PAGE_1 = "<feed><title>好讀書庫</title>"
            + "<link rel=\"search\" href=\"/haodoo/catalog/search?q={searchTerms}\" type=\"application/atom+xml\"/>"
            + "<link rel=\"next\" href=\"page2.xml\" type=\"application/atom+xml\"/>"
            + "<entry><title>偵探推理</title><link href=\"sub.xml\" type=\"application/atom+xml\"/></entry>"
            + "<entry><title>書名</title><author><name>作者</name></author><category term=\"free\" label=\"小說\"/>"
            + "<link href=\"https://haodoo.net/?M=book&amp;P=A123\" type=\"text/html\"/></entry>"
            + "<entry><title>專欄作者</title>"
            + "<link rel=\"http://opds-spec.org/opds-cover-image-thumbnail\" href=\"" + AUTHOR_ICON + "\"/>"
            + "<link href=\"https://haodoo.net/?M=hd&amp;P=col\" type=\"text/html\"/></entry></feed>";
    static final String PAGE_2 = "<feed><title>好讀書庫</title><entry><title>第二頁</title>"
            + "<link href=\"https://haodoo.net/?M=book&amp;P=B1\" type=\"text/html\"/></entry></feed>";
    static final String SUB = "<feed><title>偵探推理</title><entry><title>子分類</title>"
            + "<link href=\"https://haodoo.net/?M=book&amp;P=C1\" type=\"text/html\"/></entry></feed>";

    private final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher runs on server threads while tests read this list, hence a copy-on-write
     * list.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    /** When set, holds the catalog pages back until it opens. */
    private volatile CountDownLatch gate;

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                paths.add(path);
                // Requests whose path holds &t=, such as the column catalog URL, wait on the
                // latch; the startup and other requests go straight through.
                if (gate != null && path.contains("&t=")) gate.await();
                // Any path ending in version gets the startup document, whose minVersionCode
                // element is what StartupFeedParser reads.
                if (path.endsWith("version")) return TestApp.xml("<startup><minVersionCode>107</minVersionCode></startup>");
                if (path.endsWith("page2.xml")) return TestApp.xml(PAGE_2);
                if (path.endsWith("sub.xml")) return TestApp.xml(SUB);
                // Every other path, the home catalogs and search results included, gets the first
                // page.
                return TestApp.xml(PAGE_1);
            }
        });
        server.start();
        // mTestServerUrl sends catalog requests to this server; the one favourite is what the tab
        // UI test looks for.
        TestApp.settings("\"mTestServerUrl\":\"" + TestApp.root(server) + "\","
                + "\"mFavorites\":[{\"text\":\"收藏的頁\",\"href\":\"https://haodoo.net/?M=hd&P=fav\"}]");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Starts the catalog of a home row, as the home list does. */
    private FeedActivity openFromHome(int row) throws Exception {
        // A new latch for each open holds the first page until after the empty-list check below.
        gate = new CountDownLatch(1);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Row 2 of the home list opens the book catalog and row 3 the column catalog, as the tests
        // below use them.
        TestApp.tap(main.findViewById(R.id.recyclerView), row);
        Intent intent = TestApp.nextStarted();
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
        RecyclerView list = feed.findViewById(R.id.recyclerView);
        // Once the held page is sent, it reaches the list only through the UI thread.
        gate.countDown();
        Thread.sleep(300);
        // 300 ms after the page is released the list is still empty because the main looper has
        // not run; waitFor then lets it reach 3 rows, one for each entry of the first page.
        assertEquals(0, list.getAdapter().getItemCount());
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 3);
        return feed;
    }

    private static int imageWidth(RecyclerView list, int position) {
        // Only rows whose image holds a bitmap can be measured this way; the resource icon row is
        // checked by resource id instead.
        ImageView image = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void bookCatalogShowsRowsOpensLinksAndLoadsTheNextPage() throws Exception {
        FeedActivity feed = openFromHome(2);
        RecyclerView list = feed.findViewById(R.id.recyclerView);
        assertEquals("好讀書庫", feed.getTitle().toString());
        // Three rows give five texts: the book row adds its author and its indented category.
        assertEquals(List.of("偵探推理", "書名", "作者", "  小說", "專欄作者"), TestApp.texts(list));
        assertEquals(60, imageWidth(list, 1));

        // The subcatalog row starts another FeedActivity with the resolved absolute URL, while the
        // book row's HTML link opens ColActivity with &amp; decoded to &.
        TestApp.tap(list, 0);
        assertEquals(TestApp.root(server) + "/haodoo/catalog/sub.xml", TestApp.nextStarted().getStringExtra(FeedActivity.URL_KEY));
        TestApp.tap(list, 1);
        Intent page = TestApp.nextStarted();
        assertEquals(ColActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://haodoo.net/?M=book&P=A123", page.getStringExtra("com.galvolor.hdc.col_activity.url"));

        long now = SystemClock.uptimeMillis();
        // Two upward drags from y 400 to y 100 reach the end of the list and ask for the next
        // page.
        for (int i = 0; i < 2; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        TestApp.waitFor(() -> list.getAdapter().getItemCount() >= 4);
        // After the extra wait and idle there are 4 rows and a single page2.xml request, so the
        // second drag did not fetch the page twice.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(1, paths.stream().filter(path -> path.endsWith("page2.xml")).count());
        assertTrue(TestApp.texts(list).contains("第二頁"));
    }

    @Test
    public void columnCatalogUsesTheAuthorIcon() throws Exception {
        FeedActivity feed = openFromHome(3);
        RecyclerView list = feed.findViewById(R.id.recyclerView);
        // The column catalog URL is built on the test server root with t=column.
        assertEquals(TestApp.root(server) + "/haodoo/catalog/index.php?p=hdc&t=column",
                feed.getIntent().getStringExtra(FeedActivity.URL_KEY));
        // The same book row is 64 pixels wide in the column catalog against 60 in the book
        // catalog.
        assertEquals(64, imageWidth(list, 1));
        ImageView icon = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_image);
        assertEquals(R.drawable.ic_folder_shared, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchStoresTheQueryAndOpensTheResults() throws Exception {
        FeedActivity feed = openFromHome(2);
        Toolbar toolbar = feed.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.search).isVisible());
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();

        // Submitting stores the query first in the search history and opens the results at
        // urlForSearch for that query.
        searchView.setQuery("書名", true);
        assertEquals("書名", AppData.getInstance().getBookSearches().get(0).get("text"));
        assertEquals(AppData.urlForSearch("書名"), TestApp.nextStarted().getStringExtra(FeedActivity.URL_KEY));
        AppData.getInstance().setF2J(true);
        searchView.setQuery("作者", true);
        // With F2J on, &jt=1 is added to the search URL.
        assertEquals(AppData.urlForSearch("作者") + "&jt=1", TestApp.nextStarted().getStringExtra(FeedActivity.URL_KEY));
    }

    @Test
    public void tabUiShowsHomeCatalogsNestedFeedsAndFavourites() throws Exception {
        // The tab UI flag is saved before MainActivity is built so the activity starts in tab
        // mode.
        AppData.getInstance().setUseTabUI(true);
        AppData.getInstance().save();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        View container = main.findViewById(R.id.container);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestApp.texts(container).contains("好讀書庫"));
        // action_to_jian toggles: the first press shows the home list in simplified characters,
        // the second brings traditional back.
        shadowOf(main).clickMenuItem(R.id.action_to_jian);
        TestApp.waitFor(() -> TestApp.texts(container).contains("最近阅读"));
        shadowOf(main).clickMenuItem(R.id.action_to_jian);
        TestApp.waitFor(() -> TestApp.texts(container).contains("最近閱讀"));
        // The new recent book appears only after the pause and resume cycle refreshes the home
        // list.
        AppData.getInstance().addRecentlyReadBook(new Gson().fromJson(TestApp.BOOK, BookInfo.class));
        controller.pause().resume();
        TestApp.waitFor(() -> TestApp.texts(container).contains("書名"));

        // The books tab shows the first page; tapping its first row opens the subcatalog in the
        // same container.
        tabs.setSelectedItemId(R.id.tab_books);
        TestApp.waitFor(() -> TestApp.texts(container).contains("偵探推理"));
        Fragment books = main.getSupportFragmentManager().findFragmentById(R.id.container);
        TestApp.tap(TestApp.find(books.getView(), RecyclerView.class), 0);
        TestApp.waitFor(() -> TestApp.texts(container).contains("子分類"));
        // Back returns to the parent feed without finishing the activity.
        main.onBackPressed();
        TestApp.waitFor(() -> TestApp.texts(container).contains("偵探推理"));
        assertFalse(main.isFinishing());
        books = main.getSupportFragmentManager().findFragmentById(R.id.container);
        TestApp.tap(TestApp.find(books.getView(), RecyclerView.class), 0);
        TestApp.waitFor(() -> TestApp.texts(container).contains("子分類"));
        // The up arrow also returns to the parent feed, and at the top level the up arrow is
        // hidden again.
        shadowOf(main).clickMenuItem(android.R.id.home);
        TestApp.waitFor(() -> TestApp.texts(container).contains("偵探推理"));
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        Toolbar bar = main.findViewById(androidx.appcompat.R.id.action_bar);
        // The search item is expanded through the toolbar menu before the query is submitted.
        bar.getMenu().performIdentifierAction(R.id.search, 0);
        ((SearchView) bar.getMenu().findItem(R.id.search).getActionView()).setQuery("書名", true);
        assertEquals("書名", AppData.getInstance().getBookSearches().get(0).get("text"));
        // The query fills {searchTerms} in the first page's search link, percent-encoded as UTF-8.
        TestApp.waitFor(() -> paths.contains("/haodoo/catalog/search?q=%E6%9B%B8%E5%90%8D"));
        FeedFragment results = (FeedFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Waits until the results fragment has a parsed feed title.
        TestApp.waitFor(() -> results.mFeed.title != null);

        // The mine tab lists the favourites and puts its own title in the bar.
        tabs.setSelectedItemId(R.id.tab_mine);
        TestApp.waitFor(() -> TestApp.texts(container).contains("收藏的頁"));
        assertEquals("最愛收藏", main.getTitle().toString());
    }
}
