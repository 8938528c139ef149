/*
 * Checks and requests runtime permissions through the support library compat helpers, using a
 * single lazily created shared instance.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    private static PermissionHelper instance;

    public static PermissionHelper getInstance() {
        // Created on the first call and reused on every later call.
        if (instance == null)
            instance = new PermissionHelper();
        return instance;
    }

    @TargetApi(23)
    public boolean hasPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPhoneStatePermission(Context context) {
        // Does nothing for non-activity contexts; 1010 is the request code the activity's
        // permission result callback receives.
        if (context instanceof Activity)
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);
    }

    @TargetApi(23)
    public boolean hasLocationPermissions(Context context) {
        final int fineResult = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        final int coarseResult = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // True only when both fine and coarse location are granted; either one alone returns
        // false.
        return fineResult == PackageManager.PERMISSION_GRANTED && coarseResult == PackageManager.PERMISSION_GRANTED;
    }
}
