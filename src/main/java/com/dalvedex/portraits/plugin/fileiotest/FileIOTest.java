/*
 * Benchmarks storage speed for each named S3 object: the object is downloaded into memory, written
 * to app-private storage n times, then read back n times. runTest takes files off the front of the
 * list one at a time and calls runSingleTest for each. runSingleTest downloads through
 * downloadfile, then hands the bytes to measureFileIO, which times the write pass before the read
 * pass. Every outcome is gathered in one shared TestResult that maps each file name to a
 * Measurement.
 */
package com.dalvedex.portraits.plugin.fileiotest;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class FileIOTest {

    private AmazonS3 s3;
    private String bucket;
    /**
     * runTest consumes this list from the front, so the caller's list ends up empty.
     */
    private List<String> files;
    /**
     * Sets how many times each write and each read repeats, and is also the divisor for both
     * averages.
     */
    private int n;
    /**
     * Shared by every recursive runTest call, and the same object is returned. It is keyed by the
     * full file name, so a repeated name overwrites the earlier measurement.
     */
    private TestResult result = new TestResult();

    public FileIOTest(AmazonS3 s3, String bucket, List<String> files, int n) {
        this.s3 = s3;
        this.bucket = bucket;
        this.files = files;
        this.n = n;
    }

    /**
     * Recurses once per remaining file and stops when the list is empty. Each level returns the
     * same result map.
     */
    public TestResult runTest() {
        Log.i("runTest", "Running File IO Test");
        if (files.size() <= 0) return result;
        String file = files.remove(0);
        Measurement m = runSingleTest(file);
        result.put(file, m);
        return runTest();
    }

    public Measurement runSingleTest(String filename) {
        Log.i("runSingleTest", String.format("Downloading %s for fileIO test", filename));
        byte[] bytes;
        try {
            bytes = downloadfile(filename);
        } catch (IOException | AmazonClientException e) {
            Log.e("runSingleTest", e.getMessage());
            // -1 in both fields marks a failed download, which a caller can tell apart from -2, a
            // disk failure.
            return new Measurement(-1, -1);
        }
        return measureFileIO(filename, bytes);
    }

    private byte[] downloadfile(String filename) throws IOException {
        byte[] bytes;
        // The whole object content is read into memory before try-with-resources closes the
        // S3Object.
        try (S3Object object = s3.getObject(bucket, filename)) {
            bytes = IOUtils.toByteArray(object.getObjectContent());
        }

        return bytes;
    }

    private Measurement measureFileIO(String filename, byte[] bytes) {
        // Only the last path segment names the local file, so "a/b/c.png" is stored as "c.png".
        String[] split = filename.split("/");
        String actualfilename = split[split.length - 1];
        File file = new File("/data/data/com.dalvedex.portraits/files", actualfilename);
        Log.i("measureFileIO", String.format("Measuring write performance for %s", filename));
        // The write pass must run first so that the read pass has a file to open.
        int writeMedian = writeToDisk(file, bytes);
        Log.i("measureFileIO", String.format("Measuring read performance for %s", filename));
        int readMedian = readFromDisk(file);
        return new Measurement(readMedian, writeMedian);
    }

    private int writeToDisk(File file, byte[] bytes) {
        int time = 0;
        for (int i = 0; i < n; i++) {
            try {
                long start = System.currentTimeMillis();
                // A new stream each iteration truncates the file and writes the full payload
                // again.
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    outputStream.write(bytes);
                }
                // Elapsed wall-clock milliseconds, including the time to open and close the file.
                time += (int) (System.currentTimeMillis() - start);
            } catch (IOException e) {
                Log.e("writeToDisk", e.getMessage());
                // The first failure drops any remaining repetitions and reports -2.
                return -2;
            }
        }
        // Integer mean in milliseconds: with n = 3 and times of 4, 5 and 7 ms, 16 / 3 gives 5.
        return time / n;
    }

    private int readFromDisk(File file) {
        int time = 0;
        for (int i = 0; i < n; i++) {
            try {
                long start = System.currentTimeMillis();
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    // The bytes are discarded, because only the time the read takes matters.
                    IOUtils.toByteArray(inputStream);
                }
                time += (int) (System.currentTimeMillis() - start);
            } catch (IOException e) {
                Log.e("readFromDisk", e.getMessage());
                return -2;
            }

        }
        return time / n;
    }

    /**
     * Holds the mean read and write times in milliseconds, or -1 or -2 for failures.
     */
    public class Measurement {
        public int read;
        public int write;

        public Measurement(int read, int write) {
            this.read = read;
            this.write = write;
        }
    }

    public class TestResult extends HashMap<String, Measurement> {
    }
}
