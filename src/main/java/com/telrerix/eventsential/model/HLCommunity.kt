package com.telrerix.eventsential.model

/**
 * A community (HL) as described by the ES API's provider details: its name, the IAM key for its
 * API, a logo and a main colour (0 or less means none).
 */
class HLCommunity(val name: String, val iamKey: String, val logoUrl: String?, val mainColor: Int)
