// Stand-in for the host CLI's API, which no registry serves: the shell's context bean.
package com.pb.spectrum.api.cli;

import org.springframework.stereotype.Component;

/**
 * Hands the commands a connection to the server named by the system property cli.server.url,
 * read again on every call.
 */
@Component
public class CliContext {
    public RESTConnection getConnection() {
        return new RESTConnection(System.getProperty("cli.server.url", "http://localhost:8080"));
    }
}
