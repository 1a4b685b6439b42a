package com.zalletix.xmpp;

import org.jivesoftware.smack.AbstractXMPPConnection;

/**
 * The retry loop of ReconnectionManager: counts down (5 s for the first tries, then longer), then
 * connects and logs in again. A connection that was logged in logs itself in on connect and
 * reports reconnectionSuccessful to its listeners.
 */
public class ReconnectionTask extends Thread {
    /**
     * Connection states, broadcast by name.
     */
    public enum State {
        login, disconnect, reSuccess, reconnect, reFail, closed
    }

    private final ReconnectionManager manager;

    ReconnectionTask(ReconnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        AbstractXMPPConnection connection = manager.connection;
        // Stops once disabled or authenticated; a failed attempt just moves on to the next.
        for (int attempts = 0; manager.isAutomaticReconnectEnabled() && !connection.isAuthenticated(); attempts++) {
            try {
                // Waits 5 s for attempts 0-2, 30 s for 3-9 and 120 s from then on.
                for (int s = attempts < 3 ? 5 : attempts < 10 ? 30 : 120; s > 0; s--) {
                    if (!manager.isAutomaticReconnectEnabled())
                        return;
                    manager.listener.reconnectingIn(s);
                    sleep(1000);
                }
                if (!connection.isConnected())
                    connection.connect();
                // Connecting may already have logged in, so login runs only if still needed.
                if (!connection.isAuthenticated()) {
                    connection.login();
                    manager.listener.reconnectionSuccessful();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the task without reporting a failure.
                return;
            } catch (Exception e) {
                manager.listener.reconnectionFailed(e);
            }
        }
    }
}
