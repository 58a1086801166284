// Stand-in for Airship's PushListener (com.urbanairship.android:urbanairship-core), which no
// reachable registry serves. Written from util/AirshipPushListener.kt, its one implementer.
package com.urbanairship.push;

/** Told about each push PushListenerRegistry delivers. */
public interface PushListener {
    void onPushReceived(PushMessage message, boolean notificationPosted);
}
