/*
 * Sends HTTP requests through Volley and HttpURLConnection and passes the results to callbacks.
 * Each of the six Volley request builders makes a request object with its own headers and body,
 * sets a single-attempt 20-second retry policy, and adds it to a fresh queue from queue(). On
 * success the callbacks get a string or parsed JSON; on failure they get null plus the
 * VolleyError. postJsonArrayWrapReq sits on top of postReqJson: it parses the string reply and
 * routes it to a JSONArrayWrapListener. sendGetRequest skips Volley and reads the response
 * synchronously on the calling thread.
 */
package com.obneren.WeNanoLight.API

import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.net.HttpURLConnection
import java.net.URL

// Every success callback is invoked with a fresh, non-null VolleyError alongside the response.
class API(var context: Context) {

    /**
     * Resolves to "API", the simple name of this class.
     */
    val TAG = API::class.java.simpleName

    // Each request gets its own queue, stopped once the request has finished, so its dispatcher
    // threads end with it.
    private fun queue(context: Context): RequestQueue =
        Volley.newRequestQueue(context).apply { addRequestFinishedListener<Any> { stop() } }

    /**
     * Sends a GET whose reply Volley must parse as a JSON object; the object is turned back into a
     * string for the callback. A reply that is not a JSON object, such as a top-level array,
     * reaches the error listener as a parse error.
     */
    fun getReq(url:String, IDToken: String,params:JSONObject,completion: (String?, VolleyError) -> Unit){
        var stringReq = object: JsonObjectRequest(
            Request.Method.GET,
            url,
            params,
            Response.Listener { response ->
                val strResp = response.toString()
                completion(strResp, VolleyError())
            },
            Response.ErrorListener{ error->
                completion(null, error)
            }
        ) {
            // Volley reads these headers when it sends the request, so the IDToken header goes out
            // with every call to this method.
            override fun getHeaders(): MutableMap<String, String> {
                val headers:MutableMap<String, String> = HashMap()
                headers["Content-Type"] ="application/x-www-form-urlencoded"
                headers["IDToken"] =IDToken
                return headers
            }
        }
        // The timeout is 20000 ms with 0 retries, so there is one attempt only. A server that is
        // slow past 20 s ends in the error branch with a timeout error.
        stringReq.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Each call builds its own request queue from the stored context; queue() stops it once the
        // request has finished.
        queue(context).add(stringReq)
    }

    /**
     * Sends a form-encoded POST whose reply comes back as raw text, with no JSON parsing.
     */
    fun postReq2(url:String, IDToken: String,params:Map<String,Any>,completion: (String?, VolleyError) -> Unit){
        var stringReq = object: StringRequest(
            Request.Method.POST,
            url,
            Response.Listener { response ->
                val strResp = response.toString()
                completion(strResp, VolleyError())
            },
            Response.ErrorListener{ error->
                completion(null, error)
            }
        ) {
            // Volley's default getBody url-encodes this map into the body, so each value is turned
            // into a string first. For example, 5 becomes "5" and true becomes "true".
            override fun getParams(): Map<String, String> {
                return params.mapValues { it.value.toString() }
            }
            override fun getHeaders(): MutableMap<String, String> {
                val headers:MutableMap<String, String> = HashMap()
                headers["Content-Type"] ="application/x-www-form-urlencoded"
                headers["IDToken"] =IDToken
                return headers
            }
        }
        stringReq.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue(context).add(stringReq)
    }

    /**
     * Sends a POST with a JSON body and returns the reply as plain text, which leaves any parsing
     * to the caller.
     */
    fun postReqJson(url:String, IDToken: String,body:JSONObject,completion: (String?, VolleyError) -> Unit){
        var stringReq = object: StringRequest(
            Request.Method.POST,
            url,
            Response.Listener { response ->
                val strResp = response.toString()
                completion(strResp, VolleyError())
            },
            Response.ErrorListener{ error->
                completion(null, error)
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers:MutableMap<String, String> = HashMap()
                headers["Content-Type"] ="application/json"
                headers["IDToken"] =IDToken
                return headers
            }
            // Overriding getBody means Volley never calls getParams here, so the JSON text is sent
            // as is, encoded in Kotlin's default UTF-8.
            override fun getBody(): ByteArray {
                return body.toString().toByteArray()
            }
        }
        stringReq.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue(context).add(stringReq)
    }

