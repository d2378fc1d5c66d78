/*
 * Drawer list for ColActivity in three bands: positions below super.tocOffset() belong to the base
 * adapter, then come up to four adjacent-link rows, then the table-of-contents entries. The
 * overridden tocOffset moves the start of the contents band past the link rows, and getMap maps
 * any position to its row map. Tapping a row that has an href loads it in the raw view, clears the
 * saved position and closes the drawer.
 */
package com.galvolor.hdc;

import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColTocAdapter extends TocAdapter {

    private final List<HashMap<String, String>> mTocEntries;
    /**
     * Built in the fixed order up, prev, cur, next; each row uses the same text, href and color
     * keys as a contents entry, so binding treats both alike.
     */
    private final List<HashMap<String, String>> mAdjacentLinks = new ArrayList<HashMap<String, String>>();
    private final ColActivity mColActivity;

    public ColTocAdapter(ColActivity ca, List<HashMap<String, String>> tocEntries, Map<String, String> adjacentLinks) {
        super(ca);
        mColActivity = ca;
        mTocEntries = tocEntries;
        if (adjacentLinks != null) {
            addLink(adjacentLinks, "upText", "upHref", "", Color.BLUE);
            addLink(adjacentLinks, "prevText", "prevHref", "上一頁：", Color.BLUE);
            addLink(adjacentLinks, "curText", "curHref", "這一頁：", Color.RED);
            addLink(adjacentLinks, "nextText", "nextHref", "下一頁：", Color.BLUE);
        }
    }

    /**
     * A row is skipped only when the href is null, so an empty href still adds one; missing text
     * leaves just the prefix. The color is kept as a decimal string, for example Color.BLUE
     * becomes "-16776961", and onBindViewHolder parses it back.
     */
    private void addLink(Map<String, String> links, String text, String href, String starter, int color) {
        String url = links.get(href);
        if (url != null) {
            HashMap<String, String> link = new HashMap<String, String>();
            String textString = links.get(text);
            if (textString == null) {
                textString = "";
            }
            link.put("text", starter + textString);
            link.put("href", links.get(href));
            link.put("color", Integer.toString(color));
            mAdjacentLinks.add(link);
        }
    }

    private HashMap<String, String> getEntry(int position) {
        HashMap<String, String> entry = null;
        if (position >= tocOffset()) {
            int idx = position - tocOffset();
            entry = mTocEntries.get(idx);
        }
        return entry;
    }

    @Override
    public void onClick(View v, int position) {
        super.onClick(v, position);

        HashMap<String, String> entry = getMap(position);
        if (entry != null) {
            String href = entry.get("href");
            if (!UtilString.isEmpty(href)) {
                // Clearing the position keeps the new page from restoring the old page's reading
                // position.
                mColActivity.mPositionString = null;
                mColActivity.mRawWebView.loadUrl(href);
                mColActivity.mDrawerLayout.closeDrawers();
            }
        }
    }

    /**
     * With super.tocOffset() of 1 and three link rows, position 0 gives null, positions 1 to 3
     * give links 0 to 2, and position 4 gives contents entry 0.
     */
    public HashMap<String, String> getMap(int position) {
        HashMap<String, String> entry = null;
        if (position >= super.tocOffset()) {
            if (position >= tocOffset()) {
                int idx = position - tocOffset();
                entry = mTocEntries.get(idx);
            } else {
                int idx = position - super.tocOffset();
                entry = mAdjacentLinks.get(idx);
            }
        }
        return entry;
    }

    @Override
    public int tocOffset() {
        return super.tocOffset() + mAdjacentLinks.size();
    }

    @Override
    public void onBindViewHolder(BaseAdapter.ViewHolder vh, int position) {
        super.onBindViewHolder(vh, position);

        HashMap<String, String> entry = getMap(position);
        if (entry != null) {
            // Colors apply in order: black, or white in night mode, then a stored color if the
            // entry has one, then red for a contents row without href.
            int textColor = Color.BLACK;
            AppData ad = AppData.getInstance();
            if (ad.isNightMode()) {
                textColor = Color.WHITE;
            }
            String cs = entry.get("color");
            if (!UtilString.isEmpty(cs)) {
                textColor = Integer.parseInt(cs);
            }
            String text = entry.get("text");
            if (UtilString.isEmpty(text)) {
                text = "";
            } else {
                text = UtilString.trim(text);
            }
            String href = entry.get("href");

            setColors(vh, position, selectedPosition);

            // In the contents band, rows without an href show red as headings, and rows with an
            // href are indented by two spaces.
            if (position >= tocOffset()) {
                if (UtilString.isEmpty(href)) {
                    textColor = Color.RED;
                } else {
                    text = "  " + text;
                }
            }
            vh.getTitle().setTextColor(textColor);
            // Punctuation is converted before ZhString.LS.
            text = ZhPuncString.horizontalZhString(text);
            text = ZhString.LS(text);
            vh.getTitle().setText(text);
        }
    }

    @Override
    public int getItemCount() {
        // Without contents only the base rows show, even when link rows exist.
        if (mTocEntries == null) {
            return super.getItemCount();
        }
        int size = mAdjacentLinks.size() + mTocEntries.size();
        return super.getItemCount() + size;
    }
}
