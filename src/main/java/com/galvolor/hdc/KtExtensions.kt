/*
 * Holds extension and top-level helpers used by ColActivity, AppData and the font download code.
 * The ColActivity extensions read from the two web views through evaluateJavascript, whose
 * callbacks deliver JSON-encoded strings that are decoded with the shared Gson instance. Reading
 * and saving a book both go through bookAction, which picks a book before acting on it.
 * addFavorite toggles an entry in AppData's list and saves it. loadUrl sends every request as an
 * asynchronous POST with a fixed User-Agent, and adds form fields only for hosts that isCompanyUrl
 * accepts.
 */
package com.galvolor.hdc

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Toggles the current page as a favorite. isChecked picks the toast and decides whether the
 * page-type entry is removed or recorded. The favorites list itself is toggled by addFavorite,
 * based on whether href is already listed, independently of isChecked.
 */
fun ColActivity.addToFavorites(isChecked: Boolean)
{
    val appData = AppData.getInstance()
    // href is read once, here, so both asynchronous callbacks below work with the same URL.
    val href = mRawWebView.url
    // The two evaluateJavascript callbacks run later on the UI thread, and nothing here orders
    // them against each other. The toast at the end is shown before either result arrives.
    mRipeWebView.evaluateJavascript("getPosition()") { json ->
        mPositionString = DualWebActivity.sGson.fromJson(json, String::class.java)
        // With no position from the rendered view, a favorite is added only when the raw page's
        // host equals the fixed site host. It then takes the title from the raw page's
        // document.title and has no position.
        if (UtilString.isEmpty(mPositionString))
        {
            try {
                val url = URL(href)
                val host = url.host
                if (host == "haodoo.blog") {
                    mRawWebView.evaluateJavascript("document.title") { json ->
                        val title = DualWebActivity.sGson.fromJson(json, String::class.java)
                        href?.also { appData.addFavorite(title, it) }
                    }
                }
            } catch (e: MalformedURLException) {
            }
        }
        else
        {
            // With a position, the entry stores mTitle and the position string under its
            // "position" key.
            href?.also { appData.addFavorite(mTitle, it, mPositionString) }
        }
    }
    // Records or clears the page type in appData.favoriteTypes, keyed by href. An empty type from
    // the script ends the callback, and the type "other" is never recorded.
    mRawWebView.evaluateJavascript("getWebPageType()") { json ->
        var webPageType = DualWebActivity.sGson.fromJson(json, String::class.java)
        if (UtilString.isEmpty(webPageType)) return@evaluateJavascript
        val favoriteTypes = appData.favoriteTypes
        if (isChecked) favoriteTypes.remove(href) else
            if (!UtilString.isEmpty(webPageType) && webPageType != "other" && !UtilString.isEmpty(href))
                favoriteTypes[href] = webPageType
    }
    if (isChecked) Toast.makeText(this, "不再收藏了".hc(), Toast.LENGTH_SHORT).show()
    else Toast.makeText(this, "已經收藏了".hc(), Toast.LENGTH_SHORT).show()
}

/**
 * Loads the chosen book through loadBookCheckUpdate, showing progress on mProgressBar. When
 * several books are downloadable, a popup lets the user choose first.
 */
fun ColActivity.readBook()
{
    bookAction { bookInfo ->
        bookInfo.loadBookCheckUpdate(this, mProgressBar)
    }
}

/**
 * Downloads the chosen book into the public Downloads folder through the system DownloadManager,
 * naming it "title - author.ext". With useUPDB, every ".epub" in the URL becomes ".updb" and so
 * does the extension. For example, ".../x.epub" is fetched as ".../x.updb" and saved as "title -
 * author.updb".
 */
