/*
 * Fetches one playable stream URL for a video ID off the main thread and hands it to a listener.
 * doInBackground posts a JSON request and parses the reply with Gson into YoutubeVideoResults. It
 * wraps the outcome in a private Result subclass. onPostExecute then runs on the main thread and
 * turns that Result into onSuccess or onError.
 */
package com.dorroro.youtube

import android.os.AsyncTask

import com.dorroro.youtube.channels.YoutubeVideoResults
import com.google.gson.Gson

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * The base Result is open so the two private subclasses can carry success or failure without
 * callers seeing them. Each execution ends in one listener callback.
 */
class ParseYoutubeTask(private val listener: ResultListener) : AsyncTask<ParseYoutubeTask.UploadParams, Void, ParseYoutubeTask.Result>() {
    open class Result
    private class ResultSuccessful(var url: String?) : Result()
    private class ResultFailed(var message: String?) : Result()

    class UploadParams(
        val query: String
    )

    /**
     * Callers must pass at least one UploadParams. arr[0] is read before the try, so an empty call
     * throws instead of returning ResultFailed.
     */
    override fun doInBackground(vararg arr: UploadParams): Result {
        val params = arr[0]
        return try {
            val client = OkHttpClient()
            val json = JSONObject()
            // A JSONException from put is only printed, and the request is still sent with
            // whatever fields were already set.
            try {
                json.put("id", params.query)
                json.put("search_ver", "1.1")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val mediaType = "application/json".toMediaTypeOrNull()
            val body = json.toString().toRequestBody(mediaType)
            // The base address comes from the "streams.api" system property, with a built-in
            // fallback, and a fixed path is appended to it.
            val request = Request.Builder()
                .url(System.getProperty("streams.api", "https://api.streams.example") + "/api/v1.1/get-stream-track")
                .addHeader("content-type", "application/json")
                .addHeader("user-agent", "Music Tube/3.3 (iPhone; iOS 11.2.1; Scale/2.00)")
                .post(body)
                .build()
            // execute() blocks this background thread. An I/O error, a null body (hit by the !!
            // below) or a Gson parse error all reach the outer catch and become the generic
            // connection message.
            val response = client.newCall(request).execute()
            val myResponse = response.body!!.string()
            val results = Gson().fromJson(myResponse, YoutubeVideoResults::class.java)
            // Only data's url_v720_primary is taken. If that field is null, onSuccess gets null
            // rather than onError being called.
            if (results != null && results.data != null) {
                ResultSuccessful(results
                    .data!!.url_v720_primary)
            } else {
                ResultFailed("not Fount any video")
            }
        } catch (e: Exception) {
            ResultFailed("Failed to send to server. Check your connection and try again")
        }
    }

    override fun onPostExecute(result: Result) {
        if (result is ResultSuccessful) {
            listener.onSuccess(result.url)
        } else if (result is ResultFailed) {
            listener.onError(result.message)
        }
    }

    interface ResultListener {
        fun onSuccess(url: String?)
        fun onError(message: String?)
    }
}
