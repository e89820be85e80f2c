/*
 * Robolectric tests drive MainActivity through startup, pause and back, its text dialog,
 * clipboard, time stamp, system bars, CSV sharing and document import. They check the results
 * through the native call log that ShadowMainActivity keeps, and most tests compare it with lists
 * that start with the startup entry. JUnit builds a new test instance per test, so each test gets
 * a freshly set-up activity. Imports go through DocsProvider and wait for the "pick" call to
 * arrive. After each test, FileProvider's cached roots are cleared.
 */
package com.quatato.luckywheel

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.text.InputType
import android.view.KeyEvent
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import stubs.ShadowMainActivity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, which is why every call log
     * begins with the single entry nativeSuspend(false).
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity: MainActivity = controller.get()
    /**
     * Extracts the shadow on each read and returns its live list, so a read sees calls added
     * later, including those made during an import.
     */
    private val calls get() = Shadow.extract<ShadowMainActivity>(activity).calls

    /** FileProvider keeps its roots for the whole process, but each test has a new cacheDir. */
    @After
    fun forgetFileProviderRoots() {
        // The field is static, so get(null) reads it without an instance; clearing it makes the
        // next share rebuild its roots for this test's cacheDir.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Runs the main looper's pending work, so posted dismissals and insets changes have taken
     * effect before an assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Relies on the dialog's view being a FrameLayout whose first child is the text field; a
     * different layout makes this cast throw.
     */
    private fun field(d: AlertDialog) = (shadowOf(d).view as FrameLayout).getChildAt(0) as EditText
    private fun click(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }
    /**
     * Uses status bar visibility to stand for the system bars, after idling so the controller's
     * latest show or hide has reached rootWindowInsets.
     */
    private fun barsVisible(): Boolean {
        idle()
        return activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars())
    }

    // ── start, lifecycle, back ──

    @Test
    fun launcherEntryStartsMainActivityKeepingTheScreenOn() {
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Startup must report exactly one resume and nothing else.
        assertEquals(listOf("nativeSuspend(false)"), calls)
    }

    @Test
    fun pauseAndResumeReachNative() {
        controller.pause().resume()
        // Pausing appends nativeSuspend(true), and resuming appends nativeSuspend(false) after the
        // startup entry.
        assertEquals(listOf("nativeSuspend(false)", "nativeSuspend(true)", "nativeSuspend(false)"), calls)
    }

    @Test
    fun backReachesNativeOnce() {
        // A full press sends both a down and an up event, yet the log must hold only one
        // nativeBack().
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(listOf("nativeSuspend(false)", "nativeBack()"), calls)
    }

    // ── text entry ──

    @Test
    fun okSendsTypedTextUnderItsKey() {
        activity.askText("name", "名字", "old", 0)
        val d = dialog()
        field(d).setText("Amy")
        // The positive button must send the key and the typed text, then dismiss the dialog.
        click(d, AlertDialog.BUTTON_POSITIVE)
        assertEquals("nativeText(name, Amy)", calls.last())
        assertFalse(d.isShowing)
    }

    @Test
    fun cancelSendsNothingAndClearKeepsTheDialogOpen() {
        activity.askText("a", "t", "xyz", 0)
        val d = dialog()
        // The neutral button empties the field but leaves the dialog showing; the negative button
        // then closes it, and no native call is made.
        click(d, AlertDialog.BUTTON_NEUTRAL)
        assertTrue(d.isShowing)
        assertEquals("", field(d).text.toString())
        click(d, AlertDialog.BUTTON_NEGATIVE)
        assertFalse(d.isShowing)
        assertEquals(listOf("nativeSuspend(false)"), calls)
    }

    @Test
    fun secondRequestWhileOneIsOpenIsDropped() {
        activity.askText("first", "t", "1", 0)
        val d = dialog()
        // Made while the first dialog is open, so the latest dialog is still the first one, and OK
        // sends the first key with its text "1".
        activity.askText("second", "t", "2", 0)
        assertSame(d, dialog())
        click(d, AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("nativeSuspend(false)", "nativeText(first, 1)"), calls)
    }

    @Test
    fun kindsGiveNumberAndMultiLineFields() {
        // Kind 2 gives a number field and kind 1 a multi-line field; with "ab\ncd" (5 chars), the
        // cursor is placed at the end, 5..5.
        activity.askText("n", "t", "12", 2)
        val number = dialog()
        assertEquals(InputType.TYPE_CLASS_NUMBER, field(number).inputType)
        click(number, AlertDialog.BUTTON_NEGATIVE)
        activity.askText("m", "t", "ab\ncd", 1)
        val multi = field(dialog())
        assertTrue(multi.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0)
        assertEquals(5 to 5, multi.selectionStart to multi.selectionEnd)
    }

    // ── clipboard, time stamp, minimise ──

    @Test
    fun clipReadsTheFirstItemOrNothing() {
        val cm = activity.getSystemService(ClipboardManager::class.java)!!
        // clip() returns the first item's text, follows each new clip, and gives "" once the
        // clipboard is cleared.
        cm.setPrimaryClip(ClipData.newPlainText("", "甲"))
        assertEquals("甲", activity.clip())
        cm.setPrimaryClip(ClipData.newPlainText("", "乙"))
        assertEquals("乙", activity.clip())
        cm.clearPrimaryClip()
        assertEquals("", activity.clip())
    }

    @Test
    fun nowIsATimeStamp() {
        // Checks only the yyyy-MM-dd HH:mm:ss digit layout, not that the values are a real or
        // current time.
        assertTrue(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d").matches(activity.now()))
    }

    @Test
    fun finishAppMovesTheTaskBackWithoutFinishing() {
        activity.finishApp()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    // ── bars ──

    @Test
    fun hideBarsHidesAndShowsTheSystemBars() {
        // insets() gives four values, and an activity that has only been created reports all four
        // as zero.
        assertEquals(4, activity.insets().size)
        assertEquals(listOf(0, 0, 0, 0), Robolectric.buildActivity(MainActivity::class.java).create().get().insets().toList())
        activity.hideBars(true)
        val ctl = activity.window.insetsController!!
        // Hiding must let a swipe reveal the bars only for a moment.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, ctl.systemBarsBehavior)
        assertFalse(barsVisible())
        activity.hideBars(false)
        assertTrue(barsVisible())
    }

    @Test
    fun hiddenBarsAreReappliedAfterADialogAndOnResume() {
        activity.hideBars(true)
        val ctl = activity.window.insetsController!!
        // Reveals the bars from outside the activity, so closing a dialog and then a pause/resume
        // each have to hide them again.
        ctl.show(WindowInsets.Type.systemBars())
        activity.askText("k", "t", "", 0)
        click(dialog(), AlertDialog.BUTTON_NEGATIVE)
        assertFalse(barsVisible())
        ctl.show(WindowInsets.Type.systemBars())
        controller.pause().resume()
        assertFalse(barsVisible())
    }

    // ── CSV share ──

    @Test
    fun saveCsvSharesAContentUriThatReadsBack() {
        // saveCsv returns true when it writes and shares the file; the share intent sits inside a
        // chooser's EXTRA_INTENT.
        assertTrue(activity.saveCsv("a.csv", "名字,獎\n甲,1\n"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.quatato.luckywheel.files", "${uri.scheme}://${uri.authority}")
        // Kotlin's reader() decodes UTF-8, so the Chinese text reading back unchanged also checks
        // the file's encoding.
        assertEquals("名字,獎\n甲,1\n", activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
    }

    @Test
    fun saveCsvKeepsTheTenNewestOlderFilesAndFailsOnAnUnwritableName() {
        val out = File(activity.cacheDir, "out").apply { mkdirs() }
        // Gives old1..old12 modification times of 1e6..12e6 ms; after one save, old1 and old2, the
        // two oldest, must be gone, while old3..old12 and new.csv stay.
        for (i in 1..12) File(out, "old$i.csv").apply { writeText("$i"); setLastModified(i * 1_000_000L) }
        assertTrue(activity.saveCsv("new.csv", "x"))
        assertEquals((3..12).map { "old$it.csv" }.toSet() + "new.csv", out.list()!!.toSet())
        // The subfolder "missing" doesn't exist, so the write fails and saveCsv returns false.
        assertFalse(activity.saveCsv("missing/b.csv", "x"))
    }

    // ── file import ──

    /** Serves test documents: content://docs/<file>?name=<display name>&type=<MIME type>. */
    class DocsProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the projection and selection and returns one row whose display name comes from
         * the "name" query parameter.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.getQueryParameter("name"))) }
        override fun getType(uri: Uri) = uri.getQueryParameter("type")
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, v: ContentValues?) = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    private fun doc(name: String, type: String, size: Long = -1): Uri {
        // Registers the provider under the authority "docs" each time, so every URI built below
        // resolves to it.
        Robolectric.setupContentProvider(DocsProvider::class.java, "docs")
        val f = File.createTempFile("doc", null, activity.filesDir).apply { writeText("甲\n乙") }
        // The default size of -1 keeps the written text; any other size truncates or zero-extends
        // the file to exactly that length.
        if (size >= 0) RandomAccessFile(f, "rw").use { it.setLength(size) }
        return Uri.Builder().scheme("content").authority("docs").path(f.path)
            .appendQueryParameter("name", name).appendQueryParameter("type", type).build()
    }

    /** Picks [uri] (null: cancels) and returns what arrived as nativeText("pick", …), or null. */
    private fun import(uri: Uri?): String? {
        activity.pickFile()
        // pickFile must have started an ACTION_OPEN_DOCUMENT request for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val before = calls.size
        val result = if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        // A cancel delivers RESULT_CANCELED with no data Intent; a pick puts the URI in the
        // result's data.
        shadowOf(activity).receiveResult(request.intent, result, uri?.let { Intent().setData(it) })
        val deadline = System.currentTimeMillis() + 20_000
        // The pick call can come after receiveResult returns, so this polls every 10 ms for up to
        // 20 s, but skips the wait on cancel.
        while (uri != null && calls.size == before && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // Returns null unless exactly one new call arrived; for example, "nativeText(pick,
        // /c/in/a.csv)" gives "/c/in/a.csv".
        return calls.drop(before).singleOrNull()?.removePrefix("nativeText(pick, ")?.removeSuffix(")")
    }

    @Test
    fun pickedDocumentIsCopiedInAndItsPathSent() {
        val path = import(doc("名單.csv", "text/csv"))
        // The copy lands in cacheDir/in under its display name, and the path sent is absolute.
        assertEquals(File(activity.cacheDir, "in/名單.csv").absolutePath, path)
        assertEquals("甲\n乙", File(path!!).readText())
    }

    @Test
    fun importNamesComeFromTheDisplayNameAndTypeAndOnlyTheNewestStays() {
        // Each of / : * ? becomes "_", so "a/b:c*?.csv" is saved as "a_b_c__.csv".
        assertTrue(import(doc("a/b:c*?.csv", "text/csv"))!!.endsWith("/in/a_b_c__.csv"))
        // A name with no extension takes one from the MIME type: .xlsx for the spreadsheet type
        // and .txt for an unknown type.
        assertTrue(import(doc("list", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))!!
            .endsWith("/in/list.xlsx"))
        assertTrue(import(doc("notes", "application/x-unknown"))!!.endsWith("/in/notes.txt"))
        // After three imports, only the last remains in the in folder.
        assertEquals(listOf("notes.txt"), File(activity.cacheDir, "in").list()!!.toList())
    }

    @Test
    fun importFailuresSendBangMessagesAndCancelSendsNothing() {
        // One byte over 30 MiB is refused with a "!"-prefixed message that names the file, and no
        // partial copy is left behind.
        assertEquals("!「big.csv」超過 30 MB，不像是名單", import(doc("big.csv", "text/csv", size = 30L * 1024 * 1024 + 1)))
        assertFalse(File(activity.cacheDir, "in/big.csv").exists())
        assertNull(import(null))
        // Makes starting an activity with no matching handler fail, so pickFile has to report the
        // failure within the call itself as a "!" pick message.
        shadowOf(activity.application).checkActivities(true)
        val before = calls.size
        activity.pickFile()
        assertTrue(calls.drop(before).single().startsWith("nativeText(pick, !"))
    }
}
