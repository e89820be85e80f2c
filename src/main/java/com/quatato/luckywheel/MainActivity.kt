/*
 * Hosts a native activity whose loaded library drives the app, and supplies the Android services
 * it calls for: text-entry dialogs, clipboard text, system-bar and inset handling, CSV sharing and
 * file import. Results go back one way, through nativeText with a key: the caller's key for typed
 * text, and "pick" for an imported file's path or a message starting with "!". Lifecycle and back
 * events are forwarded through nativeSuspend and nativeBack. The dialogOpen and immersive flags
 * are shared state: the first blocks a second dialog, and the second makes hidden bars get
 * reapplied on resume and after each dialog closes.
 */
package com.quatato.luckywheel

import android.app.AlertDialog
import android.app.NativeActivity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.InputType
import android.view.Gravity
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.window.OnBackInvokedDispatcher

import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * NativeActivity 薄殼：Kotlin 只負責對話框、剪貼簿、分享與選檔，
 * 文字透過 nativeText 送回原生。
 */
open class MainActivity : NativeActivity() {

    /**
     * Set just before a dialog is shown and cleared only in its dismiss listener, so at most one
     * askText dialog exists at a time.
     */
    private var dialogOpen = false
    /**
     * Requested bar state; applyBars reads it, and hideBars sets it on the UI thread.
     */
    private var immersive = false

    companion object {
        private const val REQ_PICK = 4711
        /**
         * 31,457,280 bytes; copyIn rejects an import once the running total passes this.
         */
        private const val MAX_FILE = 30L * 1024 * 1024
        /**
         * Runs once when the class is first initialised, so the external functions below are bound
         * before any lifecycle callback calls them.
         */
        init { System.loadLibrary("luckywheel") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)  // edge-to-edge
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {  // Android 13 起的返回手勢交給原生處理
            // On API 33 and up, back gestures reach nativeBack through this callback; older
            // versions use onBackPressed instead.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT) { nativeBack() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Called after super.onResume, mirroring onPause, which notifies native before calling
        // super.
        nativeSuspend(false)
        if (immersive) applyBars()  // 回到前景時重新套用沉浸模式
    }

    override fun onPause() {
        nativeSuspend(true)
        super.onPause()
    }

    @Deprecated("舊版 Android 的返回鍵")
    override fun onBackPressed() { nativeBack() }  // Android 12 以下的返回鍵

    // ── 文字輸入 ───────────────────────────────────────────────────────────

    fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    fun clip(): String {
        return try {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString() ?: ""
        } catch (e: Exception) { "" }
    }

    fun askText(key: String, title: String, text: String, kind: Int) = runOnUiThread {
        // A request arriving while a dialog is open, or while finishing, is dropped and no
        // nativeText call is made for its key.
        if (dialogOpen || isFinishing) return@runOnUiThread
        val et = EditText(this)
        when (kind) {
            1 -> { et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; et.minLines = 6; et.maxLines = 10; et.gravity = Gravity.TOP or Gravity.START }
            2 -> { et.inputType = InputType.TYPE_CLASS_NUMBER }
            else -> { et.inputType = InputType.TYPE_CLASS_TEXT; et.setSingleLine(true) }
        }
        et.imeOptions = et.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI  // 橫向時也不進全螢幕輸入畫面
        et.setText(text)
        // Multi-line text keeps its content with the cursor at the end; other kinds select
        // everything so typing replaces the old value.
        if (kind == 1) et.setSelection(et.text.length) else et.selectAll()
        // 20 dp in pixels; at density 3.0 this gives 60 px on the sides and 30 px on top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val box = FrameLayout(this).apply { setPadding(pad, pad / 2, pad, 0); addView(et) }
        val d = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(title).setView(box)
            .setPositiveButton("確定") { _, _ -> nativeText(key, et.text.toString()) }
            .setNegativeButton("取消", null)
            .setNeutralButton("清空", null)
            .create()
        d.setCanceledOnTouchOutside(false)   // 只能按鈕關閉；返回鍵仍可關
        // 沉浸模式要在 dismiss 後重新套用
        d.setOnDismissListener { dialogOpen = false; if (immersive) applyBars() }
        d.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)  // 顯示鍵盤並把視窗向上頂
        dialogOpen = true
        // getButton returns the neutral button only after show, so its listener override has to
        // follow this call.
        d.show()
        // 「清空」是清輸入框、不是關對話框 —— 點了留在輸入模式。
        // setNeutralButton 會在 onClick 後自動 dismiss，所以覆寫自訂監聽器區分。
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { et.setText("") }
        // With SOFT_INPUT_STATE_VISIBLE set above, focusing the field brings up the keyboard on
        // it.
        et.requestFocus()
    }

    // ── 沉浸模式 ──────────────────────────────────────────────────────────

