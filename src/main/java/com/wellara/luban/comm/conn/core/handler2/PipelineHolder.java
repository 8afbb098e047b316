package com.wellara.luban.comm.conn.core.handler2;

import app.conn.manager.Connection;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the connection a handler connects through; it may be set once and stays null until then.
 */
public abstract class PipelineHolder {
    private final AtomicReference<Connection> pipelineRef = new AtomicReference<>(null);

    public void setPipeline(Connection pipeline) {
        // compareAndSet makes the one-time assignment hold even when two threads race to set it.
        if (!pipelineRef.compareAndSet(null, pipeline))
            throw new IllegalStateException("has initialized!");
    }

    public Connection getPipeline() {
        return pipelineRef.get();
    }

    public abstract void connect(String reason);
}
