/*
 * Wraps Android runtime permission checks and requests for calendar, location, notifications and
 * external storage. Each check method asks ContextCompat whether one permission is granted; each
 * request method opens the system dialog through ActivityCompat, whose answer arrives later in the
 * activity's onRequestPermissionsResult together with the request code used here.
 */
package com.selrelio.hijricalendar.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class PermissionUtil
{
    /**
     * Request code 1, the same literal requestWritePermissions passes, so the activity cannot tell
     * those two requests apart by code.
     */
    private static int REQUEST_CALENDAR_WRITE = 1;
    
    public static boolean checkAccessCoarseLocationPermission(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }
    
    public static boolean checkAccessFineLocationPermission(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }
    public static boolean checkAccessLocationPermission(Context context)
    {
        // True when either precise or approximate location is granted.
        return checkAccessFineLocationPermission(context) || checkAccessCoarseLocationPermission(context);
    }
    /**
     * Checks the same WRITE_CALENDAR permission as checkWritePermission.
     */
    public static boolean checkPermission(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED;
    }
    
    public static boolean checkPostNotificationsPermission(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED;
    }
    
    public static boolean checkReadExternalStoragePermission(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }
    
    public static boolean checkReadPermission(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED;
    }
    
    
    public static boolean checkWriteExternalStoragePermission(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }
    
    public static boolean checkWritePermission(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Returns true when fine or coarse location is already granted; otherwise asks for both with
     * request code 5 and returns false at once, before the user has answered. Both version
     * branches do the same thing.
     */
    public static boolean requestLocationPermission(Activity activity)
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
        {
            if(!checkAccessFineLocationPermission(activity) && !checkAccessCoarseLocationPermission(activity)){
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 5);
                return false;
            }
           
        }
        
        else
        {
            if(!checkAccessFineLocationPermission(activity) && !checkAccessCoarseLocationPermission(activity)){
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 5);
                return false;
            }
        }
        return true;
    }
    public static void requestPermissions(Activity activity)
    {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR},
                REQUEST_CALENDAR_WRITE);
    }
    
    public static void requestReadExternalStoragePermission(Activity activity)
    {
        // Shares request code 3 with requestWriteExternalStoragePermission, so the result handler
        // has to look at the permission names to tell the two apart.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
    }
    
    public static void requestReadPermissions(Activity activity)
    {
        // Reading the calendar uses request code 2, separate from the write requests.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR}, 2);
    }
    
    public static void requestWriteExternalStoragePermission(Activity activity)
    {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
    }
    
    public static void requestWritePermissions(Activity activity)
    {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR}, 1);
    }
}
