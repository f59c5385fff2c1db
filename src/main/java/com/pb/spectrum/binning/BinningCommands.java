/*
 * Offers four Spring Shell commands over binnings kept by the server under
 * /managers/MachineLearningConfiguration. One lists the names as a sorted ASCII table, one deletes
 * a binning with an HTTP DELETE, and two expose or un-expose a binning with a GET to its publish
 * or unpublish path. Commands that take a name accept it positionally or under n or binningname,
 * and percent-encode it into one path segment before building the URL. Each returns a short text
 * result on success; every failure is logged at debug and severe level, and the command returns
 * null.
 */
package com.pb.spectrum.binning;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.RESTConnection;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class BinningCommands implements CommandMarker {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(BinningCommands.class);
    private final Logger errLogger = Logger.getLogger(this.getClass().getName());
    /**
     * Same prefix value as the model commands use; paths are /binnings for the list and
     * /binning/<encoded name> for a single item.
     */
    private static final String BINNING_SERVICE_URL = "/managers/MachineLearningConfiguration";
    private CliContext context;

    @Autowired
    public void setContext(CliContext context) {
        this.context = context;
    }

    @CliCommand(value = "binning list", help = "List all binnings")
    public String listBinnings() {
        try {
            RESTConnection connection = context.getConnection();
            // The list endpoint is asked for JSON, and its reply is read as a flat array of names,
            // e.g. ["age", "Zip"].
            String binningJSONStr = connection.get(BINNING_SERVICE_URL + "/binnings", MediaType.APPLICATION_JSON_TYPE);

            JSONArray jsonArray = new JSONArray(binningJSONStr);

            // An empty array returns a plain message before any table is built.
            if(jsonArray.length() == 0)
                return "No results";

            List<String> binningNames = new ArrayList<String>();

            for(int i = 0; i < jsonArray.length(); i++){
                // Each element is read by index; a reply that is not a JSON array has already
                // failed in the constructor above and is handled by the catch below.
                binningNames.add(jsonArray.getString(i));
            }

            // Natural String order is case-sensitive, so upper-case names sort first: ["age",
            // "Zip"] becomes ["Zip", "age"].
            Collections.sort(binningNames);

            ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
            // The label passed to generateTable below matches the header registered here.
            tableGenerator.addHeader("Binning Name","name");

            return tableGenerator.generateTable("Binning Name", binningNames);
        }
        catch (Throwable e) {
            logger.debug("Unable to list binnings", e);
            errLogger.severe("Unable to list binnings. " + e.getMessage());
            return null;
        }
    }

    @CliCommand(value = "binning delete", help = "Delete binning")
    public String deleteBinning(@CliOption(key = {"", "n", "binningname"}, mandatory = true, help = "Binning Name") final String binningName) {
        try {
            RESTConnection connection = context.getConnection();
            // Encoded as in exposeBinning, so "age bins" is sent as "age%20bins".
            String encodedBinningName = URLEncoder.encode(binningName, "UTF-8").replaceAll("\\+", "%20");
            // The DELETE reply is discarded; success is assumed once the call returns without
            // throwing.
            connection.delete(BINNING_SERVICE_URL + "/binning/" + encodedBinningName);

            return "Binning [" + binningName + "] deleted.";
        } catch (CliRESTException e) {
            // For 403 and 404 the logged text is fixed and leaves out the server's message; only
            // other statuses append getServerMessage.
            if(e.getStatus().equals(Response.Status.FORBIDDEN)){
                logger.debug("Published binning cannot be deleted: " + binningName, e);
                errLogger.severe("Published binning cannot be deleted [" + binningName + "]");
                return null;
            }

            if(e.getStatus().equals(Response.Status.NOT_FOUND)){
                logger.debug("Unable to delete binning: " + binningName, e);
                errLogger.severe("Unable to delete binning: Binning [" + binningName + "] does not exist.");
                return null;
            }
            logger.debug("Unable to delete binning: " + binningName, e);
            errLogger.severe("Unable to delete binning [" + binningName + "]: " + e.getServerMessage());
            return null;
        }catch (Throwable e) {
            logger.debug("Unable to delete the binning", e);
            errLogger.severe("Unable to delete the binning" + e.getMessage());
            return null;
        }
    }

    @CliCommand(value = "binning expose", help = "Expose binning")
    public String exposeBinning(@CliOption(key = {"", "n", "binningname"}, mandatory = true, help = "Binning Name") final String binningName) {
        try {
            RESTConnection connection = context.getConnection();
            // Encoded the same way as in deleteBinning, so "a+b c" becomes "a%2Bb+c" and then
            // "a%2Bb%20c".
            String encodedBinningName = URLEncoder.encode(binningName, "UTF-8");
            encodedBinningName = encodedBinningName.replaceAll("\\+", "%20");
            String urlString = BINNING_SERVICE_URL + "/binning/" + encodedBinningName + "/publish";
            // Only the absence of an exception is used; the reply body is ignored.
            connection.get(urlString);

            return "[" + binningName + "] exposed.";
        } catch (CliRESTException e) {
            if(e.getStatus().equals(Response.Status.FORBIDDEN)){
                logger.debug("Binning already exposed: " + binningName, e);
                errLogger.severe("Binning already exposed [" + binningName + "]. " + e.getServerMessage());
                return null;
            }

            if(e.getStatus().equals(Response.Status.NOT_FOUND)){
                logger.debug("Binning doesn't exist: " + binningName, e);
                errLogger.severe("Binning doesn't exist [" + binningName + "]. " + e.getServerMessage());
                return null;
            }

            logger.debug("Exception while exposing binning: " + binningName, e);
            errLogger.severe("Exception while exposing binning [" + binningName + "]. " + e.getServerMessage());
            return null;
        }catch (Throwable e) {
            logger.debug("Exception while exposing binning: " + binningName, e);
            errLogger.severe("Exception while exposing binning [" + binningName + "]. " + e.getMessage());
            return null;
        }
    }

    @CliCommand(value = "binning unexpose", help = "Un-expose binning")
    public String unexposeBinning(@CliOption(key = {"", "n", "binningname"}, mandatory = true, help = "Binning Name") final String binningName) {
        try {
            RESTConnection connection = context.getConnection();
            String encodedBinningName = URLEncoder.encode(binningName, "UTF-8");
            encodedBinningName = encodedBinningName.replaceAll("\\+", "%20");
            String urlString = BINNING_SERVICE_URL + "/binning/" + encodedBinningName + "/unpublish";
            connection.get(urlString);

            return "[" + binningName + "] un-exposed.";
        } catch (CliRESTException e) {
            if(e.getStatus().equals(Response.Status.FORBIDDEN)){
                logger.debug("Binning already exposed: " + binningName, e);
                errLogger.severe("Binning already exposed [" + binningName + "]. " + e.getServerMessage());
                return null;
            }

            if(e.getStatus().equals(Response.Status.NOT_FOUND)){
                logger.debug("Binning doesn't exist: " + binningName, e);
                errLogger.severe("Binning doesn't exist [" + binningName + "]. " + e.getServerMessage());
                return null;
            }

            logger.debug("Exception while un-exposing binning: " + binningName, e);
            errLogger.severe("Exception while un-exposing binning [" + binningName + "]. " + e.getServerMessage());
            return null;
        } catch (Throwable e) {
            logger.debug("Exception while un-exposing binning: " + binningName, e);
            errLogger.severe("Exception while un-exposing binning [" + binningName + "]. " + e.getMessage());
            return null;
        }
    }
}
