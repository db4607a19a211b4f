/*
 * Backs up the app's calendar.db by copying its bytes to a fixed file in the app's external
 * Downloads directory. It restores by opening that copy as an SQLite database, reading its
 * reminders table into CEvent objects, and inserting into the live database each one not already
 * there. Both actions run only from the OK button of a confirmation dialog that is built on first
 * use and then reused. updateBackupInfoText shows the backup file's modification time and size. It
 * runs at creation and after each successful backup, and uses mTimeLocale, set in onCreate, to
 * format the size digits.
 */
package com.selrelio.hijricalendar.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ReminderBackupActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mBackupInfoText, mRestoreInfoText;
    private Button mBackupButton, mRestoreButton;

    private Locale mTimeLocale;

    /**
     * Both dialogs stay null until their button is first tapped; later taps show the same cached
     * instance.
     */
    private AlertDialog mRestoreConfirmDialog = null, mBackupConfirmDialog = null;

    /**
     * Wraps the base context with the one LocaleHelper.onAttach returns, before any resources are
     * looked up through it.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        int theme = Preferences.getThemeId(this);
        setTheme(theme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reminder_backup_layout);
        AppTheme.initialize(this);
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);

        // Read before updateBackupInfoText runs below, because getSizeString formats its numbers
        // with this locale.
        mTimeLocale = Settings.getTimeNumberLocale(this);

        mBackupButton = findViewById(R.id.backup_button);
        mRestoreButton = findViewById(R.id.restore_button);
        mBackupButton.setOnClickListener(this);
        mRestoreButton.setOnClickListener(this);

        mBackupInfoText = findViewById(R.id.backup_info_text);
        mRestoreInfoText = findViewById(R.id.restore_info_text);

        // Shows the date and size of an existing backup; if there is no backup file, the text
        // keeps its layout value.
        updateBackupInfoText();

        setTitle(R.string.backup_restore);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's chosen locale after a configuration change.
        changeLanguage();
    }

    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    @Override
    public void onClick(View v) {
        // hasPermission asks for write permission if it is not yet granted, then the confirmation
        // dialog opens; the actual work waits for the dialog's OK.
        if (v.getId() == R.id.backup_button) {
            hasPermission();
            buildBackupConfirmDialog().show();
        } else if (v.getId() == R.id.restore_button) {
            hasPermission();
            buildRestoreConfirmDialog().show();
        }
    }

    /**
     * Built once and cached in mBackupConfirmDialog; OK runs backup(), and Cancel has a null
     * listener, so it only dismisses.
     */
    private AlertDialog buildBackupConfirmDialog() {
        if (mBackupConfirmDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.confirmation);
            builder.setMessage(R.string.backup_confirm_message);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    backup();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, null);
            mBackupConfirmDialog = builder.create();
        }

        return mBackupConfirmDialog;
    }

    /**
     * Same caching as the backup dialog; OK runs restoreData(), which adds missing reminders and
     * leaves the current ones in place.
     */
    private AlertDialog buildRestoreConfirmDialog() {
        if (mRestoreConfirmDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.confirmation);
            builder.setMessage(R.string.restore_confirm_message);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restoreData();
                }
            });


            builder.setNegativeButton(android.R.string.cancel, null);
            mRestoreConfirmDialog = builder.create();
        }

        return mRestoreConfirmDialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's home arrow closes the screen; every item still goes on to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when write permission is already held; otherwise it starts the permission
     * request and returns false.
     */
    private boolean hasPermission() {
        if (!PermissionUtil.checkWriteExternalStoragePermission(this)) {
            PermissionUtil.requestWriteExternalStoragePermission(this);
            return false;
        }
        return true;
    }

    /**
     * Path of the live calendar.db in the app's database directory; this is the file that backup()
     * copies.
     */
    private String getDataBasePath() {
        return getDatabasePath("calendar.db").getPath();
    }

    private String getBackupFilePath() {
        // The file name is fixed, so each new backup overwrites the previous one.
        return getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + "backup.ib.hc.bk";
    }

    /**
     * Reads every row of the reminders table with SELECT * and maps each row by column position in
     * generateFromCursor. An empty table gives an empty list. The cursor and the passed database
     * are both closed before returning.
     */
    public List getEvents(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT * FROM reminders", null);

        List<CEvent> events = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                CEvent event = generateFromCursor(cursor);
                event.setType(1);
                events.add(event);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return events;
    }

    private List readDatabase(String path) {
        // Opens the backup file at getBackupFilePath() as an SQLite database, read-write, and
        // returns its reminders as CEvents.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(getBackupFilePath(), null, SQLiteDatabase.OPEN_READWRITE);
        List events = getEvents(database);
        database.close();
        return events;
    }

    /**
     * Byte-for-byte copy of the database file. On failure a toast shows the error and a partly
     * written backup file is deleted. The finally block closes the streams on both paths.
     */
    private void backup() {
        String sourcePath = getDataBasePath();
        String destPath = getBackupFilePath();

        File srouce = new File(sourcePath);

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(srouce);
            fos = new FileOutputStream(destPath);

            // Copies in 1 KiB chunks until read returns -1 at end of file; a 2500-byte database is
            // written as 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }

            fos.flush();
            fos.close();
            fis.close();

            // Refreshed only after a full copy, so the shown date and size describe the new file.
            updateBackupInfoText();
            Toast.makeText(this, getString(R.string.backup_success), Toast.LENGTH_SHORT).show();

        } catch (FileNotFoundException e) {
            // fos is non-null here only if the destination was opened before the failure, for
            // example when the source database is missing; onBackupFailed uses that flag.
            onBackupFailed(e, fos != null, destPath);
        } catch (IOException e) {
            onBackupFailed(e, fos != null, destPath);
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prints the stack trace, may delete the destination, and shows the exception's message in a
     * long toast.
     */
    private void onBackupFailed(IOException e, boolean destOpened, String destPath) {
        e.printStackTrace();
        // Only a destination that was opened may hold partial data; an older backup stays untouched.
        if (destOpened) {
            new File(destPath).delete();
        }
        Toast.makeText(this, "Backup failed: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Loads the current reminders once through DatabaseHandler, then inserts each backup event
     * that has no match. Because dbEvents is not reloaded after inserts, two identical entries in
     * the backup are both inserted when neither is in the database.
     */
    private void mergeData(List backupEvents) {
        DatabaseHandler handler = new DatabaseHandler(this);
        List<CEvent> dbEvents = handler.getEvents();

        for (CEvent backupEvent : (List<CEvent>) backupEvents) {
            boolean addToDB = true;
            for (CEvent dbEvent : dbEvents) {
                String title = dbEvent.getTitle();
                String rule = dbEvent.getRRule();
                long startTime = dbEvent.getStartTime();

                // A match needs the same title, the same recurrence rule and the same start time;
                // Objects.equals lets two null rules match. A backup "Fajr" with no rule and start
                // 1000 is skipped if the database has the same event, but inserted if the stored
                // start is 2000.
                if (backupEvent.getTitle().equals(title) &&
                        Objects.equals(rule, backupEvent.getRRule()) &&
                        startTime == backupEvent.getStartTime()) {
                    addToDB = false;
                    break;
                }
            }

            if (addToDB)
                handler.insert(backupEvent);
        }
    }

    private void restoreData() {
        String backupFile = getBackupFilePath();
        int message;

        File file = new File(backupFile);
        // Without a backup file nothing is read and the toast reports backup_not_found instead of
        // success.
        if (file.exists()) {
            mergeData(readDatabase(backupFile));
            message = R.string.restore_success;
        } else {
            message = R.string.backup_not_found;
        }

        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when no backup file exists. Otherwise it loads the file's lastModified
     * milliseconds into a DateTime, calls convert(true), and formats the result.
     */
    private void updateBackupInfoText() {
        File file = new File(getBackupFilePath());

        if (file.exists()) {

            DateTime dateTime = new DateTime();
            dateTime.setTimeInMillis(file.lastModified());
            dateTime.convert(true);

            String backupDate = getString(R.string.backup_date);
            String size = getString(R.string.size);

            // Two lines, date then size, each ending in a newline.
            String message = backupDate + ": " + dateTime.toString("dd/MM/yyy hh:mm a") + "\n" +
                    size + ": " + getSizeString(file.length()) + "\n";

            mBackupInfoText.setText(message);
        }
    }

    /**
     * Integer division picks the largest unit with a whole count of at least one and drops the
     * remainder. For 1,572,864 bytes, kibs is 1536 and mbs is 1, giving "1" plus the megabyte
     * label; 3000 bytes gives "2" kilobytes; 500 gives "500" bytes.
     */
    private String getSizeString(long length) {
        long kibs = length / 1024;
        long mbs = kibs / 1024;

        String bytes = getString(R.string.bytes);
        String kibytes = getString(R.string.kilobyte);
        String megabytes = getString(R.string.megabyte);

        if (mbs > 0)
            return String.format(mTimeLocale, "%d %s", (int) mbs, megabytes);
        else if (kibs > 0)
            return String.format(mTimeLocale, "%d %s", (int) kibs, kibytes);

        return String.format(mTimeLocale, "%d %s", (int) length, bytes);
    }

    /**
     * Maps columns by position, so the reminders table must keep this order: 0 id, 1 title, 2–3
     * start/end time, 4 all-day, 5–6 days, 7 color, 8 rule, 9–10 notify/update, 11 status, 12
     * request code, 13 Hijri flag, 14 description, 15 alarm minutes. Flags count as true only when
     * stored as 1. Returns null for a null cursor or a result with no columns.
     */
    private CEvent generateFromCursor(Cursor cursor) {
        CEvent event = null;
        if (cursor != null) {
            if (cursor.getColumnCount() > 0) {
                event = new CEvent();

                event.setType(1);
                event.setEventId(cursor.getLong(0));
                event.setTitle(cursor.getString(1));
                event.setStartTime(cursor.getLong(2));
                event.setEndTime(cursor.getLong(3));
                event.setAllDay(cursor.getInt(4) == 1);
                event.setStartDay(cursor.getInt(5));
                event.setEndDay(cursor.getInt(6));
                event.setEventColor(cursor.getInt(7));
                event.setRRule(cursor.getString(8));
                event.setLastNotify(cursor.getString(9));
                event.setLastUpdate(cursor.getString(10));
                event.setStatus(cursor.getInt(11));
                event.setRequestCode(cursor.getInt(12));
                event.setIsHijri(cursor.getInt(13) == 1);
                event.setDescription(cursor.getString(14));
                event.setAlarmBeforeMinutes(cursor.getInt(15));
            }
        }
        return event;
    }
}
