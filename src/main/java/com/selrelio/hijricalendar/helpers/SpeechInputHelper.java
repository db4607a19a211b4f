/*
 * Builds a free-form speech recognition intent in the device's default language, launches it
 * through an activity result launcher, and reads the recognized text back. The activity
 * constructor lets launch errors show as a toast. The launcher constructor supplies the launcher
 * that startVoiceInput uses.
 */
package com.selrelio.hijricalendar.helpers;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechInputHelper
{

    private AppCompatActivity mActivity;
    private ActivityResultLauncher mLauncher;
    private Intent mIntent;


    public SpeechInputHelper(AppCompatActivity activity) {
        mActivity = activity;
        mIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The default locale is read once, at construction.
        mIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
    }

    public SpeechInputHelper(ActivityResultLauncher launcher) {
        mLauncher = launcher;
        mIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
    }

    public Intent getIntent() {
        return mIntent;
    }

    /**
     * Accepts only request code 100 with RESULT_OK. It returns the first entry of the recognizer's
     * result list, and an empty string in every other case.
     */
    public String onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (data == null){
                return "";
            }

            ArrayList resultList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            return (String) resultList.get(0);
        }
        return "";
    }

    public void startVoiceInput() {
        try {
            mLauncher.launch(mIntent);
        } catch (Exception e) {
            if (mActivity != null) {
                Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
