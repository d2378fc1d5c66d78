/*
 * Tests MainActivity: the home rows, the startup version check against a MockWebServer, the server
 * URL dialog, the simplified Chinese toggle, menu dialogs and links, cache clearing, and settings
 * export and import. JUnit builds a new instance for each test, so each gets its own server,
 * started before and shut down after the test. Tests that set mTestServerUrl make the app send its
 * requests to that server. Each test writes settings through TestApp.settings before starting the
 * activity and reads settings.json back to confirm what the app saved.
 */
package com.galvolor.hdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainActivityTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * setupActivity drives the activity through create, start and resume, so its list is built
     * before the test looks at it.
     */
    private MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startShowsHomeRowsWithTheRecentBook() throws Exception {
        TestApp.settings("\"mBooksRecentlyRead\":[" + TestApp.BOOK + "]");
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals("好讀之友", activity.getTitle().toString());
        // The first three texts come from the recent book row; texts with two leading spaces are
        // section header rows.
        assertEquals(List.of("書名", "作者", "2010年3月5日版", "  好讀網站", "好讀書庫", "好讀專欄",
                "  我的", "最近閱讀", "最愛收藏", "最近搜尋"), TestApp.texts(list));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.item_cloud).getVisibility());
        ImageView cover = list.getChildAt(0).findViewById(R.id.recent_image);
        assertEquals(60, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void startupFeedAboveThisVersionBlocksTheApp() throws Exception {
        // Points the app's requests at the mock server; two responses are queued, one for each
        // start.
        TestApp.settings("\"mTestServerUrl\":\"" + TestApp.root(server) + "\"");
        // The first start gets 107 and only stores it without showing a dialog; the second start
        // gets 108, which shows a blocking dialog whose positive button finishes the activity.
        server.enqueue(TestApp.xml("<startup><minVersionCode>107</minVersionCode></startup>"));
        server.enqueue(TestApp.xml("<startup><minVersionCode>108</minVersionCode></startup>"));

        start();
        // The request is sent off the main thread, so takeRequest waits up to five seconds for it.
        assertEquals("/haodoo/catalog/index.php?p=hdc&version", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // The saved file has a space after each colon, so matched strings include it; waitFor
        // idles the looper until the save has happened.
        TestApp.waitFor(() -> TestApp.saved().contains("\"mMinVersionCode\": 107"));
        assertNull(ShadowDialog.getLatestDialog());

        MainActivity activity = start();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(108, AppData.getInstance().getMinVersionCode());
        TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverUrlDialogPointsTheAppAtAnotherServer() throws Exception {
        TestApp.settings("");
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_set_server);
        AlertDialog dialog = TestApp.dialog();
        TestApp.find(dialog.getWindow().getDecorView(), EditText.class)
                .setText(TestApp.root(server).substring("http://".length()));
        TestApp.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestApp.saved().contains(TestApp.root(server)));

        activity = start();
        // After the restart, both the version request and the bookshelf feed opened by row 2 go to
        // the new server.
        assertEquals("/haodoo/catalog/index.php?p=hdc&version", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        TestApp.tap(activity.findViewById(R.id.recyclerView), 2);
        assertEquals(TestApp.root(server) + "/haodoo/catalog/index.php?p=hdc&t=bookshelf",
                TestApp.nextStarted().getStringExtra(FeedActivity.URL_KEY));
    }

    @Test
    public void simplifiedChineseSettingConvertsTheHomeScreen() throws Exception {
        TestApp.settings("");
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        // The menu item toggles: the first click converts the home screen and title to simplified
        // characters and saves mF2J true; the conversion finishes later, hence waitFor; the second
        // click converts back.
        shadowOf(activity).clickMenuItem(R.id.action_to_jian);
        TestApp.waitFor(() -> TestApp.texts(list).contains("最近阅读"));
        assertEquals("好读之友", activity.getTitle().toString());
        assertTrue(TestApp.texts(list).contains("  好读网站"));
        assertTrue(TestApp.saved().contains("\"mF2J\": true"));

        shadowOf(activity).clickMenuItem(R.id.action_to_jian);
        TestApp.waitFor(() -> TestApp.texts(list).contains("最近閱讀"));
        assertEquals("好讀之友", activity.getTitle().toString());
    }

    @Test
    public void mainMenuShowsInformationAndPages() throws Exception {
        TestApp.settings("");
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // Each menu item opens a dialog, and the test reads the latest dialog's message text.
        assertTrue(TestApp.message(TestApp.dialog()).contains("版本 1.0.7 (1)"));
        shadowOf(activity).clickMenuItem(R.id.action_disclaimer);
        assertTrue(TestApp.message(TestApp.dialog()).contains("好讀網站是獨立運作的第三方網站"));
        shadowOf(activity).clickMenuItem(R.id.action_contact_hd);
        assertTrue(TestApp.message(TestApp.dialog()).contains("support@haodoo.net"));
        shadowOf(activity).clickMenuItem(R.id.action_contact_us);
        assertTrue(TestApp.message(TestApp.dialog()).contains("support@hdc-maker.example"));

        shadowOf(activity).clickMenuItem(R.id.action_hd_status);
        // Link items start a view intent whose data is the page URL; the donate link depends on
        // mF2J, ZT by default and ZS once setF2J(true) has been called.
        assertEquals(Uri.parse(MainActivity.HD_STATUS_URL), TestApp.nextStarted().getData());
        shadowOf(activity).clickMenuItem(R.id.action_donate);
        assertEquals(Uri.parse(MainActivity.SPONSOR_URL_ZT), TestApp.nextStarted().getData());
        // Set straight on AppData, without the menu and without a restart, to show the donate item
        // reads the setting on each click.
        AppData.getInstance().setF2J(true);
        shadowOf(activity).clickMenuItem(R.id.action_donate);
        assertEquals(Uri.parse(MainActivity.SPONSOR_URL_ZS), TestApp.nextStarted().getData());

        shadowOf(activity).clickMenuItem(R.id.action_credits);
        Intent credits = TestApp.nextStarted();
        assertEquals(SimpleWebActivity.class.getName(), credits.getComponent().getClassName());
        // The credits page is built from the started intent to check its WebView loads
        // CREDITS_URL.
        Activity page = Robolectric.buildActivity(SimpleWebActivity.class, credits).setup().get();
        WebView webView = TestApp.find(page.findViewById(android.R.id.content), WebView.class);
        assertEquals(MainActivity.CREDITS_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void clearCacheDeletesTheRecentBooksFiles() throws Exception {
        TestApp.settings("\"mBooksRecentlyRead\":[" + TestApp.BOOK + "]");
        // The recent book's cache file is made like HistoryTest.cache; confirming the dialog must
        // remove the whole A123 folder.
        File book = new File(AppData.filesDir(), "cache/A123/book.epub");
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), new byte[300]);
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_clear_cache);
        TestApp.click(TestApp.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(book.getParentFile().exists());
    }

    @Test
    public void settingsAreExportedImportedAndTheTabSwitchSaved() throws Exception {
        TestApp.settings("\"mFontSize\":24");
        MainActivity activity = start();
        // The same file serves as export target and import source.
        File file = new File(AppData.filesDir(), "hdc.json");

        shadowOf(activity).clickMenuItem(R.id.action_export_settings);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // receiveResult stands in for the document picker by returning the chosen file's Uri to
        // the activity.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\"mFontSize\": 24"));

        // New values overwrite the exported file; importing must apply the font size and save
        // mF2J.
        Files.write(file.toPath(), "{\"mFontSize\":30,\"mF2J\":true}".getBytes("UTF-8"));
        shadowOf(activity).clickMenuItem(R.id.action_import_settings);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(30, AppData.getInstance().getFontSize());
        assertTrue(TestApp.saved().contains("\"mF2J\": true"));

        // The tab switch is written to settings.json at once.
        shadowOf(activity).clickMenuItem(R.id.action_use_tab_ui);
        assertTrue(TestApp.saved().contains("\"mUseTabUI\": true"));
    }
}
