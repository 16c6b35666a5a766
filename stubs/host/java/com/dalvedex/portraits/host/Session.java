/*
 * Part of the start-up host (stubs/, not the app): the start command's session, run by Start under
 * Robolectric. It starts the app through AppHost, then does the web layer's part: it reads one
 * plugin call a line from standard input, "<pluginId> <methodName> <options as JSON>", hands it to
 * Capacitor once the call before has its answer, as the web layer's await does, and prints each
 * script the app sends back to the web view, until input ends and the last call has its answer.
 * Meanwhile the app keeps running.
 */
package com.dalvedex.portraits.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Session {
    private static final String END = "";
    private static final long ANSWER_WAIT_MILLIS = 60_000;

    @Test
    public void run() throws Exception {
        AppHost host = AppHost.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("ready");

        String waiting = null;
        long sentAt = 0;
        boolean inputEnded = false;
        while (!inputEnded || waiting != null) {
            String line = waiting == null ? lines.poll() : null;
            if (line == END) {
                inputEnded = true;
            } else if (line != null && !line.isBlank()) {
                String[] parts = line.trim().split("\\s+", 3);
                try {
                    JSONObject options = new JSONObject(parts.length > 2 ? parts[2] : "{}");
                    if (parts.length < 2) {
                        throw new JSONException("no method name");
                    }
                    waiting = host.post(parts[0], parts[1], options);
                    sentAt = System.currentTimeMillis();
                } catch (JSONException e) {
                    System.out.println("usage: <pluginId> <methodName> <options as JSON> (" + e.getMessage() + ")");
                }
            }
            for (String script : host.run(10)) {
                System.out.println(script);
                JSONObject answer = AppHost.answerOf(script);
                if (answer != null && answer.optString("callbackId").equals(waiting)) {
                    waiting = null;
                }
            }
            if (host.crash != null) {
                throw new IllegalStateException("The app crashed", host.crash);
            }
            if (waiting != null && System.currentTimeMillis() > sentAt + ANSWER_WAIT_MILLIS) {
                System.out.println("no answer to call " + waiting);
                waiting = null;
            }
        }
    }
}
