// Stand-in for the part of Airship (com.urbanairship.android:urbanairship-core) that hands pushes
// to the app's listeners; Airship itself is served by no reachable registry and no push service is
// rebuilt. The app registers its listener here (ESApp), and a push is handed in with deliver(...).
package com.urbanairship.push;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushListenerRegistry {

    private static final List<PushListener> listeners = new CopyOnWriteArrayList<>();

    private PushListenerRegistry() {
    }

    public static void addPushListener(PushListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removePushListener(PushListener listener) {
        listeners.remove(listener);
    }

    /**
     * Hands a push to every registered listener, on the calling thread. Pushes arrive off the
     * main thread in the app (the listener loads the sender's picture synchronously), so call
     * this from a background thread to match.
     */
    public static void deliver(PushMessage message, boolean notificationPosted) {
        for (PushListener listener : listeners) {
            listener.onPushReceived(message, notificationPosted);
        }
    }
}
