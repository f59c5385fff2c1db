// Stand-in for the host CLI's API, which no registry serves: a REST call's error reply.
package com.pb.spectrum.api.cli;

import javax.ws.rs.core.Response;

/**
 * Thrown by {@link RESTConnection} when the server answers outside 2xx.
 */
public class CliRESTException extends Exception {
    private final Response.Status status;
    private final String serverMessage;

    public CliRESTException(int status, String serverMessage) {
        super("HTTP " + status + ": " + serverMessage);
        this.status = Response.Status.fromStatusCode(status);
        this.serverMessage = serverMessage;
    }

    public Response.Status getStatus() {
        return status;
    }

    public String getServerMessage() {
        return serverMessage;
    }
}
