// Stand-in for the host CLI's API, which no registry serves: HTTP calls to the server.
package com.pb.spectrum.api.cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.ws.rs.core.MediaType;

/**
 * Sends requests to the base URL plus a path and returns the reply body; a reply outside 2xx
 * throws {@link CliRESTException}, and an unreachable server throws an IOException.
 */
public class RESTConnection {
    private final String baseUrl;

    public RESTConnection(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String get(String path) throws IOException, CliRESTException {
        return send("GET", path, null);
    }

    public String get(String path, MediaType accept) throws IOException, CliRESTException {
        return send("GET", path, accept);
    }

    public String delete(String path) throws IOException, CliRESTException {
        return send("DELETE", path, null);
    }

    private String send(String method, String path, MediaType accept) throws IOException, CliRESTException {
        HttpURLConnection http = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        http.setRequestMethod(method);
        if (accept != null) {
            http.setRequestProperty("Accept", accept.getType() + "/" + accept.getSubtype());
        }
        int status = http.getResponseCode();
        InputStream in = status / 100 == 2 ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        String text = body.toString("UTF-8");
        if (status / 100 != 2) {
            throw new CliRESTException(status, text);
        }
        return text;
    }
}
