/*
 * Runs the RPC classes synchronously with run() against a PositioningServer from StandIn and
 * checks which listener gets each reply. Further tests check the result classes' parsing,
 * printing, ordering and equality without a server. Recorder implements all three callback
 * interfaces and appends each call to one list, so a test can check both what arrived and in what
 * order. A fresh server starts before each test and stops after it.
 */
package de.syralio.assist.io.net.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.syralio.assist.Configuration;
import de.syralio.assist.StandIn;
import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Login;
import de.syralio.assist.data.Ping;
import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.io.ResultListener;
import de.syralio.assist.io.callbacks.DeviceDataListener;
import de.syralio.assist.io.callbacks.IntListener;
import de.syralio.assist.io.callbacks.PingListener;
import de.syralio.assist.io.net.rpc.result.BeliefImpl;
import de.syralio.assist.io.net.rpc.result.ChirpParamImpl;
import de.syralio.assist.io.net.rpc.result.DeviceContextImpl;
import de.syralio.assist.io.net.rpc.result.InstallationImpl;
import de.syralio.assist.io.net.rpc.result.PositionImpl;
import de.syralio.assist.io.net.rpc.result.ReceiverImpl;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;
import org.jsonrpc.client.JsonRpcException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PositioningServer;

@RunWith(RobolectricTestRunner.class)
public class RpcTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PositioningServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * onStatus stores a string, so a status can be told apart from a value passed to onValue,
     * which is stored as an Integer.
     */
    private static class Recorder implements PingListener, IntListener, DeviceDataListener {
        final List<Object> events = new ArrayList<>();
        public void onPing(Ping ping) { events.add(ping); }
        public void onError(Exception error) { events.add(error); }
        public void onValue(int value) { events.add(value); }
        public void onJson(JSONObject json) { events.add(json); }
        public void onDeviceContext(DeviceContext deviceContext) { events.add(deviceContext); }
        public void onStatus(int status) { events.add("status " + status); }
    }

    @Test
    public void loginPingAndContextsAgainstTheStandIn() {
        Configuration config = new Configuration(StandIn.address(server));

        Recorder unknown = new Recorder();
        // The empty cookie is unknown before any login; the first event must equal the Integer 2,
        // so it came through onValue, since onStatus would have stored "status 2".
        new PingRpc(config, 1, "", context).setStatusListener(unknown).run();
        assertEquals(2, unknown.events.get(0));

        final Login[] login = new Login[1];
        new LoginRpc(config, 1, l -> login[0] = l, context).setStatusListener(new Recorder()).run();
        assertNotNull(login[0]);
        // The login's cookie goes into the configuration as well as into the later calls.
        config.setCookie(login[0].getCookie());

        Recorder known = new Recorder();
        // With a known cookie the ping listener gets a Ping whose slot id matches the login's.
        new PingRpc(config, 1, login[0].getCookie(), context).setPingListener(known).run();
        assertEquals(login[0].getSlotId(), ((Ping) known.events.get(0)).getSlotId());

        final List<DeviceContext> contexts = new ArrayList<>();
        ContextRpc contextRpc = new ContextRpc(config, login[0].getSlotId(), new ResultListener<DeviceContext>() {
            public void onResult(DeviceContext result) { contexts.add(result); }
            public void onError(JsonRpcException error) { }
        }, context);
        // The cookie is set on the ContextRpc itself before it runs.
        contextRpc.setCookie(login[0].getCookie());
        // Each run makes one request; three runs must give the first three track positions, x = 1,
        // 2, 3, in order.
        for (int i = 0; i < 3; i++) contextRpc.run();
        assertEquals(3, contexts.size());
        assertEquals(1.0, contexts.get(0).getBelief().getPosition().getX(), 1e-9);
        assertEquals(2.0, contexts.get(1).getBelief().getPosition().getX(), 1e-9);
        assertEquals(3.0, contexts.get(2).getBelief().getPosition().getX(), 1e-9);
    }

    @Test
    public void repliesReachTheListenersThatAreSet() {
        Configuration config = new Configuration(StandIn.address(server));
        final List<Login> logins = new ArrayList<>();
        // This listener is added after construction rather than passed to the constructor, and it
        // still gets the login.
        new LoginRpc(config, 1, context).addLoginListener(new ResultListener<Login>() {
            public void onResult(Login result) { logins.add(result); }
            public void onError(JsonRpcException error) { }
        }).run();
        assertEquals(1, logins.size());

        // An unknown cookie is answered with the bare status 2.
        Recorder ping = new Recorder();
        // The ping listener is called once, with null, for a bare status reply.
        new PingRpc(config, 1, "", context).setPingListener(ping).run();
        assertEquals(1, ping.events.size());
        assertNull(ping.events.get(0));
    }

    @Test
    public void resultsPrintWithoutTheirOptionalPartsAndKeepTheMapUrl() throws Exception {
        // Each object's toString must still work when most optional fields are missing.
        assertTrue(new BeliefImpl(new JSONObject("{\"position\":{\"x\":1,\"y\":2,\"z\":0}}")).toString().contains("belief"));
        assertTrue(new DeviceLogin(new JSONObject("{\"status\":0,\"cookie\":\"C\",\"pollInterval\":0.3,\"slotID\":1}"))
                .toString().contains("cookie C"));
        InstallationImpl installation = new InstallationImpl(new JSONObject("{\"installation\":{\"map\":{\"URL\":\"http://lab.local/Maps/Floor1.PNG\"}}}"));
        // The map URL is kept exactly as given, case included.
        assertEquals("http://lab.local/Maps/Floor1.PNG", installation.getMapParams().fileURL);
    }

    private static DeviceContextImpl context(double beliefTime) throws Exception {
        // Only beliefTime is set, which is all the context ordering below needs.
        return new DeviceContextImpl(new JSONObject("{\"status\":0,\"belief\":{\"beliefTime\":" + beliefTime + "}}"));
    }

    @Test
    public void positionsAndContextsSortConsistently() throws Exception {
        List<Position> positions = new ArrayList<>(Arrays.asList(new PositionImpl(3.2, 0, 0), new PositionImpl(2.6, 0, 0),
                new PositionImpl(2.0, 0, 0), new PositionImpl(0, 2.0, 0), new PositionImpl(0, 0, 2.0)));
        // The three entries of size 2.0 fill indices 0 to 2 in an order not checked here; only 2.6
        // and 3.2 have fixed places at the end.
        Collections.sort(positions);
        assertEquals(2.6, positions.get(3).getX(), 0);
        assertEquals(3.2, positions.get(4).getX(), 0);
        PositionImpl untimed = new PositionImpl(1, 0, 0);
        // (1, 0, 0) and (0, 1, 0) compare as equal, so the order is not by x alone.
        assertEquals(0, untimed.compareTo(new PositionImpl(0, 1, 0)));
        assertEquals(0, untimed.compareTo(untimed));

        DevicePosition fix = new DevicePosition(new JSONObject("{\"x\":1,\"y\":2,\"z\":0,\"t\":5,\"senderGUID\":1,\"velocityX\":0,\"velocityY\":0,\"velocityZ\":0}"));
        assertEquals(0, fix.compareTo(fix));

        List<DeviceContextImpl> contexts = new ArrayList<>(Arrays.asList(context(3), context(1), context(2)));
        // Contexts sort by beliefTime ascending, and two contexts with the same beliefTime compare
        // as equal.
        Collections.sort(contexts);
        assertEquals(1, contexts.get(0).getBelief().getBeliefTime(), 0);
        assertEquals(3, contexts.get(2).getBelief().getBeliefTime(), 0);
        assertEquals(0, contexts.get(1).compareTo(context(2)));
    }

    @Test
    public void equalReceiversAndChirpParamsAreRecognised() throws Exception {
        JSONObject position = new JSONObject("{\"x\":0,\"y\":0,\"z\":2.5}");
        ReceiverSet receivers = new ReceiverSet(2);
        receivers.add(new ReceiverImpl("R1", position));
        // contains must find a separate ReceiverImpl with the same name and position, and two sets
        // built the same way must be equal.
        assertTrue(receivers.contains(new ReceiverImpl("R1", position)));
        assertFalse(new ReceiverImpl("R1", position).equals(null));
        ReceiverSet same = new ReceiverSet(2);
        same.add(new ReceiverImpl("R1", position));
        assertEquals(receivers, same);

        String chirp = "{\"length\":0.05,\"frequencyBegin\":18000,\"frequencyEnd\":22000,\"interval\":0.3,\"modulation\":1}";
        // Two ChirpParamImpl objects parsed from the same JSON must be compatible.
        assertTrue(new ChirpParamImpl(new JSONObject(chirp)).isCompatibleWith(new ChirpParamImpl(new JSONObject(chirp))));
    }

    @Test
    public void refusedConnectionReachesTheListenerWithItsCause() throws Exception {
        int port;
        // The socket only finds a free port and closes at the end of the try, so a connection to
        // that port is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Recorder recorder = new Recorder();
        new PingRpc(new Configuration("http://127.0.0.1:" + port + "/"), 1, "C", context).setPingListener(recorder).run();

        assertEquals(1, recorder.events.size());
        JsonRpcException error = (JsonRpcException) recorder.events.get(0);
        // The ping listener gets exactly one JsonRpcException, whose cause is
        // HttpHostConnectException.
        assertTrue(error.getCause() instanceof HttpHostConnectException);
    }

    @Test
    public void addressWithoutHostFailsTheCallQuietly() {
        Recorder recorder = new Recorder();
        // With an address that has no host, no listener call is made at all.
        new PingRpc(new Configuration(), 1, "C", context).setPingListener(recorder).run();

        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void errorReplyReachesTheResultListener() throws Exception {
        // The login made here must fail on this server with a "Wrong password" error.
        PositioningServer locked = StandIn.start("secret");
        final List<JsonRpcException> errors = new ArrayList<>();
        final List<Login> logins = new ArrayList<>();
        // logins::add is the listener passed to the constructor; the ResultListener added next
        // collects errors, and only its onError may be called.
        LoginRpc loginRpc = new LoginRpc(new Configuration(StandIn.address(locked)), 1, logins::add, context);
        loginRpc.addLoginListener(new ResultListener<Login>() {
            public void onResult(Login result) { }
            public void onError(JsonRpcException error) { errors.add(error); }
        });
        loginRpc.run();
        // run is synchronous, so both lists are complete once it returns and the server can stop.
        locked.stop();

        assertTrue(logins.isEmpty());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getCause().getMessage().contains("Wrong password"));
    }
}
