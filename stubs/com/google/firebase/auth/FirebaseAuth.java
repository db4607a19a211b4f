/*
 * Stand-in for Firebase Auth (sign-in service, not available here): one local user, signed in by the
 * FirebaseUI stand-in's sign-in screen and signed out by signOut.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String LOCAL_USER_ID = "local-user";

    private volatile FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /** Called by the stand-in sign-in screen (com.firebase.ui.auth.KickoffActivity). */
    public FirebaseUser signInLocalUser() {
        mCurrentUser = new FirebaseUser(LOCAL_USER_ID);
        return mCurrentUser;
    }

    public void signOut() {
        mCurrentUser = null;
    }
}
