/*
 * Collects the state extra of each XMPP_CONNECTION_ACTION broadcast, runs student(), starts
 * XMPPService and waits for "login". It reads the connection field by reflection to check the full
 * address, restarts the chat server from a shell, and waits for "disconnect", "reSuccess" and the
 * same connection object authenticated again.
 */
package com.zalletix.xmpp;

import static com.velnovo.laoshibang.ui.activity.LiveStubs.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The XMPP service: logs in with the stored name and token, reports its states, reconnects after the connection drops. */
@RunWith(RobolectricTestRunner.class)
public class XMPPServiceTest {

    @Test
    public void logsInAndReconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> states = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter(XMPPService.XMPP_CONNECTION_ACTION));
        student();
        ServiceController<XMPPService> x = xmpp();
        until(() -> states.contains("login"));
        Field f = XMPPService.class.getDeclaredField("connection");
        f.setAccessible(true);
        XMPPTCPConnection con = (XMPPTCPConnection) f.get(x.get());
        // The address is the user at the chat domain with the resource student.
        assertEquals(user + "@im.tutoring.example/student", con.getUser());
        // the server drops it (Prosody restarted): the service reports it and logs in again
        new ProcessBuilder("bash", "-c", "p=$(cat stubs/run/prosody.pid); kill $p; while kill -0 $p 2>/dev/null; do sleep 0.1; done; stubs/start").inheritIO().start().waitFor();
        // isAuthenticated is read on the connection taken before the drop, so the service must log
        // in again on that same object.
        until(() -> states.contains("disconnect") && states.contains("reSuccess") && con.isAuthenticated());
        x.destroy();
    }
}
