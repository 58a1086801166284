/*
 * A community (HL) auth token with its IAM key, provider and creation time.
 */
package com.telrerix.eventsential.model

import java.util.Date

class HLAuthToken(val token: String, val iamKey: String, val provider: String, val createdOn: Date)
