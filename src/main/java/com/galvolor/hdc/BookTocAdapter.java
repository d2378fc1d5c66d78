/*
 * Table-of-contents drawer adapter for BookActivity: rows below tocOffset are left to TocAdapter,
 * and each later row maps to a top-level TOC entry by subtracting the offset. Picking an entry
 * moves the book to that chapter, loads it in the web view, updates the toolbar title, closes the
 * drawer and saves app data.
 */
package com.galvolor.hdc;

import android.view.View;

public class BookTocAdapter extends TocAdapter {
    private final BookInfo mBookInfo;
    private final BookActivity mBookActivity;

    public BookTocAdapter(BookActivity bookActivity, BookInfo bookInfo) {
        super(bookActivity);
        mBookInfo = bookInfo;
        mBookActivity = bookActivity;
    }

    @Override
    public void onClick(View view, int position) {
        super.onClick(view, position);

        int offset = tocOffset();

        // Rows before the offset are handled by the base class alone.
        if (position < offset) {
            return;
        }

        // updating adapter
        if (mBookActivity.mTocRecyclerView.getAdapter() == null) { return; }
        // Runs before gotoTocEntry changes curOrdinal, so it redraws the row of the chapter being
        // left.
        mBookActivity.mTocRecyclerView.getAdapter().notifyItemChanged(curPosition());

        // With an offset of 2, row 5 maps to TOC index 3.
        int tocIndex = selectedPosition - offset;
        String url = mBookInfo.gotoTocEntry(tocIndex, null);

        mBookActivity.mPositionString = null;
        mBookActivity.mRawWebView.loadUrl(url);

        // updating toolbar title
        mBookActivity.updateToolbarTitleWithTocEntry(mBookInfo, tocIndex);

        mBookActivity.mDrawerLayout.closeDrawers();

        AppData.getInstance().save();
    }

    /**
     * When the current chapter has no top-level entry, curTocIndex is -1, so the result is offset
     * minus one, a row that belongs to the base class.
     */
    public int curPosition() {
        return mBookInfo.curTocIndex() + tocOffset();
    }

    @Override
    public void onBindViewHolder(BaseAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        int offset = tocOffset();
        if (position >= offset) {
            int tocIndex = position - offset;
            String title = UtilString.trim(mBookInfo.getTocText(tocIndex));
            holder.getTitle().setText(ZhString.LS(title));
        }

        setColors(holder, position, curPosition());
    }

    @Override
    public int getItemCount() {
        // The base rows plus one row per top-level entry; an unreadable book adds no rows.
        return super.getItemCount() + mBookInfo.tocList().size();
    }
}
