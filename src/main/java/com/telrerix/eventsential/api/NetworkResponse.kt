package com.telrerix.eventsential.api

/**
 * statusCode stays -1 and data stays null unless the caller passes them.
 */
class NetworkResponse(var success: Boolean, var statusCode: Int = -1, var data: Any? = null)
