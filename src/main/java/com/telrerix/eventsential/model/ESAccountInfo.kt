package com.telrerix.eventsential.model

/**
 * The signed-in account as kept in encrypted preferences; password is blank for magic-link users.
 */
class ESAccountInfo(var id: String?, var email: String?, var password: String?)
