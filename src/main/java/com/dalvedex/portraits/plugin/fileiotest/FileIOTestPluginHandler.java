/*
 * Capacitor plugin entry point for the file IO benchmark. handle checks the call's bucket, files
 * and n arguments, builds an S3 client from the shared AWS credentials, runs FileIOTest on the
 * calling thread, and resolves with each file's timings. A missing bucket, an empty or unreadable
 * file list, or a credentials setup error rejects the call before any download starts.
 */
package com.dalvedex.portraits.plugin.fileiotest;

import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.dalvedex.portraits.plugin.AWSConfig;
import com.dalvedex.portraits.plugin.PluginHandler;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class FileIOTestPluginHandler implements PluginHandler {
    @Override
    public void handle(PluginCall call) {
        String bucket = call.getString("bucket");
        if (bucket == null || bucket.isEmpty()) {
            call.reject("No S3 bucket specified");
            return;
        }
        List<String> filenames = null;
        try {
            // A JSONException is only logged here. filenames stays null, so the check below
            // rejects the call.
            filenames = call.getArray("files").toList();
        } catch (JSONException e) {
            Log.e("handle", e.getMessage());
        }
        if (filenames == null || filenames.isEmpty()) {
            call.reject("No files specified for IO testing");
            return;
        }
        // Passed through as the repetition count for both the write and read passes.
        int n = call.getInt("n");

        AmazonS3Client s3;
        try {
            AWSCredentialsProvider credentialsProvider = AWSConfig.instance().getCredentialsProvider();
            // The region is fixed in code rather than read from the call.
            s3 = new AmazonS3Client(credentialsProvider.getCredentials(), Region.getRegion(Regions.US_WEST_2));
        } catch (AWSConfig.AWSConfigInitializationException e) {
            call.reject("Could not instantiate an S3 client");
            return;
        }

        FileIOTest test = new FileIOTest(s3, bucket, filenames, n);
        FileIOTest.TestResult result = test.runTest();
        resolveWithTestResult(call, result);
    }

    private void resolveWithTestResult(PluginCall call, FileIOTest.TestResult result) {
        // The resolved object maps each file name to {read, write} in milliseconds, with -1 or -2
        // carried over for failures.
        JSObject payload = new JSObject();
        for (Map.Entry<String, FileIOTest.Measurement> entry : result.entrySet()) {
            JSObject filePayload = new JSObject();
            filePayload.put("read", entry.getValue().read);
            filePayload.put("write", entry.getValue().write);
            payload.put(entry.getKey(), filePayload);
        }
        call.resolve(payload);
    }
}
