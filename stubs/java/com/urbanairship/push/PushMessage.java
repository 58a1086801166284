// Stand-in for Airship's PushMessage (com.urbanairship.android:urbanairship-core), which no
// reachable registry serves. No push service is rebuilt: this only carries a push's alert text and
// its extras to the app's PushListener (util/AirshipPushListener.kt), which reads them as written.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    private final String alert;
    private final Bundle pushBundle;

    /**
     * @param alert the push's alert text, or null
     * @param pushBundle the push's extras (string values such as "type", "eventId", "senderId")
     */
    public PushMessage(String alert, Bundle pushBundle) {
        // The alert is passed apart from the extras in this stub, where the library's PushMessage
        // reads it from the push bundle itself.
        this.alert = alert;
        this.pushBundle = pushBundle != null ? pushBundle : new Bundle();
    }

    public String getAlert() {
        return alert;
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }

    public String getExtra(String key) {
        return pushBundle.getString(key);
    }

    public String getExtra(String key, String defaultValue) {
        String value = pushBundle.getString(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public String toString() {
        return "PushMessage{alert=" + alert + ", extras=" + pushBundle + "}";
    }
}
