/*
 * Builds in code a RecyclerView listing the favorites or the book searches, chosen by the list id
 * in its arguments, and sets the host activity's title. It picks the list as TableActivity does,
 * but passes icon id 0, which WebHistoryAdapter turns into its default icon, and borrows the
 * progress bar from the host activity's layout.
 */
package com.galvolor.hdc;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

public class TableFragment extends Fragment {

    /**
     * Same key strings as TableActivity, used here as Bundle argument keys.
     */
    private static final String HISTORY_ID = "com.galvolor.hdc.table_activity.history_id";
    private static final String TITLE = "com.galvolor.hdc.table_activity.title";

    public static TableFragment newInstance(int whichHistory, String title) {
        TableFragment fragment = new TableFragment();
        Bundle args = new Bundle();
        args.putInt(HISTORY_ID, whichHistory);
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = requireActivity();
        Context context = requireContext();

        RecyclerView recyclerView = new RecyclerView(context);
        UtilUI.addItemDecorations(recyclerView);

        // Assumes the fragment came from newInstance; without arguments the getString call below
        // fails.
        Bundle args = getArguments();
        String title = args.getString(TITLE);
        if (!UtilString.isEmpty(title)) {
            activity.setTitle(ZhString.LS(title));
        }

        // Looked up in the activity's layout, not in this fragment's view, since the list here is
        // built without a layout.
        ProgressBar progressBar = activity.findViewById(R.id.item_progress_bar);
        AppData appData = AppData.getInstance();
        List<Map<String, String>> table = null;
        int whichHistory = args.getInt(HISTORY_ID, 0); // Zero for default.
        boolean localize = true;
        if (whichHistory == MainActivity.COLLECTION_ID) {
            table = appData.getFavorites();
        } else if (whichHistory == MainActivity.BOOK_SEARCHES_ID) {
            table = appData.getBookSearches();
            localize = false;
        }
        // Zero makes the adapter fall back to its default row icon.
        BaseAdapter adapter = new WebHistoryAdapter(getActivity(), table, 0, progressBar, localize);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }
}
