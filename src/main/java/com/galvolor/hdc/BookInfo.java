package com.galvolor.hdc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class BookInfo {
    /**
     * Returned by tocIndexFromOrdinal and indexInArray when nothing matches, and accepted by
     * getTocText as "no entry".
     */
    public final static int NOT_FOUND = -1;

    public String id;
    public String title;
    public String author;
    public String url;
    public String coverUrl;
    public String infoUrl;
    /**
     * repairUrl rebuilds any url that does not start with this prefix.
     */
    private static final String HD_BOOK_URL_PREFIX = "https://haodoo.net/PDB/";
    private static final String EPUB_FILE = "/book.epub";
    private static final String EPUB_DIR = "/epub";
    private static final String COVER_FILENAME = "/cover.jpg";
    private static final String TOC_JSON_FILE = "/toc.json";

    public String firstDate;
    public String lastDate;
    public int curOrdinal;  // current ordinal from spine entry
    public String position;
    /**
     * Being transient keeps the parsed book out of serialized state; getBookEpub rebuilds it when
     * it is needed.
     */
    private transient Book mBookEpub;

    /**
     * Splits on slashes with optional whitespace around them, so "2015 / 3 / 7" gives
     * "2015年3月7日版"; any count of parts other than three gives null.
     */
    public static String zhDate(String s) {
        List<String> dateItems = Arrays.asList(s.split("\\s*/\\s*"));
        if (dateItems.size() == 3) {
            return dateItems.get(0) + "年" + dateItems.get(1) + "月"
                    + dateItems.get(2) + "日版";

        }
        return null;
    }

    /**
     * Parses book.epub only once; on failure the error is logged, null is returned and the field
     * stays null, so the next call tries again.
     */
    public Book getBookEpub() {
        if (mBookEpub == null) {
            EpubReader reader = new EpubReader();
            try (FileInputStream epub = new FileInputStream(pathForBook() + EPUB_FILE)) {
                mBookEpub = reader.readEpub(epub);
            } catch (Exception e) {
                AppData.elog(e);
            }
        }
        return mBookEpub;
    }

    /**
     * The book must parse and tocIndex must lie within the top-level entries, since neither is
     * checked; the result is the spine position of that entry's resource.
     */
    public int ordinalFromTocIndex(int tocIndex) {
        Book bookEpub = getBookEpub();
        String htmlId = bookEpub.getTableOfContents().getTocReferences().get(tocIndex).getResourceId();
        Spine spine = bookEpub.getSpine();
        return spine.findFirstResourceById(htmlId);
    }

    /**
     * Finds the spine item's resource id, then the first top-level TOC entry pointing at it; the
     * check at the loop head stops the scan one step after a match. A spine item with no top-level
     * entry, such as a nested sub-chapter, gives NOT_FOUND.
     */
    public int tocIndexFromOrdinal(int ordinal) {
        Book bookEpub = getBookEpub();
        Spine spine = bookEpub.getSpine();
        SpineReference spineReference = spine.getSpineReferences().get(ordinal);
        String resourceId = spineReference.getResourceId();
        List<TOCReference> tocReferences = bookEpub.getTableOfContents().getTocReferences();
        int index = NOT_FOUND;
        for (int i = 0; i < tocReferences.size(); ++i) {
            if (index != NOT_FOUND) { break; }
            TOCReference tocr = tocReferences.get(i);
            if (resourceId.equals(tocr.getResourceId())) {
                index = i;
            }
        }
        return index;
    }

    public int curTocIndex() { return tocIndexFromOrdinal(curOrdinal); }

    public String getUrl(int ordinal) {
        // Called only to fill mBookEpub; a parse failure leaves it null and returns null below.
        getBookEpub();
        if (mBookEpub == null) { return null; }

        Spine spine = mBookEpub.getSpine();
        if (spine == null) { return null; }

        Resource r = spine.getResource(ordinal);
        if (r == null) { return null; }

        // Manifest hrefs are relative to the OPF file, so the folder part of the OPF href is put
        // between the unzipped folder and the resource href.
        String opfResourceHref = mBookEpub.getOpfResource().getHref();
        File epubPath = new File(pathForBook() + EPUB_DIR);
        String opfFolder = UtilString.stringByDeletingLastPathComponent(opfResourceHref) + "/";
        return "file://" + epubPath.getPath() + "/" + opfFolder + r.getHref();
    }

    /**
     * NOT_FOUND, an out-of-range index or an unreadable book gives "", and a null or empty title
     * is turned into "" before the punctuation conversion.
     */
    public String getTocText(int tocIndex) {
        if (tocIndex == NOT_FOUND) { return ""; }

        List<TOCReference> tocReferences = tocList();
        if (tocIndex < 0 || tocIndex >= tocReferences.size()) {
            return "";
        }
        String tocEntryTitle = tocReferences.get(tocIndex).getTitle();
        if (UtilString.isEmpty(tocEntryTitle)) {
            tocEntryTitle = "";
        }

        return ZhPuncString.horizontalZhString(tocEntryTitle);
    }

    /**
     * Matches by id rather than identity and returns the first match; a null or empty list, or a
     * null element met before a match, gives NOT_FOUND.
     */
    public int indexInArray(List<BookInfo> bookInfoList) {
        if (bookInfoList == null || bookInfoList.size() <= 0) { return NOT_FOUND; }

        int index = NOT_FOUND;
        for (int i = 0; i < bookInfoList.size(); ++i) {
            BookInfo b = bookInfoList.get(i);
            if (b == null) { return NOT_FOUND; }
            if (b.id.equals(id)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Everything belonging to a downloaded book lives here, and both deleteBookFiles and
     * loadBookFromUrl remove the folder as a whole.
     */
    public File pathForBook() {return new File(AppData.filesDir(), "/cache/" + id); }

    /**
     * mkdir creates no parent folders; covers are kept outside the per-book cache, so deleting a
     * book leaves its cover.
     */
    public static void initDirs() {
        new File(AppData.filesDir(), "/covers").mkdir();
    }

    public File pathForCover() {
        return new File(AppData.filesDir(), "/covers/" + id + ".jpg");
    }

    public File pathForToc() { return new File(pathForBook() + TOC_JSON_FILE); }

    /**
     * An epub file of 256 bytes or less counts as missing.
     */
    public boolean isBookInCache() {
        File pathBook = pathForBook();
        File file = new File(pathBook + EPUB_FILE);
        boolean bookInCache = (pathForBook().exists() && file.exists() && file.length() > 256);

        // Called here so that a cache miss, which leads loadBook to download, uses a repaired url.
        repairUrl();

        return bookInCache;
    }

    private void repairUrl() {
        if (!url.startsWith(HD_BOOK_URL_PREFIX)) {
            AppData.dlog("fixing url: " + url);
            // For example, id "A123" becomes the prefix plus "A/123.epub"; url and id must be
            // non-null, and id must be non-empty.
            url = HD_BOOK_URL_PREFIX + id.charAt(0) + "/" + id.substring(1) + ".epub";
        }
    }

    /**
     * Gives the book's own spine list, or a new empty list when the epub cannot be read.
     */
    public List<SpineReference> spineList() {
        Book bookEpub = getBookEpub();
        if (bookEpub != null) {
            return bookEpub.getSpine().getSpineReferences();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Top-level entries only; an unreadable book gives an empty list, so list sizes built on it
     * are 0.
     */
    public List<TOCReference> tocList() {
        Book bookEpub = getBookEpub();
        if (bookEpub != null) {
            return bookEpub.getTableOfContents().getTocReferences();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The ordinal and position are stored even when getUrl returns null; the caller is left to
     * load the returned URL.
     */
    public String gotoSpineEntry(int nextOrdinal, String nextPosition) {
        String url = getUrl(nextOrdinal);

        this.curOrdinal = nextOrdinal;
        this.position = nextPosition;

        return url;
    }

    public String gotoTocEntry(int nextTocIndex, String nextPosition) {
        int ordinal = ordinalFromTocIndex(nextTocIndex);
        return gotoSpineEntry(ordinal, nextPosition);
    }

    /**
     * Returns false when the view has no context or there is no cover URL to fetch, after showing
     * the default cover; returns true when a saved cover or a download has started.
     */
    public boolean loadCover(ImageView imageView) {
        Context context = imageView.getContext();
        if (context == null) {
            return false;
        }

        File path = pathForCover();
        if (path.exists()) {
            Picasso.get().load(path).into(imageView);
        } else {
            imageView.setImageBitmap(BitmapFactory.decodeStream(
                    imageView.getResources().openRawResource(R.raw.default_cover)));

            if (UtilString.isEmpty(coverUrl)) { return false; }

            OkHttpClient client = new OkHttpClient();
            KtExtensionsKt.loadUrl(coverUrl, client, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppData.elog(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-image response is closed and dropped, leaving the default cover in
                    // place.
                    if (response.body() == null) { return; }
                    if (!isImageContent(response)) {
                        response.close();
                        return;
                    }
                    byte[] imageBytes = response.body().bytes();
                    if (imageBytes.length == 0) {
                        return;
                    }
                    File path = pathForCover();
                    path.delete();
                    KtExtensionsKt.writeBytes(path, imageBytes);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    ((Activity) context).runOnUiThread(() -> imageView.setImageBitmap(bitmap));
                }
            });
        }

        return true;
    }

    /**
     * Shows the progress bar first; a cached book opens at once, otherwise it is downloaded with
     * the stored coverUrl, since null is passed.
     */
    public void loadBook(Activity activity, ProgressBar progressBar) {
        if (progressBar != null) { progressBar.setVisibility(View.VISIBLE); }

        Context context = activity.getBaseContext();

        if (isBookInCache()) {
            readBook(context);
        } else {
            AppData.dlog("load from: " + url);
            loadBookFromUrl(activity, url, null, progressBar);
        }
    }

    /**
     * Asks about updating only when this book was read before and the stored lastDate is empty or
     * differs from the current one. Otherwise the recent entry, when there is one, is opened, so the
     * reader resumes where it was left.
     */
    public void loadBookCheckUpdate(Activity activity, ProgressBar progressBar) {
        // The stored entry carries the saved reading position, so it is the one opened or updated
        // when present.
        BookInfo recentBook = AppData.getInstance().recentlyRead(this);
        Context context = activity.getBaseContext();
        if (recentBook == null || (!UtilString.isEmpty(recentBook.lastDate) && recentBook.lastDate.equals(lastDate))) {
            (recentBook != null ? recentBook : this).loadBook(activity, progressBar);
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(ZhString.LS("本書有更新，下載新版本？"));

        alertDialogBuilder.setPositiveButton(ZhString.LS("現在更新"), (dialog, which) -> {
            // Storing the new date first makes the next check find the dates equal and skip the
            // prompt.
            recentBook.lastDate = lastDate;
            recentBook.loadBookFromUrl(activity, url, null, progressBar);
        });

        alertDialogBuilder.setNegativeButton(ZhString.LS("暫不更新"), (dialog, which) -> {
            recentBook.readBook(context);
        });

        alertDialogBuilder.show();
    }

    /**
     * The book is made current and added to the recent list before BookActivity starts.
     */
    public void readBook(Context context) {
        AppData appData = AppData.getInstance();
        appData.setBookInfo(this);
        appData.addRecentlyReadBook(this);

        Intent intent = BookActivity.newIntent(context);
        context.startActivity(intent);

        AppData.dlog(title);
    }

    /**
     * Only the cache folder is removed; the cover in the covers folder stays.
     */
    public void deleteBookFiles() {
        AppData.dlog("delete: (" + id + ") " + title);
        File epubPath = pathForBook();
        UtilFile.deleteRecursive(epubPath);
    }

    /**
     * A non-null coverUrl argument overrides the stored one. Without a network the method returns
     * before anything is deleted.
     */
    public void loadBookFromUrl(Activity activity, String bookUrl, String coverUrl, ProgressBar progressBar) {
        Context context = activity.getBaseContext();
        if (!UtilUI.checkNetworkWithMessage(activity, progressBar)) {
            return;
        }

        // This client serves the cover request; the book download uses its own client.
        OkHttpClient client = new OkHttpClient();
        File bookDir = pathForBook();
        // The old folder is cleared before the download so stale files never mix with the new
        // copy.
        UtilFile.deleteRecursive(bookDir);
        File epubDir = new File(bookDir + "/epub");
        epubDir.mkdirs();

        KtExtensionsKt.loadUrl(bookUrl, new OkHttpClient(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request leaves no partial folder behind, so isBookInCache reports a
                // cache miss afterwards.
                UtilFile.deleteRecursive(bookDir);
                String error = e.getLocalizedMessage();
                showDownloadErrorAlert(activity, progressBar, error);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The content type must start with "application/epub+zip", so a value carrying
                // parameters such as a charset still passes.
                if (response.body() == null || !isEpubContent(response)) {
                    response.close();
                    showDownloadErrorAlert(activity, progressBar, "");
                    return;
                }
                byte[] bytes = response.body().bytes();
                if (bytes.length == 0) {
                    showDownloadErrorAlert(activity, progressBar, "");
                    return;
                }
                // The unzipped folder serves the WebView's file URLs, while book.epub is kept for
                // EpubReader. An unzip failure removes the folder and shows as a failed download.
                ByteArrayInputStream epubStream = new ByteArrayInputStream(bytes);
                try {
                    UtilFile.unzip(epubStream, epubDir);
                } catch (Exception e) {
                    AppData.elog(e);
                    UtilFile.deleteRecursive(bookDir);
                    showDownloadErrorAlert(activity, progressBar, e.getLocalizedMessage());
                    return;
                }
                // book.epub is written only after the unzip succeeds, so isBookInCache never sees
                // a book whose folder was not unzipped.
                KtExtensionsKt.writeBytes(new File(bookDir + EPUB_FILE), bytes);
                String urlCover = coverUrl;
                if (urlCover == null) {
                    urlCover = BookInfo.this.coverUrl;
                }
                if (UtilString.isEmpty(urlCover)) {
                    readBook(context);
                } else
                    KtExtensionsKt.loadUrl(urlCover, client, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // The book is in place, so it opens without its cover.
                            AppData.elog(e);
                            readBook(context);
                        }

                        @Override
                        public void onResponse(Call call, Response response2) throws IOException {
                            if (response2.body() == null) { return; }
                            byte[] image = response2.body().bytes();
                            File coverFile = pathForCover();
                            coverFile.delete();
                            // The cover is stored without a content-type check, and the book opens
                            // once it is written.
                            KtExtensionsKt.writeBytes(coverFile, image);
                            readBook(context);
                        }
                    });
            }
        });
    }

    private boolean isEpubContent(Response response) {
        final String contentType = response.headers().get("Content-Type");
        return contentType != null && contentType.startsWith("application/epub+zip");
    }

    private boolean isImageContent(Response response) {
        final String contentType = response.headers().get("Content-Type");
        // Accepts "image/jpeg" and similar, and also a bare "image".
        return contentType != null && (contentType.startsWith("image/") || contentType.equals("image"));
    }

    /**
     * Everything runs on the UI thread; the progress bar is hidden even when the activity is
     * finishing, but then no dialog is shown.
     */
    private void showDownloadErrorAlert(Activity activity, ProgressBar progressBar, String error) {
        activity.runOnUiThread(() -> {
            if (progressBar != null) { progressBar.setVisibility(View.INVISIBLE); }
            if (activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(ZhString.LS("下載錯誤"))
                    .setMessage(ZhString.LS(error))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        });
    }
}
