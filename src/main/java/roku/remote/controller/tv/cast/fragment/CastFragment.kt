/*
 * Shows a home screen of casting options and sends each tap to screen mirroring, a browser tab
 * opened on a video site, IPTV, music or a media picker. onCreateView inflates the layout, and
 * setupButtonAction registers this fragment as the click listener for each button, so onClick is
 * the one dispatcher. Each tap first shows a full-screen ad, then passes premium and connection
 * gates driven by flags on the hosting MainActivity, and only then branches on the view id. The
 * activity property must be assigned before the fragment resumes or is clicked, because reading a
 * lateinit before assignment throws. Picked media comes back through onActivityResult and is
 * handed to the activity.
 */
package roku.remote.controller.tv.cast.fragment

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.dorroro.TabActivity
import com.dorroro.bookmarks.IptvActivity
import com.dorroro.channels.youtube.YoutubeActivity
import com.dorroro.miracastwidget.MiracastActivity
import com.sdk.CastManager

import droidninja.filepicker.FilePickerBuilder

import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.activity.MainActivity
import roku.remote.controller.tv.cast.utils.AppUtils

import screenmirroring.tv.cast.screencast.CastScreenService

class CastFragment : Fragment(),  View.OnClickListener {

    /**
     * Clickable views set in setupButtonAction from the inflated layout; they are null before
     * onCreateView runs.
     */
    private var mirrorButton: View? = null
    private var webYoutube: View? = null
    private var webVimeo: View? = null
    private var screenButton: ImageView? = null
    private var photoButton: View? = null
    private var webDailymotion: View? = null
    private var webTwitch: View? = null
    private var musicButton: View? = null
    private var videoButton: View? = null
    private var iptvButton: View? = null

    // The JVM getter is renamed so it does not clash with Fragment.getActivity()
    @get:JvmName("getMainActivity")
    lateinit var activity: MainActivity

