/*
 * Stand-in for FirebaseUI Auth (sign-in service, not available here): its sign-in intent opens
 * KickoffActivity, which signs in the one local user; signOut and delete sign that user out.
 */
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    static final String EXTRA_LOGO = "com.firebase.ui.auth.LOGO";
    static final String EXTRA_THEME = "com.firebase.ui.auth.THEME";
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.PROVIDERS";

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        // FirebaseUI's signOut also signs out of the identity providers and returns a task that
        // completes later; here only FirebaseAuth is signed out, and the task is already complete.
        return Tasks.forResult(null);
    }

    /** There is no account record to delete beyond the signed-in state. */
    public Task<Void> delete(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static class IdpConfig {
        private final String mProviderId;

        private IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public static class SignInIntentBuilder {
        private int mLogo;
        private int mTheme;
        private List<IdpConfig> mProviders = List.of();

        public SignInIntentBuilder setLogo(int logo) {
            mLogo = logo;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            mProviders = providers;
            return this;
        }

        /** Like FirebaseUI, the intent is built against the application context. */
        public Intent build() {
            String[] providerIds = new String[mProviders.size()];
            for (int i = 0; i < providerIds.length; i++) {
                providerIds[i] = mProviders.get(i).mProviderId;
            }
            return new Intent()
                    .setClassName(ActivityThread.currentApplication(), KickoffActivity.class.getName())
                    .putExtra(EXTRA_LOGO, mLogo)
                    .putExtra(EXTRA_THEME, mTheme)
                    .putExtra(EXTRA_PROVIDERS, providerIds);
        }
    }
}
