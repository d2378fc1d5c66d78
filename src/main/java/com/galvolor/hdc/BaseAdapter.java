/*
 * Gives every list screen one row layout and one shared record of which row is selected.
 * onCreateViewHolder inflates the row, and each ViewHolder finds its child views and then calls
 * the onCreate hook so a subclass can adjust the new row. A tap goes from the holder's onClick
 * into selectedPosition, then to the subclass's abstract onClick with that position.
 * onBindViewHolder only marks the row's selected state, so subclasses call super and then fill in
 * their own content.
 */
package com.galvolor.hdc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseAdapter extends RecyclerView.Adapter<BaseAdapter.ViewHolder> {
    /**
     * The row the user last tapped, shared by binding, setColors and subclasses; NO_POSITION until
     * the first tap.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;
    protected Activity mActivity;

    public BaseAdapter(Activity activity) {
        mActivity = activity;
    }

    @NonNull
    @Override
    public BaseAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout params are kept.
        View view = inflater.inflate(R.layout.icon_table_row, parent, false);
        return new BaseAdapter.ViewHolder(view);
    }

    /**
     * A hook run from the ViewHolder constructor once every child view has been looked up, so an
     * override can already use the holder's getters.
     */
    public void onCreate(BaseAdapter.ViewHolder holder, View view) {
        // Do nothing.
    }

    @Override
    public void onBindViewHolder(@NonNull BaseAdapter.ViewHolder holder, int position) {
        // Rebinding is what clears the old row's selected state, which is why the holder's onClick
        // notifies both the old row and the new one.
        boolean isSelected = selectedPosition == position;
        holder.itemView.setSelected(isSelected);
    }

    public abstract void onClick(View view, int position);

    /**
     * Text is white in night mode and black otherwise. The selected row gets dark gray in night
     * mode or light gray in day mode; other rows get black or white. For example, in day mode with
     * position 2 and selectedPosition 2, the row is black text on light gray.
     */
    protected void setColors(ViewHolder holder, int position, int selectedPosition) {
        boolean isNightMode = AppData.getInstance().isNightMode();
        int foreground = isNightMode ? Color.WHITE : Color.BLACK;
        int background;

        if (position == selectedPosition) {
            background = isNightMode ? Color.DKGRAY : Color.LTGRAY;
        } else {
            background = isNightMode ? Color.BLACK : Color.WHITE;
        }

        holder.getTitle().setTextColor(foreground);
        holder.itemView.setBackgroundColor(background);
    }

    /**
     * The holder is an inner class so that its click handler can update and read the enclosing
     * adapter's selectedPosition and notify its rows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView mTitle;
        private final TextView mSubTitle;
        private final TextView mDate;
        private final TextView mCategory;
        private final ImageView mImage;
        private final CheckBox mCheckBox;
        private final FrameLayout mImageFrame;
        private final ImageView mCloudImage;

        public ViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.item_title);
            mSubTitle = itemView.findViewById(R.id.item_subtitle);
            mDate = itemView.findViewById(R.id.item_last_date);
            mCategory = itemView.findViewById(R.id.item_category);
            mImage = itemView.findViewById(R.id.item_image);
            mCheckBox = itemView.findViewById(R.id.item_checkbox);
            mImageFrame = itemView.findViewById(R.id.item_image_frame);
            mCloudImage = itemView.findViewById(R.id.item_cloud);
            // A tap on any part of the row that doesn't handle its own clicks goes to the onClick
            // below.
            itemView.setOnClickListener(this);
            onCreate(this, itemView);
        }

        public TextView getCategory() {
            return mCategory;
        }

        public TextView getTitle() {
            return mTitle;
        }

        public ImageView getImage() {
            return mImage;
        }

        public TextView getSubTitle() {
            return mSubTitle;
        }

        public TextView getDate() {
            return mDate;
        }

        public CheckBox getCheckBox() {
            return mCheckBox;
        }

        public FrameLayout getImageFrame() {
            return mImageFrame;
        }

        public ImageView getCloudImage() {
            return mCloudImage;
        }

        @Override
        public void onClick(View view) {
            // The position is stored before the subclass callback, which can then read
            // selectedPosition, as the book history list does. The old row is redrawn unselected.
            if (selectedPosition != RecyclerView.NO_POSITION) notifyItemChanged(selectedPosition);
            selectedPosition = getLayoutPosition();
            notifyItemChanged(selectedPosition);
            BaseAdapter.this.onClick(view, selectedPosition);
        }
    }
}
