/*
 * Binds the recently read books into the shared row layout and handles the history screen's taps,
 * drags and swipes. In check mode a tap on a row or its checkbox flips that book's flag in the
 * activity's selection array. Outside check mode a tap opens the book. Moving or swiping a row
 * also swaps or shifts the flags and saves AppData, so the rows, the flags and the stored history
 * stay in step.
 */
package com.galvolor.hdc;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

public class BookHistoryAdapter extends HistoryAdapter {

    private final List<BookInfo> mHistory;
    private final BookHistoryActivity mBookHistoryActivity;

    public BookHistoryAdapter(BookHistoryActivity bookHistoryActivity,
                              List<BookInfo> history,
                              ProgressBar progressBar) {
        super(bookHistoryActivity, progressBar);
        mHistory = history;
        mBookHistoryActivity = bookHistoryActivity;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The two entries are swapped rather than shifted along, which matches a drag that moves
        // one slot per call.
        BookInfo moved = mHistory.get(fromPosition);
        mHistory.set(fromPosition, mHistory.get(toPosition));
        mHistory.set(toPosition, moved);
        // The selection flags are by index, so they move with their rows.
        boolean[] selection = mBookHistoryActivity.selection;
        boolean movedFlag = selection[fromPosition];
        selection[fromPosition] = selection[toPosition];
        selection[toPosition] = movedFlag;
        AppData.getInstance().save();
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        BookInfo info = mHistory.get(position);
        // A swipe deletes the book's files as well as its history entry.
        info.deleteBookFiles();

        mHistory.remove(position);
        // The flags of the later rows move up with them.
        boolean[] selection = mBookHistoryActivity.selection;
        // The last flag is left as it was. For example, dismissing index 1 from flags [a, b, c, d]
        // leaves [a, c, d, d].
        System.arraycopy(selection, position + 1, selection, position, selection.length - position - 1);
        AppData.getInstance().save();
        notifyItemRemoved(position);
    }

    @Override
    public void onCreate(ViewHolder holder, View view) {
        super.onCreate(holder, view);
        // The category field isn't used on this screen, so it takes no space in the row.
        holder.getCategory().setVisibility(View.GONE);
    }

    /**
     * Reads the row's position at the click, since a drag or swipe moves rows without a rebind.
     */
    class CheckListener implements View.OnClickListener {
        ViewHolder mHolder;
        public CheckListener(ViewHolder holder) {
            mHolder = holder;
        }

        @Override
        public void onClick(View view) {
            BookHistoryAdapter.this.toggleSelection(mHolder.getAdapterPosition());
        }
    }

    public void toggleSelection(int position) {
        boolean[] selection = mBookHistoryActivity.selection;
        boolean current = selection[position];
        selection[position] = ! current;
    }

    @Override
    public void onClick(View view, int position) {
        if (mBookHistoryActivity.isSelecting()) {
            CheckBox checkBox = view.findViewById(R.id.item_checkbox);
            // A disabled checkbox means the book has no cached files, so the tap is ignored.
            if (! checkBox.isEnabled()) return;
            toggleSelection(position);
            notifyItemChanged(position);
        }
        else { // Load book!
            // The base holder stores the tapped row in selectedPosition before calling this
            // method, so it equals position here.
            BookInfo history = mHistory.get(selectedPosition);
            history.loadBook(mActivity, getProgressBar());
        }
    }

    public String normalizeString(String s) {
        // Null or empty text is shown as an empty string rather than being passed to ZhString.LS.
        if (UtilString.isEmpty(s)) return "";
        return ZhString.LS(s);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        BookInfo bookInfo = mHistory.get(position);
        TextView title = holder.getTitle();
        title.setText(normalizeString(bookInfo.title));

        TextView subTitle = holder.getSubTitle();
        subTitle.setText(normalizeString(bookInfo.author));

        // The date is hidden when there is no last date or when zhDate gives nothing for it.
        if (UtilString.isEmpty(bookInfo.lastDate)) holder.getDate().setVisibility(View.GONE);
        else {
            String dateString = BookInfo.zhDate(bookInfo.lastDate);
            if (! UtilString.isEmpty(dateString)) {
                holder.getDate().setVisibility(View.VISIBLE);
                holder.getDate().setText(dateString);
            }
            else holder.getDate().setVisibility(View.GONE);
        }

        ImageView imageView = holder.getImage();
        // Holders are reused, so without this reset a row with no cover would keep the previous
        // row's popup listener.
        imageView.setOnClickListener(null); // Need to reset it!
        if (bookInfo.loadCover(imageView)) UtilUI.setPopupImageClickListener(mActivity, imageView);

        boolean stored = bookInfo.isBookInCache();
        ImageView cloud = holder.getCloudImage();
        // The cloud icon appears only for books whose files aren't in the cache.
        cloud.setVisibility(stored ? View.INVISIBLE : View.VISIBLE);

        CheckBox checkBox = holder.getCheckBox();
        if (mBookHistoryActivity.isSelecting()) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setEnabled(stored);
            // A flag on a book with no cached files is not shown as checked.
            boolean checked = stored && mBookHistoryActivity.selection[position];
            checkBox.setChecked(checked);
            // A new listener is set on each bind so that it refers to the holder being bound, and
            // it reads the holder's position only when tapped.
            checkBox.setOnClickListener(new CheckListener(holder));
        }
        else {
            checkBox.setVisibility(View.INVISIBLE);
            checkBox.setEnabled(false);
            checkBox.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        // A null history counts as an empty list.
        return mHistory == null ? 0 : mHistory.size();
    }
}
