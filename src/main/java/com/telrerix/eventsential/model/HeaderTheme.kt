/*
 * The four styles the themed header can take.
 */
package com.telrerix.eventsential.model

enum class HeaderTheme {
    CLASSIC,
    RIBBONS,
    GEOMETRIC,
    SCALLOPED
}
