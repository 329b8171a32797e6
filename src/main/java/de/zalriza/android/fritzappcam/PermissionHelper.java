/*
 * Makes sure that camera, audio recording and external storage permissions are granted.
 * checkPermissions first finds which ones are missing. If any are, it shows a rationale dialog,
 * and "ok" there starts the system request under request code 1. The activity has to pass the
 * result back to onRequestPermissionsResult. A full grant posts the success callback, while any
 * refusal shows a dialog listing what is still missing and then posts the denied callback.
 */
package de.zalriza.android.fritzappcam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import de.zalriza.android.fritzappcam.gui.DialogCallback;
import de.zalriza.android.fritzappcam.gui.TwoButtonDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionHelper {
    /**
     * Results that arrive with any other code are ignored by onRequestPermissionsResult.
     */
    private final int requestCode = 1;
    private Activity activity;

    private Set<String> requiredPermissions = new HashSet<>();
    /**
     * Replaced on every checkPermissions call and read by requestMissingPermissions.
     */
    private Set<String> missingPermissions = new HashSet<>();

    /**
     * Either callback may stay null: with no success callback a grant has no visible effect, and
     * with no denied callback no denied dialog appears at all.
     */
    private Runnable successCallback, deniedCallback;

    public PermissionHelper(Activity a) {
        activity = a;
        initRequiredPermissions();
    }

    private void initRequiredPermissions() {
        requiredPermissions.add(Manifest.permission.CAMERA);
        requiredPermissions.add(Manifest.permission.RECORD_AUDIO);
        requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    /**
     * Drops the activity reference, so it should only be called once no more checks, dialogs or
     * results are expected.
     */
    public void detach() {
        activity = null;
    }


    /**
     * Returns this so the two setters can be chained.
     */
    public PermissionHelper setSuccessCallback(Runnable successCallback) {
        this.successCallback = successCallback;
        return this;
    }


    public PermissionHelper setDeniedCallback(Runnable deniedCallback) {
        this.deniedCallback = deniedCallback;
        return this;
    }


    /**
     * When nothing is missing, no dialog is shown and success is posted right away.
     */
    public void checkPermissions() {
        Log.d("Permissions", "checking for permissions");
        missingPermissions = findMissingPermissions();

        if (!missingPermissions.isEmpty()) {
            requestMissingPermissions();
            return;
        }

        onAllGranted();
    }


    /**
     * Recomputed from the live grant state on every call, so the denied list built later names
     * only the permissions still missing at that moment.
     */
    private Set<String> findMissingPermissions() {
        Set<String> missingPerms = new HashSet<>();

        for (String permission : requiredPermissions) {
            if ( ! isPermissionGranted(permission)) {
                missingPerms.add(permission);
            }
        }

        return missingPerms;
    }


    private void requestMissingPermissions() {
        if (!missingPermissions.isEmpty()) {
            // The permission API needs a String array; the order comes from the HashSet and is not
            // fixed.
            String[] allValues = new String[missingPermissions.size()];
            missingPermissions.toArray(allValues);
            
            Log.d("Permissions", "trying to get required app permissions...");
            showRationaleDialog(activity.getString(R.string.permissions_notice), allValues, requestCode);
        }
    }


    private boolean isPermissionGranted(String permission) {
        return  ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * The answer arrives later at the activity, not here.
     */
    private void requestPermissions(String[] permissions, int reqCode) {
        ActivityCompat.requestPermissions(activity, permissions, reqCode);
    }


    /**
     * Explains why the permissions are needed; declining reports all of them as denied.
     */
    private void showRationaleDialog(String rationale, final String[] permissions, final int reqCode) {
        TwoButtonDialog rationaleDialog = new TwoButtonDialog(activity);
        rationaleDialog.showTwoButtonDialog(new DialogCallback() {
            @Override
            public void onDialogResult(int button, List<String> enteredTexts) {
                // 6: the "ok" button was clicked
                if (button == 6) {
                    requestPermissions(permissions, reqCode);
                } else {
                    // Cancelling the rationale produces an ordinary all-denied result of the same
                    // length; for example, two missing permissions give {DENIED, DENIED}.
                    int[] resultCodes = new int[permissions.length];
                    Arrays.fill(resultCodes, PackageManager.PERMISSION_DENIED);
                    onRequestPermissionsResult(reqCode, resultCodes);
                }
            }
        }, activity.getString(R.string.notice), rationale, activity.getString(R.string.button_cancel), activity.getString(R.string.button_ok));
    }


    /**
     * Entry point that the hosting activity must call with its permission result.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != this.requestCode) {
            return;
        }

        handleGrantResults(grantResults);
    }


    /**
     * A single non-granted entry fails the whole request, and so does an empty array (an
     * interrupted request). For null, the result is only logged and neither callback runs.
     */
    private void handleGrantResults(int[] grantResults) {
        boolean allPermissionsGranted;

        if (grantResults != null) {
            // Starts true only for a non-empty array, and the loop can only clear it; for example,
            // {GRANTED, DENIED} becomes false at the second entry.
            allPermissionsGranted = grantResults.length > 0;

            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                }
            }

            if (allPermissionsGranted == true) {
                onAllGranted();
            }
            else {
                showDeniedDialog();
            }

        } else {
            Log.e("Permissions", "unexpected permission grant results!");
        }
    }


    private void onAllGranted() {
        if (successCallback != null) {
            // A Handler built without a Looper binds to the calling thread's Looper, so the
            // callback runs later on that thread instead of inside this call.
            Handler handler = new Handler();
            handler.post(successCallback);
        }
    }


    private void showDeniedDialog() {
        if (deniedCallback != null) {
            String deniedList = buildDeniedPermissionList();
            // The placeholder becomes the list plus a newline; for example, with only the camera
            // missing it becomes "\n- <camera label>\n".
            String message = activity.getString(R.string.no_permissions).replace("@PERMS@", deniedList + "\n");

            TwoButtonDialog deniedDialog = new TwoButtonDialog(activity);
            deniedDialog.showTwoButtonDialog(new DialogCallback() {
                @Override
                public void onDialogResult(int button, List<String> enteredTexts) {
                    // 5: the "open app settings" button was clicked
                    if (button == 5) {
                        // After the settings screen opens, the denied callback is still posted,
                        // whichever button was pressed.
                        openAppSettings();
                    }

                    // Checked again because the setter could have replaced the callback while the
                    // dialog was open.
                    if (deniedCallback != null) {
                        Handler handler = new Handler();
                        handler.post(deniedCallback);
                    }
                }
            }, activity.getString(R.string.notice), message, activity.getString(R.string.button_open_app_settings), activity.getString(R.string.button_cancel));
        }
    }


    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Points the system app details screen at this app's own package.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }


    private String buildDeniedPermissionList() {
        StringBuilder sb = new StringBuilder();
        Set<String> failedPerms = findMissingPermissions();

        for (String perm : failedPerms) {
            // Each entry starts with a newline and a dash; if nothing is missing, the result is an
            // empty string.
            sb.append("\n- " + getPermissionLabel(perm));
        }

        return sb.toString();
    }


    private String getPermissionLabel(String permission) {
        String label = "";

        switch (permission) {
            case Manifest.permission.CAMERA:
                label = activity.getString(R.string.perm_name_camera);
                break;
            case Manifest.permission.RECORD_AUDIO:
                label = activity.getString(R.string.perm_name_audio);
                break;
            
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                label = activity.getString(R.string.perm_name_storage);
                break;
            
        }

        // Permissions without a case get an empty label.
        return label;
    }

}
