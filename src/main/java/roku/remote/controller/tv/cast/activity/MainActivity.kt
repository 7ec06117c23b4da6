/*
 * Keeps HomeActivity's screen but sends its taps and key presses to a CastFragment with no view,
 * found again by tag after the activity is recreated.
 */
package roku.remote.controller.tv.cast.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.dorroro.HomeActivity
import roku.remote.controller.tv.cast.fragment.CastFragment

/**
 * The launcher: HomeActivity's screen, with the tiles handled by a CastFragment.
 */
class MainActivity : HomeActivity() {

    lateinit var castFragment: CastFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a rotation the fragment manager has already restored the fragment under this tag;
        // adding another would leave two of them running.
        castFragment = supportFragmentManager.findFragmentByTag(CAST_FRAGMENT) as CastFragment?
            ?: CastFragment().also { supportFragmentManager.beginTransaction().add(it, CAST_FRAGMENT).commit() }
        // A restored fragment has lost this reference, so it is set on every creation.
        castFragment.activity = this
    }

    override fun onClick(view: View) {
        castFragment.onClick(view)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The fragment gets the first chance at each key, and keys it leaves unhandled fall
        // through to the default handling.
        return castFragment.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    companion object {
        const val CAST_FRAGMENT = "cast"
    }
}
