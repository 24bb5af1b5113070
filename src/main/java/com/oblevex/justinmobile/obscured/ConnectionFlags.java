package com.oblevex.justinmobile.obscured;

/** Whether a flow runs and whether GATT is connected; shared by the manager and its protocol handler. */
public class ConnectionFlags {
    /**
     * Volatile, so a flag set on one thread is seen on another without locking. A read followed by
     * a set is not atomic.
     */
    private volatile boolean connected;
    private volatile boolean running;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
