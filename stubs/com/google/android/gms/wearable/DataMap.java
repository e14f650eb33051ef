// Stand-in for play-services-wearable's DataMap (not served): a map of typed values with the
// put/get members the app's packagers call, and a simple byte form of its own (a count, then per
// entry the key, a type tag and the value, through DataOutputStream). A missing key reads as 0,
// false or null.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataMap {

    private static final byte TAG_NULL = 0;
    private static final byte TAG_LONG = 1;
    private static final byte TAG_INT = 2;
    private static final byte TAG_BOOLEAN = 3;
    private static final byte TAG_DOUBLE = 4;
    private static final byte TAG_STRING = 5;

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * Only these five value types can be stored here, while the library's DataMap also holds
     * floats, bytes, arrays, lists, nested DataMaps and assets.
     */
    public void putLong(String key, long value) { values.put(key, value); }
    public void putInt(String key, int value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, value); }
    public void putDouble(String key, double value) { values.put(key, value); }
    public void putString(String key, String value) { values.put(key, value); }

    public long getLong(String key) {
        Object v = values.get(key);
        return v instanceof Long ? (Long) v : 0L;
    }

    public int getInt(String key) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : 0;
    }

    public boolean getBoolean(String key) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : false;
    }

    public double getDouble(String key) {
        Object v = values.get(key);
        return v instanceof Double ? (Double) v : 0d;
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : null;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(values.size());
            for (Map.Entry<String, Object> e : values.entrySet()) {
                out.writeUTF(e.getKey());
                Object v = e.getValue();
                if (v == null) {
                    out.writeByte(TAG_NULL);
                } else if (v instanceof Long) {
                    out.writeByte(TAG_LONG);
                    out.writeLong((Long) v);
                } else if (v instanceof Integer) {
                    out.writeByte(TAG_INT);
                    out.writeInt((Integer) v);
                } else if (v instanceof Boolean) {
                    out.writeByte(TAG_BOOLEAN);
                    out.writeBoolean((Boolean) v);
                } else if (v instanceof Double) {
                    out.writeByte(TAG_DOUBLE);
                    out.writeDouble((Double) v);
                } else {
                    out.writeByte(TAG_STRING);
                    out.writeUTF((String) v);
                }
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap map = new DataMap();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                byte tag = in.readByte();
                switch (tag) {
                    case TAG_NULL: map.values.put(key, null); break;
                    case TAG_LONG: map.values.put(key, in.readLong()); break;
                    case TAG_INT: map.values.put(key, in.readInt()); break;
                    case TAG_BOOLEAN: map.values.put(key, in.readBoolean()); break;
                    case TAG_DOUBLE: map.values.put(key, in.readDouble()); break;
                    case TAG_STRING: map.values.put(key, in.readUTF()); break;
                    default: throw new IllegalArgumentException("Unknown type tag " + tag + " for " + key);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a DataMap", e);
        }
        return map;
    }
}
