// Stand-in for Courier (not served under this package): sends a message over the watch link
// (com.google.android.gms.wearable.Wearable's in-process link). A String goes as UTF-8 bytes; any
// other object, a @Deliverable, is packed by its generated <Class>$$DataMapPackager into a DataMap
// and goes as that DataMap's bytes.
package me.brasanor.courier;

import android.content.Context;

import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;

public final class Courier {

    private Courier() {
    }

    public static void deliverMessage(Context context, String path, Object data) {
        byte[] bytes;
        if (data instanceof String) {
            bytes = ((String) data).getBytes(StandardCharsets.UTF_8);
        } else {
            Packager.DataPackager<Object> packager = Packager.getDataPackager(data.getClass());
            bytes = packager.pack(data).toByteArray();
        }
        Wearable.sendMessage(path, bytes);
    }
}
