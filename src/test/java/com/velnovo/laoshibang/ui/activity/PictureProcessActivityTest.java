/*
 * Writes a 300x150 JPEG into the app's files dir and opens PictureProcessActivity on its path. The
 * test taps rotate, then ensure. It checks that the screen finishes with RESULT_OK, returns the
 * same path and has overwritten the file with a taller-than-wide image. Native graphics mode makes
 * bitmaps really encode and decode. idle interleaves main-looper runs with real sleeps, so work
 * done off the main thread can post back.
 */
package com.velnovo.laoshibang.ui.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnovo.laoshibang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** Editing a picture: rotated, confirmed, saved over the same path and returned. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureProcessActivityTest {

    /**
     * Runs ms/20 rounds, each draining the main looper and then sleeping 20 ms; for example, 500
     * gives 25 rounds. Values under 20 run no rounds at all.
     */
    static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void rotateAndSave() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "q.jpg");
        Bitmap b = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PictureProcessActivity.class)
                .putExtra(PictureProcessActivity.PICTURE_PATH, f.getPath());
        Activity a = Robolectric.buildActivity(PictureProcessActivity.class, in).setup().get();
        idle(500);
        a.findViewById(R.id.iv_rotate).performClick();
        idle(500);
        a.findViewById(R.id.iv_ensure).performClick();
        // Each idle(40) is two 20 ms rounds, so 250 tries allow about 10 s of real sleep for the
        // save to finish.
        for (int i = 0; i < 250 && !a.isFinishing(); i++) idle(40);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(f.getPath(), shadowOf(a).getResultIntent().getStringExtra(PictureProcessActivity.PICTURE_PATH));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the file header for outWidth and outHeight, without a full decode. Rotation
        // swaps the 300x150 sides, so the check is only that height exceeds width.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        assertTrue("rotated: " + o.outWidth + "x" + o.outHeight, o.outHeight > o.outWidth);
    }
}
