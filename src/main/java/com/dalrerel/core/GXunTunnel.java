/*
 * One native tunnel to a remote node, which hands out connections through a pool of up to 1000,
 * waiting up to 3000 ms when all are busy. The constructor caches the remote gid, sub id, IP and
 * port from native code. openConnection goes through the pool, whose newConnection callback opens
 * a native connection and links it to this tunnel's pool, so that the connection's release returns
 * it there. close closes the pool and its connections before closing the native tunnel.
 */
package com.dalrerel.core;

/**
 * JNI 远程通道类
 */
@SuppressWarnings("unused")
public class GXunTunnel {

    private final int tunnelId;
    private final long nodePtr;
    private final int remoteGid;
    private final int remoteSid;
    private final String remoteIP;
    private final int remotePort;



    private static final int CONNECTION_POOL_SIZE = 1000;
    private static final int MAX_WAIT_TIME = 3000;
    /**
     * The anonymous subclass passes creation to the enclosing tunnel's newConnection, and the pool
     * retries it up to three times.
     */
    private final GXunConnectionPool connectionPool = new GXunConnectionPool(CONNECTION_POOL_SIZE, MAX_WAIT_TIME) {
        @Override
        protected GXunConnection newConnection() {
            return GXunTunnel.this.newConnection();
        }
    };
    public GXunTunnel(long nodePtr, int tunnelId) {
        this.nodePtr = nodePtr;
        this.tunnelId = tunnelId;
        this.remoteGid = native_get_remote_gid(this.nodePtr,this.tunnelId);
        this.remoteSid = native_get_remote_subId(this.nodePtr,this.tunnelId);
        this.remoteIP = native_get_remote_ip(this.nodePtr,this.tunnelId);
        this.remotePort = native_get_remote_port(this.nodePtr,this.tunnelId);
    }

    public int getRemoteGid() {
        return this.remoteGid;
    }
    public int getRemoteSubId() {
        return this.remoteSid;
    }
    public int getTunnelId() {
        return this.tunnelId;
    }
    public String getRemoteIP() {
        return this.remoteIP;
    }
    public int getRemotePort() {
        return this.remotePort;
    }

    private native String native_get_remote_ip(long nodePtr, int tunnelId);
    private native int native_get_remote_port(long nodePtr, int tunnelId);
    private native int native_get_remote_gid(long nodePtr, int tunnelId);
    private native int native_get_remote_subId(long nodePtr, int tunnelId);
    private native int native_openConnection(long nodePtr, int tunnelId);
    private native boolean native_close(long nodePtr, int tunnelId);
    private native boolean native_destroy(long nodePtr, int tunnelId);
    private native boolean native_isOpen(long nodePtr, int tunnelId);

    /**
     * Any pool exception, whether the pool is closed, a creation failed or the wait ran out, is
     * printed and turned into null. Callers must check for null and call release on the connection
     * when they are done.
     */
    public GXunConnection openConnection() {
        try {
            return this.connectionPool.obtainConnection();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    GXunConnection newConnection() {
        int connId = this.native_openConnection(this.nodePtr, this.tunnelId);
        // -1 from native code means the open failed and gives null. Any other id is wrapped and
        // linked to this tunnel's pool.
        if (connId != -1) {
            GXunConnection connection = new GXunConnection(this.nodePtr, connId);
            connection.setConnectionPool(this.connectionPool);
            connection.setTunnel(this);
            return connection;
        }
        return null;
    }

    public boolean close() {
        // The pool is closed first, so that every queued connection is closed before the tunnel
        // itself.
        this.connectionPool.close();
        return this.native_close(this.nodePtr, this.tunnelId);
    }

    public boolean isOpen() {
        return this.native_isOpen(this.nodePtr, this.tunnelId);
    }
}
