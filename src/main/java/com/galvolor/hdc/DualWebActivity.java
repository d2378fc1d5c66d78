/*
 * Abstract reader screen that pairs two WebViews: mRawWebView loads the source page, and
 * mRipeWebView, an ExtendedWebView, shows a page driven through the script functions getPosition,
 * setPosition, setFontSize and setColorScheme. Menu actions flip AppData settings and save them.
 * Each change then reaches the ripe page either by script or by reload, which saves the reading
 * position and calls mRawWebViewClient.onJsLoaded with the raw view and its URL. The activity also
 * listens for the ripe view's overscrolls and shows release hints in mHintLabel, while subclasses
 * supply the layout and may override the empty overscroll hooks and hasPrev/hasNext.
 */
package com.galvolor.hdc;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

public abstract class DualWebActivity extends AppCompatActivity implements ExtendedWebView.OverScrollListener {
    /**
     * Shared by all instances; here it only turns the JSON that evaluateJavascript returns into a
     * plain Java String.
     */
    protected static final Gson sGson = new Gson();
    /**
     * The position text the page last returned from getPosition(). It is pasted back verbatim into
     * setPosition(...), and it stays null until the first read.
     */
    protected String mPositionString = null;
    protected DrawerLayout mDrawerLayout;
    protected ProgressBar mProgressBar;
    protected RecyclerView mTocRecyclerView;
    protected WebView mRawWebView;
    protected RawWebViewClient mRawWebViewClient;
    protected ExtendedWebView mRipeWebView;
    private Toolbar mToolbar;
    private ActionBarDrawerToggle mToggle;
    private TextView mHintLabel;

    /**
     * The new size is saved first, then three async scripts run in a chain: read the position,
     * apply the size, restore the position. Nesting them in callbacks keeps that order. No bound
     * is applied here: for example, size 18 with inc -1 saves 17 and runs setFontSize('17px');.
     */
    public void incFontSize(int inc) {
        AppData appData = AppData.getInstance();
        appData.setFontSize(appData.getFontSize() + inc);
        appData.save();
        mRipeWebView.evaluateJavascript("getPosition()", (json) -> {
            // A JS string comes back quoted and escaped, so Gson unwraps it. The literal null
            // yields null.
            mPositionString = sGson.fromJson(json, String.class);
            // With no position, the page keeps its old size until the next reload, but the new
            // size is already saved.
            if (UtilString.isEmpty(mPositionString)) return;
            String script = "setFontSize(\'" + AppData.getInstance().getFontSize() + "px\');";
            mRipeWebView.evaluateJavascript(script, (v) -> {
                // Reads the field when this callback runs, which is after the outer callback has
                // set it.
                String positionScript = "setPosition(" + mPositionString + ")";
                mRipeWebView.evaluateJavascript(positionScript, null);
            });
        });
    }

    /**
     * Unlike incFontSize, this goes on even when the position is null or empty.
     */
    public void reload() {
        mRipeWebView.evaluateJavascript("getPosition()", (json) -> {
            mPositionString = sGson.fromJson(json, String.class);
            mRawWebViewClient.onJsLoaded(mRawWebView, mRawWebView.getUrl());
        });
        // Runs at once, before the async callback above, so the ripe view's gesture axis switches
        // before its content is rebuilt.
        mRipeWebView.isLayoutVertical = AppData.getInstance().isLayoutVertical();
    }

