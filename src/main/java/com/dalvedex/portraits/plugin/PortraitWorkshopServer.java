/*
 * Local HTTP endpoint for the web app. OPTIONS preflight requests get an empty 204 with CORS
 * headers and no token check, and every other request must carry an Authorization header exactly
 * equal to the token. An authorized POST to a path starting with /portrait-images sends its JSON
 * body to DeviceImageLoader and streams back the resulting bytes, and a GET to a path starting
 * with /content streams the matching app asset. Any other authorized request gets an empty 204,
 * and any exception is logged and answered with an empty 500.
 */
package com.dalvedex.portraits.plugin;

import android.content.res.AssetManager;
import android.util.Log;

import com.dalvedex.portraits.dlc.ContentDownloadManager;
import com.dalvedex.portraits.dlc.DownloadableContentStatusException;
import com.dalvedex.portraits.plugin.pag.DeviceImageLoader;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PortraitWorkshopServer extends NanoHTTPD {
    private DeviceImageLoader deviceImageLoader;
    private String authToken;
    private String logTag;
    private AssetManager assetManager;

    public PortraitWorkshopServer(int port, String logTag, String authToken, AssetManager assetManager, ContentDownloadManager contentDownloadManager) {
        super(port);
        this.logTag = logTag;
        this.assetManager = assetManager;
        this.authToken = authToken;
        this.deviceImageLoader = new DeviceImageLoader(assetManager, contentDownloadManager);
    }

    public String getAuthToken() {
        return authToken;
    }

    @Override
    public Response serve(NanoHTTPD.IHTTPSession session) {
        Log.d(this.logTag, session.getMethod().toString() + " " + session.getUri());

        try {
            if (session.getMethod() == Method.OPTIONS) {
                return newCorsResponse(NanoHTTPD.Response.Status.NO_CONTENT, session);
            }

            Response authorizationError = checkAuthorization(session);
            if (authorizationError != null) {
                return authorizationError;
            }

            String uri = session.getUri();
            if (session.getMethod() == Method.POST && uri.toLowerCase().startsWith("/portrait-images")) {
                return loadPortraitImages(session);
            }
            
            // The prefix checks ignore case, while the asset path keeps the request's own case.
            if (session.getMethod() == Method.GET && uri.toLowerCase().startsWith("/content")) {
                return loadContentFile(session, uri);
            }
        } catch (Exception e) {
            Log.e(this.logTag, "PortraitWorkshopServer encountered an unexpected error", e);
            return newCorsResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, session);
        }

        return newCorsResponse(NanoHTTPD.Response.Status.NO_CONTENT, session);
    }

    private Response loadContentFile(IHTTPSession session, String uri) throws IOException {
        // Dropping the leading slash turns the URI into an asset path: /content/a.png opens asset
        // content/a.png and is sent as image/png, while other extensions go out as
        // application/octet-stream. A missing asset throws an IOException, which serve turns into
        // a 500.
        InputStream fileStream = this.assetManager.open(uri.substring(1));
        return newContentResponse(
                session,
                uri.toLowerCase().endsWith(".png") ? "image/png" : "application/octet-stream",
                fileStream);
    }

    private Response checkAuthorization(IHTTPSession session) {
        String authorization = session.getHeaders().get("authorization");
        
        // A missing header gives null, which never equals the token, so the request gets a 401.
        if (!this.authToken.equals(authorization)) {
            return newCorsResponse(Response.Status.UNAUTHORIZED, session);
        }
        
        return null;
    }

    private Response loadPortraitImages(IHTTPSession session) throws ResponseException, IOException, JSONException, DownloadableContentStatusException {
        String portraitOptions = readBodyString(session);
        JSONObject data = new JSONObject(portraitOptions);
        // The whole result is buffered into a byte array before it is streamed.
        byte[] bytes = this.deviceImageLoader.loadImages(data).toByteArray();
        InputStream stream = new ByteArrayInputStream(bytes);
        return newContentResponse(session, "application/x-binary", stream);
    }

    private Response newContentResponse(IHTTPSession session, String contentType, InputStream stream) {
        // Chunked transfer, so no length is needed up front for either asset or image streams.
        Response response = newChunkedResponse(Response.Status.OK, contentType, stream);
        addCorsHeaders(session, response);
        return response;
    }

    private Response newCorsResponse(Response.IStatus status, IHTTPSession session) {
        // Empty body with Content-Length 0 set explicitly; used for the 204, 401 and 500 replies.
        Response response = newFixedLengthResponse(status,"text/plain", null, 0);
        response.addHeader("Content-Length", "0");
        addCorsHeaders(session, response);
        return response;
    }

    /**
     * The request's Origin is echoed back as the allowed origin, and any requested headers are
     * echoed back as allowed; without an Origin header, no CORS headers are added.
     */
    private void addCorsHeaders(IHTTPSession session, Response response) {
        String origin = session.getHeaders().get("origin");
        if (origin != null) {
            response.addHeader("Access-Control-Allow-Origin", origin);
            response.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, HEAD, OPTIONS");

            String allowHeaders = session.getHeaders().get("access-control-request-headers");
            if (allowHeaders != null) {
                response.addHeader("Access-Control-Allow-Headers", allowHeaders);
            }
        }
    }

    /**
     * NanoHTTPD's parseBody stores a non-multipart POST body under the postData key of the map it
     * is given.
     */
    private String readBodyString(IHTTPSession session) throws IOException, ResponseException {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        return files.get("postData");
    }
}
