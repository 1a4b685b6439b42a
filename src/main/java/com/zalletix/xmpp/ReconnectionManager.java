package com.zalletix.xmpp;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;

/**
 * Reconnects a dropped connection on a ReconnectionTask while automatic reconnection is enabled,
 * reporting the countdown and failures to the listener.
 */
public class ReconnectionManager {
    final AbstractXMPPConnection connection;
    final ConnectionListener listener;
    /**
     * Volatile because the task thread reads it between its one-second sleeps.
     */
    private volatile boolean enabled;
    private ReconnectionTask task;

    public ReconnectionManager(AbstractXMPPConnection connection, ConnectionListener listener) {
        this.connection = connection;
        this.listener = listener;
    }

    public void enableAutomaticReconnection() {
        enabled = true;
    }

    public void disableAutomaticReconnection() {
        enabled = false;
    }

    public boolean isAutomaticReconnectEnabled() {
        return enabled;
    }

    /**
     * Starts a task unless reconnection is disabled or a task is already running.
     */
    public synchronized void reconnect() {
        // Synchronized with the isAlive check so two calls cannot start two tasks; a finished task
        // is replaced.
        if (enabled && (task == null || !task.isAlive())) {
            task = new ReconnectionTask(this);
            task.start();
        }
    }
}
