package com.luck.picture.lib.config;

// Stand-in for the com.luck PictureSelector library: its constants that this app uses.

public final class PictureConfig {

    /** Request code of the choosers' results. */
    public static final int CHOOSE_REQUEST = 188;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    private PictureConfig() {
    }
}
