/*
 * Whether a text is plain text or HTML.
 */
package com.telrerix.eventsential.model

enum class TextFormat {
    PLAINTEXT,
    HTML
}
