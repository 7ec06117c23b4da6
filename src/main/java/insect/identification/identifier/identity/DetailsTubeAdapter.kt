/*
 * RecyclerView adapter that shows YoutubeList hits as rows with a title, an owner and a Picasso
 * thumbnail. Tapping a row passes the video ID and title to activity.playVideo. Callers fill items
 * and must assign activity before any row is tapped. processingGetDataFromDbAndPublishOnView
 * refreshes the list by posting notifyDataSetChanged back to the main thread through runOnUI.
 */
package insect.identification.identifier.identity

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorroro.channels.youtube.YoutubeActivity
import com.dorroro.youtube.channels.YoutubeList
import com.squareup.picasso.Picasso

import roku.remote.controller.tv.cast.R

class DetailsTubeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    var list: String=""
    var items: ArrayList<YoutubeList> = ArrayList()
    /**
     * The handler is created on first use in runOnUI and is bound to the main looper.
     */
    private var handler: Handler? = null



    /**
     * This runs on AsyncTask's shared executor and posts one notifyDataSetChanged per entry in
     * items to the main thread. If items is empty, nothing is posted.
     */
    fun processingGetDataFromDbAndPublishOnView() {
        AsyncTask.execute {
            if (items != null) {
                for (list in items) {
                    runOnUI { notifyDataSetChanged() }
                }
            }
        }
    }
    /**
     * This may be called from any thread. The runnable is queued and runs later on the main
     * thread, never inline.
     */
    fun runOnUI(runnable: Runnable) {
        // Lazily create a handler bound to the main thread
        if (handler == null) handler = Handler(Looper.getMainLooper())
        handler!!.post(runnable)
    }
    /**
     * This must be assigned before a row is tapped; otherwise the click throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: YoutubeActivity

    /**
     * The parent is passed with attachToRoot false so the row takes its layout params from the
     * RecyclerView, which then attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_tube_adapter, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates this ViewHolder.
        val holder=holder as ViewHolder
        val item = items.get(position)
        val title_view = holder.view.findViewById<TextView>(R.id.title)
        title_view.text = item.ti_title

        val author_view = holder.view.findViewById<TextView>(R.id.author)
        author_view.text = item.ti_owner
        val favicon = holder.view.findViewById<ImageView>(R.id.favicon)
        // Picasso loads the thumbnail asynchronously, resizes it to 140x123 pixels and
        // center-crops it into the favicon view.
        Picasso.get()
            .load(item.ti_thumb)
            .centerCrop()
            .resize(140,123)
            .into(favicon)

        // The click captures this row's item. ti_yt_id and ti_title are forced non-null, so a hit
        // missing either one throws when tapped.
        holder.view.setOnClickListener {
                Log.i("youtubeID", item.ti_yt_id)

            activity.playVideo(item.ti_yt_id!!, item.ti_title!!,this.activity)


        }
    }

    /**
     * Only the row's root view is kept, so child views are looked up with findViewById on every
     * bind.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)




}
