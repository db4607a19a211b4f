/* Stand-in for Firebase Auth's signed-in user (sign-in service, not available here): the one local user. */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String mUid;

    FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }
}
