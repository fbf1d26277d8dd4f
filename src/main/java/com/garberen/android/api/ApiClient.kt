/*
 * Sends JSON requests to the configured endpoint and hands the outcome to callbacks, and adds
 * helpers for the wire time format and JSON arrays. call reads the endpoint and app name on the
 * calling thread, does the network work on a daemon thread pool, then posts one of onSuccess or
 * onError to the main looper. Repository, PurchaseFlow and ReservationsLoader all go through call.
 */
package com.garberen.android.api

import android.os.Handler
import android.os.Looper
import com.garberen.android.Application
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors

/** statusCode 0 when the server could not be reached; detail is the server's message, if any. */
class ApiError(val statusCode: Int, val detail: String?, val error: Exception?, val response: JSONObject? = null)

/** JSON over HTTP to the app's backend: the work runs on a background thread, the callbacks on the main thread. */
object ApiClient {
    /**
     * Daemon threads don't keep the process's JVM alive, and the cached pool adds a thread for
     * each request running at the same time.
     */
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val mainHandler = Handler(Looper.getMainLooper())

    fun call(method: String, path: String, body: JSONObject?, onSuccess: (JSONObject) -> Unit, onError: (ApiError) -> Unit) {
        val app = Application.getInstance()
        // An endpoint ending in "/" plus a path starting with "/" gives one slash between them,
        // not two.
        val url = app.endpoint.trimEnd('/') + path
        val appName = app.appName
        executor.execute {
            var status = 0
            var json: JSONObject? = null
            var error: Exception? = null
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.setRequestProperty("X-App-Name", appName)
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                status = conn.responseCode
                // A status of 400 or more reads the error stream, which can be null. A null or
                // blank body becomes an empty object, so onSuccess never gets null.
                val text = (if (status < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }
                json = if (text.isNullOrBlank()) JSONObject() else JSONObject(text)
            } catch (e: Exception) {
                // A failure before responseCode leaves status 0. A body that isn't JSON keeps the
                // real status but still goes to onError.
                error = e
            }
            mainHandler.post {
                // json is non-null here: a null error means the try block ran to the end and
                // assigned it.
                if (error == null && status < 400) onSuccess(json!!)
                else onError(ApiError(status, json?.optString("detail", null), error, json))
            }
        }
    }

    // Times on the wire are local date-times.
    private fun timeFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)

    fun formatTime(time: Calendar): String = timeFormat().format(time.time)

    /**
     * A string not in the wire format throws ParseException. The fields are read in the device's
     * default time zone.
     */
    fun parseTime(text: String): Calendar = Calendar.getInstance().apply { time = timeFormat().parse(text)!! }
}

/**
 * Maps the elements as objects in index order, and an element that isn't an object throws
 * JSONException.
 */
fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> = (0 until length()).map { transform(getJSONObject(it)) }
