/*
 * Drives the permission request for one numeric request code: the code picks the Android
 * permission, the preference key and the dialog texts. checkPermission is the entry point. If the
 * permission is already granted, the listener's onGranted runs at once. Otherwise
 * requestPermission chooses between a rationale dialog, the system request and a dialog that leads
 * to the app's settings page. The choice uses the system's rationale hint together with a saved
 * flag that records an earlier request. Only one ConfirmDialog is kept in the dialog field, and
 * each new dialog dismisses the one before it. Denial from either dialog reaches onDenied.
 */
package com.pritelor.TpSmart;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

    /**
     * Used as the context for preferences, strings and dialogs, and as the target of permission
     * requests.
     */
    Activity activity;
    /**
     * May be null; every callback checks for null first.
     */
    PermissionListener listener;

    /**
     * Selects the permission, preference key and texts in every switch, and is passed to
     * requestPermissions so the result can be matched.
     */
    private int requestCode;
    String permission;

    /**
     * Holds the dialog currently shown, so a new dialog can dismiss the old one first.
     */
    ConfirmDialog dialog = null;


    // Unknown request codes leave the permission unset
    public PermissionHelper(Activity activity, int requestCode, PermissionListener listener) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.listener = listener;
        // For example, code 8 gives CAMERA, and code 5 matches no case and leaves permission null.
        switch (requestCode) {

            case 1:
                permission = android.Manifest.permission.READ_PHONE_STATE;
                break;

            case 9:
                permission = android.Manifest.permission.READ_PHONE_NUMBERS;

                break;
            case 2:
                permission = android.Manifest.permission.READ_CONTACTS;
                break;
            case 3:
                permission = android.Manifest.permission.WRITE_CONTACTS;
                break;
            case 8:
                permission = android.Manifest.permission.CAMERA;
                break;

            case 7:
                permission = android.Manifest.permission.RECORD_AUDIO;
                break;

            case 6:
                permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;


        }
    }

    /**
     * Records that the permission has been requested. Codes 2 and 3 each have their own contact
     * flag. Unknown codes commit nothing new.
     */
    private void savePermissionState(boolean flag) {

        // Mode 0 is Context.MODE_PRIVATE. Every method here uses the same file name, so writes and
        // reads share the flags.
        SharedPreferences.Editor editor = activity.getSharedPreferences("permission_preferences", 0).edit();

        switch (requestCode) {

            case 2:
                editor.putBoolean("permission_phone_contact", flag);
                break;
            case 3:
                editor.putBoolean("permission_phone_write_contact", flag);
                break;

            case 1:
                editor.putBoolean("permission_phone_status", flag);
                break;


            case 9:
                editor.putBoolean("permission_phone_number", flag);
                break;
            case 8:
                editor.putBoolean("permission_phone_camera", flag);
                break;

            case 7:
                editor.putBoolean("permission_phone_write_record_audio", flag);
                break;

            case 6:
                editor.putBoolean("permission_phone_write_external_storage", flag);
                break;
        }
        // commit writes the file before returning, so the flag is stored before the system request
        // is made.
        editor.commit();

    }


    /**
     * True only if savePermissionState stored true for this code. Keys that were never written,
     * and unknown codes, give false.
     */
    private boolean isPermissionSaved() {
        SharedPreferences preferences = activity.getSharedPreferences("permission_preferences", 0);

        switch (requestCode) {

            case 1:
                return preferences.getBoolean("permission_phone_status", false);

            case 9:
                return preferences.getBoolean("permission_phone_number", false);

            case 2:
                return preferences.getBoolean("permission_phone_contact", false);
            case 3:
                return preferences.getBoolean("permission_phone_write_contact", false);

            case 8:
                return preferences.getBoolean("permission_phone_camera", false);

            case 7:
                return preferences.getBoolean("permission_phone_write_record_audio", false);

            case 6:
                return preferences.getBoolean("permission_phone_write_external_storage", false);
        }

        return false;
    }

    /**
     * The rationale hint is true after a plain earlier denial. When it is false, the saved flag
     * tells apart a first request (flag unset: store it and ask the system) from a later one where
     * the system no longer offers a rationale (flag set: send the user to settings). Trace for
     * code 7 on first use: no rationale, no flag, so the flag is stored and RECORD_AUDIO is
     * requested. After a later permanent denial, the same call shows the settings dialog.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            try {
                // Only for MainActivity and code 2: once contactsAsked is set, the rationale
                // dialog is skipped and the system request is made directly. Any exception from
                // this check falls through to the rationale dialog.
                if (activity instanceof MainActivity) {
                    if (requestCode == 2) {
                        if (((MainActivity) activity).contactsAsked) {
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
            }

            showRationaleDialog();
        } else {
            if (isPermissionSaved()) {
                showSettingsDialog();
            } else {
                // Saved before the request, so the next call without a rationale hint takes the
                // settings branch.
                savePermissionState(true);
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        }

    }

    private void showRationaleDialog() {

        // Dismissed first so that two permission dialogs never stack.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        String title = null;
        String message = null;
        // Codes without a case here leave title and message null.
        switch (requestCode) {


            case 1:
                title = activity.getString(R.string.title_allow_read_phone_permission);
                message = activity.getString(R.string.msg_allow_read_phone_permission);
                break;
            case 9:
                title = activity.getString(R.string.title_allow_read_phone_permission);
                message = activity.getString(R.string.read_phone_state);
                break;
            case 2:
            case 3:
                title = activity.getString(R.string.title_allow_contact_permission);
                message = activity.getString(R.string.msg_allow_contact_permission);
                break;
            case 8:
                title = activity.getString(R.string.title_allow_camera_permission);
                message = activity.getString(R.string.msg_allow_camera_permission);
                break;

            case 7:
                title = activity.getString(R.string.title_allow_record_audio_permission);
                message = activity.getString(R.string.msg_allow_record_audio_permission);
                break;

            case 6:
                title = activity.getString(R.string.title_allow_read_write_external_storage_permission);
                message = activity.getString(R.string.msg_allow_write_external_storage_permission);
                break;

        }

        // Allow and deny labels become the positive and negative buttons that the listeners below
        // handle.
        dialog = new ConfirmDialog(activity, title, message, activity.getString(R.string.allow), activity.getString(R.string.deny));

        dialog.setPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Makes the system request again. Its outcome is delivered to the activity's
                // permission-result callback with this request code, not to this listener.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        });

        dialog.setNegativeListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    // Denying from the rationale dialog is reported right away. The saved flag is
                    // left as it was.
                    listener.onDenied();
                }
            }
        });


        dialog.show();
    }

    /**
     * onGranted is reported only when the permission is already held. Grants made through the
     * system dialog are not reported from this class.
     */
    public void checkPermission() {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            if (listener != null) {
                listener.onGranted();
            }
        }
    }

    /**
     * Each message is the rationale text, a blank line, and then a hint about opening settings.
     * Codes 2 and 3 share the contact texts.
     */
    public void showSettingsDialog() {
        String title = null;
        String message = null;
        switch (requestCode) {


            case 1:
                title = activity.getString(R.string.title_allow_read_phone_permission);
                message = activity.getString(R.string.msg_allow_read_phone_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_read_phone);
                break;
            case 9:
                title = activity.getString(R.string.title_allow_read_phone_permission);
                message = activity.getString(R.string.read_phone_state) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_read_phone);
                break;

            case 2:
            case 3:
                title = activity.getString(R.string.title_allow_contact_permission);
                message = activity.getString(R.string.msg_allow_contact_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_contact);
                break;
            case 8:
                title = activity.getString(R.string.title_allow_camera_permission);
                message = activity.getString(R.string.msg_allow_camera_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_camera);
                break;

            case 7:
                title = activity.getString(R.string.title_allow_record_audio_permission);
                message = activity.getString(R.string.msg_allow_record_audio_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_record_audio);
                break;

            case 6:
                title = activity.getString(R.string.title_allow_read_write_external_storage_permission);
                message = activity.getString(R.string.msg_allow_write_external_storage_permission) + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_write_external_storage);
                break;

        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // The negative label is a literal rather than a string resource.
        dialog = new ConfirmDialog(activity, title, message, activity.getString(R.string.app_settings), "not now");

        dialog.setPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                // Opens the app-details settings page for this package, where the user can grant
                // the permission by hand.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));

                // With these flags, the settings screen starts in its own task, leaves no history
                // entry and stays out of recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                activity.startActivity(intent);
                dialog.dismiss();
            }
        });

        dialog.setNegativeListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onDenied();
                }
            }
        });


        dialog.show();

    }

    /**
     * Receives the result of checkPermission: onGranted when the permission is already held, and
     * onDenied when the user turns down either dialog.
     */
    public interface PermissionListener {
        public void onGranted();

        public void onDenied();
    }
}
