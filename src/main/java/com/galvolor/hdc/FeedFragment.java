/*
 * Fragment form of the feed screen, with the same FeedContainer role, adapter and paging as
 * FeedActivity. Its options arrive as fragment arguments, and nested feeds replace it inside
 * R.id.container on the back stack. onCreateView reads the arguments, creates the empty head feed
 * and starts its load, and a scroll listener pages in more entries. A submitted search fills the
 * feed's search link template and opens the result as another nested fragment. The home button
 * pops the back stack.
 */
package com.galvolor.hdc;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// Shows the links or entries of a feed (Atom XML)
public class FeedFragment extends Fragment implements FeedAdapter.FeedContainer, SearchView.OnQueryTextListener {
  /**
   * These are the same key strings as FeedActivity's extras. There is no localisation key, so
   * mToLocalize keeps its initial true.
   */
  private static final String URL_KEY = "com.galvolor.hdc.feed_activity.url";
  private static final String DEFAULT_ICON_KEY = "com.galvolor.hdc.feed_activity.default_icon";
  private static final String USE_SHORT_ROW = "com.galvolor.hdc.feed_activity.use_short_row";

  public ProgressBar mProgressBar;

  public AtomParser.Feed mFeed;
  private FeedAdapter mFeedAdapter;
  private int mDefaultIconID = 0;
  private Boolean mUseShortRow = false;
  private Boolean mToLocalize = true;

  /**
   * The fragment counterpart of FeedActivity. Opening a nested feed replaces this fragment in
   * R.id.container, on the back stack, instead of starting an activity.
   */
  public static FeedFragment newInstance(String url, int defaultIconID,
                                          Boolean useShortRow) {
    FeedFragment fragment = new FeedFragment();
    Bundle args = new Bundle();
    args.putString(URL_KEY, url);
    args.putInt(DEFAULT_ICON_KEY, defaultIconID);
    args.putBoolean(USE_SHORT_ROW, useShortRow);

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.feed_menu, menu);
    // Without an attached activity, the menu is inflated but the search view is left unconfigured.
    if (getActivity() == null) return;
    SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
    SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    searchView.setSubmitButtonEnabled(true);
    searchView.setOnQueryTextListener(this);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    MenuItem menuItem = menu.findItem(R.id.search);
    // The adapter calls invalidateOptionsMenu after each page load, which reruns this and shows
    // search once the feed has a search link.
    menuItem.setVisible(mFeed != null && mFeed.searchLink != null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Home goes back to the feed that this one was opened from.
        AppData.dlog("selected: "+item.getItemId()+" "+android.R.id.home);
        getParentFragmentManager().popBackStack();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // The search item is shown only while mFeed.searchLink is set, and this line relies on that.
    String queryUrl = mFeed.searchLink.href;
    queryUrl = FeedAdapter.resolveUrl(mFeed.uri, queryUrl);
    try {
      // The query is URL-encoded into the {searchTerms} placeholder, so "a b" becomes "a+b" in the
      // final URL.
      queryUrl = queryUrl.replace("{searchTerms}", URLEncoder.encode(query, "utf-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // The query and its final URL are recorded with AppData before the results open as a nested
    // feed.
    AppData.getInstance().addSearchString(query, queryUrl);
    AppData.dlog(mFeed.searchLink.href+" resolved: "+queryUrl);
    launchAtomLink(queryUrl);
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.table, parent, false);
    // Lets this fragment add the feed menu to the host's options menu and receive its item
    // callbacks.
    setHasOptionsMenu(true);

    RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
    UtilUI.addItemDecorations(recyclerView);

    Bundle args = getArguments();
    String url = args.getString(URL_KEY);
    mDefaultIconID = args.getInt(DEFAULT_ICON_KEY, 0);
    mUseShortRow = args.getBoolean(USE_SHORT_ROW);
    mProgressBar = view.findViewById(R.id.item_progress_bar);
    mProgressBar.setVisibility(View.VISIBLE);
    // This is the empty head feed that the adapter parses the first page into in place.
    mFeed = new AtomParser.Feed();

    mFeedAdapter = new FeedAdapter(this);
    recyclerView.setAdapter(mFeedAdapter);

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Unlike FeedActivity, this fires on every scroll-state change at the bottom, not only
        // when a drag starts. loadNextFeed drops the extra calls while the progress bar shows a
        // page loading.
        if (!recyclerView.canScrollVertically(1)) {
          // reached the bottom
          mFeedAdapter.loadNextFeed();
        }
      }
    });

    mFeedAdapter.loadFeedFromUrl(url, mFeed);

    return view;
  }

  @Override
  public void launchAtomLink(String href) {
    if (getActivity() == null) return;
    // Returns without navigating when no activity or support action bar is present, since the up
    // arrow is enabled on it afterwards.
    if (((AppCompatActivity)getActivity()).getSupportActionBar() == null) return;

    // The nested fragment keeps this one's icon but uses full-height rows.
    FeedFragment feedFragment = FeedFragment.newInstance(href, mDefaultIconID, false);
    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.container, feedFragment);
    // This back-stack entry is what popBackStack in onOptionsItemSelected and the back button
    // undo.
    transaction.addToBackStack(null);
    transaction.setReorderingAllowed(true);
    transaction.commit();
    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public int defaultIconID() {return mDefaultIconID;}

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
