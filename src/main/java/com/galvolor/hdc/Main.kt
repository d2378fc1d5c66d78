/*
 * Gathers app-wide dialogs and settings actions: the about and disclaimer boxes, body font choice
 * with on-demand font downloads, screen orientation, and launching searches. The font choice is an
 * index stored in AppData. addFontFace reads it and injects @font-face rules that point at TTF
 * files under the app's files/fonts directory. Choosing a font whose BIG5 file is missing leads
 * through selectFont, downloadFontDialog and downloadFont, which starts both encodings' downloads
 * together and sends every result through checkCompletion. The counter and error flags used there
 * are shared companion state, reset when a batch finishes. Settings changes are saved to AppData
 * and followed by a reload of the activity.
 */
package com.galvolor.hdc

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import okio.Okio

/**
 * Shorthand that passes the receiver to ZhString.LS. It is used on literal UI strings across these
 * files.
 */
fun String.hc() : String
{
    return ZhString.LS(this)
}

class Main {

    companion object {
        /**
         * Builds the about text from a fixed name and version prefix plus the trimmed contents of
         * the raw revision resource, then shows it with alert.
         */
        @JvmStatic
        fun about(context: Context) {
            var txt = "\n" +
            "\t好讀之友\n" +
            "\t版本 1.0.7 ("
            var rev = ""
            try {
                // Any failure here only prints the stack trace and leaves rev empty, which sends
                // the code to the fallback branch below.
                val inputStream = context.getResources().openRawResource(R.raw.revision)
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                // trim later strips spaces and control characters such as a trailing newline from
                // the resource text.
                rev = String(buffer)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Without a revision the version line ends with a space instead of "(revision)"
            if (!UtilString.isEmpty(rev)) txt += rev.trim { it <= ' ' } + ")\n" else txt = txt.dropLast(1) + "\n"
            txt += "\t© 2017-2024 Example Ltd.\n" +
                    "\t示例有限公司　版權所有"

            // alert passes both title and message through ZhString.LS, so they are given here as
            // plain literals.
            alert(context, "關於", txt)
        }

        /**
         * Shows a fixed notice through alert, with the same conversion of title and message.
         */
        @JvmStatic
        fun disclaimer(context: Context) {
            alert(context,"免責聲明", "好讀網站是獨立運作的第三方網站，與本公司（Example Ltd.）沒有任何附屬關係，" +
            "其內容也不代表本公司的立場。如有任何有關好讀網站本身內容的查詢及意見，" +
            "請直接跟好讀網站的管理員聯繫。")
        }

        /**
         * Shows an info dialog with no buttons. The message gets a blank line above and below
         * before it goes through ZhString.LS.
         */
        @JvmStatic
        fun alert(context: Context, title: String, message: String) {
            AlertDialog.Builder(context)
                    .setTitle(ZhString.LS(title))
                    .setMessage(ZhString.LS("\n$message\n"))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show()
        }

        /**
         * Font download endpoints, one per font and encoding. fontUrlsFor groups them by font.
         */
        private val kMingGBUrl = "https://downloads.example/scripts/hdc/download-font.php?enc=GB&font=Ming"
        private val kMingBig5Url = "https://downloads.example/scripts/hdc/download-font.php?enc=Big5&font=Ming"
        private val kKaiGBUrl = "https://downloads.example/scripts/hdc/download-font.php?enc=GB&font=Kai"
        private val kKaiBig5Url = "https://downloads.example/scripts/hdc/download-font.php?enc=Big5&font=Kai"
        /**
         * File name prefixes. ttfName joins a prefix and an encoding, so AR_MING and BIG5 give
         * "AR_MING_BIG5.ttf".
         */
        private val kMingFontPrefix = "AR_MING"
        private val kKaiFontPrefix = "AR_KAI"
        /**
         * Any index other than FONT_MING and FONT_KAI gives an empty prefix.
         */
        private fun fontPrefix(fontIndex: Int) : String {
            return when(fontIndex) {
                AppData.FONT_MING -> kMingFontPrefix
                AppData.FONT_KAI -> kKaiFontPrefix
                else -> ""
            }
        }
        /**
         * The keys are the encoding names that ttfName appends, so each URL's download is saved as
         * prefix_KEY.ttf. Any other index gives an empty map, which means no downloads and no
         * deletions.
         */
        private fun fontUrlsFor(fontIndex: Int) : Map<String,String> {
            return when(fontIndex) {
                AppData.FONT_MING -> mapOf("BIG5" to kMingBig5Url, "GB" to kMingGBUrl)
                AppData.FONT_KAI -> mapOf("BIG5" to kKaiBig5Url, "GB" to kKaiGBUrl)
                else -> mapOf()
            }
        }
        /**
         * selectFont uses this to choose between switching fonts directly and offering a download
         * first.
         */
        private fun fontExists(appContext: Context, index: Int) : Boolean {
            val prefix = fontPrefix(index)
            val path = "${appContext.getFilesDir().absolutePath}/fonts/" + ttfName(prefix, "BIG5")
            // Only the BIG5 file is checked. The default font always gives false, and an unknown
            // index looks for "_BIG5.ttf".
            return (index != AppData.FONT_DEFAULT) && File(path).exists()
        }
        private fun ttfName(prefix: String, encoding: String) = "${prefix}_${encoding}.ttf"

        /**
         * Every name that ttfName builds for the Ming and Kai fonts must be a key here, because
         * addFontFace casts the lookup result to String.
         */
        private fun fontFamilyMap(): Map<String,String> {
            return mapOf(
                "AR_MING_BIG5.ttf" to "AR PL Mingti2L Big5",
                "AR_MING_GB.ttf" to "AR PL SungtiL GB",
                "AR_KAI_BIG5.ttf" to "AR PL KaitiM Big5",
                "AR_KAI_GB.ttf" to "AR PL KaitiM GB"
            )
        }

        /**
         * Returns html unchanged for the default font. Otherwise the generated CSS is inserted
         * before every "</style>" in html, so a page with no style block gets nothing.
         */
        @JvmStatic
        fun addFontFace(appContext: Context, html: String) : String {
            var result = html
            val fontIndex = AppData.getInstance().fontIndex
            val prefix = fontPrefix(fontIndex)
            val dir = "${appContext.getFilesDir().absolutePath}/fonts"
            var css = ""
            var fonts = arrayOf<String>()
            if (fontIndex != AppData.FONT_DEFAULT) {
                // The punctuation face always uses the BIG5 file and covers only the listed
                // Unicode ranges. It comes first in the body font stack, so those characters use
                // it before the main faces.
                css += "@font-face { font-family: 'ZH-Punc-Font'; src: url('$dir/${ttfName(prefix, "BIG5")}'); unicode-range: U+3000-303F, U+FE00-FE6F, U+FF00-FFEF;}"
                // The encoding order sets priority in the font stack. For Kai with isF2J on and
                // both files present, the stack becomes 'ZH-Punc-Font', 'AR PL KaitiM GB', 'AR PL
                // KaitiM Big5'. Without isF2J, Big5 comes before GB.
                val encodings = if (AppData.getInstance().isF2J) arrayOf("GB","BIG5") else arrayOf("BIG5","GB")
                for (encoding in encodings) {
                    val fontName = ttfName(prefix, encoding)
                    val fontPath = "$dir/$fontName"
                    if (File(fontPath).exists()) {
                        val cssPath = "file://$fontPath"
                        val font = fontFamilyMap()[fontName] as String
                        fonts += font
                        css += "\n" + "@font-face { font-family: '$font'; src: url('$cssPath');}"
                    } else {
                        AppData.dlog("font not found: $fontName")
                    }
                }
                css += "\n body {font-family: 'ZH-Punc-Font', " + fonts.joinToString(transform = {"'$it'"}) + ";}"
                result = html.replace("</style>", "$css\n</style>")
            }
            return result
        }

        /**
         * After confirmation, removes the whole fonts directory. Only when that succeeds is the
         * font index reset to default and the activity reloaded. deleteRecursively also reports
         * success when the directory does not exist.
         */
        @JvmStatic
        fun deleteFonts(activity: DualWebActivity) {
            AlertDialog.Builder(activity)
                    .setTitle(ZhString.LSget(R.string.delete_fonts))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(ZhString.LS("確認")) {
                        _,_ ->
                        val dir = activity.getApplicationContext().getFilesDir().absolutePath + "/fonts"
                        val deleted = File(dir).deleteRecursively()
                        if (deleted) {
                            Toast.makeText(activity, ZhString.LS("完成"), Toast.LENGTH_SHORT).show()
                            AppData.getInstance().fontIndex = AppData.FONT_DEFAULT
                            activity.reload()
                        } else {
                            Toast.makeText(activity, ZhString.LS("有錯誤"), Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton(ZhString.LS("取消"), null)
                    .show()
        }

        /**
         * The position of the chosen item is used as the font index itself, so the three labels
         * must stay in the order of FONT_DEFAULT, FONT_MING and FONT_KAI. Choosing the current
         * entry does nothing and leaves the dialog open.
         */
        @JvmStatic
        fun selectFont(activity: DualWebActivity) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(ZhString.LSget(R.string.body_font))
            builder.setIcon(android.R.drawable.btn_radio)
            val currentIndex = AppData.getInstance().fontIndex
            builder.setSingleChoiceItems(arrayOf(ZhString.LS("默認"), ZhString.LS("宋體"), ZhString.LS("楷體")), currentIndex) {
                dialog, item ->
                if (item != currentIndex) {
                    if (item == AppData.FONT_DEFAULT) {
                        setFont(activity, item)
                        dialog.dismiss()
                    } else if (!fontExists(activity.getApplicationContext(), item)) {
                        dialog.dismiss()
                        downloadFontDialog(activity, item)
                    } else {
                        setFont(activity, item)
                        dialog.dismiss()
                    }
                }
            }
            builder.create().show()
        }
        private fun downloadFontDialog(activity: DualWebActivity, fontIndex: Int) {
            // A new client is created for each dialog, so the cancel button below reaches only the
            // calls made through it.
            val client = OkHttpClient()
            AlertDialog.Builder(activity)
                    .setMessage(ZhString.LS("下載字體?"))  // This is asking for confirmation
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("確認".hc(), DialogInterface.OnClickListener { dialog, which ->
                        val dlg = Builder.progressBarDialog(activity)
                        val progressDialog = dlg.first.create()
                        val cancelBtn = dlg.second.findViewById<Button>(R.id.cancel_button)
                        // completion only dismisses the progress dialog. downloadFont calls it
                        // once the last download in the batch has reported.
                        val completion: () -> Unit = { progressDialog?.dismiss() }
                        cancelBtn.setOnClickListener {
                            // Cancels both queued and running calls. OkHttp reports a cancelled
                            // enqueued call through onFailure, so it still reaches
                            // checkCompletion.
                            for (call in client.dispatcher().queuedCalls()) call.cancel()
                            for (call in client.dispatcher().runningCalls()) call.cancel()
                            progressDialog?.dismiss()
                        }
                        progressDialog.show()
                        downloadFont(activity, client, fontIndex, completion)
                    })
                    .setNegativeButton(ZhString.LS("取消"), null).show()
        }
        /**
         * The number of downloads in the current batch that have not reported yet. checkCompletion
         * ends the batch when it reaches zero.
         */
        private val downloadCounter = AtomicInteger()
        /**
         * Creates files/fonts if needed, then starts one POST per encoding through loadUrl. Each
         * response body is written to prefix_KEY.ttf, and each result, success or failure, is
         * passed to checkCompletion on the UI thread.
         */
        private fun downloadFont(activity: DualWebActivity, client: OkHttpClient, fontIndex: Int, completion: () -> Unit ) {
            val dir = activity.getApplicationContext().getFilesDir().absolutePath + "/fonts"
            val dirFile = File(dir)
            if (!dirFile.exists()) dirFile.mkdir()
            val prefix = fontPrefix(fontIndex)
            val urls = fontUrlsFor(fontIndex)
            val count = 2
            // Both the success and failure paths decrement this counter once. The value 2 matches
            // the two entries (BIG5 and GB) that fontUrlsFor returns for the Ming and Kai fonts.
            downloadCounter.set(count) // include errors
            for (entry in urls.entries) {
                val key = entry.key; val urlString = entry.value
                val fontName = ttfName(prefix, key)
                val path = "$dir/$fontName"
                loadUrl(urlString, client, object: Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        activity.runOnUiThread({ checkCompletion(activity, false, e.toString(), { completion() }) })
                    }
                    override fun onResponse(call: Call, response: Response) {
                        var msg = "完成"
                        var noError = false
                        // Any status other than 200 counts as a failure, and nothing is written.
                        if (response.code()!=200) {
                            msg = "有錯誤"
                        } else {
                            try {
                                // The body is streamed straight to the file. Opening the sink
                                // already creates or truncates that file, and the files of a
                                // failed batch are removed at the end by deleteFontFiles.
                                val sink = Okio.buffer(Okio.sink(File(path)))
                                val body = response.body()
                                if (body != null) {
                                    sink.writeAll(body.source())
                                    noError = true
                                }
                                sink.close()
                            } catch (e: Exception) {
                                msg = "io 錯誤"
                            }
                        }
                        activity.runOnUiThread({
                            // The lambda's noError is the batch result handed over by
                            // checkCompletion, and it shadows the local one. When this report is
                            // the last one, a true result applies the font and a false result
                            // deletes both font files.
                            checkCompletion(activity, noError, msg, { noError: Boolean ->
                                if (noError) { setFont(activity, fontIndex); activity.reload() }
                                else { deleteFontFiles(fontIndex) }
                                completion()
                            })
                        })
                    }
                })
            }
        }
        /**
         * Batch-wide result and toast text. checkCompletion restores both to their initial values
         * after each batch.
         */
        private var noDownloadError = true
        private var resultMsg = "完成"

        // Called once per finished download; reports the combined result after the last one
        fun checkCompletion(activity: DualWebActivity, noError: Boolean, msg: String, completion: (Boolean) -> Unit) {
            // Only the first failure sets the error message. Later failures leave it as it is.
            if (!noError && noDownloadError) {
                noDownloadError = false
                resultMsg = ZhString.LS("有錯誤")
            }
            // With two downloads, the first report takes the counter from 2 to 1 and nothing is
            // shown. The second takes it to 0, which shows the toast and calls completion with the
            // combined flag, true only if neither report failed.
            if (downloadCounter.decrementAndGet() == 0) {
                Toast.makeText(activity, resultMsg, Toast.LENGTH_SHORT).show()
                completion(noDownloadError)
                noDownloadError = true
                resultMsg = "完成"
            }
        }

        /**
         * Deletes both encoding files of the font where they exist. For the default or an unknown
         * index, fontUrlsFor is empty and nothing is deleted.
         */
        fun deleteFontFiles(fontIndex: Int) {
            val prefix = fontPrefix(fontIndex)
            val dir = "${AppData.filesDir().absolutePath}/fonts"
            val urlInfos = fontUrlsFor(fontIndex)
            for (entry in urlInfos.entries) {
                val key = entry.key
                val fontName = ttfName(prefix, key)
                val path = "$dir/$fontName"
                if (File(path).exists()) {
                    AppData.dlog("deleting " + fontName)
                    File(path).delete()
                }
            }
        }

        /**
         * Stores the index, saves AppData, then reloads the activity so its pages pick up the new
         * font setting.
         */
        fun setFont(activity:DualWebActivity, index: Int) {
            AppData.getInstance().setFontIndex(index)
            AppData.getInstance().save()
            activity.reload()
        }

        /**
         * Any orientation other than the four listed here gets the portrait label.
         */
        @JvmStatic
        fun stringOfOrientation(orientation: Int) : String {
            return when (orientation) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> ZhString.LSget(R.string.portrait)
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> ZhString.LSget(R.string.reverse_portrait)
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> ZhString.LSget(R.string.landscape)
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> ZhString.LSget(R.string.reverse_landscape)
                else -> ZhString.LSget(R.string.portrait)
            }
        }
        @JvmStatic
        fun selectOrientation(activity: Activity) {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(ZhString.LSget(R.string.screen_orientation))
            builder.setIcon(android.R.drawable.btn_radio)
            val currentOrientation = AppData.getInstance().screenOrientation()
            // The label order must match Orientations.
            val items = arrayOf(stringOfOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), stringOfOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
                    stringOfOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), stringOfOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE))
            // The current entry is found by its label, so an unknown stored orientation falls back
            // to the portrait item at index 0.
            val currentOrientationIndex = items.indexOf(stringOfOrientation(currentOrientation))
            // A new choice is stored and applied at once. The dialog is not dismissed here.
            builder.setSingleChoiceItems(items, currentOrientationIndex, { dialog, item: Int ->
                if (item != currentOrientationIndex) {
                    val orientation = Orientations[item]
                    AppData.getInstance().setScreenOrientation(orientation)
                    AppData.getInstance().save()
                    setRequestedOrientation(activity)
                }
            })
            builder.create().show()
        }
        @JvmStatic
        val Orientations = arrayOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)

        /**
         * Applies the saved orientation to activity. Any value other than the four known ones
         * requests portrait.
         */
        @JvmStatic
        fun setRequestedOrientation(activity: Activity) {
            when(AppData.getInstance().screenOrientation()) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }

        @JvmStatic
        fun startSearchActivity(activity: Activity, query: String) {            // This is entry point for searching, store all search activity here
            // The query and its resolved URL are recorded before the feed activity starts.
            val resolvedUrl = AppData.urlForSearch(query)
            AppData.getInstance().addSearchString(query, resolvedUrl)
            startSearchActivityOnResolvedUrl(activity, resolvedUrl)
        }

        /**
         * With isF2J on, "&jt=1" is appended, so resolvedUrl is expected to already carry a query
         * string.
         */
        @JvmStatic
        fun startSearchActivityOnResolvedUrl(activity: Activity, resolvedUrl: String) {
            var resolvedUrl = resolvedUrl
            if (AppData.getInstance().isF2J()) resolvedUrl += "&jt=1"
            activity.startActivity(FeedActivity.newIntent(activity, resolvedUrl, 0, false, false))
        }
    }
}
