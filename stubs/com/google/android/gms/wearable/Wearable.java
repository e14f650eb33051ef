// Stand-in for the watch link of play-services-wearable (a device; not served): an in-process link.
// sendMessage hands each message (path, bytes) to the app's live WearableListenerService on the
// main thread; with no live listener at that moment the message is dropped, as a real link with no
// listener would drop it.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

public final class Wearable {

    private static volatile WearableListenerService listener;

    private Wearable() {
    }

    static void register(WearableListenerService service) {
        listener = service;
    }

    static void unregister(WearableListenerService service) {
        if (listener == service) {
            listener = null;
        }
    }

    /**
     * Takes no node id and returns nothing; play-services-wearable's message client sends to one
     * node and returns a Task for the result.
     */
    public static void sendMessage(final String path, final byte[] data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WearableListenerService service = listener;
                if (service == null) {
                    return;
                }
                service.onMessageReceived(new MessageEvent() {
                    @Override
                    public String getPath() {
                        return path;
                    }

                    @Override
                    public byte[] getData() {
                        return data;
                    }
                });
            }
        });
    }
}
