package com.galvolor.hdc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Shared set-up: the settings file the app loads, Picasso's provider (Robolectric starts no
 * content provider) and waiting for work that the app hands to OkHttp's threads.
 */
final class TestApp {
    static final String BOOK = "{\"id\":\"A123\",\"title\":\"書名\",\"author\":\"作者\","
            + "\"url\":\"https://haodoo.net/PDB/A/123.epub\",\"lastDate\":\"2010/3/5\"}";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes settings.json with the given fields beside the defaults and loads it. */
    static AppData settings(String fields) throws IOException {
        Robolectric.setupContentProvider(PicassoProvider.class);
        File file = new File(app().getFilesDir(), "settings.json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"mVersionCode\":107,\"mScreenOrientation\":1"
                    + (fields.isEmpty() ? "" : "," + fields) + "}");
        }
        AppData appData = AppData.getInstance();
        appData.setBookInfo(null);
        appData.loadAppData(app());
        return appData;
    }

    static String saved() throws IOException {
        return new String(java.nio.file.Files.readAllBytes(
                new File(app().getFilesDir(), "settings.json").toPath()), "UTF-8");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
}
