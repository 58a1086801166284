/*
 * Wraps a message with a send status; status defaults to SUCCESSFUL, so received messages need no
 * explicit status.
 */
package com.telrerix.eventsential.model

import com.telrerix.eventsential.greendao.Message

/**
 * A message row in a conversation, with the send state of messages written on this device.
 */
class ConversationMessage(var message: Message?, var status: Status = Status.SUCCESSFUL) {
    enum class Status {
        PENDING,
        SUCCESSFUL,
        FAILED
    }
}