    override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_home, container, false)
        setupButtonAction(view)
        return view
    }

    /**
     * Returns true only for the back key, so a caller can treat back as consumed while every other
     * key returns false and falls through.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from any screen this fragment launched reloads both
        // native ads, first loadNative and then loadNative2.
        activity.loadNative()
        Log.e("castfragment", "native_ad_layout_home")
        activity.loadNative2()
    }

    /** The photo or video picked for request code 532 is cast by the activity. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded with its request code, whatever that code is, and
        // castPickedMedia receives the code to tell results apart.
        activity.castPickedMedia(requestCode, resultCode, data)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    /**
     * Called from onCreateView with the freshly inflated view, before the view is returned.
     */
    fun setupButtonAction(view: View) {
        // All these ids must exist in activity_home; a missing one makes the !! throw, and
        // btn_screencast must be an ImageView.
        screenButton = view.findViewById(R.id.btn_screencast)
        screenButton!!.setOnClickListener(this)

        mirrorButton = view.findViewById(R.id.image_2)
        mirrorButton!!.setOnClickListener(this)

        webYoutube = view.findViewById(R.id.btn_webtube)
        webYoutube!!.setOnClickListener(this)

        webVimeo = view.findViewById(R.id.btn_webvimeo)
        webVimeo!!.setOnClickListener(this)

        webDailymotion = view.findViewById(R.id.btn_daily)
        webDailymotion!!.setOnClickListener(this)

        webTwitch = view.findViewById(R.id.btn_twin)
        webTwitch!!.setOnClickListener(this)

        iptvButton =  view.findViewById(R.id.image_main_iptv)
        iptvButton!!.setOnClickListener(this)

        photoButton =  view.findViewById(R.id.image_main_photo)
        photoButton!!.setOnClickListener(this)

        musicButton =  view.findViewById(R.id.image_main_music)
        musicButton!!.setOnClickListener(this)

    }

    override fun onClick(view: View) {
        // The ad is shown before any gate, so even a tap that the premium or connection check
        // stops still shows it.
        activity.showAdsFullScreen()

        var id = view.id
        // Stops the tap only when enablePremium is on, the user is not premium and allowAccessCast
        // is off; for example, enablePremium true, isUserPremium false and allowAccessCast true
        // lets the tap through.
        if (activity.enablePremium) {
            if(!activity.isUserPremium){
                if(!activity.allowAccessCast){
                    activity.showPremium()
                    return
                }
            }
        }

        // When requireConnectTVToCast is on and no device is connected, every button, the photo
        // picker included, opens the connection screen instead. When the flag is off, each branch
        // below except the photo one still checks the connection itself.
        if (CastManager.getInstance().isConnected == false) {
            if(activity.requireConnectTVToCast){
                CastManager.getInstance().openConnection(activity)
                return
            }
        }

        // Mirroring has a stricter premium check that ignores allowAccessCast, so with
        // enablePremium on, a non-premium user always reaches showPremium here.
        if (id == R.id.btn_screencast) {
            if (CastManager.getInstance().isConnected == false) {
                CastManager.getInstance().openConnection(activity)
                return
            }
            if (activity.enablePremium) {
                if(!activity.isUserPremium){
                    activity.showPremium()
                    return
                }
            }

            // The service names and friendly name of the connected device are sent only as
            // parameters of the analytics events below.
            var protocol= CastManager.getInstance().connectableDevice.connectedServiceNames
            var device= CastManager.getInstance().connectableDevice.friendlyName

            // With no CastScreenService instance, a Chromecast on API 21 or later starts the
            // Chromecast mirror and anything else opens MiracastActivity. With an instance
            // present, MiracastActivity is opened directly.
            if (CastScreenService.sCastScreenService == null) {
                if (activity.isChromecast && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.firebaseLog("MirrorChromecast", protocol, device)
                    activity.startChromeCast()
                    Log.i("mirror", "start mirror for chromecast")
                } else {
                    activity.firebaseLog("MirrorUnknow", protocol, device)
                    startActivity(
                        Intent(
                                activity,
                                MiracastActivity::class.java
                        )
                    )
                }
            } else {
                activity.firebaseLog("MirrorUnknow", protocol, device)
                startActivity(Intent(activity, MiracastActivity::class.java))
            }
        } else if (id == R.id.image_2) {
            if (CastManager.getInstance().isConnected == false) {
                CastManager.getInstance().openConnection(activity)
                return
            }
            // Unlike the site buttons below, this opens TabActivity with no url extra.
            startActivity(Intent(activity, TabActivity::class.java))
            activity.overridePendingTransition(R.anim.enter, R.anim.exit)
        }else if(id == R.id.btn_webtube){
            if (CastManager.getInstance().isConnected == false) {
                CastManager.getInstance().openConnection(activity)
                return
            }
            // The site address travels under the url key. Each site branch differs only in this
            // address and otherwise repeats the connection check, launch and transition.
            var intent=Intent(activity, TabActivity::class.java)
            intent.putExtra("url","https://youtube.com/")
            startActivity(intent)
            activity.overridePendingTransition(R.anim.enter, R.anim.exit)
        }else if(id == R.id.btn_webvimeo){
            if (CastManager.getInstance().isConnected == false) {
                CastManager.getInstance().openConnection(activity)
                return
            }
            var intent=Intent(activity, TabActivity::class.java)
            intent.putExtra("url","https://vimeo.com/")
            startActivity(intent)
            activity.overridePendingTransition(R.anim.enter, R.anim.exit)
        }else if(id == R.id.btn_daily){
            if (CastManager.getInstance().isConnected == false) {
                CastManager.getInstance().openConnection(activity)
                return
            }
            var intent=Intent(activity, TabActivity::class.java)
            intent.putExtra("url","https://Dailymotion.com/")
            startActivity(intent)
            activity.overridePendingTransition(R.anim.enter, R.anim.exit)
        }else if(id == R.id.btn_twin){
            if (CastManager.getInstance().isConnected == false) {
                CastManager.getInstance().openConnection(activity)
                return
            }
            var intent=Intent(activity, TabActivity::class.java)
            intent.putExtra("url","https://Twitch.com/")
            startActivity(intent)
            activity.overridePendingTransition(R.anim.enter, R.anim.exit)
        } else if (id == R.id.image_main_iptv) {
            if (CastManager.getInstance().isConnected == false) {
                CastManager.getInstance().openConnection(activity)
                return
            }
            startActivity(Intent(activity, IptvActivity::class.java))
            activity.overridePendingTransition(R.anim.enter, R.anim.exit)
        }else if(id == R.id.image_main_photo){
            // The permission request is only issued, and the picker below opens right away without
            // waiting for its outcome.
            if (!AppUtils.allPermissionsGranted(activity)) {
                AppUtils.requestRuntimePermissions(activity)
            }
            // Logs the album opening with the country code and an empty third value.
            activity.firebaseLog("openAlbum", activity.getCountrycode(), "")
            // Allows one image or video, with GIFs and folders shown and no camera. Request code
            // 532 routes the pick back to this fragment's onActivityResult.
            FilePickerBuilder.getInstance().setMaxCount(1)
                    .setActivityTitle("Please select media")
                    .enableVideoPicker(true)
                    .enableCameraSupport(false)
                    .showGifs(true)
                    .showFolderView(true)
                    .enableSelectAll(false)
                    .enableImagePicker(true)
                    .withOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .pickPhoto(this@CastFragment, 532)
        }else if(id == R.id.image_main_music){
            if (CastManager.getInstance().isConnected == false) {
                CastManager.getInstance().openConnection(activity)
                return
            }
            // The music button opens YoutubeActivity and logs openMusic with the country code
            // before starting it.
            var intent=Intent(activity, YoutubeActivity::class.java)
            activity.firebaseLog("openMusic", activity.getCountrycode(), "")
            startActivity(intent)
            activity.overridePendingTransition(R.anim.enter, R.anim.exit)
        }
    }
}
