/*
 * Binds a list of string maps, read under the keys text, href, position and mime, to rows with a
 * title, an optional subtitle and a type icon. Reordering and dismissing change the list in place
 * and then call AppData.save(). A tap first checks the network, then opens the entry in
 * ColActivity or reruns it as a search, and shows the progress bar that TableActivity.onResume
 * hides again. A null list gives an empty table.
 */
package com.galvolor.hdc;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class WebHistoryAdapter extends HistoryAdapter {

    /**
     * May be null, giving zero rows; edited in place, not copied.
     */
    private final List<Map<String, String>> mHistory;
    /**
     * Zero selects ic_web_other at bind time.
     */
    private final int mDrawableIdOther;
    /**
     * True runs titles and subtitles through ZhString.LS.
     */
    private final boolean mLocalize;

    public WebHistoryAdapter(Activity activity, List<Map<String,String>> history,
                             int drawableIdOther, ProgressBar progressBar, boolean localize) {
        super(activity, progressBar);
        mHistory = history;
        mDrawableIdOther = drawableIdOther;
        mLocalize = localize;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Exchanges the two entries; save follows so the new order persists before the row is
        // animated.
        Map<String, String> prev = mHistory.get(fromPosition);
        mHistory.set(fromPosition, mHistory.get(toPosition));
        mHistory.set(toPosition, prev);
        AppData.getInstance().save();
        notifyItemMoved(fromPosition, toPosition);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onItemDismiss(int position) {
        // The list shrinks before notifyItemRemoved, so getItemCount already matches the change.
        mHistory.remove(position);
        AppData.getInstance().save();
        notifyItemRemoved(position);
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    public void onClick(View v, int position) {
        // Offline, the helper shows the alert and hides the bar, and nothing opens.
        if (!UtilUI.checkNetworkWithMessage(mActivity, getProgressBar())) {
            return;
        }
        Map<String, String> history = mHistory.get(position);
        String url = history.get("href");
        String sPos = history.get("position");
        // No mime means a page, opened in ColActivity at the saved position string; otherwise the
        // stored text is searched again.
        if (UtilString.isEmpty(history.get("mime"))) {
            Intent intent = ColActivity.newIntent(mActivity.getBaseContext(), url, true, sPos);
            mActivity.getBaseContext().startActivity(intent);
        } else {
            Main.startSearchActivity(mActivity, history.get("text"));
        }
        // Shown after launching; TableActivity.onResume hides it again.
        getProgressBar().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(ViewHolder holder, View itemView) {
        super.onCreate(holder, itemView);
        holder.getCategory().setVisibility(View.GONE);
        holder.getSubTitle().setVisibility(View.GONE);
        holder.getDate().setVisibility(View.GONE);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Map<String, String> map = mHistory.get(position);
        String text = map.get("text");
        // Null or blank text becomes an empty string, which split turns into one empty title.
        if (UtilString.isEmpty(text)) {
            text = "";
        }
        // Title and subtitle are separated by U+2409:
        String[] texts = text.split("\u2409");
        TextView subTitle = holder.getSubTitle();
        // Reset on every bind because holders are reused; only a second part makes it visible
        // again.
        subTitle.setVisibility(View.GONE);
        // Name, U+2409, Author yields title Name and subtitle Author; parts after the second are
        // ignored.
        if (texts.length > 0) {
            String textTitle = texts[0];
            String title = mLocalize ? ZhString.LS(textTitle) : textTitle;
            holder.getTitle().setText(title);
            if (texts.length > 1) {
                String subtitle = texts[1];
                subTitle.setVisibility(View.VISIBLE);
                subTitle.setText(mLocalize ? ZhString.LS(subtitle) : subtitle);
            }
        }
        int drawable = mDrawableIdOther == 0 ? R.drawable.ic_web_other : mDrawableIdOther;
        AppData appData = AppData.getInstance();
        // The favorite type found by href sets the icon for column, book and audiobook; any other
        // type keeps the default.
        String favorite = appData.getFavoriteTypes().get(map.get("href"));
        if (!UtilString.isEmpty(favorite)) {
            switch (favorite) {
                case "column":
                    drawable = R.drawable.ic_web_column;
                    break;
                case "book":
                    drawable = R.drawable.ic_web_book;
                    break;
                case "audiobook":
                    drawable = R.drawable.ic_web_audiotrack;
                    break;
            }
        }

        ImageView imageView = holder.getImage();
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // Layout params are in pixels, so this is 72 px, not dp.
        layoutParams.height = 72;
        UtilUI.setImageDrawable(mActivity.getBaseContext(), imageView, drawable);
    }

    @Override
    public int getItemCount() {
        return mHistory == null ? 0 : mHistory.size();
    }
}
