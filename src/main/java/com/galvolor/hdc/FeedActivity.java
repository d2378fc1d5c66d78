/*
 * Shows an Atom feed as a scrolling list that loads more entries as you go, and acts as the
 * FeedContainer that FeedAdapter reads its settings, head feed and progress bar from. newIntent
 * packs the URL and display options into extras. onCreate reads them back, creates an empty head
 * feed, has the adapter fill it, and adds a scroll listener that asks for the next page at the
 * bottom. Tapping a nested feed starts another FeedActivity through launchAtomLink. The search
 * menu item appears only once the loaded feed carries a search link.
 */
package com.galvolor.hdc;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

// Shows the links or entries of a feed (Atom XML)
public class FeedActivity extends AppCompatActivity implements FeedAdapter.FeedContainer, SearchView.OnQueryTextListener {
  public static final String URL_KEY = "com.galvolor.hdc.feed_activity.url";
  public static final String DEFAULT_ICON_KEY = "com.galvolor.hdc.feed_activity.default_icon";
  public static final String USE_SHORT_ROW = "com.galvolor.hdc.feed_activity.use_short_row";
  public static final String TO_LOCALIZE = "com.galvolor.hdc.feed_activity.to_localize";

  public ProgressBar mProgressBar;

  public AtomParser.Feed mFeed;
  private FeedAdapter mFeedAdapter;
  private int mDefaultIconID = 0;
  private Boolean mUseShortRow = false;
  private Boolean mToLocalize = true;

  /**
   * toLocalize decides whether the adapter passes titles, categories and authors through
   * ZhString.LS before showing them. A defaultIconID of 0 makes the adapter fall back to
   * R.raw.default_cover.
   */
  public static Intent newIntent(Context packageContext, String url, int defaultIconID,
                                 Boolean useShortRow, Boolean toLocalize) {
    Intent intent = new Intent(packageContext, FeedActivity.class);
    intent.putExtra(URL_KEY, url);
    intent.putExtra(DEFAULT_ICON_KEY, defaultIconID);
    intent.putExtra(USE_SHORT_ROW, useShortRow);
    intent.putExtra(TO_LOCALIZE, toLocalize);
    // launchAtomLink starts this intent from getBaseContext(), which is not an Activity, and
    // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from such a context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    Main.startSearchActivity(this, query);
    // Returning true marks the query as handled, so the SearchView does not also fire its own
    // search intent.
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.feed_menu, menu);
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
    searchView.setQueryHint(ZhString.LS("書名或作者"));
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    searchView.setSubmitButtonEnabled(true);
    searchView.setOnQueryTextListener(this);

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    MenuItem menuItem = menu.findItem(R.id.search);
    // Hidden until a page with a search link has loaded. The adapter calls invalidateOptionsMenu
    // after each parse, which reruns this check.
    menuItem.setVisible(mFeed != null && mFeed.searchLink != null);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.top:
        Intent intent = new Intent(this, MainActivity.class);
        // Brings an existing MainActivity to the front and finishes the activities stacked above
        // it, rather than opening another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        return true;
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_table);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    RecyclerView recyclerView = findViewById(R.id.recyclerView);
    UtilUI.addItemDecorations(recyclerView);

    String url = getIntent().getStringExtra(URL_KEY);
    mDefaultIconID = getIntent().getIntExtra(DEFAULT_ICON_KEY, 0);
    mUseShortRow = getIntent().getBooleanExtra(USE_SHORT_ROW, false);
    mToLocalize = getIntent().getBooleanExtra(TO_LOCALIZE, true);
    mProgressBar = findViewById(R.id.item_progress_bar);
    mProgressBar.setVisibility(View.VISIBLE);
    // This empty object is the head of the page chain. The adapter parses the first page into it
    // in place and links later pages after it through nextFeed.
    mFeed = new AtomParser.Feed();

    mFeedAdapter = new FeedAdapter(this);
    recyclerView.setAdapter(mFeedAdapter);

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // canScrollVertically(1) is false once nothing is left below, so a drag that starts at the
        // bottom asks for the next page. loadNextFeed ignores the call while a page is still
        // loading.
        if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          // reached the bottom if scrolled to bottom and user is dragging / scrolling
          mFeedAdapter.loadNextFeed();
        }
      }
    });

    mFeedAdapter.loadFeedFromUrl(url, mFeed);

    UtilUI.setRequestedOrientation(this);
  }

  @Override
  public void launchAtomLink(String href) {
    // A nested feed opens with the stock icon and full-height rows, but keeps this activity's
    // localisation setting.
    Intent intent = FeedActivity.newIntent(getBaseContext(), href, 0,
        false, toLocalize());
    getBaseContext().startActivity(intent);
  }

  @Override
  public int defaultIconID() {return mDefaultIconID;}

  @Override
  public Activity getActivity() {
    return this;
  }

  @Override
  public AtomParser.Feed getFeed() {
    return mFeed;
  }

  @Override
  public ProgressBar getProgressBar() {
    return mProgressBar;
  }

  @Override
  public Boolean useShortRow() { return mUseShortRow; }

  @Override
  public Boolean toLocalize() { return mToLocalize; }
}
