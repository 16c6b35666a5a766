/*
 * Part of the start-up host (stubs/, not the app): a small local stand-in for the two AWS
 * services the app reaches, Cognito Identity (sign-in) and S3, which can't be had here. Cognito's
 * GetId and GetCredentialsForIdentity issue an identity and temporary credentials; S3's GetObject
 * answers the bytes of <folder>/<bucket>/<key> from a local folder (the setting portraits.s3Folder),
 * 404 for a missing key. ensureStarted() writes the AWS SDK's regions override file, a setting outside the
 * app's code, so that the SDK's us-west-2 endpoints for both services point at this server.
 */
package com.dalvedex.portraits.host;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AwsStandIn extends NanoHTTPD {
    private static AwsStandIn running;

    private final File folder;

    private AwsStandIn(File folder) {
        super("127.0.0.1", 0);
        this.folder = folder;
    }

    /** Starts the stand-in once for this class loader, as the SDK reads the regions file once. */
    static synchronized void ensureStarted() throws IOException {
        if (running != null) {
            return;
        }
        running = new AwsStandIn(new File(System.getProperty("portraits.s3Folder")));
        running.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);

        String hostname = "127.0.0.1:" + running.getListeningPort();
        StringBuilder endpoints = new StringBuilder();
        for (String service : new String[]{"cognito-identity", "s3"}) {
            endpoints.append("<Endpoint><ServiceName>").append(service)
                    .append("</ServiceName><Http>true</Http><Https>true</Https><Hostname>")
                    .append(hostname).append("</Hostname></Endpoint>");
        }
        File regions = File.createTempFile("regions", ".xml");
        Files.write(regions.toPath(), ("<XmlFile><Regions><Region><Name>us-west-2</Name>" + endpoints
                + "</Region></Regions></XmlFile>").getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getAbsolutePath());
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            String target = session.getHeaders().get("x-amz-target");
            if (session.getMethod() == Method.POST && target != null) {
                return cognito(target, session);
            }
            if (session.getMethod() == Method.GET) {
                return getObject(session.getUri());
            }
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Unsupported request");
        } catch (IOException | ResponseException | JSONException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }

    private Response cognito(String target, IHTTPSession session) throws IOException, ResponseException, JSONException {
        Map<String, String> body = new HashMap<>();
        session.parseBody(body);
        JSONObject request = new JSONObject(body.get("postData"));
        JSONObject answer = new JSONObject();
        if (target.endsWith(".GetId")) {
            answer.put("IdentityId", "us-west-2:" + UUID.randomUUID());
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            JSONObject credentials = new JSONObject();
            credentials.put("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
            credentials.put("SecretKey", UUID.randomUUID().toString());
            credentials.put("SessionToken", UUID.randomUUID().toString());
            credentials.put("Expiration", System.currentTimeMillis() / 1000 + 3600);
            answer.put("IdentityId", request.getString("IdentityId"));
            answer.put("Credentials", credentials);
        } else {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/x-amz-json-1.1",
                    "{\"__type\":\"UnknownOperationException\"}");
        }
        return newFixedLengthResponse(Response.Status.OK, "application/x-amz-json-1.1", answer.toString());
    }

    private Response getObject(String uri) throws IOException {
        File root = folder.getCanonicalFile();
        File object = new File(root, uri).getCanonicalFile();
        if (!object.isFile() || !object.getPath().startsWith(root.getPath() + File.separator)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/xml",
                    "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
        }
        return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                new FileInputStream(object), object.length());
    }
}
