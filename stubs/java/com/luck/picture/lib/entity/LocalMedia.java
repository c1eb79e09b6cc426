package com.luck.picture.lib.entity;

// Stand-in for the com.luck PictureSelector library: one chosen image or video, as a local file.
// The stand-in neither crops nor compresses, so isCut and isCompressed stay false.

public class LocalMedia {

    private final String path;
    private final String pictureType;

    /**
     * @param pictureType the mime type text, e.g. "image/jpeg" or "video/mp4"
     */
    public LocalMedia(String path, String pictureType) {
        this.path = path;
        this.pictureType = pictureType;
    }

    public String getPath() {
        return path;
    }

    /** Path of the cropped copy; null, as nothing is cropped. */
    public String getCutPath() {
        return null;
    }

    /** Path of the compressed copy; null, as nothing is compressed. */
    public String getCompressPath() {
        return null;
    }

    public boolean isCut() {
        return false;
    }

    public boolean isCompressed() {
        return false;
    }

    public String getPictureType() {
        return pictureType;
    }
}
