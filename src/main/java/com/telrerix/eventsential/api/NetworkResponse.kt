package com.telrerix.eventsential.api

import org.json.JSONObject

/**
 * statusCode stays -1 and data stays null unless the caller passes them.
 */
class NetworkResponse(var success: Boolean, var statusCode: Int = -1, var data: Any? = null) {
    // Read as isSuccess or isSuccessful by some callers.
    val isSuccess get() = success
    val isSuccessful get() = success

    // The body as a JSON object, or null when it isn't one (BaseActivity's banner ad).
    val json: JSONObject? get() = try { (data as? String)?.let { JSONObject(it) } } catch (e: Exception) { null }
}
