/*
 * Fills DetailsTubeAdapter with the tracks that SearchYoutubeTask returns, and casts the track the
 * user picks. The keyboard's search action starts a task whose result comes back to onSuccess or
 * onError here. playVideo first makes sure a TV is connected. It then resolves the track id to a
 * stream URL with ParseYoutubeTask, sends that URL to the TV and opens the cast controls.
 */
package com.dorroro.channels.youtube

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorroro.youtube.ParseYoutubeTask
import com.dorroro.youtube.SearchYoutubeTask
import com.dorroro.youtube.channels.YoutubeList
import com.sdk.CastControlsActivity
import com.sdk.CastManager
import insect.identification.identifier.identity.DetailsTubeAdapter
import roku.remote.controller.tv.cast.R
import roku.remote.controller.tv.cast.ui.BaseActivity

/**
 * The music screen: searches the streams API and casts a tapped track.
 */
class YoutubeActivity : BaseActivity(), SearchYoutubeTask.ResultListener {

    /**
     * Built with the activity so that it exists before onCreate wires it up; onSuccess replaces
     * its items wholesale.
     */
    val tubeAdapter = DetailsTubeAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = getString(R.string.music_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tubeAdapter.activity = this
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = tubeAdapter

        findViewById<EditText>(R.id.search).setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The typed text is sent as it stands, even when it is empty.
                SearchYoutubeTask(this).execute(SearchYoutubeTask.UploadParams(view.text.toString()))
            }
            // Only the search action is consumed; other editor actions keep their default
            // handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onSuccess(tracks: ArrayList<YoutubeList>?) {
        // A null result clears the list rather than leaving the earlier results shown.
        tubeAdapter.items = tracks ?: ArrayList()
        tubeAdapter.notifyDataSetChanged()
    }

    override fun onError(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    fun playVideo(id: String, title: String, activity: YoutubeActivity) {
        // Without a TV only the picker opens and nothing plays; the user taps the track again once
        // connected.
        if (!CastManager.getInstance().isConnected) {
            CastManager.getInstance().openConnection(activity)
            return
        }
        ParseYoutubeTask(object : ParseYoutubeTask.ResultListener {
            override fun onSuccess(url: String?) {
                // A lookup that found no stream returns null and is reported through the same
                // toast as an error.
                if (url == null) {
                    activity.onError(getString(R.string.music_no_stream))
                    return
                }
                // The resolved URL goes out with the MP4 type and no description or icon.
                CastManager.getInstance().playMedia(url, "video/mp4", title, "", "")
                CastManager.getInstance().startControlsActivity(activity, CastControlsActivity::class.java)
            }

            override fun onError(message: String?) {
                activity.onError(message)
            }
        }).execute(ParseYoutubeTask.UploadParams(id))
    }
}
