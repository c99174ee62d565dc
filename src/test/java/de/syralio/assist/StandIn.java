/*
 * Builds PositioningServer instances from the track, receivers and installation files under
 * SAMPLE, and gives each one's base URL.
 */
package de.syralio.assist;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

import standin.PositioningServer;

/**
 * Starts the stand-in positioning server with the sample files on a free port.
 */
public class StandIn {
    /**
     * A relative path, so it resolves against the working directory of the test run.
     */
    public static final String SAMPLE = "stubs/server/sample/";

    public static PositioningServer start() throws Exception {
        return start("");
    }

    /**
     * The installation file is read as UTF-8 JSON; the port passed to start is 0, and address
     * reads the actual port back with getPort.
     */
    public static PositioningServer start(String password) throws Exception {
        return new PositioningServer(Files.readAllLines(Paths.get(SAMPLE + "track.txt")),
                Files.readAllLines(Paths.get(SAMPLE + "receivers.txt")),
                new JSONObject(new String(Files.readAllBytes(Paths.get(SAMPLE + "installation.json")), "UTF-8")), password)
                .start(0);
    }

    /**
     * Tests compare this exact string, trailing slash included, with what the app reports and
     * saves.
     */
    public static String address(PositioningServer server) {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }
}
