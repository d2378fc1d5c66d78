/*
 * Shows the app's start screen in one of two layouts, chosen by a saved preference: a RecyclerView
 * list of home entries driven by the inner HomeAdapter, or a bottom tab bar that swaps fragments
 * into a container. onCreate loads the shared AppData singleton first, because the layout choice,
 * the server base URL and the script flag are all read from it. It then requests startup info from
 * the server, and every outcome that has a body ends in a version check. The options menu flips
 * and saves settings in AppData, and exports or imports them as JSON through the system document
 * picker, with results handled in onActivityResult. List rows and tabs open feed, table or history
 * screens whose URLs come from the same base.
 */
package com.galvolor.hdc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.jetbrains.annotations.NotNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Public so other screens can reuse the same hosts and URLs; the sponsor links append a page
     * path and fragment to the AMBIB_COM base.
     */
    public static final String HD_STATUS_URL = "https://www.isitdownrightnow.com/haodoo.net.html";
    public static final String AMBIB_COM = "https://www.hdc-maker.example";
    public static final String SPONSOR_URL_ZT = AMBIB_COM + "/web/zt/?id=hdc#donation";
    public static final String SPONSOR_URL_ZS = AMBIB_COM + "/web/zs/?id=hdc#donation";
    public static final String HD_HOST = "haodoo.net";
    public static final String HD_BLOG_HOST = "haodoo.blog";
    public static final String GOOGLE_HOST = "google.com";
    /**
     * Raw resource id passed as the icon id to column feeds; book feeds pass 0 instead.
     */
    private static final int AUTHOR_ICON = R.raw.human_head;
    /**
     * Request codes let onActivityResult tell an export result from an import result, so the two
     * must stay distinct.
     */
    private static final int CREATE_REQUEST_CODE = 42;
    private static final int OPEN_REQUEST_CODE = 41;
    /**
     * Path appended to the base host; the query constants below go after it, so with no test
     * server the bookshelf URL is AMBIB_COM + "/haodoo/catalog/index.php?p=hdc&t=bookshelf".
     */
    public static final String HDC_INDEX = "/haodoo/catalog/index.php";
    public static final String HDCAT_XML = "?p=hdc&t=bookshelf";
    public static final String HDCOL_XML = "?p=hdc&t=column";
    public static final String STARTUP_XML = "?p=hdc&version";
    public static final String CREDITS_URL = AMBIB_COM + "/scripts/hdc/credits.php";
    public static final int MOST_RECENT_ID = 0;

    /**
     * Row keys for the home list and keys into sectionMap; values in the 200s and 300s mark header
     * rows, and small values mark entries.
     */
    public static final int HD_SECTION_ID = 200;
    public static final int MY_SECTION_ID = 201;
    public static final int ABOUT_SECTION_ID = 301;
    public static final int BOOK_CATALOG_ID = 1;
    public static final int COL_CATALOG_ID = 2;
    public static final int BOOK_SEARCHES_ID = 5;
    public static final int BOOK_RECENT_READ_ID = 4 ;
    public static final int COLLECTION_ID = 3 ;
    /**
     * List position indexes this array, so its order is the on-screen row order and its length is
     * the row count (8); a key here without a case in bind's switch and without a sectionMap entry
     * yields a blank row.
     */
    private static final int[] mEntries =
            new int[]{  MOST_RECENT_ID, HD_SECTION_ID,
                    BOOK_CATALOG_ID, COL_CATALOG_ID,
                    MY_SECTION_ID,  BOOK_RECENT_READ_ID,COLLECTION_ID, BOOK_SEARCHES_ID };

  /**
   * Set only in the list layout, so it stays null in the tab UI; onResume checks for null, and it
   * is handed to network checks and book loading.
   */
  private ProgressBar mProgressBar;
  HomeAdapter mAdapter;
  /**
   * Position of the last tapped row, marked selected in onBindViewHolder; starts at NO_POSITION so
   * no row is selected at first.
   */
  public int selectedPosition = RecyclerView.NO_POSITION;

  private String getHdcIndex() {
    String testServerUrl = AppData.getInstance().getTestServerUrl();
    return (UtilString.isEmpty(testServerUrl) ? AMBIB_COM : testServerUrl) + HDC_INDEX;
  }

  private String getHDCatUrl() {
    return getHdcIndex() + HDCAT_XML;
  }
  private String getHDColUrl() {
    return getHdcIndex() + HDCOL_XML;
  }

  /**
   * Resolves the resource text, then passes it through ZhString.LS like every other label on this
   * screen.
   */
  private String getLSString(Integer strId) {
    return ZhString.LS(getResources().getString(strId));
  }

  /**
   * Rebuilt on every call, so labels are recomputed each time a row binds. Each value is (label,
   * drawable id); header and most-recent entries carry 0, which bind never uses as an icon for
   * them.
   */
  private Map<Integer, Pair<String, Integer>> sectionMap() {
    Map<Integer, Pair<String, Integer>> map = new HashMap<>();
    map.put(MOST_RECENT_ID, Pair.create("", 0));
    map.put(BOOK_CATALOG_ID, Pair.create(getLSString(R.string.hd_library), R.drawable.ic_home_books));
    map.put(COL_CATALOG_ID, Pair.create(getLSString(R.string.hd_cols), R.drawable.ic_home_cols));
    map.put(COLLECTION_ID, Pair.create(getLSString(R.string.webpages), R.drawable.ic_home_webpages));
    map.put(BOOK_RECENT_READ_ID, Pair.create(getLSString(R.string.recent_reads), R.drawable.ic_home_reads));
    map.put(BOOK_SEARCHES_ID, Pair.create(getLSString(R.string.recent_searches), R.drawable.ic_home_searches));
    map.put(HD_SECTION_ID, Pair.create(ZhString.LS("好讀網站"), 0));
    map.put(MY_SECTION_ID, Pair.create(ZhString.LS("我的"), 0));
    map.put(ABOUT_SECTION_ID, Pair.create(ZhString.LS("關於好讀網站"), 0));
    return map;
  }

  /**
   * Book caches are deleted only after OK is pressed; cancel just closes the dialog.
   */
  private void clearCache() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(ZhString.LS("清除緩存"))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
          AppData.getInstance().deleteBookCaches();
          Toast.makeText(getBaseContext(), "完成", Toast.LENGTH_SHORT).show();
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }
  /**
   * Edits the test server override that getHdcIndex reads.
   */
  private void setServerUrl() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Server URL:");
    AppData data = AppData.getInstance();
    final EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
    input.setText(data.getTestServerUrl());
    builder.setView(input);

    // Set up the buttons
    builder.setPositiveButton("OK", (dialog, which) -> {
      String url = input.getText().toString();
      // Empty input clears the override (null), so getHdcIndex falls back to AMBIB_COM.
      if (UtilString.isEmpty(url)) {
        data.setTestServerUrl(null);
      } else {
        data.setTestServerUrl(url.startsWith("http") ? url : "http://" + url);
      }
      // Persists the change; cancel leaves the stored value as it was.
      data.save();
    });
    builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

    builder.show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);

    // Cancelled picks and results without data are ignored; the request code then decides export
    // or import.
    if (resultCode == Activity.RESULT_OK && resultData != null) {
      AppData data = AppData.getInstance();

      AppData.dlog("file: " + resultData.getDataString());
      Uri uri = resultData.getData();

      if (requestCode == CREATE_REQUEST_CODE) {
        try {
          // Export: AppData writes its settings into the document the user created.
          OutputStream out = getContentResolver().openOutputStream(uri);
          OutputStreamWriter writer = new OutputStreamWriter(out);
          data.save(writer);
          // Closing the writer flushes its buffered text to the document; without it the file
          // could end up empty. Any failure is only logged.
          writer.close();
        } catch (Exception e) {
          AppData.elog(e);
        }

      } else if (requestCode == OPEN_REQUEST_CODE) {
        // Import: try-with-resources closes both reader and stream even if parsing throws.
        try (InputStream in = getContentResolver().openInputStream(uri);
             InputStreamReader reader = new InputStreamReader(in)) {
          data.restoreFromJsonFile(reader);
          // The restored values are persisted at once, as the other settings changes on this
          // screen are.
          data.save();

        } catch (Exception e) {
          AppData.elog(e);
        }
      }
    }
  }

  @Override
  protected void onResume() {
    // Rebinds every row so the most-recent card and labels pick up changes made elsewhere or by
    // the script toggle; the progress bar is hidden in case a launched load left it showing.
    super.onResume();
    setTitle(getLSString(R.string.app_name));
    if (mAdapter != null) {
      mAdapter.notifyDataSetChanged();
    }
    if (mProgressBar != null) {
      mProgressBar.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    AppData data = AppData.getInstance();

    // UtilUI.prepareItem gets true for the user items and false for clear-cache and the debug
    // group below.
    UtilUI.prepareItem(menu, R.id.action_clear_cache, false);
    UtilUI.prepareItem(menu, R.id.action_about, true);
    UtilUI.prepareItem(menu, R.id.action_disclaimer, true);
    UtilUI.prepareItem(menu, R.id.action_contact_hd, true);
    UtilUI.prepareItem(menu, R.id.action_hd_status, true);
    UtilUI.prepareItem(menu, R.id.action_contact_us, true);
    UtilUI.prepareItem(menu, R.id.action_credits, true);
    // The script toggle's check mark mirrors isF2J every time the menu is prepared.
    UtilUI.prepareItem(menu, R.id.action_to_jian, true).setChecked(data.isF2J());

    //Debug info
    UtilUI.prepareItem(menu, R.id.action_screen_orientation, false);
    UtilUI.prepareItem(menu, R.id.action_set_server, false);
    UtilUI.prepareItem(menu, R.id.action_export_settings, false);
    UtilUI.prepareItem(menu, R.id.action_import_settings, false);
    UtilUI.prepareItem(menu, R.id.action_use_tab_ui, false);
    UtilUI.prepareItem(menu, R.id.action_divider, false);

    return true;
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    AppData data = AppData.getInstance();
    // Each handled id breaks to super; ids with no action are listed so they pass through, and any
    // other id throws, so a new menu item needs a case here.
    switch (item.getItemId()) {
      case R.id.action_clear_cache:
        clearCache();
        break;
      case R.id.action_about:
        Main.about(this);
        break;
      case R.id.action_disclaimer:
        Main.disclaimer(this);
        break;
      case R.id.action_credits:
        Intent intent = new Intent(this, SimpleWebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("URL", CREDITS_URL);
        startActivity(intent);
        break;
      case R.id.action_contact_hd:
        Main.alert(this, "聯絡好讀", "電郵地址: support@haodoo.net");
        break;
      case R.id.action_contact_us:
        Main.alert(this, "聯絡開發者", "電郵地址: support@hdc-maker.example");
        break;
      case R.id.action_hd_status:
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HD_STATUS_URL)));
        break;
      case R.id.action_donate:
        // The sponsor page variant follows the current script flag.
        String url = data.isF2J() ? SPONSOR_URL_ZS : SPONSOR_URL_ZT;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        break;
      case R.id.action_to_jian:
        // Flips and saves the script flag, invalidates the menu so the check mark redraws, then
        // calls onResume directly to refresh the title and every list row.
        data.setF2J(!data.isF2J());
        data.save();
        invalidateOptionsMenu();
        this.onResume();
        break;
      case R.id.action_screen_orientation:
        Main.selectOrientation(this);
        break;
      case R.id.action_set_server: {
        setServerUrl();
        break;
      }
      case R.id.action_import_settings: {
        // Import accepts any MIME type; the picked document comes back under OPEN_REQUEST_CODE.
        Intent intent2 = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent2.addCategory(Intent.CATEGORY_OPENABLE);
        intent2.setType("*/*");
        startActivityForResult(intent2, OPEN_REQUEST_CODE);
        break;
      }
      case R.id.action_export_settings: {
        // Export proposes "hdc.json" as a JSON document; the created target comes back under
        // CREATE_REQUEST_CODE.
        Intent intent2 = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent2.addCategory(Intent.CATEGORY_OPENABLE);
        intent2.setType("application/json");
        intent2.putExtra(Intent.EXTRA_TITLE, "hdc.json");
        startActivityForResult(intent2, CREATE_REQUEST_CODE);
        break;
      }
      case R.id.action_use_tab_ui:
        // Saved only; isUseTabUI is read in onCreate, so the other layout appears the next time
        // this activity is created.
        data.setUseTabUI(!data.isUseTabUI());
        data.save();
        break;
      case R.id.action_divider:
      // The tab UI's feed fragments handle their own items once this returns false.
      case R.id.search:
      case R.id.top:
      case android.R.id.home:
        break;
      default:
        throw new IllegalStateException("Unexpected value: " + item.getItemId());
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return true;
  }

  @Override
  public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
    Fragment fragment = null;
    switch (menuItem.getItemId()) {
      case R.id.tab_home:
        fragment = new HDHomeFragment();
        setTitle(getLSString(R.string.app_name));
        break;
      case R.id.tab_books:
        // Book catalog feed: no icon, book-list mode; the column tab below passes AUTHOR_ICON and
        // false.
        fragment = FeedFragment.newInstance(getHDCatUrl(), 0, true);
        setTitle(getLSString(R.string.hd_library));
        break;
      case R.id.tab_columns:
        fragment = FeedFragment.newInstance(getHDColUrl(), AUTHOR_ICON, false);
        setTitle(getLSString(R.string.hd_cols));
        break;
      case R.id.tab_mine:
        fragment = TableFragment.newInstance(COLLECTION_ID, ZhString.LS("最愛收藏"));
        setTitle(ZhString.LS("最愛收藏"));
        break;
    }

    ActionBar bar = getSupportActionBar();
    if (bar == null) {
      return false;
    }

    // Top-level tabs show no up arrow; the back stack listener set in onCreate turns it on for
    // nested feeds.
    bar.setDisplayHomeAsUpEnabled(false);
    if (fragment == null)
      return false;

    // A new tab drops the nested feeds of the previous one. Reordering lets the parent feeds
    // that the pop brings back be dropped without loading.
    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    FragmentTransaction fxn = getSupportFragmentManager().beginTransaction();
    fxn.setReorderingAllowed(true);
    fxn.replace(R.id.container, fragment);
    fxn.commit();
    return true;
  }

  /**
   * Supplies one row per mEntries key, built from sectionMap and AppData; taps open other
   * activities from the stored base context, with the host activity kept for network checks and
   * book loading.
   */
  public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ViewHolder> {
    private final Context mContext;
    private final Activity mActivity;

    public HomeAdapter(Activity activity) {
      mActivity = activity;
      mContext = activity.getBaseContext();
    }

    @NonNull
    @Override
    public HomeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater li = LayoutInflater.from(parent.getContext());
      View view = li.inflate(R.layout.home_row, parent, false);
      return new HomeAdapter.ViewHolder(view);
    }

    /**
     * Each row layout holds three alternative parts (a header label, a plain entry row and the
     * most-recent card), and bind shows at most one of them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      TextView mTextView;
      TextView mCategory;
      ImageView mImageView;
      ImageView mCloudImageView;
      View mHomeRow;
      RelativeLayout mRecent;
      ImageView mRecentImage;
      TextView mRecentTitle;
      TextView mRecentAuthor;
      TextView mRecentDate;
      FrameLayout mImageFrame;

      public ViewHolder(View v) {
        super(v);
        mHomeRow = v.findViewById(R.id.home_row);
        mCategory = v.findViewById(R.id.home_category);
        mRecent = v.findViewById(R.id.home_recent);
        mRecentImage = v.findViewById(R.id.recent_image);
        mRecentTitle = v.findViewById(R.id.recent_title);
        mRecentAuthor = v.findViewById(R.id.recent_author);
        mRecentDate = v.findViewById(R.id.recent_last_date);
        mTextView = v.findViewById(R.id.item_text);
        mImageView = v.findViewById(R.id.item_image);
        mImageFrame = v.findViewById(R.id.recent_image_frame);
        mCloudImageView = v.findViewById(R.id.item_cloud);
        v.setOnClickListener(this);
      }

      /**
       * Requires a non-empty recently-read list and shows its first book.
       */
      private void showMostRecent() {
        mHomeRow.setVisibility(View.GONE);
        mRecent.setVisibility(View.VISIBLE);

        AppData data = AppData.getInstance();
        BookInfo b = data.getBooksRecentlyRead().get(0);

        mRecentTitle.setText(ZhString.LS(b.title));
        mRecentAuthor.setText(ZhString.LS(b.author));

        // With no last date the date line is hidden; otherwise it shows only when BookInfo.zhDate
        // gives a non-empty string.
        if (UtilString.isEmpty(b.lastDate)) {
          mRecentDate.setVisibility(View.GONE);
        } else {
          String zhDate = BookInfo.zhDate(b.lastDate);
          if (!UtilString.isEmpty(zhDate)) {
            mRecentDate.setVisibility(View.VISIBLE);
            mRecentDate.setText(zhDate);
          }
        }

        b.loadCover(mRecentImage);

        boolean bBookInCache = b.isBookInCache();
        // The cloud marker shows when the book is not cached; INVISIBLE keeps its space so the
        // layout does not shift.
        mCloudImageView.setVisibility(bBookInCache ? View.INVISIBLE : View.VISIBLE);
      }

      private void setSection(String name) {
        mCategory.setText(ZhString.LS(name));
        mCategory.setVisibility(View.VISIBLE);
      }

      public void bind(Map<Integer, Pair<String, Integer>> items, int position) {
        // Holders are recycled, so all three parts are hidden first and only the one for this key
        // is shown again.
        mHomeRow.setVisibility(View.GONE);
        mCategory.setVisibility(View.GONE);
        mRecent.setVisibility(View.GONE);

        AppData data = AppData.getInstance();
        int key = mEntries[position];
        Pair<String, Integer> item = items.get(key);

        switch (key) {
          case HD_SECTION_ID: {
            setSection("  好讀網站");
            break;
          }
          case MY_SECTION_ID: {
            setSection("  我的");
            break;
          }
          // With no recent books this row stays empty.
          case MOST_RECENT_ID: {
            if (data.getBooksRecentlyRead().size() > 0) {
              showMostRecent();
            }
            break;
          }
          default:
            // Plain entries show their label and drawable; a key missing from the map leaves the
            // row hidden.
            if (item != null) {
              mTextView.setText(ZhString.LS(item.first));
              mHomeRow.setVisibility(View.VISIBLE);
              UtilUI.setImageDrawable(getBaseContext(), mImageView, item.second);
            }
            break;
        }
      }

      /**
       * Starts the feed only when UtilUI.checkNetworkWithMessage passes; the progress bar is
       * handed to that check.
       */
      private void startFeed(String url, int iconId, Boolean isBookList) {
        if (UtilUI.checkNetworkWithMessage(mActivity, mProgressBar)) {
          Intent i = FeedActivity.newIntent(mContext, url, iconId, isBookList, true);
          mContext.startActivity(i);
        }
      }
      private void startHistory(int type, String title) {
        Intent i = TableActivity.newIntent(mContext, type, title);
        mContext.startActivity(i);
      }

      @Override
      public void onClick(View view) {
        // Records the tapped row and redraws it so onBindViewHolder applies the selected state;
        // header keys have no case, so tapping them only marks selection.
        selectedPosition = getLayoutPosition();
        notifyItemChanged(selectedPosition);

        final AppData appData = AppData.getInstance();
        int key = mEntries[selectedPosition];
        switch (key) {
          // Reopens the first recently-read book; nothing happens if the list is empty.
          case MOST_RECENT_ID: {
            if (appData.getBooksRecentlyRead().size() > 0) {
              BookInfo bi = appData.getBooksRecentlyRead().get(0);
              bi.loadBook(mActivity, mProgressBar);
            }
            break;
          }
          case BOOK_CATALOG_ID: {
            startFeed(getHDCatUrl(), 0, true);
            break;
          }
          case BOOK_SEARCHES_ID: {
            startHistory(BOOK_SEARCHES_ID, getLSString(R.string.recent_searches));
            break;
          }
          case BOOK_RECENT_READ_ID: {
            Intent i = BookHistoryActivity.newIntent(mContext);
            mContext.startActivity(i);
            break;
          }
          case COLLECTION_ID: {
            startHistory(COLLECTION_ID, getLSString(R.string.webpages));
            break;
          }
          case COL_CATALOG_ID: {
            startFeed(getHDColUrl(), AUTHOR_ICON, false);
            break;
          }
        }
      }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
      // The map is rebuilt for every bound row.
      Map<Integer, Pair<String, Integer>> map = sectionMap();
      holder.itemView.setSelected(selectedPosition == position);
      holder.bind(map, position);
    }

    @Override
    public int getItemCount() {
      return mEntries.length;
    }
  }

  @Override
  public void onBackPressed() {
    // A nested feed of the tab UI goes back to its parent feed; otherwise back leaves the app.
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) getSupportFragmentManager().popBackStack();
    else finish();
  }

  /**
   * Compares this build's fixed version code with the minimum held in AppData; if lower, a dialog
   * whose OK finishes the activity is shown on the UI thread.
   */
  private void checkVersion() {
    final int minVersion = AppData.getInstance().getMinVersionCode();
    int myVersionCode = 107;
    if (myVersionCode < minVersion) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      runOnUiThread(() -> {
        builder.setTitle(ZhString.LS("新版已經發佈，舊版不再適用。請您馬上更新。謝謝！"));
        builder.setPositiveButton("OK", (dialog, which) -> finish());
        builder.show();
      });
    }
  }

  private void queryServerInfo() {
    // Both the failure path and a response with a body end in checkVersion, so the check runs even
    // without a usable reply, against whatever minimum AppData holds; a null body returns without
    // checking.
    KtExtensionsKt.loadUrl(getHdcIndex() + STARTUP_XML, new OkHttpClient(), new Callback() {

      @Override public void onFailure(@NotNull Call call, @NotNull IOException e) {
        AppData.elog(e);
        runOnUiThread(MainActivity.this::checkVersion);
      }

      @Override
      public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
        if (response.body() == null)
          return;
        // The body is read fully into a string and rewrapped as a stream for the parser.
        final String res = response.body().string();
        InputStream in = new ByteArrayInputStream(res.getBytes());
        StartupFeedParser parser = new StartupFeedParser();
        try {
          parser.parse(in);
        } catch (Exception e) {
          AppData.elog(e);
        } finally {
          // finally runs the version check even when parsing throws.
          MainActivity.this.checkVersion();
        }
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppData data = AppData.getInstance();
    // Must run before anything else here: the server base, the layout choice and later menu states
    // all read AppData.
    data.loadAppData(getApplicationContext());

    queryServerInfo();

    if (!data.isUseTabUI()) {
      setContentView(R.layout.table);
      RecyclerView itemsRecyclerView = findViewById(R.id.recyclerView);
      mProgressBar = findViewById(R.id.item_progress_bar);
      UtilUI.addItemDecorations(itemsRecyclerView);
      mAdapter = new HomeAdapter(this);
      itemsRecyclerView.setAdapter(mAdapter);
    } else {
      setContentView(R.layout.activity_main);
      BottomNavigationView tabs = findViewById(R.id.bottom_navigation);
      // This activity handles tab selection through onNavigationItemSelected.
      tabs.setOnNavigationItemSelectedListener(this);
      // The up arrow shows while a nested feed is on the back stack.
      getSupportFragmentManager().addOnBackStackChangedListener(() -> getSupportActionBar()
          .setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0));

      // The home fragment is placed without a back stack entry, so back on it finishes the
      // activity.
      FragmentTransaction fxn = getSupportFragmentManager().beginTransaction();
      HDHomeFragment fragment = new HDHomeFragment();
      fxn.replace(R.id.container, fragment);
      fxn.commit();
    }

    // Applies the saved orientation setting through UtilUI after the content view is set.
    UtilUI.setRequestedOrientation(this);
  }
}
