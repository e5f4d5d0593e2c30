/*
 * Callbacks that a node forwards connection events to. Subclasses must handle arriving data, and
 * they may accept or reject new connections, which are accepted by default, and react when a
 * connection closes.
 */
package com.dalrerel.core;

/**
 * JNI 处理器
 */
@SuppressWarnings("unused")
public abstract class GXunIOHandler {
    protected abstract void onDataArrive(GXunConnection connection, byte[] data);
    protected boolean onNewConnection(GXunConnection connection) {
        return true;
    }
    protected void onCloseConnection(GXunConnection connection) {
    }
}
