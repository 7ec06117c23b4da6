/*
 * Lists saved media entries as cards, and casts a tapped entry to the connected device or asks to
 * open a connection when none is connected. A background task reads every row through the DAO,
 * which returns them newest first, and posts each one to the UI thread, where it is appended and
 * the adapter refreshed. The `activity` field must be assigned before the first bind, because
 * image loading and both click handlers read it. Removing an entry updates the list and the view
 * at once, while the database delete runs in the background.
 */
package com.dorroro.media

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.connectsdk.core.Util
import com.dorroro.Database
import com.sdk.CastControlsActivity
import com.sdk.CastManager
import java.util.Date
import roku.remote.controller.tv.cast.R

class MediaAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A lateinit read before assignment throws, so this must be set before any row is bound or
     * clicked.
     */
    public lateinit var activity: MediaActivity
    /**
     * Only changed on the UI thread: the loader posts its appends there, and removal runs in a
     * click listener.
     */
    private var items = mutableListOf<Media>()

    init {
        AsyncTask.execute {
            // If either safe call yields null, nothing is loaded and the list stays empty.
            val medias = Database.db?.mediaDao()?.getAll()

            if (medias != null) {
                for (media in medias) {
                    // The list is read and the adapter notified on the UI thread. One full
                    // refresh is posted for each appended item.
                    Util.runOnUI {
                        items.add(media)
                        this.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.view_medias_adapter, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(@NonNull viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ViewHolder
        val media = items[position]

        holder.view.findViewById<TextView>(R.id.title).text = media.title
        holder.view.findViewById<TextView>(R.id.address).text = media.address
        // The Date constructor reads `time` as milliseconds since the epoch.
        holder.view.findViewById<TextView>(R.id.extra_info).text = Date(media.time).toLocaleString()
        // Without a poster, the media address itself is loaded as the image, with a placeholder
        // shown until it arrives. thumbnail(0.1f) first shows a copy at a tenth of the target
        // size.
        if (media.poster != "") {
            Glide.with(activity).load(media.poster).into(holder.view.findViewById(R.id.videothumb))
        } else {
            Glide.with(activity).load(media.address).placeholder(R.drawable.videothum).thumbnail(0.1f).into(holder.view.findViewById(R.id.videothumb))
        }

        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val castManager = CastManager.getInstance()
                if (castManager.isConnected) {

                    // Every tap while connected is counted, including taps that end at the premium
                    // prompt. With totalTrial 3, taps 1 to 3 cast, and tap 4 shows the prompt if
                    // premium is enabled and the user is not premium.
                    activity.countCast++
                    if (activity.countCast > activity.totalTrial && activity.enablePremium && !activity.isPremiumUser()) {
                        activity.showPremium()
                    }
                    else {
                        CastManager.getInstance().playMedia(media.address, "video/mp4", media.title, media.time.toString(), media.poster)
                        // The controls screen opens on the main looper 300 ms after playMedia is
                        // called.
                        Handler(Looper.getMainLooper()).postDelayed({
                            CastManager.getInstance().startControlsActivity(activity, CastControlsActivity::class.java)
                        }, 300)
                    }

                    // This runs after both branches, so a tap that only showed the premium prompt
                    // is logged as well.
                    val connectedDevice = CastManager.getInstance().connectableDevice
                    val deviceNamesList = connectedDevice.getConnectedServiceNames()
                    activity.firebaseLog("CastFromWeb", deviceNamesList, media.address);
                }
                else {
                    castManager.openConnection(activity)
                }
            }
        })

        holder.view.findViewById<ImageView>(R.id.remove).setOnClickListener {
            // The position is read at click time because earlier removals shift the rows after
            // bind.
            val index = holder.getAdapterPosition()
            // A second tap before the row is gone finds it removed already.
            if (index == RecyclerView.NO_POSITION) return@setOnClickListener
            AsyncTask.execute {
                // The UI does not wait for this delete. The row leaves the list right away.
                Database.db?.mediaDao()?.delete(media)
            }
            // The list must shrink before notifyItemRemoved, so that getItemCount matches what the
            // RecyclerView expects.
            items.removeAt(index)
            this.notifyItemRemoved(index)
        }
    }

    class ViewHolder(val view: View): RecyclerView.ViewHolder(view)
}
