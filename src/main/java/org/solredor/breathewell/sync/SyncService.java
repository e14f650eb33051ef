/*
 * Service that gives the sync framework the binder of one SyncAdapter shared by every instance of
 * the service; the static adapter is created at most once, under LOCK, in onCreate, so concurrent
 * creations cannot build two adapters.
 */
package org.solredor.breathewell.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class SyncService extends Service {
    private static final Object LOCK = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), false);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
