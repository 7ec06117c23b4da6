package com.dorroro.channels

import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.connectsdk.core.Util
import com.dorroro.Database
import roku.remote.controller.tv.cast.R
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * All loaded channels sit in channels; the rows shown come only from channelsFiltered.
 */
class ChannelAdapter(addressUrl : String) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    // The filter reads it on a worker thread while loading adds to it on the main thread.
    var channels: MutableList<Channel> = CopyOnWriteArrayList()
    var channelsFiltered: MutableList<Channel> = mutableListOf()
    /**
     * This must be set before the first bind, because image loading and clicks use it.
     */
    lateinit var activity : ChannelActivity

    init {
        // Loading starts as soon as the adapter is built.
        processGetDataAndPublishOnView()
    }

    fun processGetDataAndPublishOnView() {
        // Run the task in a worker thread, off the main thread.
        AsyncTask.execute {
            // If the database or its dao is null, the list is null and nothing loads.
            val list = Database.db?.channelDao()?.getAll()
            list?.forEach {
                try {
                    // The lists are read by RecyclerView on the main thread, so they are changed
                    // and the notices sent there.
                    Util.runOnUI {
                        // This is the row count before this channel is added, for example 2 when
                        // the third arrives.
                        val size = channels.size
                        // And store the data in a variable to display later.
                        channels.add(it)
                        channelsFiltered.add(it)
                        notifyItemInserted(channels.indexOf(it))
                        notifyItemRangeChanged(0, size)
                    }
                } catch (e: Exception) {e.printStackTrace()}
            }
        }
    }

     /**
      * This notifies the adapter directly, so call it on the main thread.
      */
     fun processAddItemDirectly(channel: Channel) {
        // And store the data in a variable to display later.
        channels.add(channel)
        channelsFiltered.add(channel)
         notifyItemInserted(channelsFiltered.indexOf(channel))
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_channels_adapter, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return channelsFiltered.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ViewHolder
        val item = channelsFiltered[position]

        holder.view.findViewById<TextView>(R.id.title).text = item.title
        holder.view.findViewById<TextView>(R.id.address).text = item.address
        holder.view.findViewById<TextView>(R.id.extra_info).text = item.info

        // Only an empty string skips the load; a null thumbnail is still passed to Glide.
        if (item.thumnail != "" ){
            Glide.with(activity)
                .load(item.thumnail)
                .placeholder(R.drawable.videothum)
                .into(holder.view.findViewById<ImageView>(R.id.videothumb))
        }


        holder.view.setOnClickListener {
            activity.startDownloadAnsStreaming(item)
        }
    }

    fun clearList() {
        channels.clear()
        channelsFiltered.clear()
        notifyDataSetChanged()
    }


    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this on a worker thread and hands the result to publishResults.
             */
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                // The shown list is replaced only in publishResults, on the main thread.
                val shown: MutableList<Channel>
                if (charString.isEmpty()) {
                    // An empty query shows a copy of channels, so a channel added later is
                    // added to each list once.
                    shown = ArrayList(channels)
                } else {
                    val filteredList = mutableListOf<Channel>()
                    for (channel in channels) {
                        // Matching is case-insensitive and checks only the title, so "news"
                        // matches "World News".
                        val formattedTitle = channel.title.lowercase(Locale.getDefault())
                        val formatedSearch = charString.lowercase(Locale.getDefault())
                        if (formattedTitle.contains(formatedSearch)) {
                            filteredList.add(channel)
                        }
                    }
                    shown = filteredList
                }
                val filterResults = Filter.FilterResults()
                filterResults.values = shown
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                if (filterResults.values != null) {
                    // mutableListOf gives an ArrayList on the JVM, so this cast holds for both
                    // branches.
                    channelsFiltered = filterResults.values as ArrayList<Channel>
                }
                notifyDataSetChanged()
            }
        }
    }
}
