// Stand-in for Courier's Packager (not served under this package): finds the generated
// <Class>$$DataMapPackager of a @Deliverable class by name and unpacks a DataMap's bytes with it.
package me.brasanor.courier;

import android.content.Context;

import com.google.android.gms.wearable.DataMap;

public final class Packager {

    /** What a generated <Class>$$DataMapPackager does: copies an object to and from a DataMap. */
    public interface DataPackager<T> {
        DataMap pack(T target);

        void pack(T target, DataMap dataMap);

        T unpack(Context context, DataMap dataMap);
    }

    private Packager() {
    }

    public static <T> T unpack(Context context, byte[] data, Class<T> type) {
        DataPackager<T> packager = getDataPackager(type);
        return packager.unpack(context, DataMap.fromByteArray(data));
    }

    @SuppressWarnings("unchecked")
    static <T> DataPackager<T> getDataPackager(Class<?> type) {
        try {
            return (DataPackager<T>) Class.forName(type.getName() + "$$DataMapPackager").newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("No DataMapPackager for " + type.getName(), e);
        }
    }
}
