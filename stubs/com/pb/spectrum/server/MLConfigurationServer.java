// Stand-in for the server's machine-learning configuration services, which can't be had here:
// a plain HTTP server that keeps the engine, models and binnings in memory.
package com.pb.spectrum.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Answers the calls of the analytics engine, model and binning commands from its state in
 * memory: whether the engine is started, and each model and binning with whether it is exposed.
 * Started as {@code MLConfigurationServer PORT model:NAME binning:NAME ...}.
 */
public class MLConfigurationServer implements HttpHandler {
    private static final String ENGINE_URL = "/managers/MLMConfiguration/analyticsengine/";
    private static final String ML_SERVICE_URL = "/managers/MachineLearningConfiguration";
    private static final Pattern ITEM_URL = Pattern.compile(ML_SERVICE_URL + "/(model|binning)/([^/]+)(/publish|/unpublish)?");
    /** "model" and "binning", each mapping a name to whether it is exposed. */
    private final Map<String, Map<String, Boolean>> items = new HashMap<String, Map<String, Boolean>>();
    private final HttpServer server;
    private boolean engineStarted;

    public MLConfigurationServer(int port, String... seeds) throws IOException {
        items.put("model", new TreeMap<String, Boolean>());
        items.put("binning", new TreeMap<String, Boolean>());
        for (String seed : seeds) {
            String[] kindAndName = seed.split(":", 2);
            items.get(kindAndName[0]).put(kindAndName[1], false);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MLConfigurationServer server = new MLConfigurationServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Listening on http://localhost:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        boolean isGet = exchange.getRequestMethod().equals("GET");
        boolean isDelete = exchange.getRequestMethod().equals("DELETE");
        Matcher item = ITEM_URL.matcher(path);
        if (isGet && path.matches(ENGINE_URL + "(start|stop)")) {
            engineStarted = path.endsWith("start");
            reply(exchange, 200, "Analytics engine " + (engineStarted ? "started" : "stopped"));
        } else if (isGet && path.matches(ENGINE_URL + "(isStarted|isAvailable)")) {
            reply(exchange, 200, String.valueOf(engineStarted));
        } else if (isGet && path.equals(ML_SERVICE_URL + "/binnings")) {
            reply(exchange, 200, new JSONArray(items.get("binning").keySet()).toString());
        } else if (!item.matches()) {
            reply(exchange, 404, "No such call: " + path);
        } else {
            Map<String, Boolean> kind = items.get(item.group(1));
            // The name is one encoded path segment; a literal '+' in it is not a space.
            String name = URLDecoder.decode(item.group(2).replace("+", "%2B"), "UTF-8");
            String action = item.group(3);
            if (!kind.containsKey(name)) {
                reply(exchange, 404, item.group(1) + " " + name + " does not exist");
            } else if (action == null ? !(isDelete && item.group(1).equals("binning")) : !isGet) {
                reply(exchange, 404, "No such call: " + path);
            } else if (action != null && action.equals("/unpublish")) {
                kind.put(name, false);
                reply(exchange, 200, name + " unexposed");
            } else if (kind.get(name)) {
                reply(exchange, 403, item.group(1) + " " + name + " is exposed");
            } else if (action == null) {
                kind.remove(name);
                reply(exchange, 200, name + " deleted");
            } else {
                kind.put(name, true);
                reply(exchange, 200, name + " exposed");
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
