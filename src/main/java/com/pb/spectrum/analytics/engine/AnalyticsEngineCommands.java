/*
 * Registers four Spring Shell commands that check, start or stop the analytics engine on the
 * server. Each sends a GET to a path under /managers/MLMConfiguration and returns the server's
 * plain-text reply as the command output. Each command takes its connection from the injected
 * CliContext when it runs, so setContext must have run first. Failures never propagate: each one
 * is logged twice, with the stack trace at debug level through SLF4J and a one-line summary at
 * severe level through java.util.logging, and the command then returns null.
 */
package com.pb.spectrum.analytics.engine;

import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.RESTConnection;

import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.stereotype.Component;

@Component
public class AnalyticsEngineCommands implements CommandMarker {
    /**
     * SLF4J logger that receives the full exception at debug level, while errLogger below receives
     * only a one-line message at severe level.
     */
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(AnalyticsEngineCommands.class);
    private final Logger errLogger = Logger.getLogger(this.getClass().getName());
    /**
     * Shared prefix of every request path, for example
     * /managers/MLMConfiguration/analyticsengine/isStarted.
     */
    private static final String ML_ENGINE_SRV_URL = "/managers/MLMConfiguration";
    /**
     * Set by Spring through setContext; if it were still null, each command would fail inside its
     * try block and return null.
     */
    private CliContext context;

    @Autowired
    public void setContext(CliContext context) {
        this.context = context;
    }


    @CliCommand(value = "machinelearning isstarted analyticsengine", help = "is analytics engine already started")
    public String isAnalyticsEngineStarted() {
        try {
            // The connection is fetched on every call rather than kept in a field, so the command
            // uses whatever connection the context holds at that moment.
            RESTConnection connection = context.getConnection();
            String urlString = ML_ENGINE_SRV_URL + "/analyticsengine/isStarted";
            return connection.get(urlString, MediaType.TEXT_PLAIN_TYPE);
        } catch (CliRESTException e) {
            // CliRESTException must be caught before Throwable because Java rejects a catch of a
            // subtype after its supertype; only this branch can report the server's own message.
            logger.debug("Exception while checking Analytics Engine status", e);
            errLogger.severe("Exception while checking Analytics Engine status. " + e.getServerMessage());
            return null;
        } catch (Throwable e) {
            // Any other failure, including one from context.getConnection(), lands here and is
            // reported with its local message.
            logger.debug("Exception while checking Analytics Engine status", e);
            errLogger.severe("Exception while checking Analytics Engine status. " + e.getMessage());
            return null;
        }
    }

    @CliCommand(value = "machinelearning ishealthy analyticsengine", help = "is analytics engine healthy and responding")
    public String isAnalyticsEngineAvailable() {
        // Same flow as isAnalyticsEngineStarted, differing only in the isAvailable path and the
        // log text.
        try {
            RESTConnection connection = context.getConnection();
            String urlString = ML_ENGINE_SRV_URL + "/analyticsengine/isAvailable";
            return connection.get(urlString, MediaType.TEXT_PLAIN_TYPE);
        } catch (CliRESTException e) {
            logger.debug("Exception while checking Analytics health status", e);
            errLogger.severe("Exception while checking Analytics health status. " + e.getServerMessage());
            return null;
        } catch (Throwable e) {
            logger.debug("Exception while checking Analytics health status", e);
            errLogger.severe("Exception while checking Analytics health status. " + e.getMessage());
            return null;
        }
    }

    @CliCommand(value = "machinelearning stop analyticsengine", help = "stop analytics engine")
    public String stopAnalyticsEngine() {
        try {
            RESTConnection connection = context.getConnection();
            String urlString = ML_ENGINE_SRV_URL + "/analyticsengine/stop";
            return connection.get(urlString, MediaType.TEXT_PLAIN_TYPE);
        } catch (CliRESTException e) {
            logger.debug("Exception while stopping Analytics Engine.", e);
            errLogger.severe("Exception while stopping Analytics Engine. " + e.getServerMessage());
            return null;
        } catch (Throwable e) {
            logger.debug("Exception while stopping Analytics Engine.", e);
            errLogger.severe("Exception while stopping Analytics Engine. " + e.getMessage());
            return null;
        }
    }

    @CliCommand(value = "machinelearning start analyticsengine", help = "start analytics engine")
    public String startAnalyticsEngine() {
        try {
            RESTConnection connection = context.getConnection();
            String urlString = ML_ENGINE_SRV_URL + "/analyticsengine/start";
            return connection.get(urlString, MediaType.TEXT_PLAIN_TYPE);
        } catch (CliRESTException e) {
            logger.debug("Exception while starting Analytics Engine.", e);
            errLogger.severe("Exception while starting Analytics Engine. " + e.getServerMessage());
            return null;
        } catch (Throwable e) {
            logger.debug("Exception while starting Analytics Engine.", e);
            errLogger.severe("Exception while starting Analytics Engine. " + e.getMessage());
            return null;
        }
    }
}
