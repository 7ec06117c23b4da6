/*
 * Runs a keyword search for videos on a background thread and delivers the matching tracks to a
 * listener. doInBackground sends the keyword in a JSON POST and maps the reply with Gson into
 * YoutubeResults. It returns either the track list or a failure message. onPostExecute, on the
 * main thread, routes that outcome to onSuccess or onError.
 */
package com.dorroro.youtube

import android.os.AsyncTask

import com.dorroro.youtube.channels.YoutubeList
import com.dorroro.youtube.channels.YoutubeResults
import com.google.gson.Gson

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

class SearchYoutubeTask(private val listener: ResultListener) : AsyncTask<SearchYoutubeTask.UploadParams, Void, SearchYoutubeTask.Result>() {
    open class Result
    private class ResultSuccessful(var list: ArrayList<YoutubeList>?) : Result()
    private class ResultFailed(var message: String?) : Result()

    class UploadParams(
        val query: String
    )

    /**
     * Only the first UploadParams is used, and it must be present. arr[0] sits outside the try, so
     * calling with none throws rather than failing softly.
     */
    override fun doInBackground(vararg arr: UploadParams): Result {
        val params = arr[0]
        return try {
            val client = OkHttpClient()
            val json = JSONObject()
            // If building the JSON fails, the error is printed and the search still goes out with
            // the fields set so far.
            try {
                json.put("keyword", params.query)
                json.put("search_ver", "1.1")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val mediaType = "application/json".toMediaTypeOrNull()
            val body = json.toString().toRequestBody(mediaType)
            // The base address can be overridden by the "streams.api" system property; the search
            // path is appended to it.
            val request = Request.Builder()
                .url(System.getProperty("streams.api", "https://api.streams.example") + "/api/v1.1/search-youtube")
                .addHeader("content-type", "application/x-www-form-urlencoded")
                .addHeader("user-agent", "Music Tube/3.3 (iPhone; iOS 11.2.1; Scale/2.00)")
                .post(body)
                .build()
            // This is a blocking call. Network errors, a missing body (the !! below) and malformed
            // JSON all fall into the outer catch and produce the connection-failure message.
            val response = client.newCall(request).execute()
            val myResponse = response.body!!.string()
            val results = Gson().fromJson(myResponse, YoutubeResults::class.java)
            // The reply only needs a non-null data object to count as a success. A null or empty
            // tracks list is still passed to onSuccess.
            if (results != null && results.data != null) {
                ResultSuccessful(
                    results.data!!.tracks)
            } else {
                ResultFailed("not Fount any video")
            }
        } catch (e: Exception) {
            ResultFailed("Failed to send to server. Check your connection and try again")
        }
    }

    /**
     * This runs on the main thread, so listeners may touch views directly.
     */
    override fun onPostExecute(result: Result) {
        if (result is ResultSuccessful) {
            listener.onSuccess(result.list)
        } else if (result is ResultFailed) {
            listener.onError(result.message)
        }
    }

    interface ResultListener {
        fun onSuccess(tracks: ArrayList<YoutubeList>?)
        fun onError(message: String?)
    }
}
