/*
 * Contract for a pool that hands out connections, takes them back and shuts down.
 */
package com.dalrerel.core;

public interface ConnectionPool<T> {
    T obtainConnection() throws Exception;
    void release(T connection) throws Exception;
    void close();
}
