// Stand-in for play-services-wearable's Node (not served): a device on the watch link.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();
}
