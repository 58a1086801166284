package com.telrerix.eventsential.model

/**
 * A help article; publicUrl is the page shown when it is opened.
 */
class AppTip(val id: String, val name: String?, val number: String?, val publicUrl: String?)
