/*
 * Stand-in for a Firebase Realtime Database reference (a server that can't be had): a path in the
 * in-memory tree that can be written.
 */
package com.google.firebase.database;

import java.util.List;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long sLastPushTime;
    private static long sPushCounter;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mDatabase, FirebaseDatabase.splitPath(mPath, path));
    }

    /** A child with a new unique key; keys sort in creation order, like Firebase push ids. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    /** Writing null removes the node. */
    public void setValue(Object value) {
        mDatabase.write(mPath, value);
    }

    private static synchronized String nextPushKey() {
        long now = Math.max(System.currentTimeMillis(), sLastPushTime);
        sPushCounter = now == sLastPushTime ? sPushCounter + 1 : 0;
        sLastPushTime = now;
        char[] key = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--, time /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
        }
        long counter = sPushCounter;
        for (int i = 19; i >= 8; i--, counter /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (counter % 64));
        }
        return new String(key);
    }
}
