/*
 * Tests the AppUtils and SharedPreferenceUtils helpers against the Robolectric application. It
 * covers number and text parsing, video id and URL cleanup, editability, grid column counts by
 * width, preferences, and the intents the helpers start. It also checks runtime permissions
 * against what the manifest requests.
 */
package roku.remote.controller.tv.cast.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun parsingAndTextRules() {
        // Input that does not parse gives 0 instead of throwing, even with leading digits as in
        // "4x2".
        assertEquals(0, AppUtils.parseInt("4x2"))
        assertEquals(0f, AppUtils.parseFloat("abc"))

        // The 11-character id is taken from a short link or from the v parameter, stopping at the
        // next &. A shorter id, or a link from another host, gives null.
        assertEquals("abcdefghijk", AppUtils.extractYTId("https://youtu.be/abcdefghijk"))
        assertEquals("abcdefghijk", AppUtils.extractYTId("https://www.youtube.com/watch?v=abcdefghijk&t=10"))
        assertNull(AppUtils.extractYTId("https://youtu.be/short"))
        assertNull(AppUtils.extractYTId("https://example.com/watch?v=abcdefghijk"))

        assertEquals("http://a/b/c", AppUtils.removeUnUseSlashInURL("http:\\/\\/a\\/b\\\\/c"))
        assertEquals("", AppUtils.removeUnUseSlashInURL(null))

        assertEquals("12", AppUtils.getNumberFormatedValue("12a"))
        assertEquals("ab", AppUtils.getNumberFormatedValue("abc"))
        assertFalse(AppUtils.getNumberFormatedIsNotOkie("1,234.50"))
        assertTrue(AppUtils.getNumberFormatedIsNotOkie("abc"))

        // 200 draws check that rangeMinMax stays inside 3..5 with both ends included.
        repeat(200) { assertTrue(AppUtils.rangeMinMax(3, 5) in 3..5) }
    }

    @Test
    fun fieldEditableAgainAfterDisable() {
        val field = AutoCompleteTextView(app)
        AppUtils.disableEditable(field)
        AppUtils.enableEditable(field)
        assertEquals(EditorInfo.TYPE_CLASS_TEXT, field.inputType)
    }

    @Test
    fun columnCountsSwitchAtTheirWidths() {
        val density = app.resources.displayMetrics.density
        // The helpers take pixels, so dp widths are scaled by the screen density first. Each list
        // probes just below and at each threshold; for example, 719 dp gives 2 columns and 720 dp
        // gives 4.
        fun px(dp: Int) = (dp * density).roundToInt()
        assertEquals(listOf(2, 4, 4), listOf(719, 720, 900).map { AppUtils.getColumeCountBaseOnRecylerViewWidth(px(it), app) })
        assertEquals(listOf(2, 4, 4, 6), listOf(599, 600, 839, 840).map { AppUtils.getColumeCountBaseOnRecylerViewWidthRecipeStyle(px(it), app) })
        assertEquals(listOf(1, 2, 2, 3), listOf(399, 400, 839, 840).map { AppUtils.getColumeCountBaseOnRecylerViewWidthSmartRecordRecipeStyle(px(it), app) })
    }

    @Test
    fun preferences() {
        val prefs = SharedPreferenceUtils(app)
        // isFirstTime is true only on the first call for a key, and each key is tracked
        // separately.
        assertTrue(prefs.isFirstTime("launch"))
        assertFalse(prefs.isFirstTime("launch"))
        assertTrue(SharedPreferenceUtils(app).isFirstTime("other"))

        // A null default comes back as is while the key is absent.
        assertNull(prefs.getLong("saved", null as Long?))
        prefs.putLong("saved", 5L)
        assertEquals(5L, prefs.getLong("saved", null as Long?))
    }

    @Test
    fun intentsStarted() {
        // The app passes its activity: the chooser intents carry no FLAG_ACTIVITY_NEW_TASK.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shadow = shadowOf(activity)
        AppUtils.shareAppAction(activity)
        val share = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=" + app.packageName))

        AppUtils.emailUs(activity)
        val mail = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto", mail.data!!.scheme)

        AppUtils.rateOurApp(activity)
        assertEquals(Uri.parse("market://details?id=" + app.packageName), shadow.nextStartedActivity.data)

        val page = Uri.parse("https://page.example/")
        // While nothing resolves the view intent, openWebPage starts nothing. Once a browser is
        // registered for the URI, it starts a view of it.
        AppUtils.openWebPage(activity, page.toString())
        assertNull(shadow.nextStartedActivity)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, page), browser)
        AppUtils.openWebPage(activity, page.toString())
        assertEquals(page, shadow.nextStartedActivity.data)
    }

    @Test
    fun permissionsFollowTheManifest() {
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        val storage = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        assertTrue(storage in requested)
        // Storage is requested in the manifest but not granted. So the check fails until every
        // requested permission, storage included, has been granted.
        assertFalse(AppUtils.allPermissionsGranted(app))
        shadowOf(app).grantPermissions(*requested.filter { it != storage }.toTypedArray())
        assertFalse(AppUtils.allPermissionsGranted(app))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Only the permission still missing, storage, is requested.
        AppUtils.requestRuntimePermissions(activity)
        assertEquals(listOf(storage), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(storage)
        assertTrue(AppUtils.allPermissionsGranted(app))
    }
}
