/*
 * Helpers the Robolectric tests call in place of user actions and checks. settings writes
 * settings.json and reloads it into the AppData singleton, and saved reads back what the app last
 * wrote. tap and click idle the main looper around a click so posted work runs, and texts and find
 * walk a view tree depth first. AppData and the files dir outlive a single screen, so a test calls
 * settings before starting the screens it checks.
 */
package com.galvolor.hdc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared set-up: the settings file the app loads, Picasso's provider (Robolectric starts no
 * content provider) and waiting for work that the app hands to OkHttp's threads.
 */
final class TestApp {
    /**
     * The id A123 names the book's cache folder, and lastDate 2010/3/5 is shown as 2010年3月5日版.
     */
    static final String BOOK = "{\"id\":\"A123\",\"title\":\"書名\",\"author\":\"作者\","
            + "\"url\":\"https://haodoo.net/PDB/A/123.epub\",\"lastDate\":\"2010/3/5\"}";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes settings.json with the given fields beside the defaults and loads it. */
    static AppData settings(String fields) throws IOException {
        // Done on every call, ahead of any activity that loads images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        File file = new File(app().getFilesDir(), "settings.json");
        try (FileWriter writer = new FileWriter(file)) {
            // The base fields are always written; with mVersionCode 107 stored values such as a
            // false mEasyRead are kept, as RulesTest shows. Empty fields add nothing, so no stray
            // comma is written.
            writer.write("{\"mVersionCode\":107,\"mScreenOrientation\":1"
                    + (fields.isEmpty() ? "" : "," + fields) + "}");
        }
        AppData appData = AppData.getInstance();
        // Cleared before loading so a book opened in an earlier test is not the current book in
        // the next.
        appData.setBookInfo(null);
        appData.loadAppData(app());
        return appData;
    }

    /**
     * The app writes the file with a space after each colon, so tests match text such as "mF2J":
     * true.
     */
    static String saved() {
        try {
            return new String(Files.readAllBytes(new File(app().getFilesDir(), "settings.json").toPath()), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms sleep give about ten seconds; idling before each check runs
        // main-thread work posted by background threads.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The server's root URL without the trailing slash, as the "Server URL:" dialog stores it. */
    static String root(MockWebServer server) {
        String url = server.url("").toString();
        return url.substring(0, url.length() - 1);
    }

    static MockResponse xml(String body) {
        return new MockResponse().setHeader("Content-Type", "application/atom+xml").setBody(body);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void click(AlertDialog dialog, int which) {
        // Idling afterwards runs what the button handler posted to the main looper.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that the view shows, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown, non-empty TextViews count, so hidden and blank views leave no entry.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Depth first, the view itself included; returns the first match or null when none matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tap(RecyclerView list, int position) {
        // Idling first lets the list lay out its rows; a row without a view holder would throw
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
