/*
 * Holds the AWS credentials provider for the whole process. Each call to initialize builds a new
 * instance and replaces the previous one, and instance() throws the checked
 * AWSConfigInitializationException until initialize has run at least once, so callers must handle
 * that case.
 */
package com.dalvedex.portraits.plugin;

import com.amazonaws.auth.AWSCredentialsProvider;

public class AWSConfig {
    private AWSCredentialsProvider credentialsProvider;
    private static AWSConfig singleton; 

    private AWSConfig(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public static void initialize(AWSCredentialsProvider credentialsProvider) {
        singleton = new AWSConfig(credentialsProvider);
    }

    public static AWSConfig instance() throws AWSConfigInitializationException {
        if (singleton == null) {
            throw new AWSConfigInitializationException();
        }

        return singleton;
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public static class AWSConfigInitializationException extends Exception {
        public AWSConfigInitializationException() {
            super("AWSConfig has not been initialized.");
        }
    }
}
