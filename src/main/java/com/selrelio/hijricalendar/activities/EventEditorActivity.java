package com.selrelio.hijricalendar.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selrelio.hijricalendar.dialogs.EventEditDialog;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.LocaleHelper;

/**
 * Shows EventEditDialog full screen with this intent's extras (time_in_millis, cevent, event_id)
 * as its arguments, and finishes once the dialog is dismissed.
 */
public class EventEditorActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getThemeId(this));
        super.onCreate(savedInstanceState);
        // Registered on every creation: a recreated activity gets back the dialog the fragment
        // manager restored.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f instanceof EventEditDialog && !isChangingConfigurations()) finish();
            }
        }, false);
        if (savedInstanceState == null) {
            EventEditDialog dialog = new EventEditDialog();
            dialog.setArguments(getIntent().getExtras());
            dialog.show(getSupportFragmentManager(), "EventEditDialog");
        }
    }
}
