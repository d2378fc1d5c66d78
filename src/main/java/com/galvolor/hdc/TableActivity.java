/*
 * Shows one stored history list, favorites or book searches, chosen by an int extra, in a
 * RecyclerView driven by WebHistoryAdapter. newIntent packs the list id and title into the extras
 * that onCreate reads back. onCreate builds the adapter with the progress bar, and onResume
 * refreshes the rows and hides that bar, which the adapter shows when a row is tapped. The search
 * view appears only for book searches and hands submitted queries to Main.startSearchActivity.
 */
package com.galvolor.hdc;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

public class TableActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Extra keys read back in onCreate; TableFragment uses the same strings as its argument keys.
     */
    private static final String HISTORY_ID = "com.galvolor.hdc.table_activity.history_id";
    private static final String TITLE = "com.galvolor.hdc.table_activity.title";

    private BaseAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * List id from the intent, kept so onPrepareOptionsMenu can decide whether to show search.
     */
    private int mHistoryType;

    public static Intent newIntent(Context packageContext, int whichHistory, String title) {
        Intent tableIntent = new Intent(packageContext, TableActivity.class);
        tableIntent.putExtra(HISTORY_ID, whichHistory);
        tableIntent.putExtra(TITLE, title);
        // NEW_TASK lets callers start this screen from a context that is not an activity.
        tableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return tableIntent;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Main.startSearchActivity(this, query);
        // Returning true tells the SearchView the query was handled, so it skips its own default
        // action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does nothing until submit; true suppresses the default suggestion handling.
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.feed_menu, menu);
        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(ZhString.LS("書名或作者"));
        // Ties the view to this activity's searchable configuration from the system SearchManager.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        // Search is offered only on the book-search list, and the "top" item is always
        // hidden here.
        searchItem.setVisible(mHistoryType == MainActivity.BOOK_SEARCHES_ID);
        MenuItem item = menu.findItem(R.id.top);
        item.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        //respond to menu item selection:
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Every item is reported as handled; only Up does anything, closing this screen.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding re-reads the list so any change to it shows; mAdapter is set here because
        // onCreate runs before onResume.
        mAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        UtilUI.addItemDecorations(recyclerView);
        String title = getIntent().getStringExtra(TITLE);
        if (!UtilString.isEmpty(title)) {
            setTitle(ZhString.LS(title));
        }

        // Found before the adapter is built, since the adapter keeps this bar and shows it on a
        // tap.
        mProgressBar = findViewById(R.id.item_progress_bar);
        AppData appData = AppData.getInstance();
        // Any id other than the favorites or book searches leaves the table null, and the adapter
        // then shows no rows.
        List<Map<String, String>> table = null;
        mHistoryType = getIntent().getIntExtra(HISTORY_ID, 0); // Zero for default.
        boolean localize = true;
        // Icon for rows without a favorite type; book searches get their own.
        int drawableId = R.drawable.ic_web_other;
        if (mHistoryType == MainActivity.COLLECTION_ID) {
            table = appData.getFavorites();
        } else if (mHistoryType == MainActivity.BOOK_SEARCHES_ID) {
            table = appData.getBookSearches();
            drawableId = R.drawable.ic_web_searches;
            // Search strings are shown as typed, not passed through ZhString.LS.
            localize = false;
        }
        mAdapter = new WebHistoryAdapter(this, table, drawableId, mProgressBar, localize);
        recyclerView.setAdapter(mAdapter);
        UtilUI.setRequestedOrientation(this);
    }
}
