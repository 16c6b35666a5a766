/*
 * Part of the start-up host (stubs/, not the app): the start command's entry point. Runs Session,
 * which starts MainActivity under Robolectric, the app's host here, and exits when it ends.
 */
package com.dalvedex.portraits.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
