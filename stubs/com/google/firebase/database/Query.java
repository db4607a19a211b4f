/*
 * Stand-in for a Firebase Realtime Database query (a server that can't be had): reads one path of
 * the in-memory tree. Children always come in key order, so orderByKey needs no extra sorting.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Query {
    final FirebaseDatabase mDatabase;
    final List<String> mPath;

    Query(FirebaseDatabase database, List<String> path) {
        mDatabase = database;
        mPath = path;
    }

    public Query orderByKey() {
        return new Query(mDatabase, mPath);
    }

    /** The value is read now and delivered on the main thread, as Firebase delivers its callbacks. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(mPath.isEmpty() ? null : mPath.get(mPath.size() - 1),
                mDatabase.read(mPath));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
