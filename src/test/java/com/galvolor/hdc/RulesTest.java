/*
 * Calls parsers and helpers directly, without starting activities: AtomParser,
 * FeedAdapter.resolveUrl, AppData's searches, favourites and defaults, BookInfo's cache check, URL
 * repair and dates, the host checks, Main.addFontFace and ZhPuncString. setUp reloads settings
 * holding only the base fields before each test, so every test starts from the same AppData state.
 */
package com.galvolor.hdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the screens rest on: feeds, URLs, settings, the book cache, fonts and punctuation. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The AppData singleton that TestApp.settings loads and returns; app code reads the same
     * instance.
     */
    private AppData appData;

    @Before
    public void setUp() throws Exception {
        appData = TestApp.settings("");
    }

    @Test
    public void atomParserKeepsValidEntriesWithTheirLinks() throws Exception {
        // Three entries go in and one comes out: the entry titled [無] and the search engine entry
        // are not kept, and the search entry does not become the feed's searchLink. The kept
        // entry's category is the label of the free category, not the other one, and its thumbnail
        // link becomes thumbUrl instead of counting in links.
        String xml = "<feed><title>書庫</title><author><name>好讀</name></author>"
                + "<link rel=\"next\" href=\"p2.xml\" type=\"application/atom+xml\"/>"
                + "<entry><title>[無]</title><link href=\"a.xml\" type=\"application/atom+xml\"/></entry>"
                + "<entry><title>搜尋</title><link href=\"https://cse.google.com/cse?cx=YOUR_SEARCH_ENGINE_ID&amp;q=%E5%85%B8%E8%97%8F%E7%89%88\" type=\"text/html\"/></entry>"
                + "<entry><title>書</title><summary>簡介</summary><category term=\"other\" label=\"甲\"/><category term=\"free\" label=\"小說\"/>"
                + "<link rel=\"http://opds-spec.org/opds-cover-image-thumbnail\" href=\"t.jpg\"/>"
                + "<link href=\"b.html\" type=\"text/html\"/></entry></feed>";
        AtomParser.Feed feed = new AtomParser.Feed();
        new AtomParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), feed);
        assertEquals("書庫", feed.title);
        assertEquals("好讀", feed.author);
        assertEquals("p2.xml", feed.nextLink.href);
        assertNull(feed.searchLink);
        assertEquals(1, feed.entries.size());
        AtomParser.Entry entry = feed.entries.get(0);
        assertEquals("小說", entry.category);
        assertEquals("t.jpg", entry.thumbUrl);
        assertEquals(1, entry.links.size());
        assertEquals("text/html", entry.links.get(0).type);
    }

    @Test
    public void feedLinksResolveAgainstTheFeedUrl() throws Exception {
        // A path starting with a slash replaces the whole path and query, a relative name resolves
        // against the catalog folder, and an absolute URL is returned unchanged.
        URI base = new URI("http://127.0.0.1:8080/haodoo/catalog/index.php?p=hdc&t=bookshelf");
        assertEquals("http://127.0.0.1:8080/x.xml", FeedAdapter.resolveUrl(base, "/x.xml"));
        assertEquals("http://127.0.0.1:8080/haodoo/catalog/sub.xml", FeedAdapter.resolveUrl(base, "sub.xml"));
        assertEquals("https://haodoo.net/?M=book", FeedAdapter.resolveUrl(base, "https://haodoo.net/?M=book"));
    }

    @Test
    public void searchesStayUniqueNewestFirstAndFavouritesToggle() {
        // Adding 紅樓 again keeps two entries and puts it first with the new href u3.
        appData.addSearchString("紅樓", "u1");
        appData.addSearchString("水滸", "u2");
        appData.addSearchString("紅樓", "u3");
        assertEquals(2, appData.getBookSearches().size());
        assertEquals("u3", appData.getBookSearches().get(0).get("href"));

        // addFavorite toggles: a second call for the same URL removes the favourite, and the empty
        // list is saved at once.
        KtExtensionsKt.addFavorite(appData, "頁", "https://haodoo.net/1", "[1]");
        assertEquals("[1]", appData.getFavorites().get(0).get("position"));
        KtExtensionsKt.addFavorite(appData, "頁", "https://haodoo.net/1", "");
        assertTrue(appData.getFavorites().isEmpty());
        assertTrue(TestApp.saved().contains("\"mFavorites\": []"));
    }

    @Test
    public void settingsWithoutValuesFallBackToDefaults() throws Exception {
        // Zero or false values count as missing: font size 0 gives 20, min version 0 gives
        // VERSION_CODE, and easy read stays true. Once the file carries mVersionCode 107, a false
        // mEasyRead is kept.
        appData.restoreFromJsonFile(new InputStreamReader(new ByteArrayInputStream(
                "{\"mFontSize\":0,\"mEasyRead\":false,\"mMinVersionCode\":0}".getBytes("UTF-8"))));
        assertEquals(20, appData.getFontSize());
        assertEquals(AppData.VERSION_CODE, appData.getMinVersionCode());
        assertTrue(appData.isEasyRead());
        appData.restoreFromJsonFile(new InputStreamReader(new ByteArrayInputStream(
                "{\"mVersionCode\":107,\"mEasyRead\":false}".getBytes("UTF-8"))));
        assertFalse(appData.isEasyRead());
    }

    @Test
    public void booksCountAsCachedAbove256BytesAndOldUrlsAreRepaired() throws Exception {
        // Reading the book repairs its URL from the id: A123 gives folder A and file 123.epub. A
        // 256-byte file does not count as cached; 257 bytes does.
        BookInfo book = new Gson().fromJson("{\"id\":\"A123\",\"url\":\"http://old.example/A123.epub\"}", BookInfo.class);
        File file = new File(book.pathForBook(), "book.epub");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[256]);
        assertFalse(book.isBookInCache());
        assertEquals("https://haodoo.net/PDB/A/123.epub", book.url);
        Files.write(file.toPath(), new byte[257]);
        assertTrue(book.isBookInCache());

        // zhDate accepts spaces around the slashes and needs year, month and day; a date without
        // the day gives null.
        assertEquals("2010年3月5日版", BookInfo.zhDate("2010 / 3 / 5"));
        assertNull(BookInfo.zhDate("2010/3"));
    }

    @Test
    public void siteUrlsIncludeGoogleRedirectsToTheSite() {
        // A Google /url link counts as the site only when its q parameter points at the site; a
        // search query naming the site does not, nor does a /url link without q.
        assertTrue(UtilString.isHaodooUrl("https://www.haodoo.net/?M=book"));
        assertTrue(UtilString.isHaodooUrl("https://www.google.com/url?q=https://haodoo.net/?M=hd"));
        assertFalse(UtilString.isHaodooUrl("https://www.google.com/search?q=haodoo.net"));
        assertFalse(UtilString.isHaodooUrl("https://www.google.com/url?sa=t"));
        assertFalse(UtilString.isHaodooHost("https://haodoo.blog/x"));
    }

    @Test
    public void fontFacesFollowTheChineseSetting() throws Exception {
        // One-byte font files are enough; with the default font index the HTML comes back
        // unchanged, while Ming with mF2J puts the GB font before the Big5 one, after the
        // punctuation font, just before </style>.
        File fonts = new File(AppData.filesDir(), "fonts");
        fonts.mkdirs();
        Files.write(new File(fonts, "AR_MING_BIG5.ttf").toPath(), new byte[1]);
        Files.write(new File(fonts, "AR_MING_GB.ttf").toPath(), new byte[1]);
        String html = "<style>p{}</style>";
        assertEquals(html, Main.addFontFace(TestApp.app(), html));

        appData.setFontIndex(AppData.FONT_MING);
        appData.setF2J(true);
        String css = Main.addFontFace(TestApp.app(), html);
        assertTrue(css.endsWith("body {font-family: 'ZH-Punc-Font', 'AR PL SungtiL GB', 'AR PL Mingti2L Big5';}\n</style>"));
    }

    @Test
    public void punctuationTurnsVerticalAndBack() {
        // Brackets and the ellipsis become their vertical presentation forms, and
        // horizontalZhString maps them back.
        assertEquals("\ufe41書\ufe42\ufe19", ZhPuncString.verticalZhString("「書」…"));
        assertEquals("「書」…", ZhPuncString.horizontalZhString("\ufe41書\ufe42\ufe19"));
    }
}
