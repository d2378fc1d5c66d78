/*
 * Lists recently read books and lets the user pick books whose downloaded files should be deleted.
 * A selecting flag switches the menu and the rows between reading mode and check mode. The public
 * selection array holds one flag per history index and is shared with BookHistoryAdapter, which
 * toggles, swaps and shifts the flags as rows are tapped, moved or swiped away. Most menu actions
 * change the mode or the flags and then rebind every row.
 */
package com.galvolor.hdc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public class BookHistoryActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private BookHistoryAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * Created once in onCreate with the length the history had then; swipes remove rows but never
     * shrink the array.
     */
    public boolean[] selection;
    private boolean selecting = false;

    public boolean isSelecting() {
        return selecting;
    }

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, BookHistoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table);
        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
        mRecyclerView = findViewById(R.id.recyclerView);
        UtilUI.addItemDecorations(mRecyclerView);
        setTitle(ZhString.LS(getResources().getString(R.string.recent_reads)));
        mProgressBar = findViewById(R.id.item_progress_bar);
        AppData appData = AppData.getInstance();
        List<BookInfo> history = appData.getBooksRecentlyRead();
        // The array and the adapter start from the same list instance, so their indexes match.
        selection = new boolean[history.size()];
        mAdapter = new BookHistoryAdapter(this, history, mProgressBar);
        mRecyclerView.setAdapter(mAdapter);
        UtilUI.setRequestedOrientation(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every row is rebound on return, so the cloud icons and checkboxes show the current cache
        // state after a book was opened or its files changed elsewhere.
        mAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.book_history_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The go, cancel, select all and clear selected items appear only while selecting, and
        // clear cache appears only outside it.
        UtilUI.prepareItem(menu, R.id.action_go, selecting);
        UtilUI.prepareItem(menu, R.id.action_cancel, selecting);
        UtilUI.prepareItem(menu, R.id.action_select_all, selecting);
        UtilUI.prepareItem(menu, R.id.action_clear_selected, selecting);
        UtilUI.prepareItem(menu, R.id.action_clear_cache, !selecting);
        return true;
    }

    private void resetCheckBoxes(boolean value) {
        Arrays.fill(selection, value);
    }

    /**
     * Walks the selection indexes over a freshly fetched history list, so both must keep the same
     * order. A swipe can leave the list shorter than the selection.
     */
    private void clearCacheForSelection() {
        mProgressBar.setVisibility(View.VISIBLE);
        List <BookInfo> list = AppData.getInstance().getBooksRecentlyRead();
        Context context = getBaseContext();
        // The loop is bounded by the fresh list, so flags left over past its end are ignored.
        for (int i = 0; i < list.size(); ++i) {
            if (selection[i]) {
                BookInfo info = list.get(i);
                info.deleteBookFiles();
            }
        }
        mProgressBar.setVisibility(View.INVISIBLE);
        // The short notice is shown after every pass, even when nothing was selected.
        Toast.makeText(context, ZhString.LS("完成"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) finish();
        else if (id == R.id.action_clear_cache) {
            selecting = true;
            invalidateOptionsMenu();
            // notifyDataSetChanged only schedules a rebind, so the flags reset on the next line
            // are already in place when the rows are drawn again.
            reload();
            resetCheckBoxes(false);
        }
        else if (id == R.id.action_go) {
            // Files are deleted before the mode is left, while the flags still mark the chosen
            // rows.
            clearCacheForSelection();
            selecting = false;
            invalidateOptionsMenu();
            reload();
            resetCheckBoxes(false);
        }
        else if (id == R.id.action_cancel) {
            selecting = false;
            invalidateOptionsMenu();
            reload();
            resetCheckBoxes(false);
        }
        else if (id == R.id.action_clear_selected) {
            resetCheckBoxes(false);
            reload();
        }
        else if (id == R.id.action_select_all) {
            resetCheckBoxes(true);
            reload();
        }
        return true;
    }

    private void reload() {
        if (mRecyclerView.getAdapter() == null) return;
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }
}
