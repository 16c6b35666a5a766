/*
 * Mutable state for one downloadable item: its id, a status taken from the three constants,
 * progress, compatible version and last error. The factories build matching combinations of these
 * fields, and the setters let the download manager change an instance in place. In the shown uses,
 * progress is -1 when not downloaded, 0 to 99 while downloading and 100 when downloaded.
 */
package com.dalvedex.portraits.dlc;

public class DownloadableContent {
    /**
     * These strings are sent to the web layer unchanged as the status field.
     */
    public static final String STATUS_NOT_DOWNLOADED = "not-downloaded";
    public static final String STATUS_DOWNLOADING = "downloading";
    public static final String STATUS_DOWNLOADED = "downloaded";

    /**
     * Starts with progress -1, an empty version and no error.
     */
    public static DownloadableContent notDownloaded(String id) {
        return new DownloadableContent(id, STATUS_NOT_DOWNLOADED, -1, "", null);
    }

    public static DownloadableContent downloaded(String id, String compatibleVersion) {
        return new DownloadableContent(id, STATUS_DOWNLOADED, 100, compatibleVersion, null);
    }

    public static DownloadableContent downloading(String id, int progress) {
        return new DownloadableContent(id, STATUS_DOWNLOADING, progress, "", null);
    }

    /**
     * Reports a failure as not-downloaded with progress -1 and the given message.
     */
    public static DownloadableContent error(String id, String error) {
        return new DownloadableContent(id, STATUS_NOT_DOWNLOADED, -1, "", error);
    }

    /**
     * The constructor is private, so instances come only from the four factories above.
     */
    private DownloadableContent(
            String id,
            String status,
            int progress,
            String compatibleVersion,
            String error
    ){
        this.id = id;
        this.status = status;
        this.progress = progress;
        this.compatibleVersion = compatibleVersion;
        this.error = error;
    }

    private String id;
    private String status;
    private int progress;
    private String compatibleVersion;
    private String error;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getCompatibleVersion() {
        return compatibleVersion;
    }

    public void setCompatibleVersion(String compatibleVersion) {
        this.compatibleVersion = compatibleVersion;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
