package com.luck.picture.lib.config;

// Stand-in for the com.luck PictureSelector library: the media kinds a chooser offers.

public final class PictureMimeType {

    private PictureMimeType() {
    }

    /** Images and videos. */
    public static int ofAll() {
        return 0;
    }

    public static int ofImage() {
        return PictureConfig.TYPE_IMAGE;
    }

    public static int ofVideo() {
        return PictureConfig.TYPE_VIDEO;
    }

    /** TYPE_VIDEO for a "video/..." mime type, otherwise TYPE_IMAGE. */
    public static int isPictureType(String pictureType) {
        return pictureType != null && pictureType.startsWith("video")
                ? PictureConfig.TYPE_VIDEO : PictureConfig.TYPE_IMAGE;
    }
}
