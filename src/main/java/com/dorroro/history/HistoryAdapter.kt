package com.dorroro.history

import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.connectsdk.core.Util
import com.dorroro.Database
import com.dorroro.tabs.TabInfo
import java.net.URL
import java.util.Date
import roku.remote.controller.tv.cast.R

class HistoryAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class ViewHolder constructor(val view: View): RecyclerView.ViewHolder(view)

    private var items = mutableListOf<History>()
    /**
     * Must be assigned before the first bind, because Glide.with and finish() use it, and an unset
     * lateinit throws.
     */
    lateinit var activity: HistoryActivity

    init {
        // Load the stored history off the main thread and refresh the list on the UI thread
        AsyncTask.execute {
            Database.db?.historyDao()?.getAll()?.forEach {
                // The list is read on the UI thread, so each row is added and notified there,
                // posted from the background loop.
                Util.runOnUI {
                    items.add(items.size, it)
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_sites_adapter, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ViewHolder
        val item = items[position]
        holder.view.findViewById<TextView>(R.id.title).text = item.title
        holder.view.findViewById<TextView>(R.id.address).text = item.address
        holder.view.findViewById<TextView>(R.id.extra_info).text = Date(item.time).toLocaleString()
        // address must be an absolute URL, because URL() throws on anything else; only the host is
        // kept to build the favicon link.
        val host = URL(item.address).host
        Glide.with(activity).load("https://$host/favicon.ico").placeholder(R.drawable.ic_public_black_24dp).into(holder.view.findViewById<ImageView>(R.id.favicon))

        holder.view.setOnClickListener {
            TabInfo.addTab(item.address)
            activity.finish()
        }
        holder.view.findViewById<ImageView>(R.id.remove).setOnClickListener {
            // The position is read at click time, since the bound position goes stale after
            // earlier removals.
            val pos = holder.adapterPosition
            // A second tap before the row is gone finds it removed already.
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            AsyncTask.execute {
                Database.db?.historyDao()?.delete(item)
            }
            // The row leaves the list at once, without waiting for the database delete.
            items.removeAt(pos)
            notifyItemRemoved(pos)
        }
    }
}
