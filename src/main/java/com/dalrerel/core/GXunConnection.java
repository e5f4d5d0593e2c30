/*
 * Wraps one native connection, identified by a node handle and a connection id. The constructor
 * reads the remote peer's connection id, IP, port, gid and sub id once through native calls and
 * caches them, so the getters never call native code again. Sending, receiving and remote calls
 * each go to native methods under their own lock, so only one thread at a time can send on a
 * connection, but a send can overlap a receive or a remote call. release hands the connection back
 * to the pool given by setConnectionPool, while close, reset and isOpen call native code directly.
 */
package com.dalrerel.core;

/**
 * JNI 连接类
 */
@SuppressWarnings("unused")
public class GXunConnection {
    /**
     * Set only through setConnectionPool. While it is null, release does nothing.
     */
    private GXunConnectionPool connectionPool;
    private GXunTunnel tunnel;

    void setTunnel(GXunTunnel tunnel){
        this.tunnel = tunnel;
    }

    /**
     * The integer passed to native send for each kind: REQUEST is 0 and RESPONSE is 1.
     */
    public enum MsgAction {
        REQUEST(0),
        RESPONSE(1);
        private final int value;
        MsgAction(int action) {
            this.value = action;
        }
        public int getValue() {
            return value;
        }
    }
    private final int connId;
    private final int remoteConnId;
    private final String remoteIP;
    private final int remotePort;
    private final int remoteGid;
    private final int remoteSid;
    /**
     * Native node handle, passed together with connId to every native call in this class.
     */
    private final long nodePtr;

    /**
     * Takes five native lookups, and the results are kept for the life of the object. If the
     * peer's details change later, this object still reports the values it read here.
     */
    GXunConnection(long nodePtr, int id) {
        this.nodePtr = nodePtr;
        this.connId = id;
        this.remoteConnId = native_get_remote_conId(this.nodePtr, this.connId);
        this.remoteIP = native_get_remote_ip(this.nodePtr, this.connId);
        this.remotePort = native_get_remote_port(this.nodePtr, this.connId);
        this.remoteGid = native_get_remote_gid(this.nodePtr, this.connId);
        this.remoteSid = native_get_remote_subId(this.nodePtr, this.connId);
    }

    public int getConnId() {
        return this.connId;
    }

    public int getRemoteConnId() {
        return this.remoteConnId;
    }

    public String getRemoteIP() {
        return this.remoteIP;
    }

    public int getRemotePort() {
        return this.remotePort;
    }

    public int getRemoteGid() {
        return this.remoteGid;
    }

    public int getRemoteSubId() {
        return this.remoteSid;
    }

    private native String native_get_remote_ip(long nodePtr, int connId);
    private native int native_get_remote_port(long nodePtr, int connId);
    private native int native_get_remote_gid(long nodePtr, int connId);
    private native int native_get_remote_subId(long nodePtr, int connId);
    private native int native_get_remote_conId(long nodePtr, int connId);
    private native boolean native_reset(long nodePtr, int connId);
    private native boolean native_close(long nodePtr, int connId);
    private native boolean native_isOpen(long nodePtr, int connId);
    private native boolean send(long nodePtr, int connId, int action, boolean compress, byte[] data, int timeout);
    private native byte[] receive(long nodePtr, int connId, int timeout);
    private native byte[] remoteCall(long nodePtr, int connId, boolean compress, byte[] data, int timeout);


    private boolean reset() {
        return this.native_reset(this.nodePtr, this.connId);
    }

    boolean close() {
        return this.native_close(this.nodePtr, this.connId);
    }

    void setConnectionPool(GXunConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    /**
     * Any exception from the pool, such as releasing a connection that is already idle, is printed
     * and swallowed, so the caller gets no sign of failure.
     */
    public void release() {
        if (this.connectionPool != null) {
            try {
                this.connectionPool.release(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isOpen() {
        return this.native_isOpen(this.nodePtr, this.connId);
    }

    /**
     * Guards only send, so concurrent senders on one connection run one after another, while
     * receive and remoteCall use their own locks.
     */
    private final Object sendLock = new Object();
    public boolean send(byte[] data, MsgAction action, boolean compress, int timeout) {
        synchronized (sendLock) {
            return this.send(this.nodePtr, this.connId, action.getValue(), compress, data, timeout);
        }

    }

    public boolean sendResponse(byte[] data, boolean compress, int timeout) {
        return this.send(data, MsgAction.RESPONSE, compress, timeout);
    }

    public boolean sendRequest(byte[] data, boolean compress, int timeout) {
        return this.send(data, MsgAction.REQUEST, compress, timeout);
    }
    ///////////////////////////////////////////////////////////////////////////
    // 内置请求的响应处理器
    ///////////////////////////////////////////////////////////////////////////
    private final Object receiveLock = new Object();
    /**
     * Serialized on receiveLock, so two threads cannot receive from the same connection at the
     * same time. The result is passed through exactly as native code returns it.
     */
    public byte[] receive(int timeout) {
        synchronized (receiveLock) {
            return this.receive(this.nodePtr, this.connId, timeout);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // 统计当前远程调用的次数
    ///////////////////////////////////////////////////////////////////////////
    private final Object callLock = new Object();
    /**
     * Total milliseconds spent inside remoteCall, summed over calls. callCount is the number of
     * calls, and both are changed only while callLock is held.
     */
    private long callTime;
    private int callCount;
    long getCallTime(){
        return this.callTime;
    }
    int getCallCount(){
        return this.callCount;
    }
    /**
     * The count goes up before the native call, and the elapsed wall time is added after it
     * returns. For example, two calls taking 40 ms and 15 ms leave callCount at 2 and callTime at
     * 55.
     */
    public byte[] remoteCall(byte[] request, boolean compress, int timeoutMs) {
        synchronized (callLock) {
            this.callCount++;
            long nowTime = System.currentTimeMillis();
            byte[] data = this.remoteCall(this.nodePtr, this.connId, compress, request, timeoutMs);
            this.callTime += System.currentTimeMillis() - nowTime;
            return data;
        }
    }
}