fun ColActivity.saveBook(useUPDB : Boolean)
{
    bookAction { bookInfo ->
        var uri = Uri.parse(bookInfo.url)
        var ext = "epub"
        if (useUPDB) {
            uri = Uri.parse(bookInfo.url.replace(".epub", ".updb"))
            ext = "updb"
        }
        val filename = bookInfo.title + " - " + bookInfo.author + "." + ext
        val request: DownloadManager.Request = DownloadManager.Request(uri).apply {
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                filename
            )
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        }

        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The completion broadcast fires for any download. This receiver waits for its own one and
        // then unregisters. It is held by the application, so a closed activity is not kept.
        var downloadId = -1L
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
                Toast.makeText(context, "下載完成...".hc() + filename, Toast.LENGTH_SHORT).show()
                context.unregisterReceiver(this)
            }
        }
        // downloadId is a captured var, so the receiver compares against the id that enqueue
        // assigns on the next line.
        applicationContext.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        downloadId = manager.enqueue(request)
        Toast.makeText(this, "下載中...".hc() + filename, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Runs action directly when exactly one book is downloadable. Otherwise it shows a popup anchored
 * at the read action view, with one item per book whose list index serves as item id and order.
 * With no books, the popup has no items.
 */
private fun ColActivity.bookAction(action : (BookInfo) -> Unit)
{
    if (mDownloadableBooks.size == 1)
    {
        val bookInfo = mDownloadableBooks[0]
        action(bookInfo)
    }
    else
    {
        val v = findViewById<View>(R.id.action_read)
        val popup = PopupMenu(this, v)
        for (i in mDownloadableBooks.indices)
        {
            val bookInfo = mDownloadableBooks[i]
            popup.menu.add(0, i, i, bookInfo.title)
        }
        popup.setOnMenuItemClickListener { menuItem ->
            val id = menuItem.itemId
            // An id outside the current list is ignored, and the popup still counts the click as
            // handled.
            if (id >= 0 && id < mDownloadableBooks.size)
            {
                val bookInfo = mDownloadableBooks[id]
                action(bookInfo)
                AppData.dlog(bookInfo.title)
            }
            true
        }
        popup.show()
    }
}

/*
* Favorites
* */

fun AppData.addFavorite(title: String, href: String, position: String = "")
{
    // Toggles by href. index returning -1 means no entry has that href, so a new one is inserted
    // at the front. Otherwise the existing entry is removed, whatever its title or position. The
    // list is saved in both cases.
    val i = index("href", href, this.favorites)
    if (i != -1)
    {
        this.favorites.removeAt(i)
    }
    else
    {
        val item: MutableMap<String, String> = HashMap()
        item["text"] = title
        item["href"] = href
        // When position is empty, the "position" key is left out of the map rather than stored.
        if (!UtilString.isEmpty(position)) item["position"] = position
        this.favorites.add(0, item)
    }
    this.save()
}

/**
 * Sends url as an asynchronous POST with a form body through client. OkHttp calls callback on its
 * own worker thread, which is why the font download code hops back with runOnUiThread.
 */
fun loadUrl(url : String, client : OkHttpClient, callback : Callback)
{
    var builder = FormBody.Builder()
    // Hosts accepted by isCompanyUrl get the two form fields "us" and "pw". Any other host gets an
    // empty form body.
    if (isCompanyUrl(url)) builder = builder.add("us", "hdc").add("pw", "YOUR_PASSWORD_HERE")
    val body: RequestBody = builder.build()
    val request = Request.Builder()
        .url(url)
        .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 10; Google Pixel 4 Build/QD1A.190821.014.C2; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/78.0.3904.108 Mobile Safari/537.36")
        .post(body)
        .build()
    client.newCall(request).enqueue(callback)
}

/**
 * Accepts the host itself or any subdomain of it. The leading dot in the suffix keeps a host that
 * only shares the final letters, without a dot boundary, from matching.
 */
fun isCompanyUrl(url : String) : Boolean
{
    val host = URI(url).host
    return host == "publisher.example" || host.endsWith(".publisher.example")
}

/**
 * Returns true only when the active network has a Wi-Fi or cellular transport. No active network,
 * no capabilities, or only other transports such as Ethernet all give false.
 */
fun Context.isConnected() : Boolean
{
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork ?: return false
    val actNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
    return when {
        actNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
        actNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
        else -> false
    }
}

@Throws(IOException::class)
fun writeBytes(file : File, bytes : ByteArray)
{
    file.writeBytes(bytes)
}
