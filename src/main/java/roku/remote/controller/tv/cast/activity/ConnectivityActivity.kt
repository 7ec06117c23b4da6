package roku.remote.controller.tv.cast.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of every screen of the app.
 */
open class ConnectivityActivity : AppCompatActivity()
