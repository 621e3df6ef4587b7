package com.pritelor.TpSmart;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {
    /**
     * True only when the permission is currently granted for this context.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return i.h.e.b.a(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
