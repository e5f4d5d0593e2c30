/*
 * Each test starts a fresh pair of nodes with the same gid on loopback, and the server's handler
 * records what arrives. The client reaches the server only through openTunnel by gid and sub id,
 * then opens connections on the tunnel. Tests steer the handler through its flags and wait on its
 * queues with timeouts, because the node delivers data and closings apart from the test's own
 * calls.
 */
package com.dalrerel.core;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Two nodes in one JVM on loopback: the server serves through a recording handler, the client
 * opens tunnels and connections to it.
 */
class GXunNodeTest {
    /**
     * Both nodes share this gid, so only the sub id tells them apart when a tunnel is opened.
     */
    private static final int GID = 7770001;
    private static final int SERVER_SUB_ID = 1;
    private static final int CLIENT_SUB_ID = 2;

    /**
     * JUnit makes a new test instance for each method, so every test starts with empty queues and
     * both flags true.
     */
    private final RecordingHandler handler = new RecordingHandler();
    private int serverPort;
    private GXunNode server;
    private GXunNode client;

    private static class RecordingHandler extends GXunIOHandler {
        final BlockingQueue<byte[]> requests = new LinkedBlockingQueue<>();
        final BlockingQueue<GXunConnection> closed = new LinkedBlockingQueue<>();
        /**
         * Set by the test thread and read inside callbacks, so they are volatile to make a change
         * seen at once.
         */
        volatile boolean answer = true;
        volatile boolean accept = true;

        @Override
        protected void onDataArrive(GXunConnection connection, byte[] data) {
            requests.add(data);
            if (answer) {
                // The "re:" prefix lets a test tell the server's answer apart from its own request
                // bytes.
                connection.sendResponse(("re:" + new String(data)).getBytes(), false, 1000);
            }
        }

        @Override
        protected boolean onNewConnection(GXunConnection connection) {
            // Returning false refuses the connection, and the client then gets null from
            // openConnection.
            return accept;
        }

        @Override
        protected void onCloseConnection(GXunConnection connection) {
            closed.add(connection);
        }
    }

    /**
     * Port 0 lets the OS pick a free port, and the socket is closed at once so a node can bind it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The key path is never read in these tests; it only has to be non-null to pass build.
     */
    private static GXunNode node(int subId, int port) throws GXunException {
        return GXunNode.create(GXunNodeConfig.newBuilder().setGid(GID).setSubId(subId)
                .setPrivateKeyPath("unused").setListenIp("127.0.0.1").setListenPort(port).build());
    }

    @BeforeEach
    void startNodes() throws Exception {
        // Kept so that createOnPortInUseThrowsServerError can bind the same port a second time.
        serverPort = freePort();
        server = node(SERVER_SUB_ID, serverPort);
        server.setHandler(handler);
        client = node(CLIENT_SUB_ID, freePort());
    }

    @AfterEach
    void stopNodes() {
        client.destroy();
        server.destroy();
    }

    private GXunConnection connect() {
        GXunTunnel tunnel = client.openTunnel(GID, SERVER_SUB_ID, TransferMode.DIRECT);
        assertNotNull(tunnel);
        return tunnel.openConnection();
    }

    @Test
    void createOnPortInUseThrowsServerError() {
        // The server already listens on this port, so a second node fails with SERVER_ERROR and
        // the port in its message.
        GXunException e = assertThrows(GXunException.class, () -> node(3, serverPort));
        assertEquals(ErrorCode.SERVER_ERROR, e.getErrorCode());
        assertTrue(e.getMessage().contains(String.valueOf(serverPort)), e.getMessage());
    }

    @Test
    void createReadsConfigFileAndDestroyUnregisters(@TempDir Path dir) throws Exception {
        Path conf = dir.resolve("node.conf");
        // The file uses # comments, spaces around "=", trailing comments and an unknown key;
        // create must accept all of them.
        Files.writeString(conf, "# a node\ngid=" + GID + "\nsubId = 4 # comment\nlistenIp=127.0.0.1\n"
                + "other=1\nlistenPort=" + freePort() + "\n");
        GXunNode fromFile = GXunNode.create(GXunNodeConfig.newBuilder().setConfPath(conf.toString()).build());
        // A tunnel to sub id 4 opens only while that node exists, so create registers the node and
        // destroy removes it again.
        assertEquals(4, client.openTunnel(GID, 4, TransferMode.DIRECT).getRemoteSubId());
        fromFile.destroy();
        assertNull(client.openTunnel(GID, 4, TransferMode.DIRECT));

        // Without listenIp and listenPort, create fails with UNKNOWN rather than an exception from
        // build.
        Files.writeString(conf, "gid=" + GID + "\nsubId=4\n");
        GXunException e = assertThrows(GXunException.class,
                () -> GXunNode.create(GXunNodeConfig.newBuilder().setConfPath(conf.toString()).build()));
        assertEquals(ErrorCode.UNKNOWN, e.getErrorCode());
    }

