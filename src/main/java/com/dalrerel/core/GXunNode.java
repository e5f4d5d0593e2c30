/*
 * Owns one native node created from a GXunNodeConfig and connects it to Java. create builds the
 * native node and throws a GXunException built from the native error when it gets a zero handle,
 * and the constructor binds native events to this object. The private onDataArrive,
 * onNewConnection and onCloseConnection methods take connection ids, turn them into cached
 * GXunConnection objects through connectionMap, and pass them to the handler set by setHandler.
 * openTunnel asks native code for a tunnel to a remote gid and sub id, and destroy unbinds events,
 * frees the native node and clears the cache.
 */
package com.dalrerel.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JNI 功能接口类
 */
@SuppressWarnings("unused")
public class GXunNode {
    private final long nativePtr;
    private final GXunNodeConfig params;
    private GXunIOHandler gipIOHandler;

    /**
     * A zero handle means creation failed. The native error number goes through
     * ErrorCode.fromValue, so an unknown number is reported as UNKNOWN, along with the native
     * error text.
     */
    public static GXunNode create(GXunNodeConfig params) throws GXunException {
        long ptr = native_create(params);
        if (ptr != 0) {
            return new GXunNode(ptr,params);
        }
        int errno = GXunHelper.getErrorNo();
        String errstr = GXunHelper.getErrorStr();
        throw new GXunException(ErrorCode.fromValue(errno),errstr);
    }

    private GXunNode(long ptr,GXunNodeConfig params) {
        this.nativePtr = ptr;
        this.params = params;
        this.native_bind_event(this.nativePtr);
    }

    /**
     * Returns -1 when the node holds no config. Otherwise it returns the configured gid.
     */
    public int getGid() {
        if (this.params != null) {
            return this.params.getGid();
        }
        return -1;
    }

    public int getSubId() {
        if (this.params != null) {
            return this.params.getSubId();
        }
        return -1;
    }

    public void setHandler(GXunIOHandler handler) {
        this.gipIOHandler = handler;
    }

    private static native long native_create(GXunNodeConfig params);
    private native void native_bind_event(long ptr);
    private native void native_unbind_event(long ptr);
    private native int native_openTunnel(long ptr, int gid, int subId, int mode);
    private static native boolean native_destroy(long ptr);

    /**
     * A tunnel id above zero means success. Zero or a negative id gives null, so callers must
     * check for null.
     */
    public GXunTunnel openTunnel(int toGid, int toSubId, TransferMode preferMode) {
        int tunnelId = this.native_openTunnel(this.nativePtr,toGid,toSubId,preferMode.getValue());
        if (tunnelId > 0) {
            return new GXunTunnel(this.nativePtr,tunnelId);
        }
        return null;
    }

    /**
     * Events are unbound first, so callbacks are detached before the native node behind nativePtr
     * is freed. The Java-side connection cache is cleared last.
     */
    public void destroy() {
        this.native_unbind_event(this.nativePtr);
        native_destroy(this.nativePtr);
        this.connectionMap.clear();
    }

    static {
        // Loads the native library when the class is initialized, before any native method of this
        // class can run.
        GXunHelper.loadLibrary();
    }

    /**
     * Formats bytes as signed decimals. For example, {1, -2} becomes "[1, -2]", an empty array
     * becomes "[]" and null becomes "null".
     */
    private static String toString(byte[] a) {
        if (a == null)
            return "null";
        int iMax = a.length - 1;
        if (iMax == -1)
            return "[]";
        StringBuilder b = new StringBuilder();
        b.append('[');
        for (int i = 0; ; i++) {
            b.append(a[i]);
            if (i == iMax)
                return b.append(']').toString();
            b.append(", ");
        }
    }

    /**
     * Cache of connection objects keyed by native connection id, shared by all three callbacks.
     */
    private final Map<Integer, GXunConnection> connectionMap = new ConcurrentHashMap<>();

    /**
     * Returns the cached object for cid, or builds one and caches it. Building costs five native
     * lookups, so this happens only the first time an id is seen.
     */
    private GXunConnection getConnection(int cid) {
        GXunConnection connection = this.connectionMap.get(cid);
        if (connection == null) {
            connection = new GXunConnection(this.nativePtr,cid);
            this.connectionMap.put(cid,connection);
        }
        return connection;
    }

    @SuppressWarnings("unused")
    private void removeConnection(int cid){
        this.connectionMap.remove(cid);
    }
    //////////////////////////////////////////////////////////////////////////
    // java 层的 回调方法
    //////////////////////////////////////////////////////////////////////////
    // 接收到一封IO消息
    private void onDataArrive(int cid, byte[] msg) {
        try {
            GXunConnection connection = this.getConnection(cid);
            if (this.gipIOHandler != null) {
                this.gipIOHandler.onDataArrive(connection,msg);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 新的连接
    private boolean onNewConnection(int cid) {
        GXunHelper.logD("new connection come in,conn id:%d\n",cid);
        try {
            GXunConnection connection = this.getConnection(cid);
            return this.gipIOHandler == null || this.gipIOHandler.onNewConnection(connection);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    // 连接关闭
    private void onCloseConnection(int cid) {
        GXunHelper.logD("connection close,conn id:%d\n",cid);
        try {
            GXunConnection connection = this.getConnection(cid);
            if (this.gipIOHandler != null) {
                this.gipIOHandler.onCloseConnection(connection);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
