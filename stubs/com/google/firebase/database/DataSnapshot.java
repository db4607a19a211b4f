/*
 * Stand-in for a Firebase Realtime Database snapshot (a server that can't be had): a copy of one
 * node of the in-memory tree, taken when it was read.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public Object getValue() {
        return mValue;
    }

    public String getKey() {
        return mKey;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) mValue).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }
}
