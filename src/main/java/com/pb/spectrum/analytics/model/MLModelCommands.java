/*
 * Provides two Spring Shell commands that expose or un-expose a named machine learning model on
 * the server. Each sends a GET to /managers/MachineLearningConfiguration/model/<name>/publish or
 * /unpublish, after percent-encoding the name into one path segment. On success the command echoes
 * the model name in brackets. On failure it logs the error and returns null, reporting 403, 404
 * and other REST statuses with different messages.
 */
package com.pb.spectrum.analytics.model;

import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.RESTConnection;

import java.net.URLEncoder;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class MLModelCommands implements CommandMarker {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(MLModelCommands.class);
    private final Logger errLogger = Logger.getLogger(this.getClass().getName());
    private static final String ML_SERVICE_URL = "/managers/MachineLearningConfiguration";
    private CliContext context;

    @Autowired
    public void setContext(CliContext context) {
        this.context = context;
    }

    @CliCommand(value = "machinelearning expose model", help = "Expose machine learning model")
    public String exposeModel(@CliOption(key = {"m", "model"}, mandatory = true, help = "name of the model") final String model) {
        try {
            RESTConnection connection = context.getConnection();
            // URLEncoder applies form encoding, in which a space becomes '+', and a path segment
            // would not read '+' as a space.
            String encodedModelName = URLEncoder.encode(model, "UTF-8");
            // This replacement touches only encoded spaces, because a literal '+' in the name was
            // already encoded as %2B: "my model+v2" becomes "my+model%2Bv2" and then
            // "my%20model%2Bv2".
            encodedModelName = encodedModelName.replaceAll("\\+", "%20");
            String urlString = ML_SERVICE_URL + "/model/" + encodedModelName + "/publish";
            // The response body is ignored; reaching the next line only means that the GET did not
            // throw.
            connection.get(urlString);

            return "[" + model + "] exposed.";
        } catch (CliRESTException e) {
            // The status is compared with the JAX-RS Response.Status constants; 403 and 404 each
            // get their own message, and any other status falls through to the generic message
            // below.
            if(e.getStatus().equals(Response.Status.FORBIDDEN)){
                logger.debug("Model already exposed: " + model, e);
                errLogger.severe("Model already exposed [" + model + "]. " + e.getServerMessage());
                return null;
            }

            if(e.getStatus().equals(Response.Status.NOT_FOUND)){
                logger.debug("Model doesn't exist: " + model, e);
                errLogger.severe("Model doesn't exist [" + model + "]. " + e.getServerMessage());
                return null;
            }

            logger.debug("Exception while exposing model: " + model, e);
            errLogger.severe("Exception while exposing model [" + model + "]. " + e.getServerMessage());
            return null;
        }catch (Throwable e) {
            logger.debug("Exception while exposing model: " + model, e);
            errLogger.severe("Exception while exposing model [" + model + "]. " + e.getMessage());
            return null;
        }
    }

    @CliCommand(value = "machinelearning unexpose model", help = "Un-expose machine learning model")
    public String unexposeModel(@CliOption(key = {"m", "model"}, mandatory = true, help = "name of the model") final String model) {
        try {
            RESTConnection connection = context.getConnection();
            String encodedModelName = URLEncoder.encode(model, "UTF-8");
            encodedModelName = encodedModelName.replaceAll("\\+", "%20");
            String urlString = ML_SERVICE_URL + "/model/" + encodedModelName + "/unpublish";
            connection.get(urlString);

            return "[" + model + "] un-exposed.";
        } catch (CliRESTException e) {
            if(e.getStatus().equals(Response.Status.FORBIDDEN)){
                logger.debug("Model already exposed: " + model, e);
                errLogger.severe("Model already exposed [" + model + "]. " + e.getServerMessage());
                return null;
            }

            if(e.getStatus().equals(Response.Status.NOT_FOUND)){
                logger.debug("Model doesn't exist: " + model, e);
                errLogger.severe("Model doesn't exist [" + model + "]. " + e.getServerMessage());
                return null;
            }

            logger.debug("Exception while un-exposing model: " + model, e);
            errLogger.severe("Exception while un-exposing model [" + model + "]. " + e.getServerMessage());
            return null;
        } catch (Throwable e) {
            logger.debug("Exception while un-exposing model: " + model, e);
            errLogger.severe("Exception while un-exposing model [" + model + "]. " + e.getMessage());
            return null;
        }
    }
}
