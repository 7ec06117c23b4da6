/*
 * Builds and sets up the activity, then idles the main looper so work posted during startup runs
 * before anything is read. The decor view is walked depth-first for the printout, then drawn into
 * an ARGB_8888 bitmap of its own size and written as a PNG at full quality.
 */
package roku.remote.controller.tv.cast

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import roku.remote.controller.tv.cast.activity.MainActivity
import java.io.File

/**
 * Starts the app the way the launcher would (README: the start command): builds MainActivity,
 * prints the visible views of its screen, one a line, and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        print(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved to target/screen.png")
    }

    private fun print(view: View) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch is
        // skipped with all of its children.
        if (!view.isShown) return
        if (view.id != View.NO_ID) {
            val text = (view as? TextView)?.text ?: ""
            // getResourceEntryName throws for an id with no resource entry; runCatching then
            // prints the raw number.
            val name = runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.id.toString())
            println("$name ${view.javaClass.simpleName} $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
