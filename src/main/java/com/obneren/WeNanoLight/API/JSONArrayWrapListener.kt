package com.obneren.WeNanoLight.API

import org.json.JSONArray
import org.json.JSONObject

/**
 * The answer of API.postJsonArrayWrapReq: a JSON array or a JSON object from the server, or an
 * error message when the request failed.
 */
interface JSONArrayWrapListener {
    fun onJSONArrayWrapReqResponse(response: JSONArray?)
    fun onJSONArrayWrapReqResponse(response: JSONObject?)
    fun onJSONArrayWrapReqError(errorMsg: String)
}
