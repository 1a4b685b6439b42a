/*
 * Runs the program from LoadingActivity. On a first start it leads to GuideActivity, whose button
 * opens PrimaryActivity and clears the FirstStart flag. On later starts, with FirstStart false and
 * lastVersion equal to the installed version code, it goes straight to PrimaryActivity and stores
 * maxTutorTime, isShowRank and overdraft. With the backend stopped by a script, the previously
 * stored values must survive. Qt also uses next and classOf to follow started screens.
 */
package com.velnovo.laoshibang.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.velnovo.laoshibang.util.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The program's start: splash, then the guide or the main screen; the settings fetched on the way. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** Idles the main looper until the activity under test starts another one (bounded), and builds that one. */
    static Activity next(Activity from) throws InterruptedException {
        // Allows up to 400 rounds, each 100 ms of looper time plus a 20 ms real sleep. That is 40
        // s of fake time and at least 8 s of real time before the test gives up.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null) {
                // setup takes the started screen through create, start and resume, so its own
                // startup code runs.
                return (Activity) Robolectric.buildActivity(classOf(started), started).setup().get();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no screen opened from " + from);
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Needs an explicit intent. The component's class name is loaded and cast to an
            // activity class without a check.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static SharedPreferences prefs() {
        return PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication());
    }

    static Activity launch() throws InterruptedException {
        return next(Robolectric.buildActivity(LoadingActivity.class).setup().get());
    }

    @Test
    public void firstStart() throws Exception {
        Activity guide = launch();
        assertEquals(GuideActivity.class, guide.getClass());
        View button = guide.findViewById(R.id.btn_guide);
        Activity main = null;
        // The guide may need several clicks before it starts the main screen, so up to five are
        // tried, idling after each one.
        for (int i = 0; i < 5 && main == null; i++) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(guide).getNextStartedActivity();
            if (started != null) main = Robolectric.buildActivity(classOf(started), started).setup().get();
        }
        assertNotNull(main);
        assertEquals(PrimaryActivity.class, main.getClass());
        assertFalse(prefs().getBoolean("FirstStart", true));
        screenshot(main, new File("target/start-screen.png"));
    }

    @Test
    public void laterStartStoresSettings() throws Exception {
        markStartedBefore();
        assertEquals(PrimaryActivity.class, launch().getClass());
        // Only presence is asserted, since the values come from the backend.
        assertEquals(true, prefs().contains("maxTutorTime"));
        assertEquals(true, prefs().contains("isShowRank"));
        assertEquals(true, prefs().contains("overdraft"));
    }

    @Test
    public void laterStartWithoutBackendKeepsOldValues() throws Exception {
        markStartedBefore();
        // These are marker values. Finding them unchanged afterwards shows the failed fetch left
        // the stored settings alone.
        prefs().edit().putInt("maxTutorTime", 12345).putInt("overdraft", 7).commit();
        run("stubs/stop");
        try {
            assertEquals(PrimaryActivity.class, launch().getClass());
        } finally {
            run("stubs/start");
        }
        assertEquals(12345, prefs().getInt("maxTutorTime", 0));
        assertEquals(7, prefs().getInt("overdraft", 0));
    }

    private static void markStartedBefore() {
        // Setting lastVersion to the installed version code makes the launch count as a repeat
        // start of the same version.
        prefs().edit().putBoolean("FirstStart", false)
                .putLong("lastVersion", UpdateManager.getVersionCode(RuntimeEnvironment.getApplication())).commit();
    }

    private static void run(String script) throws Exception {
        // Runs the script from the working directory with its output passed through; any nonzero
        // exit code fails the test.
        assertEquals(0, new ProcessBuilder(script).inheritIO().start().waitFor());
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1, because createBitmap rejects a zero width or height, as the
        // decor view has before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
