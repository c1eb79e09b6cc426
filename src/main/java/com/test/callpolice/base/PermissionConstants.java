/*
 * Arrays of Android runtime permissions, grouped by the feature that needs them, so each group can
 * be handed to PermissionsActivity and requested together.
 */
package com.test.callpolice.base;

import android.Manifest;

/**
 * Runtime permission groups requested through PermissionsActivity.
 */
public class PermissionConstants {
    public static final String[] LAUNCH_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * BaseAudioActivity.locatePlace checks this group before reading any location.
     */
    public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Requested by recordTouchListener when RECORD_AUDIO is missing; VIDEO_PERMISSIONS holds the
     * same two permissions.
     */
    public static final String[] RECORD_PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA};
    public static final String[] ALBUM_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    public static final String[] VIDEO_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    public static final String[] MEDIA_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
}
