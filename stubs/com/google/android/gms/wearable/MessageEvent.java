// Stand-in for play-services-wearable's MessageEvent (not served): one message received over the
// watch link, with the members the app calls.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();
}
