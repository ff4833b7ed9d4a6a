package com.mibetia.shanlanec.tools;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class PermissionsManager {

    /**
     * True when the permission is held; otherwise asks for it, and the answer reaches the
     * activity's onRequestPermissionsResult with requestCode.
     */
    public static boolean requestPermissions(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Called with a refusal: tells the user that scanning needs the permission.
     */
    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Toast.makeText(activity, "Scanning for the device needs the location permission.", Toast.LENGTH_LONG).show();
    }
}