    private fun applyBars() {
        // Hides or shows both status and navigation bars from the immersive flag; hidden bars come
        // back briefly on a swipe.
        val ctl = WindowCompat.getInsetsController(window, window.decorView)
        if (immersive) {
            ctl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctl.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            ctl.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    fun hideBars(on: Boolean) = runOnUiThread { immersive = on; applyBars() }

    /** 回傳系統遮罩 insets（左上右下，px）：狀態列 / 導航列 / 挖孔。 */
    fun insets(): IntArray {
        // Before the decor view is attached there are no insets, so all four sides read as zero.
        val wi = ViewCompat.getRootWindowInsets(window.decorView) ?: return intArrayOf(0, 0, 0, 0)
        // Takes the larger combined inset of bars and cutout per side, in the order left, top,
        // right, bottom.
        val b = wi.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        return intArrayOf(b.left, b.top, b.right, b.bottom)
    }

    /** 關程式改成最小化（移到背景），不退出。 */
    fun finishApp() = runOnUiThread { moveTaskToBack(true) }

    fun saveCsv(name: String, text: String): Boolean {
        return try {
            // Shared files live under cacheDir/out, which the FileProvider authority
            // "$packageName.files" must expose.
            val dir = File(cacheDir, "out").apply { mkdirs() }
            // Keeps the 10 newest existing files and deletes the rest before writing, so up to 11
            // remain afterwards; a same-named file is overwritten.
            dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(10)?.forEach { it.delete() }
            val file = File(dir, name)
            file.writeText(text, Charsets.UTF_8)
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            // 原生分享面板；使用者自選「存到檔案」流程，不需要儲存權限
            val share = Intent(Intent.ACTION_SEND).setType("text/csv")
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Putting the URI in clipData as well lets the read grant apply to the chooser's
            // target.
            share.clipData = ClipData.newRawUri("", uri)
            runOnUiThread {
                try {
                    startActivity(Intent.createChooser(share, "中獎紀錄要存到／傳到哪裡"))
                } catch (e: Exception) { /* 沒有能處理的 App 時靜默略過 */ }
            }
            // True means the file was written and the chooser was posted, not that the user shared
            // it.
            true
        } catch (e: Exception) { false }
    }

    // ── 匯入（SAF 選檔 → 拷入 cacheDir）───────────────────────────────────
    //
    // NativeActivity 不是 ComponentActivity，沒有 registerForActivityResult，
    // 所以用 startActivityForResult。

    fun pickFile() = runOnUiThread {
        try {
            val i = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            // The result arrives in onActivityResult with this request code.
            startActivityForResult(i, REQ_PICK)
        } catch (e: Exception) {
            nativeText("pick", "!這支手機開不了選檔畫面，可以改用「貼上名單」")
        }
    }

    @Deprecated("NativeActivity 不是 ComponentActivity，沒有 registerForActivityResult")
    @Suppress("DEPRECATION_ERROR")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_PICK && data != null) {
            // Cancelling returns no data, so native gets no "pick" message; the copy runs on its
            // own thread and calls nativeText from there.
            data.data?.let { uri -> Thread { nativeText("pick", copyIn(uri)) }.start() }
        }
    }

    private fun copyIn(uri: Uri): String {
        return try {
            // 真檔名沒有已知副檔名時用 content type 對照，猜不到就 .txt
            val display = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME),
                null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) ?: "" else ""
            } ?: ""
            // Unsafe and control characters become "_", and keeping the last 80 characters
            // preserves the extension; a blank name falls back to a default.
            val safe = display.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_").takeLast(80).ifBlank { "名單" }
            val known = setOf("xlsx", "xls", "xlsm", "xlsb", "ods", "csv", "txt", "tsv", "doc", "docx", "pdf")
            // Example: "list.XLSX" is kept as is; "list" with a spreadsheetml MIME type becomes
            // "list.xlsx", and an unknown type gives "list.txt".
            val name = if (safe.substringAfterLast('.', "").lowercase() in known) safe else {
                val ext = when (contentResolver.getType(uri)) {
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"
                    "application/vnd.ms-excel" -> "xls"
                    "application/vnd.oasis.opendocument.spreadsheet" -> "ods"
                    else -> "txt"
                }
                "$safe.$ext"
            }
            val dir = File(cacheDir, "in").apply { mkdirs() }
            // Clears earlier imports, so cacheDir/in holds only the newest file.
            dir.listFiles()?.forEach { it.delete() }
            val out = File(dir, name)
            contentResolver.openInputStream(uri)?.use { ins ->
                FileOutputStream(out).use { os ->
                    val buf = ByteArray(65536); var total = 0L; var n: Int
                    while (ins.read(buf).also { n = it } >= 0) {
                        total += n
                        // The check runs before writing, so a file of exactly MAX_FILE bytes
                        // passes and one more byte fails, removing the partial copy.
                        if (total > MAX_FILE) { os.close(); out.delete(); return "!「$name」超過 30 MB，不像是名單" }
                        os.write(buf, 0, n)
                    }
                }
            } ?: return "!「$name」讀不到"
            // A plain path means success; every failure string starts with "!".
            out.absolutePath
        } catch (e: Exception) { "!檔案讀不到：${e.message ?: ""}" }
    }

    // ── 原生回呼 ───────────────────────────────────────────────────────────
    private external fun nativeText(key: String, value: String)
    private external fun nativeBack()
    /**
     * Also called with false on resume.
     */
    private external fun nativeSuspend(on: Boolean)  // 切到背景時為 true
}
