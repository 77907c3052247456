/*
 * Asks for the fixed permission list each time the activity resumes, until a permission result
 * containing a denial arrives. A denial shows a non-cancelable dialog: Cancel finishes the
 * activity, and OK opens this app's system settings page under request code 1. Coming back from
 * settings requests the list again, and that result goes through the same denial check. Permission
 * requests use code 0, so results with other codes are ignored.
 */
package com.normevia.heart.activity.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.normevia.heart.R;

import java.util.ArrayList;
import java.util.List;

import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * 用于检测并请求运行时必要的Android权限
 */
public class CheckPermissionsActivity extends PELMENEXBaseAct implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Subclasses can replace this protected list; only the entries that getDeniedPermissions
     * reports are actually requested.
     */
    protected String[] permissions = new String[]{
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",

            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",

            "android.permission.READ_PHONE_STATE",

            "android.permission.READ_SMS",

            "android.permission.READ_CONTACTS",

            "android.permission.WRITE_CALL_LOG",
            "android.permission.READ_CALL_LOG",

            "android.permission.CAMERA",
    };

    /**
     * Cleared after a denied result so that onResume stops requesting again; the return from
     * settings requests regardless of it.
     */
    private boolean needsPermissionCheck = true;

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }

    @Override
    public void handNotification(INotification inotification) {

    }

    @Override
    public void initView(View container, Bundle savedInstanceState) {

    }

    private void showDeniedDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        dlg.setTitle("Authorization");
        dlg.setMessage("If you do not authorize, you will not be able to use the App properly.");
        dlg.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialgInterface, int i) {
                        finish();
                    }
                }
        );

        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                openAppSettings();
            }
        });
        dlg.setCancelable(false);
        dlg.show();
    }

    /**
     * When nothing is reported as denied, no system request is made, so no result callback
     * follows.
     */
    private void requestPermissions(String... permissions) {
        List<String> deniedPermissions = getDeniedPermissions(permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), 0);
        }
    }

    /**
     * An empty grantResults array counts as all granted, so no dialog is shown for it.
     */
    private boolean allGranted(int[] grantResults) {
        boolean allGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        return allGranted;
    }

    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> denies = new ArrayList<>();
        for (String permission : permissions) {
            // A permission is listed if it is not granted, or if
            // shouldShowRequestPermissionRationale returns true for it.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                denies.add(permission);
            }
        }
        return denies;
    }

    private void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + getPackageName()));
        // Request code 1 is the value onActivityResult matches to request the permissions again
        // after the user returns.
        startActivityForResult(i, 1);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        if (permsRequestCode == 0) {
            if (!allGranted(grantResults)) {
                showDeniedDialog();
                // Nothing in this class sets the flag back to true, so after one denial only the
                // return from settings requests again.
                needsPermissionCheck = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) { // back from the app settings screen;
            // request permission again!
            requestPermissions(permissions);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // request permission again while the check is still needed
        if (needsPermissionCheck) {
            requestPermissions(permissions);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and consumes the key instead of passing it to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
