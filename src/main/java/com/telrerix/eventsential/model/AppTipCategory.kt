/*
 * A named category of help articles, in server order.
 */
package com.telrerix.eventsential.model

class AppTipCategory(val name: String, val articles: List<AppTip>)
