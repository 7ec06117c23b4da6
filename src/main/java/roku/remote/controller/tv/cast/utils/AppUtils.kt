/*
 * Bundles stateless Android helpers: fragment transactions, soft keyboard control, view
 * animations, dp and pixel conversion, number and JSON parsing, share and store intents, network
 * and Wi-Fi queries, and runtime permission checks. Most methods work only on their arguments. The
 * shared state is keyStore and keyGenerator, which generateKey assigns and generateCipher then
 * reads, so the cipher path must run generateKey first. The grid column helpers all convert pixels
 * through dpFromPx before comparing against dp thresholds. The two permission helpers both read
 * the manifest list through getRequiredPermissions, so they always check the same set.
 */
package roku.remote.controller.tv.cast.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.telephony.TelephonyManager
import android.text.Html
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Arrays
import java.util.Locale
import java.util.Random
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject
import roku.remote.controller.tv.cast.BuildConfig
import roku.remote.controller.tv.cast.R

/**
 * A Kotlin object has a single instance, so callers use AppUtils.method directly without
 * constructing anything.
 */
object AppUtils {

    /**
     * This is lateinit and only generateKey assigns it, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var keyStore: java.security.KeyStore
    /**
     * This is assigned together with keyStore in generateKey and is used there to create the key
     * under the fixed alias.
     */
    internal lateinit var keyGenerator: javax.crypto.KeyGenerator
    /**
     * The web store prefix. The package name is appended to it; share texts use it, and rateOurApp
     * falls back to it.
     */
    private val GOOGLE_HOST_PLAY_STORE = "https://play.google.com/store/apps/details?id="
    /**
     * rateOurApp tries this scheme first. It only resolves when an installed app handles market
     * URIs.
     */
    private val GOOGLE_HOST_MARKET_PLAY_STORE = "market://details?id="

    /**
     * The fragment's simple class name serves as both the tag and the back stack entry name, so
     * findFragmentByTag and popBackStack can use that name. Two instances of one class therefore
     * share a tag. commit() schedules the transaction rather than running it at once.
     */
    fun replaceFragmentWithBackstack(
        fragmentManager: FragmentManager,
        fragment: Fragment,
        containerId: Int
    ) {

        fragmentManager
                .beginTransaction()
                .replace(containerId, fragment, fragment.javaClass.simpleName)
                .addToBackStack(fragment.javaClass.simpleName)
                .commit()
    }

    /**
     * Unlike replaceFragmentWithBackstack, the fragments already in the container stay attached
     * beneath the new one, and pressing back removes only the added fragment.
     */
    fun addFragmentWithBackstack(
        fragmentManager: FragmentManager,
        fragment: Fragment,
        containerId: Int
    ) {

        fragmentManager
            .beginTransaction()
            .add(containerId, fragment, fragment.javaClass.simpleName)
            .addToBackStack(fragment.javaClass.simpleName)
            .commit()
    }

    /**
     * Both !! operators throw when no view has focus. The catch swallows that, so the call quietly
     * does nothing in that case.
     */
    fun hideSoftKeyboard(activity: Activity) {
        try {
            val inputMethodManager = activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager?
            inputMethodManager!!.hideSoftInputFromWindow(
                activity.currentFocus!!.windowToken, 0
            )
        } catch (ignored: Exception) {
        }

    }

    /**
     * The stream is opened from the app's assets and closed by use once decoding ends. On
     * IOException the stack trace is printed and the ImageView keeps its current image.
     */
    fun setImageByAssetPath(context: Context, pathImage: String, imageView: ImageView) {
        try {
            // get input stream, closed once the image is read
            val ims = context.assets.open(pathImage)
            // load image as Drawable
            val d = ims.use { Drawable.createFromStream(it, null) }
            // set image to ImageView
            imageView.setImageDrawable(d)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return
        }

    }

    /**
     * Fades to transparent and shrinks to 10% over 250 ms around the view's pixel pivot, which
     * defaults to its centre. A view that is already GONE returns early, so the animation is not
     * replayed.
     */
    fun hideViewWithZoomOut(view: View) {
        if (view.visibility == View.GONE)
            return
        // Passing true makes both child animations share one interpolator, so fade and scale
        // progress in step.
        val set = AnimationSet(true)
        val animation = AlphaAnimation(1.0f, 0.0f)
        set.addAnimation(animation)
        val animation2 = ScaleAnimation(
            1.0f, 0.1f, 1.0f, 0.1f,
            view.pivotX, view.pivotY
        )
        set.addAnimation(animation2)
        set.duration = 250
        set.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            // Visibility changes only once the animation finishes, so the view stays drawn while
            // it shrinks and keeps its layout space until then.
            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        view.startAnimation(set)
    }

