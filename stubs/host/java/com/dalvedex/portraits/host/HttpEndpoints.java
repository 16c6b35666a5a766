/*
 * Part of the start-up host (stubs/, not the app): with the regions override file that AwsStandIn
 * writes, the AWS SDK's clients for cognito-identity and s3 reach AwsStandIn on this machine. The
 * SDK always speaks HTTPS to a region endpoint; this handler, listed in the SDK's
 * request.handler2s resources, turns the scheme of requests to this machine to plain HTTP.
 */
package com.dalvedex.portraits.host;

import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.handlers.RequestHandler2;

import java.net.URI;

public class HttpEndpoints extends RequestHandler2 {
    @Override
    public void beforeRequest(Request<?> request) {
        URI endpoint = request.getEndpoint();
        if ("127.0.0.1".equals(endpoint.getHost())) {
            request.setEndpoint(URI.create("http://" + endpoint.getRawAuthority()));
        }
    }

    @Override
    public void afterResponse(Request<?> request, Response<?> response) {
    }

    @Override
    public void afterError(Request<?> request, Response<?> response, Exception e) {
    }
}
