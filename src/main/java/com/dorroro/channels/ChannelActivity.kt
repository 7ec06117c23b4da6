/*
 * Builds the IPTV list and keeps it in step with a remote playlist. ChannelAdapter shows the
 * stored channels and filters them by the search text. Each time the IptvList node changes, the
 * playlist at chanelRadiosURL is fetched on a background thread and parsed from its #EXTINF
 * entries. Each channel whose address is not yet stored is inserted into Room and then handed to
 * the adapter on the main thread. startDownloadAnsStreaming casts a channel to the connected TV,
 * or opens the TV picker when none is connected.
 */
package com.dorroro.channels

import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorroro.Database
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.sdk.CastControlsActivity
import com.sdk.CastManager
import okhttp3.OkHttpClient
import okhttp3.Request
import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.ui.BaseActivity

/**
 * The IPTV screen: the stored channels, plus those of the playlist that the IptvList node names.
 */
class ChannelActivity : BaseActivity() {

    /**
     * Set in onCreate before anything reads it; the background load reaches it only through
     * runOnUiThread.
     */
    lateinit var channelAdapter: ChannelAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = getString(R.string.iptv_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The adapter loads the stored channels as soon as it is built, so the database comes first.
        Database.initDb(this)
        channelAdapter = ChannelAdapter(chanelRadiosURL)
        channelAdapter.activity = this
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = channelAdapter

        findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Every change is passed on, including the empty text left after clearing the box,
                // so the filter always matches what is typed.
                channelAdapter.filter.filter(s.toString())
            }
        })

        setUpAdsBannerView(findViewById(R.id.adView))

        // Added after the base class's IptvList listener, so chanelRadiosURL is already set here.
        ipList.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Every change of the node fetches the whole playlist again; loadPlaylist skips
                // stored addresses, so a repeat adds nothing. An empty address means there is no
                // playlist yet, and nothing is fetched.
                if (chanelRadiosURL.isNotEmpty()) loadPlaylist(chanelRadiosURL)
            }

            // When the listener is cancelled, the screen keeps only the stored channels.
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Runs on AsyncTask's serial executor, after the adapter's own load of the stored channels,
     * so a stored address is never listed twice.
     */
    private fun loadPlaylist(url: String) {
        // Both the network call and the Room queries stay off the main thread, where Room refuses
        // queries and a blocking call would freeze the screen.
        AsyncTask.execute {
            val playlist = try {
                // use closes the response on every path. A non-2xx status and any exception, such
                // as a bad URL or no network, both end as null.
                OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
                    if (it.isSuccessful) it.body!!.string() else null
                }
            } catch (e: Exception) {
                null
            }
            if (playlist == null) {
                // A toast has to be made on the main thread. The stored list stays as it was.
                runOnUiThread { Toast.makeText(this, R.string.iptv_load_failed, Toast.LENGTH_LONG).show() }
                return@execute
            }
            // Set by Database.initDb at the start of onCreate.
            val dao = Database.db!!.channelDao()
            for (channel in parsePlaylist(playlist)) {
                // Checked per channel, after the previous one was inserted, so duplicates within
                // one playlist are caught too. For example, a playlist that lists the same address
                // twice yields one row.
                if (dao.findByAddress(channel.address).isEmpty()) {
                    dao.insert(channel)
                    // The insert has finished before the adapter hears of the channel, and each
                    // posted block captures its own channel.
                    runOnUiThread { channelAdapter.processAddItemDirectly(channel) }
                }
            }
        }
    }

    /**
     * Each #EXTINF line with the next address line below it makes one channel.
     */
    private fun parsePlaylist(playlist: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        var extinf: String? = null
        // trim removes spaces around each line, so indented tags still match startsWith.
        for (line in playlist.lines().map { it.trim() }) {
            if (line.startsWith("#EXTINF")) {
                // A second #EXTINF before any address replaces the first, so an entry without an
                // address is dropped.
                extinf = line
            } else if (extinf != null && line.isNotEmpty() && !line.startsWith("#")) {
                // The title is what follows the last comma: '#EXTINF:-1 group-title="News",News
                // One' gives "News One". A line with no comma yields the whole line, because
                // substringAfterLast returns its input when the delimiter is missing.
                val title = extinf.substringAfterLast(",").trim()
                channels.add(Channel(title, line, attribute(extinf, "group-title"), attribute(extinf, "tvg-logo")))
                // Reset so that each #EXTINF pairs with exactly one address.
                extinf = null
            }
        }
        return channels
    }

    private fun attribute(extinf: String, name: String): String? {
        // Returns the quoted value, or null when the attribute is absent. For example,
        // group-title="News" gives News. Hyphens in names such as tvg-logo match literally.
        return Regex("$name=\"([^\"]*)\"").find(extinf)?.groupValues?.get(1)
    }

    fun startDownloadAnsStreaming(channel: Channel) {
        val castManager = CastManager.getInstance()
        if (castManager.isConnected) {
            // Any address containing .m3u8, even in its query, is sent with the HLS type;
            // everything else is labelled MP4.
            val mimeType = if (channel.address.contains(".m3u8")) "application/x-mpegURL" else "video/mp4"
            castManager.playMedia(channel.address, mimeType, channel.title, channel.info ?: "", channel.thumnail ?: "")
            castManager.startControlsActivity(this, CastControlsActivity::class.java)
        } else {
            // Only the picker opens; the user must choose the channel again once the TV is
            // connected.
            castManager.openConnection(this)
        }
    }
}