    /**
     * Mirror of hideViewWithZoomOut. Visibility turns VISIBLE only in onAnimationEnd, so a second
     * call made before that finishes passes the check and restarts the animation.
     */
    fun showViewWithZoomIn(view: View) {
        if (view.visibility == View.VISIBLE)
            return
        val set = AnimationSet(true)
        val animation = AlphaAnimation(0.0f, 1.0f)
        set.addAnimation(animation)
        val animation2 = ScaleAnimation(
            0.1f, 1.0f, 0.1f, 1.0f,
            view.pivotX, view.pivotY
        )
        set.addAnimation(animation2)
        set.duration = 250
        set.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        view.startAnimation(set)
    }

    /**
     * Walks the view tree depth first. Each non-EditText view, including the containers
     * themselves, gets a listener that hides the keyboard on touch. Any OnTouchListener already
     * set on those views is replaced. EditText views are skipped so that tapping a field does not
     * close the keyboard.
     */
    fun setupUIForClosingKeyboardTouchOutside(activity: Activity, view: View) {

        // Set up view for closing keyboardd
        if (view !is EditText) {
            view.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    hideSoftKeyboard(activity)
                    // Returning false leaves the touch unconsumed, so clicks and scrolling still
                    // reach the view's normal handling.
                    return false
                }

            })
        }

        // If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {

            for (i in 0 until view.childCount) {

                val innerView = view.getChildAt(i)

                setupUIForClosingKeyboardTouchOutside(activity, innerView)
            }
        }
    }


    /**
     * Values are in pixels. Views whose layout params lack margins are left untouched.
     * requestLayout makes the new margins take effect on the next layout pass.
     */
    fun setMargins(forView: View, left: Int, top: Int, right: Int, bottom: Int) {
        if (forView.layoutParams is ViewGroup.MarginLayoutParams) {
            val params = forView.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(left, top, right, bottom)
            forView.requestLayout()
        }
    }

    /**
     * clazz is an array type such as Array<Item>::class.java, and Gson fills it from a JSON array.
     * Arrays.asList wraps the parsed array in a fixed-size list, so add or remove on the result
     * throws UnsupportedOperationException.
     */
    @Throws(JSONException::class)
    fun <T> parseResponseToArray(response: String, clazz: Class<Array<T>>): List<T> {
        var array: Array<T>? = null
        if (response != "") {
            array = Gson().fromJson(response, clazz)
        }
        return Arrays.asList(*array!!)
    }

    /**
     * The JSONObject is serialized back to text so that Gson can map its fields onto clazz by
     * name.
     */
    @Throws(JSONException::class)
    fun <T> parseResponseToModel(response: JSONObject, clazz: Class<T>): T {
        return Gson().fromJson(
            response.toString(),
            clazz
        )
    }

    internal var userAgentCached: String? = null

    /**
     * Creates a 256-bit AES key for CBC with PKCS7 padding inside the Android Keystore under the
     * alias "KeystoreName", usable for both encrypt and decrypt. load(null) initializes the
     * keystore instance, which must happen before generateCipher calls getKey on it.
     */
    @Throws(Exception::class)
    fun generateKey() {
        keyStore = java.security.KeyStore.getInstance("AndroidKeyStore")
        keyGenerator = javax.crypto.KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        keyStore.load(null)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                "KeystoreName",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setKeySize(256)
                .setEncryptionPaddings("PKCS7Padding")
                .build()
        )
        keyGenerator.generateKey()
    }

    /**
     * generateKey runs first, so keyStore is initialized and holds a key under the alias that is
     * read back here. In ENCRYPT_MODE without an IV, the cipher generates a random IV. A caller
     * must read cipher.iv and keep it, because decryption needs the same IV.
     */
    @Throws(Exception::class)
    fun generateCipher(): javax.crypto.Cipher {
        generateKey()
        val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS7Padding")
        val key = keyStore.getKey(
            "KeystoreName",
            null
        ) as javax.crypto.SecretKey
        cipher.init(
            javax.crypto.Cipher.ENCRYPT_MODE,
            key
        )
        return cipher
    }

    /**
     * Looks up the framework dimension resource by name. When the resource is absent the
     * identifier is 0 and the method returns 0 rather than throwing.
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId = context.resources
            .getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }


    /**
     * Both bounds are inclusive. For min 3 and max 5, nextInt(3) yields 0 to 2, and adding 3 gives
     * 3 to 5. When max is less than min the bound is not positive and nextInt throws
     * IllegalArgumentException. A new Random is created on every call.
     */
    fun rangeMinMax(min: Int, max: Int): Int {
        val r = Random()
        return r.nextInt(max - min + 1) + min
    }


    /**
     * Every failure maps to 0, so "0", "abc", "12.5" and " 7" all return 0 and the caller cannot
     * tell them apart.
     */
    fun parseInt(value: String): Int {
        return try {
            Integer.parseInt(value)
        } catch (e: Exception) {
            0
        }

    }

    /**
     * Float.parseFloat trims surrounding whitespace and accepts forms such as "1e3" or "NaN".
     * Anything it rejects returns 0f.
     */
    fun parseFloat(value: String): Float {
        return try {
            java.lang.Float.parseFloat(value)
        } catch (e: Exception) {
            0f
        }

    }

    /**
     * Does nothing for null arguments, or when the view's window lacks focus or the view refuses
     * focus. SHOW_IMPLICIT lets the system decline to show the keyboard.
     */
    fun showKeyboardMachine(context: Context?, view: View?) {
        if (context != null && view != null) {
            if (view.hasWindowFocus() && view.requestFocus()) {
                val inputManager =
                    context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    /**
     * This toggles, so a keyboard that is already showing may be hidden. A keyboard shown with
     * SHOW_FORCED stays up until it is explicitly hidden.
     */
    fun forceShow(context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Focus moves to editText when the current focus is missing or is not an EditText. The
     * window's soft input state is then set to hidden, and the keyboard is dismissed using
     * editText's window token. HIDE_NOT_ALWAYS does not hide a keyboard that was opened with
     * SHOW_FORCED, such as one opened by forceShow.
     */
    fun forceHide(activity: Activity, editText: EditText) {

        if (activity.currentFocus == null || activity.currentFocus !is EditText) {
            editText.requestFocus()
        }
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * A null-tolerant variant of hideSoftKeyboard. It does nothing when the activity is null or no
     * view currently has focus.
     */
    fun hideKeyboardMachine(activity: Activity?) {
        if (activity != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = activity.currentFocus

            if (view != null) {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    /**
     * The toast uses the short duration and is placed at the centre of the screen with no offset.
     */
    fun showCenteredToastMessage(activity: Context, string: String) {
        val toast = Toast.makeText(activity, string, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Strips the markup and decodes entities, so "<b>Hi</b> &amp; bye" becomes "Hi & bye". Android
     * N and later take FROM_HTML_MODE_LEGACY; older versions use the single-argument form.
     */
    fun html2text(context: Context, html: String) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
    else
        Html.fromHtml(html).toString()

    /**
     * Resolves the theme's actionBarSize attribute to pixels, truncated to an Int, or 0 when the
     * theme does not define it. recycle returns the pooled TypedArray and must not be skipped.
     */
    fun getToolbarHeight(context: Context): Int {
        val styledAttributes = context.theme.obtainStyledAttributes(
            intArrayOf(R.attr.actionBarSize)
        )
        val toolbarHeight = styledAttributes.getDimension(0, 0f).toInt()
        styledAttributes.recycle()

        return toolbarHeight
    }


    /**
     * The item must have an icon, or the cast fails. mutate gives this icon its own state, so the
     * tint does not spread to other drawables loaded from the same resource. Re-assigning icon
     * applies the change.
     */
    fun grayOutToolBarItem(itemToolbar: MenuItem) {
        itemToolbar.isEnabled = false
        // icon alpha
        val drawable = itemToolbar.icon as Drawable
        drawable.mutate().setColorFilter(Color.parseColor("#66ffffff"), PorterDuff.Mode.SRC_IN)
        itemToolbar.icon = drawable
    }


    /**
     * Counterpart of grayOutToolBarItem: re-enables the item and tints its icon solid white.
     */
    fun whiteOutToolBarItem(itemToolbar: MenuItem) {
        itemToolbar.isEnabled = true
        // icon alpha
        val drawable = itemToolbar.icon as Drawable
        drawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        itemToolbar.icon = drawable
    }


    /**
     * The result is truncated, not rounded. For example, 10 dp at density 2.625 gives 26.25, which
     * becomes 26 px.
     */
    fun getPixelsFromDPs(dps: Int, mContext: Context): Int {
        val r = mContext.resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dps * 1.0f,
            r.displayMetrics
        ).toInt()
    }


    /**
     * Scales only the height, with the pivot at the left edge and bottom of the view, so the view
     * grows or shrinks upward from its bottom edge over one second. Layout size and touch area
     * stay unchanged; only the drawing is scaled.
     */
    fun scaleView(v: View, startScale: Float, endScale: Float) {
        val anim = ScaleAnimation(
            1f, 1f, // Start and end values for the X axis scaling
            startScale, endScale, // Start and end values for the Y axis scaling
            Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
            Animation.RELATIVE_TO_SELF, 1f
        ) // Pivot point of Y scaling
        anim.fillAfter = true // Needed to keep the result of the animation
        anim.duration = 1000
        v.startAnimation(anim)
    }

    /**
     * Scales only the width from startScale to endScale, anchored at the left edge. The Y axis
     * stays at 1.
     */
    fun revertScaleView(v: View, startScale: Float, endScale: Float) {
        val anim = ScaleAnimation(
            startScale, endScale, // Start and end values for the X axis scaling
            1f, 1f, // Start and end values for the Y axis scaling
            Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
            Animation.RELATIVE_TO_SELF, 1f
        ) // Pivot point of Y scaling
        anim.fillAfter = true // Needed to keep the result of the animation
        anim.duration = 1000
        v.startAnimation(anim)
    }


    /**
     * Same vertical scale as scaleView, but without fillAfter, so the view snaps back to its
     * normal drawing when the second ends.
     */
    fun scaleViewAndBackToNormalState(v: View, startScale: Float, endScale: Float) {
        val anim = ScaleAnimation(
            1f, 1f, // Start and end values for the X axis scaling
            startScale, endScale, // Start and end values for the Y axis scaling
            Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
            Animation.RELATIVE_TO_SELF, 1f
        ) // Pivot point of Y scaling
        anim.fillAfter = false
        anim.duration = 1000
        v.startAnimation(anim)
    }

    /**
     * Returns the SIM provider's ISO country code, or an empty string when the telephony service
     * reports none, for example with no SIM inserted.
     */
    fun getCountryCode(context: Context): String {
        var countryCode = ""
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Telephony Manager getSimCountryIso()
        val sim = manager.getSimCountryIso()
        if (sim.length > 0) {
            countryCode = sim
        }
        return countryCode
    }

    /**
     * The shared text is a leading space followed by the store link for this package. The chooser
     * title comes from R.string.to_email.
     */
    fun shareAppAction(context: Context) {
        val i = Intent()
        i.action = Intent.ACTION_SEND
        i.putExtra(Intent.EXTRA_TEXT, " " + GOOGLE_HOST_PLAY_STORE + context.packageName)
        i.type = "text/plain"
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(Intent.createChooser(i, context.resources.getText(R.string.to_email)))
    }

    /**
     * The shared text is the content, a blank line, a space, the app name, a colon and the store
     * link for this package.
     */
    fun shareContentAction(context: Context, contentToShare: String) {
        val i = Intent()
        i.action = Intent.ACTION_SEND
        i.putExtra(
            Intent.EXTRA_TEXT, contentToShare
                    + "\n\n " + context.getString(R.string.app_name)
                    + ": " + GOOGLE_HOST_PLAY_STORE
                    + context.packageName
        )
        i.type = "text/plain"
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(Intent.createChooser(i, context.resources.getText(R.string.to_email)))
    }

    /**
     * Tries the market URI first. Only when no activity handles it does ActivityNotFoundException
     * switch to the web link. The fallback start is not guarded.
     */
    fun rateOurApp(context: Context) {
        val appPackageName = context.packageName
        try {
            val rateIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(GOOGLE_HOST_MARKET_PLAY_STORE + appPackageName)
            )
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(rateIntent)
        } catch (ex: android.content.ActivityNotFoundException) {
            val rateIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(GOOGLE_HOST_PLAY_STORE + appPackageName)
            )
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(rateIntent)
        }

    }


    /**
     * Both the recipient list and the mailto address come from R.string.to_email. The CC array
     * holds one empty string. The body is the device and version text from getAppVersionInfo. When
     * no mail app can take the intent, a short toast appears instead.
     */
    fun emailUs(context: Context) {
        val emailAddress = context.getString(R.string.to_email)
        val addressToList = arrayOf(emailAddress)
        val addressToCCList = arrayOf("")
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data =
            Uri.parse("mailto:" + context.getString(R.string.to_email))
        intent.putExtra(Intent.EXTRA_EMAIL, addressToList)
        intent.putExtra(Intent.EXTRA_CC, addressToCCList)
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            context.getString(R.string.app_name) + " -  Feedback"
        )
        intent.putExtra(Intent.EXTRA_TEXT, getAppVersionInfo(context))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(Intent.createChooser(intent, "Send mail..."))
        } catch (ex: android.content.ActivityNotFoundException) {
            Toast.makeText(
                context,
                "There is no email client installed.", Toast.LENGTH_SHORT
            ).show()
        }

    }

    /**
     * The intent is started only when some activity resolves it. Otherwise the call silently does
     * nothing.
     */
    fun openWebPage(context: Context, url: String) {
        val urlWeb = Uri.parse(url)
        val webIntent = Intent(Intent.ACTION_VIEW, urlWeb)
        if (webIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(webIntent)
        }
    }

    /**
     * Builds a multi-line block with the manufacturer, the model, the app's versionName and
     * versionCode, the Android release with its SDK level, and the package name, for the feedback
     * email body.
     */
    private fun getAppVersionInfo(context: Context): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val version = Build.VERSION.SDK_INT
        return "\n\n Manufacturer: " + manufacturer +
                " " + "\n Model: " + model +
                " " + "\n Version app: " + BuildConfig.VERSION_NAME +
                " " + "vCode: " + BuildConfig.VERSION_CODE +
                " " + "\n Android version: " + Build.VERSION.RELEASE + " - " + version +
                " " + "\n Application Id: " + context.packageName
    }


    fun removeUnUseSlashInURL(url: String?): String {

        var urlModify = ""

        if (url != null) {
            urlModify = url
            while (urlModify.contains("\\"))
                urlModify = urlModify.replace("\\", "")
        }

        return urlModify
    }

    /**
     * color is a color resource id, resolved through resources.getColor, not a raw ARGB value.
     * Wrapping through DrawableCompat lets setTint work on older platform versions.
     */
    fun tintMenuIcon(context: Context, item: MenuItem, color: Int) {
        val normalDrawable = item.icon as Drawable
        val wrapDrawable = DrawableCompat.wrap(normalDrawable)
        DrawableCompat.setTint(wrapDrawable, context.resources.getColor(color))
        item.icon = wrapDrawable
    }

    /**
     * Names the language in that language itself, with the first letter uppercased. For example,
     * "fr" gives "français", which becomes "Français".
     */
    fun getAppLanguageName(languageCode: String): String {
        val loc = Locale(languageCode);
        return loc.getDisplayLanguage(loc).capitalize()
    }

    /**
     * Reads the ANDROID_ID secure setting; on Android 8 and later its value differs per app
     * signing key.
     */
    private fun getDeviceUIID(context: Context): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Reads the system-wide Resources, so no Context is needed. The value reflects the system
     * display metrics, not any per-activity configuration.
     */
    fun getScreenWidth() = Resources.getSystem().displayMetrics.widthPixels

    fun getScreenHeight() = Resources.getSystem().displayMetrics.heightPixels


    /**
     * Index 0 holds the width and index 1 the height, in pixels. Display.getSize is tried first.
     * getMetrics and then the deprecated width and height are used only while either dimension is
     * still 0.
     */
    fun getScreenSize(context: Context): ArrayList<Int> {
        val widthHeight = ArrayList<Int>()
        widthHeight.add(WIDTH_INDEX, 0)
        widthHeight.add(HEIGHT_INDEX, 0)

        val wm =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        widthHeight[WIDTH_INDEX] = size.x
        widthHeight[HEIGHT_INDEX] = size.y

        if (!isScreenSizeRetrieved(widthHeight)) { // Fallback 2
            val dm = DisplayMetrics()
            display.getMetrics(dm)
            widthHeight[WIDTH_INDEX] = dm.widthPixels
            widthHeight[HEIGHT_INDEX] = dm.heightPixels
        }

        if (!isScreenSizeRetrieved(widthHeight)) { // Fallback 3
            widthHeight[WIDTH_INDEX] = display.width  // deprecated
            widthHeight[HEIGHT_INDEX] = display.height  // deprecated
        }

        return widthHeight
    }

    /**
     * True only when both width and height are nonzero. This is what triggers each fallback in
     * getScreenSize.
     */
    private fun isScreenSizeRetrieved(widthHeight: ArrayList<Int>): Boolean {
        return widthHeight[WIDTH_INDEX] != 0 && widthHeight[HEIGHT_INDEX] != 0
    }


    /**
     * PNG is lossless, so the quality argument of 100 has no effect. Base64.DEFAULT inserts line
     * breaks into long output, which a caller needing a single-line string must strip.
     */
    fun getBase64FromBitmap(bitmap: Bitmap): String {
        val byteArrayOS = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS)
        return android.util.Base64.encodeToString(
            byteArrayOS.toByteArray(),
            android.util.Base64.DEFAULT
        )
    }

    /**
     * JPEG has no alpha channel, so transparent pixels lose their transparency. Quality 100 is the
     * least lossy setting.
     */
    fun getBase64FromBitmapJPEG(bitmap: Bitmap): String {
        val byteArrayOS = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS)
        return android.util.Base64.encodeToString(
            byteArrayOS.toByteArray(),
            android.util.Base64.DEFAULT
        )
    }


    /**
     * DecimalFormat.parse reads from the start of the string and stops at the first character it
     * cannot use. It throws only when nothing at the beginning parses, so "12abc" counts as
     * parseable. Each attempt builds its pattern and parses inside its own try, and any exception
     * from either step leaves that attempt's flag false. Example: "abc" fails all three and
     * returns true, while "1,234.50" returns false.
     */
    fun getNumberFormatedIsNotOkie(valueInput: String): Boolean {
        var isModeEnGood = false
        var isModeEUGood = false
        var isModeBrGood = false

        try {
            // Symbols follow the default locale, so separators are read by locale rules, not by
            // the pattern's literal characters alone.
            val format = DecimalFormat("#,###.00")

            format.parse(valueInput)

            isModeEnGood = true

        } catch (ignored: java.lang.Exception) {
        }


        try {
            val format = DecimalFormat("#,###,00")

            format.parse(valueInput)

            isModeEUGood = true

        } catch (ignored: java.lang.Exception) {
        }


        try {
            val format = DecimalFormat("#.###,00")

            format.parse(valueInput)

            isModeBrGood = true

        } catch (ignored: java.lang.Exception) {
        }

        // True only when all three parse attempts threw.
        if (!isModeEnGood && !isModeEUGood && !isModeBrGood)
            return true

        return false
    }

    /**
     * Parses with the default locale and returns the Number's text. For example, in a US locale
     * "1,234.5" gives "1234.5", "1,000" gives "1000", and "12x" gives "12", because parsing stops
     * at the first unusable character. When nothing parses, the last character is dropped, so
     * "abc" gives "ab". Empty input also throws and returns as it is.
     */
    fun getNumberFormatedValue(valueInput: String): String {
        return try {

            val normalizedNumber = NumberFormat.getInstance().parse(valueInput)

            normalizedNumber.toString()

        } catch (ignored: java.lang.Exception) {

            if (valueInput.length > 0)
                valueInput.substring(0, valueInput.length - 1)
            else
                valueInput
        }

    }

    /**
     * The ImageView's drawable must be a BitmapDrawable; any other drawable, or none, makes the
     * cast throw.
     */
    fun imageView2Bitmap(view: ImageView): android.graphics.Bitmap {
        return (view.drawable as android.graphics.drawable.BitmapDrawable).bitmap
    }


    /**
     * Locks the field only when it holds non-blank text, so whitespace-only content counts as
     * empty and the field stays editable. TYPE_NULL stops the soft keyboard from opening. An empty
     * field is left exactly as it was, not re-enabled.
     */
    fun disableEditableIfFieldNotEmpty(textInputEditText: TextInputEditText) {
        val content: String = textInputEditText.text.toString()

        if (content.trim().isNotEmpty()) {
            textInputEditText.isClickable = false
            textInputEditText.isFocusable = false
            textInputEditText.isFocusableInTouchMode = false
            textInputEditText.inputType = EditorInfo.TYPE_NULL
        }
    }

    /**
     * Besides locking focus, this overload drops the suggestion adapter and key listener, hides
     * the cursor, and installs a touch listener that returns true, so every touch is consumed and
     * the field cannot be edited.
     */
    fun disableEditableIfFieldNotEmpty(textInputEditText: android.widget.AutoCompleteTextView) {
        val content: String = textInputEditText.text.toString()

        if (content.trim().isNotEmpty()) {
            textInputEditText.isClickable = false
            textInputEditText.isFocusable = false
            textInputEditText.isCursorVisible = false
            textInputEditText.isFocusableInTouchMode = false
            textInputEditText.inputType = EditorInfo.TYPE_NULL
            textInputEditText.setAdapter(null)
            textInputEditText.setOnKeyListener(null)
            textInputEditText.setOnTouchListener { _, _ -> true }
        }
    }

    /**
     * Unlike the AutoCompleteTextView overload, this leaves isClickable unchanged.
     */
    fun disableEditable(textInputEditText: TextInputEditText) {
        textInputEditText.isFocusable = false
        textInputEditText.isFocusableInTouchMode = false
        textInputEditText.inputType = EditorInfo.TYPE_NULL

    }

    fun disableEditable(textInputEditText: android.widget.AutoCompleteTextView) {
        textInputEditText.isClickable = false
        textInputEditText.isFocusable = false
        textInputEditText.isFocusableInTouchMode = false
        textInputEditText.inputType = EditorInfo.TYPE_NULL
    }


    /**
     * Restores plain text input, replacing any earlier input type such as numeric. It does not
     * restore the clickability, adapter, cursor or listeners that disableEditableIfFieldNotEmpty
     * removes.
     */
    fun enableEditable(textInputEditText: TextInputEditText) {
        textInputEditText.isFocusable = true
        textInputEditText.isFocusableInTouchMode = true
        textInputEditText.inputType = EditorInfo.TYPE_CLASS_TEXT

    }

    fun enableEditable(textInputEditText: android.widget.AutoCompleteTextView) {
        textInputEditText.isFocusable = true
        textInputEditText.isFocusableInTouchMode = true
        textInputEditText.inputType = EditorInfo.TYPE_CLASS_TEXT
    }

    /**
     * Two columns below 720 dp and four from 720 dp up; the outer 900 check leaves 720 to 899 at
     * four too. Example: 1080 px at density 3 is 360 dp, so the result is 2.
     */
    fun getColumeCountBaseOnRecylerViewWidth(
        widthPxOfRecylerView: Int,
        context: Context
    ): Int {
        val widthDp = dpFromPx(widthPxOfRecylerView.toFloat(), context)
        var columeCount = 4
        if (widthDp < 900) {
            if (widthDp < 720) {
                columeCount = 2
            }
        }

        return columeCount
    }

    /**
     * Two columns below 600 dp, four from 600 to 839, and six from 840 up. Example: 1800 px at
     * density 2 is 900 dp, so the result is 6.
     */
    fun getColumeCountBaseOnRecylerViewWidthRecipeStyle(
        widthPxOfRecylerView: Int,
        context: Context
    ): Int {
        val widthDp = dpFromPx(widthPxOfRecylerView.toFloat(), context)
        var columeCount = 2
        if (widthDp >= 840) {
            columeCount = 6
        } else if (widthDp >= 600) {
            columeCount = 4
        }

        return columeCount
    }

    /**
     * One column below 400 dp, two from 400 to 839, and three from 840 up.
     */
    fun getColumeCountBaseOnRecylerViewWidthSmartRecordRecipeStyle(
        widthPxOfRecylerView: Int,
        context: Context
    ): Int {

        val widthDp = dpFromPx(widthPxOfRecylerView.toFloat(), context)
        var columeCount = 1
        if (widthDp >= 840) {
            columeCount = 3
        } else if (widthDp >= 400 && widthDp < 840) {
            columeCount = 2
        }

        return columeCount
    }

    /**
     * Adding 0.5 before truncation rounds positive values to the nearest dp. Example: 1081 px at
     * density 3 is 360.33, which gives 360.
     */
    fun dpFromPx(px: Float, context: Context): Int {
        return (px / context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Measures the view with its width capped at the display width and its height unconstrained,
     * so it works before layout. The call overwrites the view's measured size until the next
     * layout pass.
     */
    fun getViewWidth(view: View): Int {
        val wm = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val deviceWidth: Int

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val size = Point()
            display.getSize(size)
            deviceWidth = size.x
        } else {
            deviceWidth = display.width
        }

        view.measure(
            View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        return view.measuredWidth
    }

    /**
     * A plain multiplication with no rounding, unlike dpFromPx and getPixelsFromDPs.
     */
    fun convertDpToPx(context: Context, dp: Float): Float {
        val densityPixel = context.resources.displayMetrics.density
        return dp * densityPixel
    }

    /**
     * A plain division with no rounding, so the fraction is kept.
     */
    fun convertPxToDp(context: Context, px: Float): Float {
        val dp = px / context.resources.displayMetrics.density
        return dp
    }


    fun extractYTId(ytUrl: String): String? {
        var vId: String? = null
        val pattern = Pattern.compile(
            "(?:youtube\\.com\\/(?:[^\\/]+\\/.+\\/|(?:v|e(?:mbed)?)\\/|.*[?&]v=)|youtu\\.be\\/)([^\"&?\\/ ]{11})",
            Pattern.CASE_INSENSITIVE
        )
        val matcher = pattern.matcher(ytUrl)
        // The ID is exactly 11 characters, for example "https://youtu.be/abcdefghijk" gives
        // "abcdefghijk". An address with no such part returns null.
        if (matcher.find()) {
            vId = matcher.group(1)
        }
        return vId
    }


    /**
     * The view starts one own-height below its place and slides up to it over 500 ms. Alpha is
     * reset to 1 because hideViewSlideDown leaves it at 0. A view not yet laid out has height 0
     * and shows no motion.
     */
    fun showViewSlideUp(view: View) {
        view.visibility = View.VISIBLE
        view.alpha = 1.0f

        val animate = TranslateAnimation(
            0f,
            0f,
            view.height.toFloat(),
            0f
        )
        animate.duration = 500
        animate.fillAfter = true
        view.startAnimation(animate)
    }

    /**
     * Slides down by the view's height over 500 ms, then sets it GONE with alpha 0. Without
     * fillAfter, the translation is dropped at the end, but the view is already gone.
     */
    fun hideViewSlideDown(view: View) {
        val animate = TranslateAnimation(
            0f,
            0f,
            0f,
            view.height.toFloat()
        )
        animate.duration = 500
        animate.fillAfter = false
        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.GONE
                view.alpha = 0.0f
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        view.startAnimation(animate)
    }


    /**
     * Fades only up to 0.4, not full opacity. setListener(null) clears the listener that
     * hideViewWithAlpha leaves on the view's animator, so a pending hide cannot set GONE after
     * this show.
     */
    fun showViewWithAlpha(view: View) {
        view.alpha = 0.0f
        view.visibility = View.VISIBLE
        view.animate()
            .alpha(0.4f)
            .setDuration(400)
            .setListener(null)
    }

    /**
     * Starts from 0.4 to match showViewWithAlpha and sets GONE only once the fade completes.
     */
    fun hideViewWithAlpha(view: View) {
        view.alpha = 0.4f
        view.animate()
            .alpha(0.0f)
            .setDuration(400)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    view.visibility = View.GONE
                }
            })
    }


    /**
     * Only the vertical offset is used; the scroll keeps x at 0.
     */
    fun scrollToView(scrollViewParent: NestedScrollView, view: View) {
        // Get deepChild Offset
        val childOffset = Point()
        getDeepChildOffset(scrollViewParent, view.parent, view, childOffset)
        // Scroll to child.
        scrollViewParent.smoothScrollTo(0, childOffset.y)
    }

    /**
     * Adds each level's left and top offsets while climbing until it reaches mainParent, so view
     * must sit inside mainParent. Example: a view at top 40 inside a layout at top 300 inside the
     * scroll view gives 340.
     */
    private fun getDeepChildOffset(
        mainParent: ViewGroup, parent: ViewParent, child: View,
        accumulatedOffset: Point
    ) {
        val parentGroup = parent as ViewGroup
        accumulatedOffset.x += child.left
        accumulatedOffset.y += child.top
        if (parentGroup != mainParent) {
            getDeepChildOffset(mainParent, parentGroup.parent, parentGroup, accumulatedOffset)
        }
    }

    /**
     * True only when an active network exists and reports that it is connected.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connMgr =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connMgr.activeNetworkInfo != null && connMgr.activeNetworkInfo.isConnected
    }

    /**
     * Returns "Unknow" when Wi-Fi is off, no connection info exists, or the link is neither
     * connected nor obtaining an address. The SSID comes back as the platform reports it, usually
     * wrapped in double quotes, such as "\"HomeNet\"".
     */
    fun getWifiName(context: Context): String {
        var ssid = "Unknow"
        val manager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (manager.isWifiEnabled) {
            val wifiInfo = manager.connectionInfo
            if (wifiInfo != null) {
                val state = WifiInfo.getDetailedStateOf(wifiInfo.supplicantState)
                if (state == NetworkInfo.DetailedState.CONNECTED ||
                    state == NetworkInfo.DetailedState.OBTAINING_IPADDR
                ) {
                    ssid = wifiInfo.ssid
                }
            }
        }
        return ssid
    }

    /**
     * Reads the asset line by line and joins the lines with no separators, so the script's line
     * breaks are dropped. jsString is assigned only after a complete read, so any IOException
     * returns an empty string, never partial text.
     */
    fun readJSString(context: Context): String {
        var jsString = ""
        var reader: BufferedReader? = null
        try {
            val sb = StringBuilder()
            reader = BufferedReader(InputStreamReader(context.assets.open("video_play_hook.js")))

            // do reading, usually loop until end of file reading
            while (true) {
                val mLine = reader.readLine() ?: break
                //process line
                sb.append(mLine)
            }
            jsString = sb.toString()
        } catch (e: IOException) {
        } finally {
            if (reader != null) {
                try {
                    reader.close()
                } catch (e: IOException) {
                }

            }
        }
        return jsString
    }


    /**
     * Request the runtime permissions that are not granted yet.
     *
     * @param activity
     */
    internal fun requestRuntimePermissions(activity: Activity) {

        // Only permissions not yet granted are requested, with request code 0, and results arrive
        // in the activity's onRequestPermissionsResult. Install-time permissions already report as
        // granted and are filtered out. When nothing is missing, no request is made.
        val allNeededPermissions = getRequiredPermissions(activity)
        val permissionsToRequest = java.util.ArrayList<String>()
        for (permission in allNeededPermissions) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsToRequest.add(permission)
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                activity,
                permissionsToRequest.toTypedArray(),
                0
            )
        }
    }

    /**
     * Check Is all runtime permission granted?
     */
    internal fun allPermissionsGranted(context: Context): Boolean {
        // Returns true when the required list is empty, which also covers a failed manifest
        // lookup.
        for (permission in getRequiredPermissions(context)) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Get the permissions requested in the manifest by using PackageManager
     */
    private fun getRequiredPermissions(context: Context): Array<String> {
        // Any lookup failure, or a manifest with no requested permissions, yields an empty array,
        // so both callers treat that as nothing required.
        return try {
            val pi = context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            val ps = pi.requestedPermissions
            if (ps == null || ps.isEmpty()) {
                emptyArray()
            } else ps
        } catch (e: Exception) {
            emptyArray()
        }

    }

    /**
     * Positions of the width and height inside the list that getScreenSize returns.
     */
    private val WIDTH_INDEX = 0
    private val HEIGHT_INDEX = 1


}// This utility class is not publicly instantiable
