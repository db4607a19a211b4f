/* Stand-in for Firebase Realtime Database's value listener (a server that can't be had). */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
