/*
 * Stand-in for Firebase Realtime Database's error (a server that can't be had). The in-memory store
 * never fails, so none is ever made; callers use the type only.
 */
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