    @Test
    void openTunnelFindsOnlyRegisteredNodes() {
        assertNull(client.openTunnel(GID + 1, SERVER_SUB_ID, TransferMode.DIRECT));
        GXunTunnel tunnel = client.openTunnel(GID, SERVER_SUB_ID, TransferMode.JUMP);
        assertNotNull(tunnel);
        assertEquals(GID, tunnel.getRemoteGid());
        assertEquals(SERVER_SUB_ID, tunnel.getRemoteSubId());
        assertEquals(serverPort, tunnel.getRemotePort());
    }

    @Test
    void compressedRequestsReachHandlerByteForByteInOrder() throws Exception {
        // With answers off, the handler only records, so the queue holds exactly the requests in
        // arrival order.
        handler.answer = false;
        GXunConnection connection = connect();
        Random random = new Random(1);
        byte[][] sent = new byte[20][];
        for (int i = 0; i < sent.length; i++) {
            // 1 + nextInt(5000) gives 1 to 5000 bytes, never an empty request, and seed 1 repeats
            // the same data each run.
            sent[i] = new byte[1 + random.nextInt(5000)];
            random.nextBytes(sent[i]);
            assertTrue(connection.sendRequest(sent[i], true, 1000));
        }
        for (byte[] expected : sent) {
            assertArrayEquals(expected, handler.requests.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void remoteCallReturnsTheAnswerOrNullAfterTimeout() {
        GXunConnection connection = connect();
        assertArrayEquals("re:ping".getBytes(), connection.remoteCall("ping".getBytes(), true, 3000));
        assertEquals(GID, connection.getRemoteGid());
        assertEquals(SERVER_SUB_ID, connection.getRemoteSubId());

        handler.answer = false;
        long start = System.currentTimeMillis();
        // No answer comes, so remoteCall waits out its 300 ms and returns null; the check allows
        // 250 ms for timer granularity.
        assertNull(connection.remoteCall("ping".getBytes(), false, 300));
        assertTrue(System.currentTimeMillis() - start >= 250);
    }

    @Test
    void receiveGetsTheResponseToSendRequest() {
        GXunConnection connection = connect();
        assertTrue(connection.sendRequest("hello".getBytes(), false, 1000));
        assertArrayEquals("re:hello".getBytes(), connection.receive(3000));
        // Only one response was sent, so a second receive times out and returns null.
        assertNull(connection.receive(100));
    }

    @Test
    void refusedConnectionIsNotHandedOut() {
        handler.accept = false;
        assertNull(connect());
    }

    @Test
    void closingReachesTheOtherSide() throws Exception {
        GXunTunnel tunnel = client.openTunnel(GID, SERVER_SUB_ID, TransferMode.DIRECT);
        GXunConnection connection = tunnel.openConnection();
        // A full round trip first makes sure the server side of the connection exists before the
        // tunnel is closed.
        assertNotNull(connection.remoteCall("ping".getBytes(), false, 3000));
        tunnel.close();
        assertFalse(connection.isOpen());
        GXunConnection remote = handler.closed.poll(5, TimeUnit.SECONDS);
        assertNotNull(remote);
        // The server's connection points back to the client's by connection id, which is how the
        // closed one is matched.
        assertEquals(connection.getConnId(), remote.getRemoteConnId());
        assertFalse(remote.isOpen());
        assertFalse(connection.sendRequest("late".getBytes(), false, 1000));
    }

    @Test
    void releasedConnectionIsReusedAndClosedTunnelHandsOutNone() {
        GXunTunnel tunnel = client.openTunnel(GID, SERVER_SUB_ID, TransferMode.DIRECT);
        GXunConnection first = tunnel.openConnection();
        GXunConnection second = tunnel.openConnection();
        assertNotSame(first, second);
        // A released connection goes back to the tunnel, and the next openConnection hands out
        // that same object instead of a new one.
        first.release();
        assertSame(first, tunnel.openConnection());
        assertTrue(tunnel.close());
        assertFalse(tunnel.isOpen());
        assertNull(tunnel.openConnection());
    }
}
