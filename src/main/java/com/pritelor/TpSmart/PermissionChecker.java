/*
 * Reports whether the app currently holds a given Android permission by comparing the
 * support-library check with PERMISSION_GRANTED.
 */
package com.pritelor.TpSmart;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionChecker {
    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