    /**
     * Runs again after every invalidateOptionsMenu. It hides actions that do not apply to this
     * screen, mirrors the AppData flags in the check states, and enables back/forward from the raw
     * view's history.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        UtilUI.prepareItem(menu, R.id.action_read, false);
        UtilUI.prepareItem(menu, R.id.action_save_updb, false);
        UtilUI.prepareItem(menu, R.id.action_save_epub, false);
        UtilUI.prepareItem(menu, R.id.action_collect, false);
        menu.findItem(R.id.action_raw).setVisible(false);
        menu.findItem(R.id.action_ripe).setVisible(false);

        AppData appData = AppData.getInstance();
        UtilUI.prepareItem(menu, R.id.action_night_mode, true).setChecked(appData.isNightMode());
        UtilUI.prepareItem(menu, R.id.action_to_jian, true).setChecked(appData.isF2J());
        UtilUI.prepareItem(menu, R.id.action_vlayout, true).setChecked(appData.isLayoutVertical());
        UtilUI.prepareItem(menu, R.id.action_back, mRawWebView.canGoBack());
        UtilUI.prepareItem(menu, R.id.action_forward, mRawWebView.canGoForward());

        UtilUI.prepareItem(menu, R.id.action_copy_url, true);
        UtilUI.prepareItem(menu, R.id.action_refresh, true);
        UtilUI.prepareItem(menu, R.id.action_inc_font_size, true);
        UtilUI.prepareItem(menu, R.id.action_dec_font_size, true);
        UtilUI.prepareItem(menu, R.id.action_select_font, true);
        UtilUI.prepareItem(menu, R.id.action_delete_fonts, true);
        UtilUI.prepareItem(menu, R.id.action_screen_orientation, true);
        return true;
    }

    /**
     * Not an override: it returns false for unknown ids so the caller can handle them. Every
     * handled id, home included, falls through to invalidateOptionsMenu and appData.save.
     */
    public boolean onSettingsItemSelected(MenuItem item) {
        AppData appData = AppData.getInstance();
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_night_mode) {
            appData.setNightMode(!appData.isNightMode());
            // The ripe page is recolored by script. The TOC adapter is rebound and its background
            // reset so they match the new mode.
            String script = appData.isNightMode() ? "setColorScheme('night');" : "setColorScheme('day');";
            mRipeWebView.evaluateJavascript(script, null);
            if (mTocRecyclerView != null && mTocRecyclerView.getAdapter() != null) {
                mTocRecyclerView.getAdapter().notifyDataSetChanged();
            }
            updateTocBackground();
        } else if (id == R.id.action_vlayout) {
            // Layout and conversion changes need the page rebuilt, so they go through reload,
            // which also keeps the position.
            appData.setLayoutVertical(!appData.isLayoutVertical());
            reload();
        } else if (id == R.id.action_to_jian) {
            appData.setF2J(!appData.isF2J());
            reload();
        } else if (id == R.id.action_inc_font_size) {
            // incFontSize saves on its own; the save below runs a second time.
            incFontSize(1);
        } else if (id == R.id.action_dec_font_size) {
            incFontSize(-1);
        } else if (id == R.id.action_copy_url) {
            String url = mRawWebView.getUrl();
            UtilUI.copyToClipboard(this, url, ZhString.LS("已複製網址:\n") + url);
        } else if (id == R.id.action_refresh) {
            mRawWebView.reload();
        } else if (id == R.id.action_back) {
            mRawWebView.goBack();
        } else if (id == R.id.action_forward) {
            mRawWebView.goForward();
        } else if (id == R.id.action_select_font) {
            Main.selectFont(this);
        } else if (id == R.id.action_delete_fonts) {
            Main.deleteFonts(this);
        } else if (id == R.id.action_screen_orientation) {
            Main.selectOrientation(this);
        } else {
            return false;
        }
        invalidateOptionsMenu();
        appData.save();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_menu, menu);
        return true;
    }

    /**
     * Needs mToolbar to be set, so onCreate calls it after setSupportActionBar. Each call looks up
     * mDrawerLayout again and adds another toggle listener.
     */
    public void showDrawerButton() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, 0, 0);
        mDrawerLayout.addDrawerListener(mToggle);
        mToggle.syncState();
    }

    /**
     * Requires showDrawerButton to have run, since it uses mDrawerLayout and mToggle. After this,
     * the toolbar's navigation button closes the activity instead of opening the drawer.
     */
    public void hideDrawerButton() {
        if (getSupportActionBar() == null) return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mDrawerLayout.removeDrawerListener(mToggle);
        mToggle.syncState();
        mToolbar.setNavigationOnClickListener((view) -> finish());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Left empty, so releasing past an edge does nothing unless a subclass overrides this.
     */
    @Override
    public void onOverScrolledX(ExtendedWebView.ScrollDirection direction) {

    }

    @Override
    public void onOverScrolledY(ExtendedWebView.ScrollDirection direction) {
    }

    @Override
    public void hideHints() {
        mHintLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * The release-to-jump text for the direction is swapped for a no-previous or no-next text when
     * hasPrev or hasNext is false.
     */
    @Override
    public void showHint(ExtendedWebView.ScrollDirection direction) {
        String label = ZhString.LS(direction == ExtendedWebView.ScrollDirection.PREV ? "鬆手就會跳到上一章" : "鬆手就會跳到下一章");
        if (direction == ExtendedWebView.ScrollDirection.PREV && !hasPrev()) {
            label = ZhString.LS("沒有上一章");
        }
        if (direction == ExtendedWebView.ScrollDirection.NEXT && !hasNext()) {
            label = ZhString.LS("沒有下一章");
        }
        mHintLabel.setText(label);
        mHintLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Defaults to true in both directions, so the jump hint always shows unless overridden.
     */
    public boolean hasPrev() {
        return true;
    }

    public boolean hasNext() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and again at the end of this method.
        UtilUI.setRequestedOrientation(this);
        super.onCreate(savedInstanceState);

        setContentView(contentViewId());

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Must come after setSupportActionBar, because the toggle attaches to mToolbar.
        showDrawerButton();

        mTocRecyclerView = findViewById(R.id.toc_recyclerView);
        UtilUI.addItemDecorations(mTocRecyclerView);

        mProgressBar = findViewById(R.id.item_progress_bar);

        mRawWebView = findViewById(R.id.rawWebView);
        mRipeWebView = findViewById(R.id.ripeWebView);
        mRipeWebView.isLayoutVertical = AppData.getInstance().isLayoutVertical();
        mHintLabel = findViewById(R.id.hintLabel);

        // JavaScript is on; initial scale 1 with overview mode and a wide viewport makes the page
        // fit its width; pinch zoom works without on-screen controls; file URLs may load.
        mRawWebView.getSettings().setJavaScriptEnabled(true);
        mRawWebView.setInitialScale(1);
        mRawWebView.getSettings().setBuiltInZoomControls(true);
        mRawWebView.getSettings().setDisplayZoomControls(false);
        mRawWebView.getSettings().setLoadWithOverviewMode(true);
        mRawWebView.getSettings().setUseWideViewPort(true);
        mRawWebView.getSettings().setAllowFileAccess(true);

        // JavaScript must be on, because every evaluateJavascript call in this class depends on
        // the page's functions.
        mRipeWebView.getSettings().setJavaScriptEnabled(true);
        mRipeWebView.getSettings().setDefaultTextEncodingName("utf-8");
        // Required before any touch: ExtendedWebView calls its listener with no null check.
        mRipeWebView.setOverScrollListener(this);

        UtilUI.setRequestedOrientation(this);
    }

    /**
     * Black in night mode, white otherwise.
     */
    public void updateTocBackground() {
        int color = AppData.getInstance().isNightMode() ? Color.BLACK : Color.WHITE;
        mTocRecyclerView.setBackgroundColor(color);
    }

    /**
     * The layout must provide toolbar, drawer_layout, toc_recyclerView, item_progress_bar,
     * rawWebView, hintLabel, and ripeWebView as an ExtendedWebView.
     */
    protected abstract int contentViewId();

    public String getPositionString() {
        return mPositionString;
    }

    public WebView getRawWebView() {
        return mRawWebView;
    }

    /**
     * Empty hook with no caller shown here; subclasses may override it.
     */
    public void rawWebViewDidLoad() {

    }
}
