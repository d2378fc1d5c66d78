/*
 * Extends BaseAdapter with a progress bar handed in by the owner and, once attached to a
 * RecyclerView, an ItemTouchHelper that turns vertical drags into onItemMove calls and sideways
 * swipes into onItemDismiss calls. The subclass owns the list data, so in both callbacks it must
 * change that data and notify the adapter itself.
 */
package com.galvolor.hdc;

import android.app.Activity;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A history list whose rows are dragged up or down to reorder them and swiped away to delete them.
 */
public abstract class HistoryAdapter extends BaseAdapter {
    /**
     * Held only so getProgressBar can hand it out; nothing here shows or hides it.
     */
    private final ProgressBar mProgressBar;

    public HistoryAdapter(Activity activity, ProgressBar progressBar) {
        super(activity);
        mProgressBar = progressBar;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public abstract void onItemMove(int fromPosition, int toPosition);

    public abstract void onItemDismiss(int position);

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Drag flags allow up and down moves; the swipe flags START and END follow the layout
        // direction, so swipes work in right-to-left layouts too. Each attach builds a new helper.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END) {
            @Override
            public boolean onMove(@NonNull RecyclerView view, @NonNull RecyclerView.ViewHolder from,
                                  @NonNull RecyclerView.ViewHolder to) {
                // Returning true tells the helper the move is applied, so onItemMove must have
                // moved the item before this returns.
                onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                onItemDismiss(viewHolder.getAdapterPosition());
            }
        }).attachToRecyclerView(recyclerView);
    }
}
