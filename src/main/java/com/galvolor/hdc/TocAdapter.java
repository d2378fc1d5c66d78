/*
 * Supplies a one-row menu list whose only row, at EXIT, is a blue localized exit label that
 * finishes the hosting activity when tapped.
 */
package com.galvolor.hdc;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class TocAdapter extends BaseAdapter {

    private static final float TOC_FONTSIZE = 20f;

    TocAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Position of the exit row.
     */
    public static final int EXIT = 0;

    int tocOffset() {
        return 1;
    }

    @Override
    public void onClick(View v, int position) {
        // The row's context is cast to Activity, so this adapter must sit in an activity-hosted
        // list.
        if (position == EXIT) {
            ((Activity) v.getContext()).finish();
        }
    }

    @Override
    public void onCreate(ViewHolder holder, View itemView) {
        super.onCreate(holder, itemView);
        holder.getCategory().setVisibility(View.GONE);
        holder.getImageFrame().setVisibility(View.GONE);
        holder.getSubTitle().setVisibility(View.GONE);
        holder.getDate().setVisibility(View.GONE);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        TextView title = holder.getTitle();
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TOC_FONTSIZE);
        // The title color is set after setColors, so the colors chosen below are the ones that
        // stay.
        setColors(holder, position, selectedPosition);
        if (position == EXIT) {
            title.setTextColor(Color.BLUE);
            title.setText(ZhString.LS("退出"));
        } else {
            title.setTextColor(Color.BLACK);
        }

        // The row at tocOffset gets a blank category line as a spacer above its title.
        if (position == tocOffset()) {
            holder.getCategory().setVisibility(View.VISIBLE);
            holder.getCategory().setText(" ");
        } else {
            holder.getCategory().setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at one row, the exit row.
        return 1;
    }
}
