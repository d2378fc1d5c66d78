/*
 * Static UI helpers shared by the activities and adapters: menu item setup, list layout with
 * dividers, drawable loading, clipboard copy, orientation, a tap-to-enlarge image popup and a
 * connectivity check that alerts the user when offline. Each helper takes the context, view or
 * activity it works on as a parameter; the only class-level value is the popup width constant.
 */
package com.galvolor.hdc;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public class UtilUI {

    /**
     * Popup width in dp; converted to pixels with the display density.
     */
    private static final int STANDALONE_IMAGE_WIDTH = 280;

    @SuppressWarnings("ConstantConditions")
    public static MenuItem prepareItem(Menu menu, int resId, boolean enabled) {
        MenuItem menuItem = menu.findItem(resId);
        menuItem.setVisible(enabled);
        String title = Objects.requireNonNullElse(menuItem.getTitle(), "").toString();
        if (resId == R.id.action_screen_orientation) {
            Resources resources = MyApplication.appContext.getResources();
            title = resources.getString(R.string.screen_orientation) + "..."
                    + Main.stringOfOrientation(AppData.getInstance().screenOrientation());
        }
        menuItem.setTitle(ZhString.LS(title));
        return menuItem;
    }

    public static void addItemDecorations(RecyclerView recyclerView) {
        // Vertical by default; the divider takes the same orientation, so lines run between rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new
                DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
    }

    public static void setImageDrawable(Context context, ImageView imageView, int id) {
        imageView.setImageDrawable(
                ContextCompat.getDrawable(context.getApplicationContext(), id));
    }

    public static void copyToClipboard(Activity activity, String url, String message) {
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is null; only the url text goes on the clipboard before the toast confirms.
        ClipData clip = ClipData.newPlainText(null, url);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public static void setRequestedOrientation(Activity activity) {
        Main.setRequestedOrientation(activity);
    }

    public static void setPopupImageClickListener(Activity activity, ImageView imageView) {
        imageView.setOnClickListener(v -> {
            ImageView popupImageView = new ImageView(activity.getBaseContext());
            Drawable drawable = imageView.getDrawable();
            // Without a drawable the tap does nothing.
            if (drawable != null) {
                float scale = activity.getResources().getDisplayMetrics().density;
                popupImageView.setImageDrawable(drawable);
                int h = drawable.getIntrinsicHeight();
                int w = drawable.getIntrinsicWidth();
                // Keeps the aspect ratio at the fixed width, multiplying before dividing so
                // integer math keeps precision: a 560x840 drawable gives 280*840/560 = 420, then
                // density 2 makes a 560x840-pixel view.
                h = STANDALONE_IMAGE_WIDTH * h / w;
                Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.addContentView(popupImageView, new RelativeLayout.LayoutParams(
                        (int) (STANDALONE_IMAGE_WIDTH * scale), (int) (h * scale)));
                dialog.show();
            }
        });
    }

    /**
     * Returns at once; when offline the bar is hidden and an alert shown via runOnUiThread, so
     * this may be called off the UI thread. Callers stop on false, as WebHistoryAdapter.onClick
     * does.
     */
    public static boolean checkNetworkWithMessage(Activity activity, ProgressBar progressBar) {
        boolean connected = KtExtensionsKt.isConnected(activity.getBaseContext());
        if (!connected) {
            activity.runOnUiThread(() -> {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                new AlertDialog.Builder(activity)
                        .setTitle(ZhString.LS("無法上網"))
                        .setMessage(ZhString.LS("\n" + "請檢查您的網絡連接" + "\n"))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            });
        }
        return connected;
    }
}
