/*
 * Holds everything needed to write one image: file name, MIME type, bitmap and the Android
 * compress format. The constructor derives the compress format from the MIME type, so an
 * unsupported type fails at construction. After that, the setters change each field on its own.
 */
package com.dalvedex.portraits.export;

import android.graphics.Bitmap;

public class ExportableImage {

    private String fileName;
    private String mimeType;
    private Bitmap.CompressFormat compressFormat;
    private Bitmap bitmap;

    public ExportableImage(String fileName, String mimeType, Bitmap bitmap) throws IllegalAccessException {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.compressFormat = getFormat(mimeType);
        this.bitmap = bitmap;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * This does not update compressFormat, so callers must keep the two consistent themselves.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Bitmap.CompressFormat getCompressFormat() {
        return compressFormat;
    }

    public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
        this.compressFormat = compressFormat;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Matching is case-insensitive, so "IMAGE/PNG" gives PNG. A null MIME type throws
     * NullPointerException from toLowerCase. Any other unknown type throws IllegalAccessException,
     * which the export plugin turns into an error response.
     */
    private static Bitmap.CompressFormat getFormat(String mimeType) throws IllegalAccessException {
        switch (mimeType.toLowerCase()) {
            case "image/png":
                return Bitmap.CompressFormat.PNG;
            case "image/jpeg":
                return Bitmap.CompressFormat.JPEG;
            case "image/webp":
                return Bitmap.CompressFormat.WEBP;
            default:
                throw new IllegalAccessException("Unknown format: " + mimeType);
        }
    }
}
