/*
 * Drives the shell's machine-learning and binning commands end to end against an in-memory HTTP
 * server stub, checking each command's returned text and the error messages it logs. One shell
 * serves the whole class. Each test starts its own server on a free port and points the property
 * cli.server.url at it, which the context stub reads again on every call. Log records under
 * com.pb.spectrum are captured into a shared list that startServer empties. Every test must call
 * startServer, because stopServer runs after each one.
 */
package com.pb.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.server.MLConfigurationServer;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.shell.Bootstrap;
import org.springframework.shell.core.JLineShellComponent;

/**
 * Runs the commands in the shell that Bootstrap builds from the plug-in descriptor, against the
 * stand-in server.
 */
public class CommandsTest {
    private static JLineShellComponent shell;
    /**
     * Held in a static field so the logger, and the handler added to it, stay reachable; by
     * default, records from child loggers under this name also reach this handler.
     */
    private static final Logger errors = Logger.getLogger("com.pb.spectrum");
    /**
     * Holds each captured record's message in arrival order; tests compare its toString, which
     * joins entries with ", " inside brackets.
     */
    private static final List<String> logged = new ArrayList<String>();
    private MLConfigurationServer server;

    @BeforeClass
    public static void startShell() {
        shell = new Bootstrap().getJLineShellComponent();
        errors.addHandler(new Handler() {
            public void publish(LogRecord record) {
                // getMessage gives the unformatted text, so any parameters in a record are not
                // filled in here.
                logged.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
    }

    @AfterClass
    public static void stopShell() {
        shell.stop();
    }

    private void startServer(String... seeds) throws Exception {
        // Port 0 lets the system pick a free port, and getPort reads the one actually bound. Seeds
        // are kind:name, such as model:churn, and each starts unexposed.
        server = new MLConfigurationServer(0, seeds);
        System.setProperty("cli.server.url", "http://localhost:" + server.getPort());
        // Clearing here means a test's assertions see only messages logged after its own server
        // started.
        logged.clear();
    }

    @After
    public void stopServer() {
        // The server is null if a test never called startServer, so every test must start one.
        server.stop();
    }

    private static Object run(String command) {
        // The tests expect null when a command fails, with its message landing in logged instead.
        return shell.executeCommand(command).getResult();
    }

    @Test
    public void isStartedAnswersTheEngineState() throws Exception {
        startServer();
        // A fresh server starts with the engine flag false, and the result is compared as a
        // string.
        assertEquals("false", run("machinelearning isstarted analyticsengine"));
    }

    @Test
    public void isHealthyAnswersTheEngineHealth() throws Exception {
        startServer();
        // The stub answers health from the same started flag, so without this start the answer
        // would be false.
        run("machinelearning start analyticsengine");
        assertEquals("true", run("machinelearning ishealthy analyticsengine"));
    }

    @Test
    public void startStartsTheEngine() throws Exception {
        startServer();
        assertEquals("Analytics engine started", run("machinelearning start analyticsengine"));
        assertEquals("true", run("machinelearning isstarted analyticsengine"));
    }

    @Test
    public void stopStopsTheEngine() throws Exception {
        startServer();
        run("machinelearning start analyticsengine");
        assertEquals("Analytics engine stopped", run("machinelearning stop analyticsengine"));
        assertEquals("false", run("machinelearning isstarted analyticsengine"));
    }

    @Test
    public void exposeModelExposesIt() throws Exception {
        startServer("model:churn");
        assertEquals("[churn] exposed.", run("machinelearning expose model --model churn"));
        // The second call meets the stub's 403 for an exposed model; the expected log line ends
        // with that reply body.
        assertNull(run("machinelearning expose model --model churn"));
        assertEquals("[Model already exposed [churn]. model churn is exposed]", logged.toString());
    }

    @Test
    public void unexposeModelUnexposesIt() throws Exception {
        startServer("model:churn");
        run("machinelearning expose model --model churn");
        assertEquals("[churn] un-exposed.", run("machinelearning unexpose model --model churn"));
        // Exposing again succeeds only because unexpose cleared the flag; otherwise the stub would
        // answer 403.
        assertEquals("[churn] exposed.", run("machinelearning expose model --model churn"));
    }

    @Test
    public void modelNameWithASpaceReachesTheServerAsOneName() throws Exception {
        startServer("model:my model");
        // The quotes keep the name as one shell argument, and the stub URL-decodes its path
        // segment back to "my model".
        assertEquals("[my model] exposed.", run("machinelearning expose model --model \"my model\""));
    }

    @Test
    public void unknownModelIsReportedAsMissing() throws Exception {
        startServer();
        assertNull(run("machinelearning expose model --model nope"));
        assertNull(run("machinelearning unexpose model --model nope"));
        // Both calls get the stub's 404 body, so two messages build up in call order.
        assertEquals("[Model doesn't exist [nope]. model nope does not exist, "
                + "Model doesn't exist [nope]. model nope does not exist]", logged.toString());
    }

    @Test
    public void listBinningsPrintsTheNamesSorted() throws Exception {
        startServer("binning:alpha", "binning:Zeta", "binning:age bins");
        // The stub keeps names in a TreeMap, so they arrive in String order, where "Z" sorts
        // before lower case. Width is the longest of the title and rows: "Binning Name" is 12
        // long, so each border holds 12 + 2 = 14 dashes.
        assertEquals("+--------------+\n| Binning Name |\n+--------------+\n"
                + "| Zeta         |\n| age bins     |\n| alpha        |\n+--------------+", run("binning list"));
    }

    @Test
    public void listBinningsWithNoneSaysNoResults() throws Exception {
        startServer("model:churn");
        assertEquals("No results", run("binning list"));
    }

    @Test
    public void listBinningsReportsAnUnreachableServer() throws Exception {
        startServer();
        // Stopping first means the call gets no HTTP reply at all; only the message prefix is
        // checked.
        server.stop();
        assertNull(run("binning list"));
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).startsWith("Unable to list binnings. "));
    }

    @Test
    public void deleteBinningRemovesIt() throws Exception {
        startServer("binning:age bins", "binning:in/out?", "binning:alpha");
        assertEquals("Binning [age bins] deleted.", run("binning delete \"age bins\""));
        // "/" and "?" must reach the stub percent-encoded. Left raw, "/" would split the name
        // across segments and "?" would start a query, so the stub's pattern would not match.
        assertEquals("Binning [in/out?] deleted.", run("binning delete \"in/out?\""));
        assertEquals("+--------------+\n| Binning Name |\n+--------------+\n| alpha        |\n+--------------+",
                run("binning list"));
    }

    @Test
    public void exposeBinningExposesIt() throws Exception {
        startServer("binning:age bins");
        assertEquals("[age bins] exposed.", run("binning expose \"age bins\""));
        assertNull(run("binning expose \"age bins\""));
        assertEquals("[Binning already exposed [age bins]. binning age bins is exposed]", logged.toString());
    }

    @Test
    public void unexposeBinningUnexposesIt() throws Exception {
        startServer("binning:age bins");
        run("binning expose \"age bins\"");
        assertEquals("[age bins] un-exposed.", run("binning unexpose \"age bins\""));
        assertEquals("[age bins] exposed.", run("binning expose \"age bins\""));
    }

    @Test
    public void exposedBinningIsNotDeletedUntilUnexposed() throws Exception {
        startServer("binning:bins");
        run("binning expose bins");
        // The stub refuses to delete an exposed binning with 403; unlike the expose case, the
        // expected message carries no server text.
        assertNull(run("binning delete bins"));
        assertEquals("[Published binning cannot be deleted [bins]]", logged.toString());
        run("binning unexpose bins");
        assertEquals("Binning [bins] deleted.", run("binning delete bins"));
    }

    @Test
    public void unknownBinningIsReportedAsMissing() throws Exception {
        startServer();
        assertNull(run("binning delete nope"));
        assertNull(run("binning expose nope"));
        assertNull(run("binning unexpose nope"));
        // Delete words a missing binning differently from expose and unexpose, which share one
        // wording.
        assertEquals("[Unable to delete binning: Binning [nope] does not exist., "
                + "Binning doesn't exist [nope]. binning nope does not exist, "
                + "Binning doesn't exist [nope]. binning nope does not exist]", logged.toString());
    }
}
