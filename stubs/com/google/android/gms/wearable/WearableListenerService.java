// Stand-in for play-services-wearable's WearableListenerService (not served): a Service that is
// the watch link's listener while it lives (it registers with Wearable in onCreate and unregisters
// in onDestroy); Wearable calls onMessageReceived on the main thread.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public abstract class WearableListenerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Wearable.register(this);
    }

    @Override
    public void onDestroy() {
        Wearable.unregister(this);
        super.onDestroy();
    }

    /**
     * Returns null; the real service hands Play services its listener binder here.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onConnectedNodes(List<Node> connectedNodes) {
    }
}