    /**
     * Posts body as JSON. A reply that is a JSON array or a JSON object goes to the matching
     * onJSONArrayWrapReqResponse; a failed request or a reply that is neither goes to
     * onJSONArrayWrapReqError.
     */
    fun postJsonArrayWrapReq(url: String, IDToken: String, body: JSONObject, listener: JSONArrayWrapListener) {
        // A null response marks the failure path of postReqJson; a non-null one is the success
        // text.
        postReqJson(url, IDToken, body) { response, error ->
            if (response == null) {
                // Prefers the server's error body when one arrived. For example, a 400 with a JSON
                // message passes that message on, while a timeout has no networkResponse and
                // passes error.toString() instead.
                val data = error.networkResponse?.data
                listener.onJSONArrayWrapReqError(if (data != null) String(data) else error.toString())
                return@postReqJson
            }
            // nextValue reads only the first JSON value. A reply such as "42" or a quoted string
            // parses to a non-JSON type and falls to the else branch. Malformed text throws
            // JSONException, becomes null, and also takes the error route with the raw reply.
            when (val json = try { JSONTokener(response).nextValue() } catch (e: JSONException) { null }) {
                is JSONArray -> listener.onJSONArrayWrapReqResponse(json)
                is JSONObject -> listener.onJSONArrayWrapReqResponse(json)
                else -> listener.onJSONArrayWrapReqError(response)
            }
        }
    }

    /**
     * Sends a GET with no body whose reply must parse as a JSON array; any other top-level shape
     * goes to the error listener. It uses a fixed API-key header instead of a caller-supplied
     * token.
     */
    fun getArrayReqChangeNow(url:String,completion: (JSONArray?, VolleyError) -> Unit){
        var arrayReq = object: JsonArrayRequest(
            Request.Method.GET,
            url,
            null,
            Response.Listener { response ->
                completion(response, VolleyError())
            },
            Response.ErrorListener{ error->
                completion(null, error)
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers:MutableMap<String, String> = HashMap()
                headers["Content-Type"] ="application/x-www-form-urlencoded"
                headers["x-changenow-api-key"] ="YOUR_CHANGENOW_API_KEY"
                return headers
            }
        }
        arrayReq.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue(context).add(arrayReq)
    }

    /**
     * Same as getArrayReqChangeNow, except Volley parses the reply as a JSON object.
     */
    fun getObjectReqChangeNow(url:String,completion: (JSONObject?, VolleyError) -> Unit){
        var arrayReq = object: JsonObjectRequest(
            Request.Method.GET,
            url,
            null,
            Response.Listener { response ->
                completion(response, VolleyError())
            },
            Response.ErrorListener{ error->
                completion(null, error)
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers:MutableMap<String, String> = HashMap()
                headers["Content-Type"] ="application/x-www-form-urlencoded"
                headers["x-changenow-api-key"] ="YOUR_CHANGENOW_API_KEY"
                return headers
            }
        }
        arrayReq.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue(context).add(arrayReq)
    }

    /**
     * The params map goes to Volley unchanged for form encoding, and apiToken goes into the
     * API-key header instead of an IDToken.
     */
    fun postReqChangeNow(url:String, apiToken: String,params:Map<String,String>,completion: (String?, VolleyError) -> Unit){
        var stringReq = object: StringRequest(
            Request.Method.POST,
            url,
            Response.Listener { response ->
                val strResp = response.toString()
                completion(strResp, VolleyError())
            },
            Response.ErrorListener{ error->
                completion(null, error)
            }
        ) {
            override fun getParams(): Map<String, String> {
                return params
            }
            override fun getHeaders(): MutableMap<String, String> {
                val headers:MutableMap<String, String> = HashMap()
                headers["Content-Type"] ="application/x-www-form-urlencoded"
                headers["x-changenow-api-key"] =apiToken
                return headers
            }
        }
        stringReq.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue(context).add(stringReq)
    }

    // Blocking request; must be called off the main thread.
    fun sendGetRequest (url: String, completion: (String) -> Unit) {
        // This local shadows the String parameter from here on.
        val url = URL(url)

        with(url.openConnection() as HttpURLConnection) {
            requestMethod = "GET"
            // Reading responseCode sends the request and waits for the status, so the line blocks
            // until the server answers.
            Log.d("QUOTE",  "${responseCode}")
            // For a status of 400 or higher, HttpURLConnection throws an IOException here. The
            // exception then propagates to the caller and completion is never called.
            val inputStream = inputStream
            inputStream.bufferedReader().use {
                // readLine drops line terminators, so the lines are joined with no separators. For
                // example, "a\nb" becomes "ab".
                var lines = it.readLine()
                var resp = StringBuffer()
                while (lines != null) {
                    resp.append(lines)
                    lines = it.readLine()
                }
                it.close()
                // The callback runs synchronously on the calling thread, before the response is
                // printed.
                completion(resp.toString())
                println("Response : $resp")
            }
        }
    }
}
