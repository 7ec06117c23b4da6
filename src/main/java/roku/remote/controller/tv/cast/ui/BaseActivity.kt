/*
 * Provides a shared base screen that adds dialogs, snackbars, permission-code mapping and the
 * rating and premium prompts on top of the ad-enabled parent activity. onCreate builds the
 * reusable dialogs and the Play review manager, onResume registers the screen with CastManager,
 * and onDestroy dismisses whatever dialogs are still open. Launch-time prompts are gated by
 * SharedPreferences flags, run on delayed main-looper posts and apply only to MainActivity. Rating
 * can go through the Play in-app review flow, a plain MaterialDialog that opens the store, or a
 * RatingDialog whose feedback form is sent by email.
 */
package roku.remote.controller.tv.cast.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.sdk.CastManager

import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.activity.MainActivity
import roku.remote.controller.tv.cast.utils.AppUtils
import roku.remote.controller.tv.cast.utils.SharedPreferenceUtils

open class BaseActivity : BaseAdmobActivity() {

    /**
     * Only subclasses can replace this dialog, while showLoadingProgress and hideLoadingProgress
     * manage it and onDestroy dismisses it.
     */
    var progressDialog: ProgressDialog? = null
        protected set
    var materialDialog: MaterialDialog? = null
    var materialDialogCheckAppVersion: MaterialDialog? = null

    /**
     * Resolves to the first child of the content frame, so the layout root must be a ViewGroup set
     * by setContentView; if it is missing or is not a ViewGroup, the non-null cast throws.
     */
    inline val Activity.rootView
        get() = (window.decorView.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        // The supplied configuration is discarded, and the base context's current configuration is
        // passed instead, so any override a caller requests is replaced by the system values.
        super.applyOverrideConfiguration(baseContext.resources.configuration)
    }

