/*
 * Binds a paged Atom feed to a RecyclerView, treating a chain of AtomParser.Feed pages linked by
 * nextFeed as one list whose positions run across all pages. loadFeedFromUrl fetches a page with
 * OkHttp. On the UI thread it then parses the page into the given Feed, sets the title, hides the
 * progress bar, refreshes the menu and calls feedDidLoad, which appends the page to the chain
 * unless it is the head. loadNextFeed follows the tail page's next link, using the progress bar's
 * visibility as the in-flight flag.
 */
package com.galvolor.hdc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class FeedAdapter extends BaseAdapter {

  /**
   * Implemented by the host activity or fragment, it supplies the head feed, the progress bar that
   * doubles as the loading flag, and the display options used while binding rows.
   */
  interface FeedContainer {
    AtomParser.Feed getFeed();
    ProgressBar getProgressBar();
    Activity getActivity();
    int defaultIconID();
    Boolean useShortRow();
    Boolean toLocalize();
    void launchAtomLink(String url);
  }

  private static final int shortRowHeight = 72; //pixels
  /**
   * An entry whose thumbnail equals this exact URL is drawn with the local shared-folder drawable
   * instead of loading the image.
   */
  private static final String AUTHOR_ICON_LINK = "https://findicons.com/files/icons/93/milkanodised/128/folder_user_graphite.png";
  private final FeedContainer mFeedContainer;

  public FeedAdapter(FeedContainer feedContainer) {
    super(feedContainer.getActivity());
    mFeedContainer = feedContainer;
  }

  /**
   * Resolves an href against the URI of the page it came from. A leading slash keeps only the
   * base's scheme and host, an absolute URI is kept as is, and anything else replaces the base's
   * last path segment. For a base path "/a/b.xml", "/c" becomes host plus "/c", and "c.xml"
   * becomes the base up to "/a" plus "/c.xml". Any exception, including a null base before a page
   * has loaded, is logged and the href is returned unchanged.
   */
  public static String resolveUrl(URI baseUri, String hrefUri) {
    try {
      String baseUrl = baseUri.toString();
      String url;
      if (hrefUri.startsWith("/")) {
        // getFile() is the path plus the query, so cutting the base string where it begins leaves
        // the scheme, host and port.
        String hostUrl = baseUrl.substring(0, baseUrl.indexOf(new URL(baseUrl).getFile()));
        url = new URL(hostUrl + hrefUri).toString();
      } else {
        if (new URI(hrefUri).isAbsolute())
          url = hrefUri;
        else {
          String slashUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
          url = slashUrl + "/" + hrefUri;
        }
      }
      return url;
    } catch (Exception e) {
      AppData.elog(e);
    }
    return hrefUri;
  }

  private boolean hasAtomLink(AtomParser.Entry entry) {
    // Only an entry with exactly one link, of the Atom type, counts as a nested feed. Entries with
    // several links fall through to the text/html check in onClick.
    if (entry.links.size() == 1) {
      AtomParser.Link link = entry.links.get(0);
      if (link.type.equals("application/atom+xml"))
        return true;
    }
    return false;
  }

  private AtomParser.Feed lastFeed() {
    AtomParser.Feed feed = mFeedContainer.getFeed();

    // Walks nextFeed to the tail page. It returns null only when the container has no head feed.
    while (feed != null) {
      if (feed.nextFeed == null)
        return feed;
      feed = feed.nextFeed;
    }

    return null;
  }

  public void feedDidLoad(final AtomParser.Feed feed) {
    // The head feed is filled in place by its own load, so only later pages, compared by identity,
    // need linking after the tail.
    if (feed != mFeedContainer.getFeed()) {
      AtomParser.Feed lastFeed = lastFeed();
      if (lastFeed != null) lastFeed.nextFeed = feed;
    }

    notifyDataSetChanged();
  }

  public void loadFeedFromUrl(final String url, final AtomParser.Feed feed) {
    if (!UtilUI.checkNetworkWithMessage(mActivity, mFeedContainer.getProgressBar())) return;

    final OkHttpClient client = new OkHttpClient();
    KtExtensionsKt.loadUrl(url, client, new Callback(){
      @Override
      public void onFailure(Call call, IOException e) {
        // A failed request is logged, and the progress bar gives way to a message.
        AppData.elog(e);
        mActivity.runOnUiThread(() -> {
          mFeedContainer.getProgressBar().setVisibility(View.GONE);
          Toast.makeText(mActivity, ZhString.LS("下載錯誤"), Toast.LENGTH_SHORT).show();
        });
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        if (response.body() == null) return;
        // The body is read to a string on OkHttp's background thread, so only parsing and view
        // changes run in the UI-thread block below.
        InputStream inputStream = new ByteArrayInputStream(response.body().string().getBytes());
        AtomParser parser = new AtomParser();
        final Activity activity = mFeedContainer.getActivity();
        final ProgressBar progressBar = mFeedContainer.getProgressBar();
        final Boolean localize = mFeedContainer.toLocalize();
        // The feed is parsed on the UI thread, where getEntry and getItemCount walk the chain,
        // followed by the title, progress bar, menu and adapter changes.
        activity.runOnUiThread(() -> {
          try {
            // The URI comes from the final request, after any redirects. It is stored before
            // parsing so that this page's next link and icon URLs can resolve against it.
            feed.uri = new URI(response.request().url().toString());
            parser.parse(inputStream, feed);
            AppData.dlog(String.valueOf(feed.entries.size()));

            // Every loaded page, later ones included, sets the activity title from its own feed
            // title.
            activity.setTitle(localize ? ZhString.LS(feed.title) : feed.title);
            progressBar.setVisibility(View.GONE);
            activity.invalidateOptionsMenu();
            feedDidLoad(feed);
          } catch(Exception e) {
            AppData.elog(e);
            progressBar.setVisibility(View.GONE);
            Toast.makeText(activity, ZhString.LS("下載錯誤"), Toast.LENGTH_SHORT).show();
          }
        });
      }
    });
  }

  public void loadNextFeed() {
    AtomParser.Feed feed = lastFeed();
    // A visible progress bar means a page is still loading, so it is not asked for twice.
    if (feed == null || feed.nextLink == null
        || mFeedContainer.getProgressBar().getVisibility() == View.VISIBLE) return;
    // Only the tail page's next link is followed, so pages are fetched strictly in order.
    String nextUrl = feed.nextLink.href;
    AtomParser.Feed newFeed = new AtomParser.Feed();
    // Next links are resolved against the URI of the page that holds them.
    nextUrl = resolveUrl(feed.uri, nextUrl);

    // The bar is shown before the request and hidden in the load's success and error handlers.
    // While it shows, a second request for the same page is blocked.
    mFeedContainer.getProgressBar().setVisibility(View.VISIBLE);
    loadFeedFromUrl(nextUrl, newFeed);
  }

  @Override
  public void onClick(View view, int position) {
    if (!UtilUI.checkNetworkWithMessage(mActivity, mFeedContainer.getProgressBar())) return;

    AtomParser.Entry entry = getEntry(position);
    // A single Atom link opens as a nested feed, resolved against the head page's URI. Otherwise a
    // first link of type text/html opens in ColActivity, and any other link type does nothing.
    if (hasAtomLink(entry)) {
      String href = entry.links.get(0).href;
      href = resolveUrl(mFeedContainer.getFeed().uri, href);
      AppData.dlog(entry.links.get(0).href+" resolved: "+href);
      mFeedContainer.launchAtomLink(href);
    } else if(entry.links.size() > 0) {
      AtomParser.Link link = entry.links.get(0);
      if (link.type.equals("text/html")) {
        Intent intent = ColActivity.newIntent(mActivity.getBaseContext(), link.href, false, "");
        mActivity.getBaseContext().startActivity(intent);
      }
    }
  }

  private void setIconWithLocalDrawable(ImageView image, int resID) {
    // Local icons get the fixed short-row height and CENTER scaling, which draws the drawable at
    // its own size without stretching it.
    image.getLayoutParams().height = shortRowHeight;
    image.setScaleType(ImageView.ScaleType.CENTER);
    UtilUI.setImageDrawable(image.getContext(), image, resID);
  }

  @Override
  public void onBindViewHolder(@NonNull BaseAdapter.ViewHolder holder, final int position) {
    super.onBindViewHolder(holder, position);

    // Holders are recycled, so visibility, text colour and centring rules left by a previous row
    // are reset before this row sets its own.
    ImageView image = holder.getImage();
    TextView title = holder.getTitle();
    holder.getCategory().setVisibility(View.VISIBLE);
    holder.getSubTitle().setVisibility(View.VISIBLE);
    holder.getDate().setVisibility(View.GONE);
    image.setVisibility(View.VISIBLE);
    title.setTextColor(Color.BLACK);
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)title.getLayoutParams();
    layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
    layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);

    if (position >= getItemCountOfFeeds()) {
      holder.getCategory().setVisibility(View.GONE);
      holder.getSubTitle().setVisibility(View.GONE);
      image.setVisibility(View.GONE);
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
      title.setLayoutParams(layoutParams);
      title.setText(ZhString.LS("更多"));
      title.setTextColor(Color.RED);
      return;
    }

    AtomParser.Entry entry = getEntry(position);

    String iconUrl = entry.thumbUrl;
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // Clears the popup listener that a recycled holder may still carry from a remote-image row.
    image.setOnClickListener(null);
    if (UtilString.isEmpty(iconUrl)) {
      // A defaultIconID of 0 means the container gave none, so R.raw.default_cover is used.
      // Entries that open a nested feed get the folder drawable instead.
      int resID = mFeedContainer.defaultIconID() == 0 ? R.raw.default_cover : mFeedContainer.defaultIconID();
      if (hasAtomLink(entry)) setIconWithLocalDrawable(image, R.drawable.ic_folder);
      else {
        Bitmap bitmap = BitmapFactory.decodeStream(image.getResources().openRawResource(resID));
        AppData.dlog("image: " + bitmap.getWidth() + " " + bitmap.getHeight());
        image.setImageBitmap(bitmap);
      }
    } else if (iconUrl.equals(AUTHOR_ICON_LINK)) {
      setIconWithLocalDrawable(image, R.drawable.ic_folder_shared);
    } else {
      // Remote icons are resolved against the head page's URI. The fixed height applies only when
      // the container asks for short rows.
      if (mFeedContainer.useShortRow()) image.getLayoutParams().height = shortRowHeight;
      iconUrl = resolveUrl(mFeedContainer.getFeed().uri, iconUrl);
      Picasso.get().load(iconUrl).into(image);
      UtilUI.setPopupImageClickListener(mFeedContainer.getActivity(), image);
    }

    Boolean localize = mFeedContainer.toLocalize();
    title.setText(localize ? ZhString.LS(entry.title) : entry.title);

    if (!UtilString.isEmpty(entry.category)) {
      String entryCategory = "  " + entry.category;
      holder.getCategory().setText(localize ? ZhString.LS(entryCategory) : entryCategory);
      holder.getCategory().setVisibility(View.VISIBLE);
    } else holder.getCategory().setVisibility(View.GONE);

    if (!UtilString.isEmpty(entry.author)) {
      holder.getSubTitle().setText(localize ? ZhString.LS(entry.author) : entry.author);
      holder.getSubTitle().setVisibility(View.VISIBLE);
    } else {
      // With no author line, the title is centred vertically in the row.
      holder.getSubTitle().setVisibility(View.GONE);
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
      title.setLayoutParams(layoutParams);
    }
  }

  /**
   * Maps a list position onto a page by subtracting each page's size in turn. With pages of 20 and
   * 15 entries, position 27 passes the first page and returns entry 7 of the second. A position
   * past the last page returns null.
   */
  public AtomParser.Entry getEntry(int position) {
    if (mFeedContainer.getFeed() == null) return null;

    AtomParser.Feed feed = mFeedContainer.getFeed();
    int firstPosition = 0;
    while (feed != null) {
      if (position - firstPosition < feed.entries.size())
        return feed.entries.get(position - firstPosition);
      firstPosition += feed.entries.size();
      feed = feed.nextFeed;
    }

    return null;
  }

  public int getItemCountOfFeeds() {
    if (mFeedContainer.getFeed() == null) return 0;
    int numItems = 0;
    AtomParser.Feed feed = mFeedContainer.getFeed();

    while (feed != null) {
      numItems += feed.entries.size();
      feed = feed.nextFeed;
    }

    return numItems;
  }

  @Override
  public int getItemCount() {
    if (mFeedContainer.getFeed() == null) return 0;
    return getItemCountOfFeeds();
  }
}
