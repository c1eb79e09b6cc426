/*
 * Asks at runtime for the permissions named in its start intent and reports back to the caller.
 * startForResult packs the names into the intent, and onResume checks them with PermissionChecker,
 * either asking the system or finishing at once. The system's answer arrives in
 * onRequestPermissionsResult, which either finishes or shows a dialog that offers the app settings
 * screen. The permissionsGranted flag carries state from that callback to the next onResume so
 * that the request is not repeated right after a denial.
 */
package com.test.callpolice.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;

import com.test.callpolice.R;
import com.test.callpolice.utils.PermissionChecker;

/**
 * Runtime权限处理的Activity
 */
public class PermissionsActivity extends AppCompatActivity {
    /**
     * Key of the String[] extra that holds the permission names; onCreate refuses an intent
     * without it.
     */
    public static final String EXTRA_PERMISSIONS = "com.example.permission.extra_permission";
    /**
     * Matched in onRequestPermissionsResult; a result with any other code is handled like a
     * denial.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    private PermissionChecker permissionChecker;
    /**
     * True means the next onResume should check and, if needed, request. It is set false after a
     * denial so that exactly one onResume skips the check.
     */
    private boolean permissionsGranted;

    /**
     * requestCode comes back to the caller's onActivityResult together with the result code this
     * activity sets.
     */
    public static void startForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    private void requestRuntimePermissions(String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
    }

    // 申请的权限是否全部允许
    private boolean allGranted(int[] results) {
        // Starts false for an empty array, and any DENIED entry makes it false. For example,
        // {GRANTED, DENIED} gives false and {GRANTED} gives true.
        boolean allGranted = results.length > 0;
        for (int i : results) {
            if (i == PackageManager.PERMISSION_DENIED)
                allGranted = false;
        }
        return allGranted;
    }

    private String[] getRequestedPermissions() {
        return getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
    }

    /**
     * Ends with RESULT_CANCELED, while the dialog's cancel button ends with RESULT_FIRST_USER; the
     * caller tells the outcomes apart only by these codes.
     */
    private void finishAsGranted() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_permission_title);
        builder.setMessage(R.string.alert_permission_message);
        builder.setNegativeButton(R.string.alert_permission_canel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        setResult(Activity.RESULT_FIRST_USER);
                        finish();
                    }
                });
        builder.setPositiveButton(R.string.alert_permission_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The dialog closes but the activity stays open; on return from settings,
                        // onResume checks the permissions again.
                        openAppSettings();
                    }
                });
        builder.show();
    }

    private void openAppSettings() {
        Intent settings = new Intent();
        settings.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects this app's own details page in system settings.
        settings.setData(Uri.parse("package:" + getPackageName()));
        startActivity(settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An activity started without the extra fails at once with a RuntimeException instead of
        // requesting nothing.
        if (getIntent() == null || !getIntent().hasExtra(EXTRA_PERMISSIONS)) {
            throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");
        }

        setContentView(R.layout.activity_splash);
        permissionChecker = new PermissionChecker(this);
        // Starting true makes the first onResume perform the check.
        permissionsGranted = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array (an interrupted request) fails allGranted, like a denial.
        if (requestCode == PERMISSION_REQUEST_CODE && allGranted(grantResults)) {
            permissionsGranted = true;
            finishAsGranted();
        } else {
            permissionsGranted = false;
            showPermissionDeniedDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and again after the system permission dialog or the
        // settings screen closes.
        if (permissionsGranted) {
            String[] permissions = getRequestedPermissions();
            if (permissionChecker.lacksPermissions(permissions)) {
                requestRuntimePermissions(permissions);
            } else {
                finishAsGranted();
            }
        } else {
            // Right after a denial the explanation dialog is showing, so the flag is reset instead
            // of asking again; the next resume, for example from settings, rechecks.
            permissionsGranted = true;
        }
    }
}
