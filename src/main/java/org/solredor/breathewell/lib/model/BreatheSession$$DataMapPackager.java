/*
 * Converts a BreatheSession to and from a Wearable DataMap, storing each public field under a
 * fixed string key and reading it back under the same key. The one-argument pack creates a fresh
 * map and delegates to the two-argument pack, while unpack with a context builds a new session and
 * fills it through the protected unpack. The key strings must match on both sides, or the field
 * reads back as the map's default instead of the packed value.
 */
package org.solredor.breathewell.lib.model;

import android.content.Context;

import com.google.android.gms.wearable.DataMap;

import me.brasanor.courier.Packager;

public class BreatheSession$$DataMapPackager<T extends BreatheSession> implements Packager.DataPackager<T> {

    @Override
    public DataMap pack(T session) {
        DataMap dataMap = new DataMap();
        pack(session, dataMap);
        return dataMap;
    }

    @Override
    public T unpack(Context context, DataMap dataMap) {
        // Always creates a plain BreatheSession, whatever T is, so only the fields declared on
        // BreatheSession are filled.
        T session = (T) new BreatheSession();
        unpack(context, dataMap, session);

        return session;
    }

    @Override
    public void pack(T session, DataMap dataMap) {
        // The key order here carries no meaning, since DataMap looks values up by key and not by
        // position.
        dataMap.putLong("sessionTime", session.sessionTime);
        dataMap.putBoolean("didComplete", session.didComplete);
        dataMap.putLong("duration", session.duration);
        dataMap.putBoolean("fromReminder", session.fromReminder);
        dataMap.putInt("stressBefore", session.stressBefore);
        dataMap.putInt("stressAfter", session.stressAfter);
        dataMap.putInt("initialHeart", session.initialHeart);
        dataMap.putInt("completedHeart", session.completedHeart);
        dataMap.putBoolean("isDirty", session.isDirty);
        dataMap.putInt("completedCycles", session.completedCycles);
        dataMap.putDouble("inhaleTime", session.inhaleTime);
        dataMap.putDouble("exhaleTime", session.exhaleTime);
        dataMap.putString("email", session.email);
    }

    /**
     * Reads every key that pack writes, with the same typed getter, so a pack-then-unpack round
     * trip reproduces each field.
     */
    protected void unpack(Context context, DataMap dataMap, T session) {
        session.sessionTime = dataMap.getLong("sessionTime");
        session.didComplete = dataMap.getBoolean("didComplete");
        session.duration = dataMap.getLong("duration");
        session.fromReminder = dataMap.getBoolean("fromReminder");
        session.stressBefore = dataMap.getInt("stressBefore");
        session.stressAfter = dataMap.getInt("stressAfter");
        session.initialHeart = dataMap.getInt("initialHeart");
        session.completedHeart = dataMap.getInt("completedHeart");
        session.isDirty = dataMap.getBoolean("isDirty");
        session.completedCycles = dataMap.getInt("completedCycles");
        session.inhaleTime = dataMap.getDouble("inhaleTime");
        session.exhaleTime = dataMap.getDouble("exhaleTime");
        session.email = dataMap.getString("email");
    }
}