    /**
     * Created in onCreate; requestRate checks it for null before starting the review flow.
     */
    var rateManager: ReviewManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        materialDialog = MaterialDialog(this)
        materialDialogCheckAppVersion = MaterialDialog(this)
        rateManager = ReviewManagerFactory.create(this);
    }

    fun isXLargeScreen(context: Context): Boolean {
        // Masks out the size class of screenLayout, so only the extra-large class or any higher
        // class value returns true.
        return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE
    }

    override fun onResume() {
        super.onResume()
        // The activity is assigned before calculateMenuVisibility is called, so the recalculation
        // runs with the resumed screen registered.
        CastManager.getInstance().activity = this
        CastManager.getInstance().calculateMenuVisibility()
    }

    override fun updateDataSnapshot(dataSnapshot: DataSnapshot) {
        super.updateDataSnapshot(dataSnapshot)
    }

    fun requestRate(): Boolean {
        var rated: Boolean = false
        // Read once at call time; the async callbacks below keep using this captured value.
        val hasShowRate = SharedPreferenceUtils(this).getBoolean("hasShowRate", false)
        // Requires at least three casts and a rating that has never been completed, then the
        // premium, launch-offer and trial settings and a created review manager.
        if (!hasShowRate && 3 <= countCast) {
            if (!isUserPremium && !showIAPAfterLaunch && showRatingAfterTrial && rateManager != null) {
                val request = rateManager!!.requestReviewFlow()
                // requestReviewFlow is asynchronous, so the prompt and the logging happen later on
                // the task's completion.
                request.addOnCompleteListener { request ->
                    if (request.isSuccessful) {
                        // We can get the ReviewInfo object
                        if (!hasShowRate) {
                            // Set as soon as the custom prompt is shown, whatever the user then
                            // answers.
                            hasAskRated = true
                            AlertDialog.Builder(this)
                                .setTitle("Rate app!")
                                .setMessage("Could your please give a good review & 5 star for our app?")
                                .setPositiveButton("Yes") { dialog, which ->
                                    val reviewInfo = request.result
                                    val flow: Task<Void> =
                                        rateManager!!.launchReviewFlow(this, reviewInfo)
                                    flow.addOnCompleteListener { task ->
                                        SharedPreferenceUtils(this).putBoolean("hasShowRate", true)
                                        firebaseLog(
                                            "hasShowRate",
                                            getCountrycode(),
                                            totalTrialThenShowRating.toString()
                                        )
                                        rated = true
                                    }
                                }
                                .setNegativeButton("No") { dialog, which ->

                                }
                                .show()
                        }
                    } else {
                        firebaseLog(
                            "showRateError",
                            getCountrycode(),
                            totalTrialThenShowRating.toString()
                        )
                        rated = false
                    }
                }
            }
        }
        return rated
    }

    override fun processShowIAPAfterLaunch() {
        super.processShowIAPAfterLaunch()
        if (this !is MainActivity) {
            return
        }
        // Defaults to true, so the first launch qualifies; the flag is cleared only after the
        // offer is actually shown, and a launch that fails the checks tries again next time.
        val isLaunchingTime =
            SharedPreferenceUtils(this).getBoolean("isLaunchingTimeIAP", true)
        if (isLaunchingTime) {
            Handler(Looper.getMainLooper()).postDelayed({
                // The short-circuit order means checkNetwork, which shows an offline dialog, runs
                // only when the offer and premium are enabled.
                if (showIAPAfterLaunch && enablePremium && checkNetwork() && !isPremiumUser()) {
                    showPremium()
                    SharedPreferenceUtils(this).putBoolean(
                        "isLaunchingTimeIAP",
                        false
                    )
                }
            }, 300)
        }
    }

    override fun processShowRatingAfterLaunch() {
        super.processShowRatingAfterLaunch()
        if (this !is MainActivity) {
            return
        }
        // Defaults to false, so nothing is shown until this preference has been set to true
        // elsewhere.
        val isLaunchingTime =
            SharedPreferenceUtils(this).getBoolean("isLaunchingTime", false)
        if (isLaunchingTime) {
            // The 1000 ms delay, against 300 ms for the premium offer, means that when both are
            // triggered together the offer check runs first.
            Handler(Looper.getMainLooper()).postDelayed({
                // When the premium offer is eligible, the rating is skipped and the flag stays
                // set, so a later launch retries it.
                if (showIAPAfterLaunch && enablePremium && checkNetwork() && !isPremiumUser()) {

                } else if (showRatingAfterLaunch) {
                    rateApp()
                    SharedPreferenceUtils(this).putBoolean(
                        "isLaunchingTime",
                        false
                    )
                }
            }, 1000)
        }
    }

    /**
     * Each offline call shows a new dialog that cannot be cancelled and returns false; callers get
     * true with no UI when a network is available.
     */
    fun checkNetwork(): Boolean {
        return if (!AppUtils.isNetworkAvailable(this)) {
            MaterialDialog(this)
                .message(text = "Please check your internet connection or try again").cancelOnTouchOutside(
                    false
                ).cancelable(false)
                .positiveButton(R.string.ok_text) {

                }
                .show()
            false
        } else true
    }


    open fun getPermissionByRequestCodeType(requestPermissionCode: Int): Array<String> {
        val permissionName: Array<String>
        // Example: 9904 maps to both storage and camera permissions, while an unknown code such as
        // 1234 falls back to camera only.
        when (requestPermissionCode) {
            PermissionTypeCodeRequest.CAMERA.requestCode, PermissionTypeCodeRequest.CAMERA_FOR_SCAN_BARCODE.requestCode ->
                permissionName = arrayOf<String>(Manifest.permission.CAMERA)
            PermissionTypeCodeRequest.GALARY.requestCode ->
                permissionName = arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            PermissionTypeCodeRequest.CAMERA_AND_GALARY.requestCode ->
                permissionName = arrayOf<String>(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            else ->
                permissionName = arrayOf<String>(Manifest.permission.CAMERA)
        }
        return permissionName
    }

    /**
     * These codes are meant to be used as permission request codes and are mapped to permission
     * names by getPermissionByRequestCodeType.
     */
    enum class PermissionTypeCodeRequest(val requestCode: Int) {
        CAMERA(9901),
        GALARY(9902),
        CAMERA_FOR_SCAN_BARCODE(9903),
        CAMERA_AND_GALARY(9904)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (null != materialDialogCheckAppVersion) materialDialogCheckAppVersion!!.dismiss()
        if (null != materialDialog) materialDialog!!.dismiss()
        if (null != progressDialog) progressDialog!!.dismiss()
    }

    /**
     * Each call creates a new dialog and overwrites the reference, so hideLoadingProgress and
     * onDestroy reach only the most recent one.
     */
    fun showLoadingProgress(msg: String) {
        if (isFinishing) return
        progressDialog = ProgressDialog(this)
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog!!.setCancelable(false)
        progressDialog!!.setMessage(msg)
        progressDialog!!.show()
    }

    fun hideLoadingProgress() {
        // Skipped while finishing; onDestroy dismisses the dialog in that case.
        if (isFinishing) return
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }


    open fun onPermissionGranted(permissionRequestCode: Int) {

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Permission results are not handled here.
    }


    fun showNetworkErrorDetails(message: String, callback: ((String) -> Unit)? = null) {
        if (isFinishing) return
        // Without a callback, the message appears as a short snackbar on rootView; with one, it
        // goes into the shared materialDialog, whose message and button are reconfigured on every
        // call.
        if (null == callback) {
            showFastSnackMessageNoCallBack(rootView, message)
        } else {
            if (null == materialDialog) return
            materialDialog!!.message(text = message)
                .positiveButton(R.string.ok_text) {
                    callback.invoke(message)
                }
                .show()
        }
    }

    open fun showFastSnackMessageNoCallBack(onView: View, message: String) {
        Snackbar.make(onView, message, Snackbar.LENGTH_SHORT).show()
    }

    open fun showFastSnackMessage(
        onView: View,
        message: String?,
        callback: ((String) -> Unit)? = null
    ) {
        // Concatenating with an empty string turns a null message into the text "null" rather than
        // failing.
        Snackbar.make(onView, "" + message, Snackbar.LENGTH_SHORT)
            .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar?>() {
                // onDismissed fires for every dismissal cause (timeout, swipe, action or a
                // replacing snackbar), so the callback runs regardless of event.
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    callback?.invoke("" + message)
                }
            }).show()
    }

    open fun showLongSnackMessage(onView: View, message: String, callback: ((String) -> Unit)? = null) {
        Snackbar.make(onView, message, Snackbar.LENGTH_LONG)
            .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar?>() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    callback?.invoke(message)
                }
            }).show()
    }

    fun showRatingDialog() {
        if (isFinishing)
            return
        MaterialDialog(this)
            .title(text = getString(R.string.rate_app))
            .message(text = getString(R.string.rate_out_app_on_play_store))
            .negativeButton(R.string.not_now) {

            }
            .positiveButton(R.string.ok_text) {
                AppUtils.rateOurApp(this)
            }
            .show()
    }

    fun checkAndShowRatingByConfig() {
        if (showRatingAfterTrial) {
            // Example with totalTrialThenShowRating = 3: counts 6, 9 and 12 show the dialog, while
            // 3 does not, because it is not strictly greater. The divisor must be nonzero, or the
            // modulo throws ArithmeticException once the count is positive.
            if (totalTrialTimesForRating > totalTrialThenShowRating && totalTrialTimesForRating % totalTrialThenShowRating == 0) {
                showRatingDialog()
            }
        }
        // The counter advances on every call, even when rating after trial is disabled.
        totalTrialTimesForRating = totalTrialTimesForRating + 1
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Any touch while a view holds focus hides the keyboard before the event is dispatched.
        if (currentFocus != null) {
            AppUtils.hideKeyboardMachine(this)
        }
        return super.dispatchTouchEvent(ev)
    }

    fun rateApp(){
        RatingDialog.Builder(this)
            .threshold(3F)
            .title("If you enjoy using this app, would you mind taking a moment to rate it? Thanks for your support!")
            .session(7)
            .onRatingBarFormSumbit(object : RatingDialog.Builder.RatingDialogFormListener {
                override fun onFormSubmitted(s: String?) {
                    // The feedback text becomes the email body, and a null text is sent as "null"
                    // by toString.
                    val emailIntent = Intent(Intent.ACTION_SENDTO)
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback")
                    emailIntent.putExtra(Intent.EXTRA_TEXT, s.toString())
                    emailIntent.data = Uri.parse("mailto:feedback@mail.example")
                    // The intent is started directly with a new-task flag, with no app chooser,
                    // unlike rateAppNow.
                    emailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    try {
                        startActivity(emailIntent)
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(this@BaseActivity, "No email clients installed.", Toast.LENGTH_SHORT).show()
                    }
                }
            }).build().show()
    }

    fun rateAppNow(){
        RatingDialog.Builder(this)
            .threshold(3F)
            .session(1)
            .title("Do your like our App?")
            .onRatingBarFormSumbit(object : RatingDialog.Builder.RatingDialogFormListener {
                override fun onFormSubmitted(s: String?) {
                    val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("mailto:feedback@mail.example") // only email apps should handle this
                        putExtra(Intent.EXTRA_SUBJECT, "Feedback")
                        putExtra(Intent.EXTRA_TEXT,s.toString())
                    }
                    try {
                        // Wrapping the intent in a chooser lets the user pick the email app; the
                        // catch covers the case where no activity can take it.
                        startActivity(Intent.createChooser(emailIntent,"Feedback..."))
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(this@BaseActivity, "No email clients installed.", Toast.LENGTH_SHORT).show()
                    }
                }
            }).build().show()
    }

    /**
     * Set by requestRate when its custom prompt appears; it is not read within this class.
     */
    var hasAskRated = false

}
