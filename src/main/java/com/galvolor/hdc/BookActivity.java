/*
 * Shows a book inside the dual web view screen, one spine entry at a time, and keeps the reading
 * place in the shared AppData. Over-scrolling past an edge goes through gotoAdjacentWebPage and
 * nextWebPageURL, which move the spine index, save, retitle the toolbar and load the new URL into
 * the raw view. The table of contents adapter is notified before and after each move so that the
 * old and new current entries are both redrawn. onPause asks the page script for the reading
 * position and saves it when the answer comes back.
 */
package com.galvolor.hdc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

public class BookActivity extends DualWebActivity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, BookActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected int contentViewId() {
        return R.layout.activity_book;
    }

    /**
     * Spine ordinals and table of contents indexes are separate numberings, so the ordinal is
     * mapped to its toc entry before the subtitle is set.
     */
    public void updateToolbarTitle(BookInfo bookInfo, int spineIndex) {
        int curIndex = bookInfo.tocIndexFromOrdinal(spineIndex);
        updateToolbarTitleWithTocEntry(bookInfo, curIndex);
    }

    public void updateToolbarTitleWithTocEntry(BookInfo bookInfo, int curIndex) {
        // Both the title and the subtitle go through ZhString.LS, so switching the text mode and
        // calling this again redraws them in the new form.
        setTitle(ZhString.LS(bookInfo.title));
        String subTitle = UtilString.trim(bookInfo.getTocText(curIndex));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setSubtitle(ZhString.LS(subTitle));
    }

    /**
     * Returns null when the target index is off either end. For example, with 5 spine entries and
     * curOrdinal 4, delta 1 gives 5 and null, while delta -1 gives 3. The position string differs
     * by direction and is handed to gotoSpineEntry together with the index.
     */
    protected String nextWebPageURL(int delta) {
        BookInfo bookInfo = AppData.getInstance().getBookInfo();
        int curIndex = bookInfo.curOrdinal + delta;
        int curItemCount = bookInfo.spineList().size();
        if (curIndex < 0 || curIndex >= curItemCount) return null;
        mPositionString = delta < 0 ? "1" : "0";
        AppData.getInstance().save();
        updateToolbarTitle(bookInfo, curIndex);
        return bookInfo.gotoSpineEntry(curIndex, mPositionString);
    }

    protected void goNextWebPage(int delta) {
        String url = nextWebPageURL(delta);
        // An empty or null URL means there is no page in that direction, so the current page is
        // left as it is.
        if (UtilString.isEmpty(url)) return;
        mRawWebView.loadUrl(url);
    }

    @Override
    public boolean hasPrev() {
        BookInfo bookInfo = AppData.getInstance().getBookInfo();
        int curIndex = bookInfo.curOrdinal;
        // The first spine entry has ordinal 0, so only ordinals above 0 have a previous page.
        return curIndex > 0;
    }

    @Override
    public boolean hasNext() {
        BookInfo bookInfo = AppData.getInstance().getBookInfo();
        int curItemCount = bookInfo.spineList().size();
        int curIndex = bookInfo.curOrdinal;
        // For example, with 5 entries, ordinal 3 has a next page but ordinal 4 doesn't.
        return curIndex < curItemCount - 1;
    }

    @Override
    public void onOverScrolledY(ExtendedWebView.ScrollDirection direction) {
        if (!AppData.getInstance().isLayoutVertical()) { // Vertical layout means we scroll horizontally.
            gotoAdjacentWebPage(direction);
        }
    }

    @Override
    public void onOverScrolledX(ExtendedWebView.ScrollDirection direction) {
        if (AppData.getInstance().isLayoutVertical()) { // Vertical layout means we scroll horizontally.
            gotoAdjacentWebPage(direction);
        }
    }

    protected void gotoAdjacentWebPage(ExtendedWebView.ScrollDirection direction) {
        // Without a table of contents adapter the page doesn't turn either.
        if (mTocRecyclerView.getAdapter() == null) return;
        BookTocAdapter bookTocAdapter = (BookTocAdapter) mTocRecyclerView.getAdapter();
        // The row for the current entry is notified before and after the move, so if the move
        // changes curPosition, the old row and the new row both redraw.
        bookTocAdapter.notifyItemChanged(bookTocAdapter.curPosition());
        goNextWebPage(direction == ExtendedWebView.ScrollDirection.NEXT ? 1 : -1 );
        bookTocAdapter.notifyItemChanged(bookTocAdapter.curPosition());
        // Saved again after the move so that the new ordinal is stored.
        AppData.getInstance().save();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // These browser items are hidden because they do nothing useful for a book.
        UtilUI.prepareItem(menu, R.id.action_divider, false);
        UtilUI.prepareItem(menu, R.id.action_refresh, false);
        UtilUI.prepareItem(menu, R.id.action_back, false);
        UtilUI.prepareItem(menu, R.id.action_forward, false);
        UtilUI.prepareItem(menu, R.id.action_copy_url, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (onSettingsItemSelected(item)) {
            int itemId = item.getItemId();
            // After action_to_jian, every toc row and the toolbar titles are redrawn, since all
            // their text goes through ZhString.LS.
            if (itemId == R.id.action_to_jian) {
                if (mTocRecyclerView.getAdapter() == null) return true;
                BookTocAdapter bookTocAdapter = (BookTocAdapter) mTocRecyclerView.getAdapter();
                bookTocAdapter.notifyItemRangeChanged(0, bookTocAdapter.getItemCount());
                BookInfo bookInfo = AppData.getInstance().getBookInfo();
                updateToolbarTitle(bookInfo, bookInfo.curOrdinal);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The script runs asynchronously, so the position is stored only after onPause has
        // returned. Gson turns the JSON string result into a plain String, and an empty result
        // leaves the saved position as it was.
        mRipeWebView.evaluateJavascript("getPosition()", (String jsonString) -> {
            mPositionString = sGson.fromJson(jsonString, String.class);
            if (UtilString.isEmpty(mPositionString)) return;
            AppData appData = AppData.getInstance();
            BookInfo bookInfo = appData.getBookInfo();
            // The book may have been closed by the time the callback runs.
            if (bookInfo == null) return;
            bookInfo.position = mPositionString;
            appData.save();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate sets up the views.
        UtilUI.setRequestedOrientation(this);
        super.onCreate(savedInstanceState);
        // The raw view loads the page out of sight, and its BookRawWebViewClient receives the ripe
        // view, which is the one on screen.
        mRawWebView.setVisibility(View.INVISIBLE);
        mRipeWebView.setVisibility(View.VISIBLE);
        mRawWebViewClient = new BookRawWebViewClient(mRipeWebView);
        mRawWebView.setWebViewClient(mRawWebViewClient);
        mRipeWebView.setWebViewClient(new RipeWebViewClient());
        mProgressBar.setVisibility(View.GONE);

        BookInfo bookInfo = AppData.getInstance().getBookInfo();
        if (bookInfo != null) {
            // The saved position is picked up before the first page loads, so the first page can
            // open where reading stopped.
            mPositionString = bookInfo.position;
            String url = bookInfo.getUrl(bookInfo.curOrdinal);
            if (!UtilString.isEmpty(url)) mRawWebView.loadUrl(url);
            mTocRecyclerView.setAdapter(new BookTocAdapter(this, bookInfo));
            updateTocBackground();
            updateToolbarTitle(bookInfo, bookInfo.curOrdinal);
        }
    }
}
