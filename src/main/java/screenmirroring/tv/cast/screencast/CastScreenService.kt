/*
 * A started service that allows no binding. Its only state is the static sCastScreenService, set
 * in onCreate and cleared in onDestroy, so other code can test it for null to see whether the
 * service runs.
 */
package screenmirroring.tv.cast.screencast

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Stand-in for the screen mirroring session to a Chromecast: nothing is sent to the TV; callers see it
 * running, as sCastScreenService is set while it runs.
 */
class CastScreenService : Service() {

    override fun onCreate() {
        super.onCreate()
        sCastScreenService = this
    }

    override fun onDestroy() {
        sCastScreenService = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @JvmField
        var sCastScreenService: CastScreenService? = null
    }
}
