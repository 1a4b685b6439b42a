/*
 * Runs MediaService under Robolectric with a YYMediaService binder registered for binds, and
 * records the event code of every EVENT_ACTION broadcast. It waits for code 0 after the service is
 * created, sends a MediaCmd(1) with uid 1001 as a start command and waits for code 1. Then it
 * calls JniManager's onStartIMCall directly and waits for MEDIA_SERVER_CONNECTED in the
 * mediastatus log.
 */
package com.velnovo.mediaservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lorlator.mobile.mediasdk.YYMediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Voice against the native stand-in: the service starts, reports the proxy connected, registers the voice id, takes a call. */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds: each idles the main looper by 50 ms of clock and sleeps 50 ms of
        // real time for other threads, so a wait gives up after about 10 s of each.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    @Test
    public void registersAndTakesTheTeachersCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, YYMediaService.class),
                Robolectric.buildService(YYMediaService.class).create().get().onBind(new Intent(app, YYMediaService.class)));
        List<Integer> events = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the EVENT extra is recorded as -1.
                events.add(intent.getIntExtra(MediaService.EVENT, -1));
            }
        }, new IntentFilter(MediaService.EVENT_ACTION));
        ServiceController<MediaService> sc = Robolectric.buildService(MediaService.class).create();
        until(() -> events.contains(0));
        MediaCmd cmd = new MediaCmd(1);
        cmd.setUid(1001);
        // Robolectric does not deliver startService, so the command intent is passed straight to
        // onStartCommand with flags 0 and startId 1.
        sc.withIntent(new Intent(app, MediaService.class).putExtra(MediaService.COMMAND, cmd)).startCommand(0, 1);
        until(() -> events.contains(1));
        // the teacher's call (what the IM proxy would report): joined, then the media server connected
        JniManager.getInstance().onStartIMCall(0, 2002, 1001, 77);
        until(() -> ShadowLog.getLogsForTag("mediastatus").stream().anyMatch(l -> l.msg.equals("MEDIA_SERVER_CONNECTED")));
        sc.destroy();
    }
}
