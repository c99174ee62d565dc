/*
 * Stand-in for the positioning server, which locates a phone from the chirps its fixed receivers
 * hear and commands those machines; it can't be had here. This one answers the JSON-RPC 2.0
 * procedures the library calls, over HTTP on 127.0.0.1, from the files given at its start: a
 * track (one position a line: x y z sigma, and an optional muted flag 0/1) that getContext walks
 * through, the receivers (one a line: id x y z) and, optionally, the installation as JSON.
 *
 * Start: PositioningServer <port> <track file> <receivers file> [installation file] [--password P]
 *        [--single-chirp]   (the phone chirps only when getSingleChirp tells it to)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PositioningServer {
    /** Seconds between two context polls, and between two chirps. */
    static final double POLL_INTERVAL = 0.3;

    private final List<double[]> track = new ArrayList<>();
    private final Map<String, double[]> receivers = new LinkedHashMap<>();
    private final JSONObject installation;
    private final String password;

    /** Slot id of each cookie handed out and not logged out. */
    private final Map<String, Integer> slots = new LinkedHashMap<>();
    /** Latest belief served to each slot. */
    private final Map<Integer, JSONObject> beliefs = new LinkedHashMap<>();
    /** The latest "bt" value of each address, for each slot. */
    private final Map<Integer, JSONObject> bluetooth = new LinkedHashMap<>();
    private boolean singleChirp = false;
    private int nextSlot = 1;
    private int contextCalls = 0;
    private HttpServer server;

    public PositioningServer(List<String> trackLines, List<String> receiverLines, JSONObject installation, String password) {
        for (String line : trackLines) {
            String[] f = fields(line);
            if (f.length >= 4) {
                double muted = f.length >= 5 ? Double.parseDouble(f[4]) : 0;
                track.add(new double[]{Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]), muted});
            }
        }
        for (String line : receiverLines) {
            String[] f = fields(line);
            if (f.length >= 4) {
                receivers.put(f[0], new double[]{Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3])});
            }
        }
        if (track.isEmpty()) throw new IllegalArgumentException("the track has no position");
        this.installation = installation;
        this.password = password;
    }

    private static String[] fields(String line) {
        String trimmed = line.replaceAll("#.*", "").trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("[\\s,]+");
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public PositioningServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /**
     * In single-chirp mode the chirp interval is 0, so the phone asks getSingleChirp before each
     * chirp; the pulse then carries no gold code.
     */
    public PositioningServer setSingleChirp(boolean singleChirp) {
        this.singleChirp = singleChirp;
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            reply.put("jsonrpc", "2.0");
            reply.put("id", request.opt("id"));
            JSONObject params = request.optJSONObject("params");
            try {
                reply.put("result", call(request.getString("method"), params != null ? params : new JSONObject()));
            } catch (IllegalArgumentException e) {
                reply.put("error", new JSONObject().put("code", -32000).put("message", e.getMessage()));
            }
        } catch (JSONException e) {
            reply = new JSONObject();
            try {
                reply.put("jsonrpc", "2.0").put("id", JSONObject.NULL)
                        .put("error", new JSONObject().put("code", -32700).put("message", e.getMessage()));
            } catch (JSONException ignored) {
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    protected synchronized JSONObject call(String method, JSONObject params) throws JSONException {
        Integer slot = slots.get(params.optString("cookie", ""));
        switch (method) {
            case "login":
                return login(params);
            case "ping":
                return slot == null ? status(2) : status(0).put("slotID", slot);
            case "getParams":
                return status(slot == null ? 2 : 0).put("pollInterval", POLL_INTERVAL).put("chirpParams", chirpParams());
            case "getContext":
                return slot == null ? status(2) : context(slot);
            case "getReceivers":
                return status(slot == null ? 2 : 0).put("receiverPositions", receiverPositions());
            case "getAllContexts":
                return allContexts();
            case "extension":
                return extension(slot, params.optJSONObject("extension"));
            case "logout":
                if (slot == null) return status(2);
                slots.remove(params.getString("cookie"));
                return status(0);
            case "getSingleChirp":
                // One chirp now; the library asks again once it has played.
                return status(slot == null ? 2 : 0).put("interval", POLL_INTERVAL).put("count", 1);
            default:
                throw new IllegalArgumentException("Method not found: " + method);
        }
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private JSONObject login(JSONObject params) throws JSONException {
        if (!password.equals(params.optString("password", ""))) {
            throw new IllegalArgumentException("Wrong password");
        }
        String cookie = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
        int slot = nextSlot++;
        slots.put(cookie, slot);
        return status(0).put("cookie", cookie).put("pollInterval", POLL_INTERVAL).put("timeout", 30)
                .put("slotID", slot).put("chirpParams", chirpParams());
    }

    private JSONObject chirpParams() throws JSONException {
        JSONObject modulation = new JSONObject().put("frequency", 19000).put("phasesPerBit", 16)
                .put("phasesIntermediate", 8).put("offset", 0.01).put("bitSequence", "0100011111101000000001101111011");
        return new JSONObject().put("length", 0.05).put("frequencyBegin", 18000).put("frequencyEnd", 22000)
                .put("interval", singleChirp ? 0 : POLL_INTERVAL).put("modulation", singleChirp ? 0 : 1)
                .put("modulationParams", modulation);
    }

    /** The next position of the track (it starts over at its end), with a time that only grows. */
    private JSONObject context(int slot) throws JSONException {
        int call = contextCalls++;
        double[] p = track.get(call % track.size());
        double[] previous = track.get((call + track.size() - 1) % track.size());
        double time = 1000 + call * POLL_INTERVAL;
        JSONObject received = new JSONObject();
        for (String id : receivers.keySet()) received.put(id, 1);
        JSONObject belief = new JSONObject()
                .put("position", new JSONObject().put("x", p[0]).put("y", p[1]).put("z", p[2])
                        .put("t", time).put("sigma", p[3]).put("latestTime", time))
                .put("velocity", new JSONObject().put("x", call == 0 ? 0 : (p[0] - previous[0]) / POLL_INTERVAL)
                        .put("y", call == 0 ? 0 : (p[1] - previous[1]) / POLL_INTERVAL)
                        .put("z", call == 0 ? 0 : (p[2] - previous[2]) / POLL_INTERVAL))
                .put("beliefTime", time).put("muted", (int) p[4]).put("lastHeardTime", time).put("received", received);
        beliefs.put(slot, belief);
        return status(0).put("belief", belief);
    }

    private JSONObject receiverPositions() throws JSONException {
        JSONObject positions = new JSONObject();
        for (Map.Entry<String, double[]> r : receivers.entrySet()) {
            positions.put(r.getKey(), new JSONObject().put("x", r.getValue()[0]).put("y", r.getValue()[1]).put("z", r.getValue()[2]));
        }
        return positions;
    }

    private JSONObject allContexts() throws JSONException {
        JSONObject positions = new JSONObject();
        for (Map.Entry<Integer, JSONObject> b : beliefs.entrySet()) {
            positions.put(String.valueOf(b.getKey()), b.getValue());
        }
        return new JSONObject().put("positions", positions);
    }

    /** The server dispatches on the key inside params.extension. */
    private JSONObject extension(Integer slot, JSONObject extension) throws JSONException {
        if (slot == null || extension == null) return status(2);
        if (extension.has("bt")) {
            JSONObject values = extension.getJSONObject("bt");
            if (!bluetooth.containsKey(slot)) bluetooth.put(slot, new JSONObject());
            for (java.util.Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String address = keys.next();
                bluetooth.get(slot).put(address, values.get(address));
            }
            System.out.println("bt from slot " + slot + ": " + values);
            return status(0);
        }
        if (extension.has("installation") && installation != null) {
            return status(0).put("installation", installation);
        }
        return status(1);
    }

    /** The latest "bt" value of each address a slot reported, or null. */
    public synchronized JSONObject getBluetooth(int slot) {
        return bluetooth.get(slot);
    }

    public static void main(String[] args) throws Exception {
        List<String> positional = new ArrayList<>();
        String password = "";
        boolean singleChirp = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--password") && i + 1 < args.length) password = args[++i];
            else if (args[i].equals("--single-chirp")) singleChirp = true;
            else positional.add(args[i]);
        }
        if (positional.size() < 3) {
            System.err.println("usage: PositioningServer <port> <track file> <receivers file> [installation file] [--password P] [--single-chirp]");
            System.exit(2);
        }
        JSONObject installation = positional.size() > 3
                ? new JSONObject(new String(Files.readAllBytes(Paths.get(positional.get(3))), StandardCharsets.UTF_8)) : null;
        PositioningServer server = new PositioningServer(Files.readAllLines(Paths.get(positional.get(1))),
                Files.readAllLines(Paths.get(positional.get(2))), installation, password).setSingleChirp(singleChirp)
                .start(Integer.parseInt(positional.get(0)));
        System.out.println("Positioning stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
    }
}
