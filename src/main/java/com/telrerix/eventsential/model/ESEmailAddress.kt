/*
 * An email address and whether it is verified.
 */
package com.telrerix.eventsential.model

class ESEmailAddress(val emailAddress: String, val isVerified: Boolean)
