/*
 * Static helpers that turn an AssetPackState into values the manager uses: a whole-number download
 * percent, and readable names for error codes and statuses. Unrecognised codes get a fallback
 * string that carries the raw number.
 */
package com.dalvedex.portraits.dlc;

import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

public class AssetPackUtils {
    private AssetPackUtils() {
    }

    /**
     * The error the manager writes for AssetPackStatus.UNKNOWN.
     */
    public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";

    /**
     * Divides in double and truncates toward zero: 512 of 2048 bytes gives 25, and 2047 of 2048
     * gives 99.95, stored as 99. With a total of 0, zero bytes gives NaN, which casts to 0; any
     * other count gives infinity, which casts to Integer.MAX_VALUE. The manager clamps both
     * results to 1..99.
     */
    public static int getDownloadProgress(AssetPackState assetPackState) {
        return (int) (assetPackState.bytesDownloaded() * 100.0 / assetPackState.totalBytesToDownload());
    }

    /**
     * The manager stores this string as the DLC error when a pack reaches FAILED, so these names
     * are what the web side receives.
     */
    public static String getErrorCodeString(AssetPackState assetPackState) {
        final int errorCode = assetPackState.errorCode();
        switch (errorCode) {
            case AssetPackErrorCode.NO_ERROR:
                return "NO_ERROR";
            case AssetPackErrorCode.APP_UNAVAILABLE:
                return "APP_UNAVAILABLE";
            case AssetPackErrorCode.PACK_UNAVAILABLE:
                return "PACK_UNAVAILABLE";
            case AssetPackErrorCode.INVALID_REQUEST:
                return "INVALID_REQUEST";
            case AssetPackErrorCode.DOWNLOAD_NOT_FOUND:
                return "DOWNLOAD_NOT_FOUND";
            case AssetPackErrorCode.API_NOT_AVAILABLE:
                return "API_NOT_AVAILABLE";
            case AssetPackErrorCode.NETWORK_ERROR:
                return "NETWORK_ERROR";
            case AssetPackErrorCode.ACCESS_DENIED:
                return "ACCESS_DENIED";
            case AssetPackErrorCode.INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            case AssetPackErrorCode.APP_NOT_OWNED:
                return "APP_NOT_OWNED";
            case AssetPackErrorCode.INSUFFICIENT_STORAGE:
                return "INSUFFICIENT_STORAGE";
            // Codes not listed above still produce a string, with the raw code appended after
            // "code=".
            default:
                return "UNKNOWN_ERROR: code=" + errorCode;
        }
    }

    /**
     * The manager uses this string only in its log output.
     */
    public static String getAssetPackStatusString(AssetPackState assetPackState) {
        int status = assetPackState.status();
        switch (status) {
            case AssetPackStatus.PENDING:
                return "PENDING";
            case AssetPackStatus.DOWNLOADING:
                return "DOWNLOADING";
            case AssetPackStatus.TRANSFERRING:
                return "TRANSFERRING";
            case AssetPackStatus.COMPLETED:
                return "COMPLETED";
            case AssetPackStatus.FAILED:
                return "FAILED";
            case AssetPackStatus.CANCELED:
                return "CANCELED";
            case AssetPackStatus.WAITING_FOR_WIFI:
                return "WAITING_FOR_WIFI";
            case AssetPackStatus.NOT_INSTALLED:
                return "NOT_INSTALLED";
            case AssetPackStatus.UNKNOWN:
                return "UNKNOWN";
            default:
                return "UNKNOWN_STATUS: status=" + status;
        }
    }
}
