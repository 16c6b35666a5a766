package com.dalvedex.portraits.dlc;

import java.io.IOException;

/**
 * Contract behind DownloadableContentPlugin. Ids are pack names and file paths are relative to the
 * DLC root. In the asset pack implementation the start methods return at once with the updated
 * state and completion is seen later through get.
 */
public interface ContentDownloadManager {
    /**
     * Get the current state of the downloadable content.
     * @param id Which DLC to return
     * @return Object containing information about the current state of the DLC
     */
    DownloadableContent get(String id) throws DownloadableContentStatusException;

    /**
     * Start downloading the DLC
     * @param id Which DLC to start downloading
     * @return Object containing the current state of the DLC
     */
    DownloadableContent startDownload(String id) throws DownloadableContentStatusException;

    /**
     * Start removing the DLC
     * @param id Which DLC to start removing
     * @return Object containing the current state of the DLC
     */
    DownloadableContent startRemove(String id) throws DownloadableContentStatusException;

    /**
     * Read the contents of the given DLC file as a string.
     * @param dlcId Which DLC to read files from
     * @param dlcFile Which file to read, relative to the DLC root path
     */
    String readFileAsString(String dlcId, String dlcFile) throws IOException, DownloadableContentStatusException;

    /**
     * Read the contents of the given DLC file as bytes.
     * @param dlcId Which DLC to read files from
     * @param dlcFile Which file to read, relative to the DLC root path
     */
    byte[] readFileAsBytes(String dlcId, String dlcFile) throws IOException, DownloadableContentStatusException;
}
