/*
 * Bounded pool that keeps each handed-out connection in a busy queue and each returned one in an
 * idle queue, with poolSize counting the slots in use up to maxPoolSize. Subclasses supply
 * newConnection. obtainConnection reuses an idle connection, creates one while under the cap, or
 * otherwise waits up to maxWait for a release. release moves a connection from busy back to idle,
 * and close closes every queued connection, but only on its first call.
 */
package com.dalrerel.core;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

abstract class GXunConnectionPool implements ConnectionPool<GXunConnection> {
    private final int maxPoolSize;
    private final long maxWait;
    private final LinkedBlockingQueue<GXunConnection> idle = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<GXunConnection> busy = new LinkedBlockingQueue<>();
    /**
     * Counts the connections created by this pool that have not given their slot back, no matter
     * which queue they sit in.
     */
    private final AtomicInteger poolSize = new AtomicInteger(0);
    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    public GXunConnectionPool(int maxPoolSize, long maxWaitTime) {
        this.maxPoolSize = maxPoolSize;
        this.maxWait = maxWaitTime;
    }
    protected abstract GXunConnection newConnection();
    /**
     * Calls newConnection up to tryCount times and stops at the first non-null result. It returns
     * null if every attempt fails or if tryCount is zero or less.
     */
    private GXunConnection tryToNewConnection(int tryCount) {
        GXunConnection connection = null;
        while (tryCount>0) {
            connection = this.newConnection();
            if (connection != null) {
                break;
            }
            --tryCount;
        }
        return connection;
    }
    /**
     * Fails at once if the pool is closed. Otherwise it tries an idle connection first, then a new
     * one, then a timed wait, and it checks that a reused connection is still open before handing
     * it out.
     */
    @Override
    public GXunConnection obtainConnection() throws Exception {
        if (this.isClosed.get()) {
            throw new Exception("Connection pool closed!");
        }
        long nowTime = System.currentTimeMillis();
        GXunConnection connection = idle.poll();
        if (connection == null) {
            if (poolSize.get() < maxPoolSize) {
                // The plain get is only a quick pre-check, and incrementAndGet reserves the slot
                // atomically. If two threads both see 999 with a cap of 1000, one gets 1000 and
                // creates a connection, while the other gets 1001, undoes its increment and falls
                // through to waiting.
                if (poolSize.incrementAndGet() <= maxPoolSize) {//从池中获取失败，新建连接
                    connection = this.tryToNewConnection(3);
                    if (connection == null) {//多次重试仍失败，直接抛异常给上层
                        // Gives the reserved slot back so that a failed creation does not use up
                        // the cap.
                        poolSize.decrementAndGet();
                        throw new Exception("JAVA:FAIL TO NEW CONNECTION!");
                    }
                    busy.offer(connection);
                    return connection;
                }
                poolSize.decrementAndGet();
            }
            try {
                // Subtracts the time already spent from maxWait. For example, 3000 − 20 gives a
                // 2980 ms wait. A zero or negative result makes poll return at once.
                long waitTime = this.maxWait - (System.currentTimeMillis() - nowTime);
                connection = idle.poll(waitTime, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) {
                // Only an interrupt while waiting ends up here. When the wait simply runs out,
                // poll returns null and control reaches the final throw.
                throw new Exception("JAVA:FAIL TO OBTAIN CONNECTION,WAIT TIMEOUT!");
            }
        }
        if (connection != null) {
            // An idle connection that native code reports as closed is dropped and replaced by a
            // fresh one, which takes over its slot without changing poolSize.
            if (!connection.isOpen()) {
                connection = this.tryToNewConnection(3);
                if (connection == null) {
                    throw new Exception("JAVA:FAIL TO OBTAIN CONNECTION!");
                }
            }
            busy.offer(connection);
            return connection;
        }
        throw new Exception("Fail to obtain connection!");
    }

    /**
     * A null connection is ignored. Only a connection found in busy is moved to idle.
     */
    @Override
    public void release(GXunConnection connection) throws Exception {
        if (connection == null) {
            return;
        }
        // Only a connection currently in busy goes back to idle. A second release of one already
        // in idle throws; anything else also lowers poolSize by one.
        if (this.busy.remove(connection)) {
            this.idle.offer(connection);
        }else {
            if (!this.idle.contains(connection)) {
                poolSize.decrementAndGet();
            }
            throw new Exception("Connection fail to release!");
        }
    }

    /**
     * compareAndSet makes sure the connections are closed only once, even if close is called again
     * or from several threads. After it succeeds, obtainConnection always throws.
     */
    @Override
    public void close() {
        if (this.isClosed.compareAndSet(false, true)) {
            for (Iterator<GXunConnection> iterator = idle.iterator(); iterator.hasNext(); ) {
                GXunConnection next = iterator.next();
                next.close();
                iterator.remove();
            }
            for (Iterator<GXunConnection> iterator = busy.iterator(); iterator.hasNext(); ) {
                GXunConnection next = iterator.next();
                next.close();
                iterator.remove();
            }
        }
    }
}
