/*
 * Exercises the camera screen's shutter and gallery routes to the crop screen, and where a cropped
 * picture goes depending on the flag. pickAndCrop builds the screen with a flag and answers its
 * gallery request with a generated JPEG. It then runs the crop screen for real and feeds the crop
 * result back. The callers check that flag 0 starts the compose screen and that flag 2 returns the
 * picture to the caller. jpeg() writes solid-colour test pictures, and AskActivityTest uses it
 * too.
 */
package com.velnovo.laoshibang.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Photograph or pick a picture, crop it, and hand it to the compose screen (flag 0) or back to the caller (flag 2). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AskCameraActivityTest {

    /**
     * Writes a w by h opaque solid-colour JPEG at quality 90 into the app's files directory,
     * replacing any file of that name.
     */
    static File jpeg(String name, int w, int h) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff208040);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return f;
    }

    /** The camera screen with this flag; a gallery pick of a picture, cropped; returns the camera screen. */
    static Activity pickAndCrop(int flag) throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AskCameraActivity.class).putExtra("flag", flag);
        Activity camera = Robolectric.buildActivity(AskCameraActivity.class, in).setup().get();
        camera.findViewById(R.id.gallery_img).performClick();
        Intent gallery = shadowOf(camera).getNextStartedActivity();
        // The gallery request must be a GET_CONTENT pick.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(camera).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("g.jpg", 640, 480))));
        Intent crop = shadowOf(camera).getNextStartedActivity();
        assertEquals(AskCropPicActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen is built from the recorded intent, because the start itself is only
        // recorded.
        Activity cropper = Robolectric.buildActivity(AskCropPicActivity.class, crop).setup().get();
        Stubs.await(() -> true);
        cropper.findViewById(R.id.crop).performClick();
        // Cropping finishes asynchronously, so the screen's result is read only after it finishes.
        Stubs.await(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // Hands the crop result back to the camera screen, which then acts on its flag.
        shadowOf(camera).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        return camera;
    }

    @Test
    public void shutterOpensTheCropScreen() throws Exception {
        // No flag extra is passed here.
        Activity camera = Robolectric.buildActivity(AskCameraActivity.class).setup().get();
        camera.findViewById(R.id.take_photo).performClick();
        Intent crop = shadowOf(camera).getNextStartedActivity();
        assertEquals(AskCropPicActivity.class.getName(), crop.getComponent().getClassName());
        // The shutter must hand the crop screen the path of a file that exists.
        assertTrue(new File(crop.getStringExtra("path")).isFile());
    }

    @Test
    public void croppedPictureReachesComposeOrCaller() throws Exception {
        Activity camera = pickAndCrop(0);
        Intent compose = shadowOf(camera).getNextStartedActivity();
        assertEquals(AskContentActivity.class.getName(), compose.getComponent().getClassName());
        String path = compose.getStringExtra("path");
        // The path must name a decodable picture, not just any file.
        assertTrue(BitmapFactory.decodeFile(path) != null);
        assertTrue(camera.isFinishing());

        Activity slot2 = pickAndCrop(2);
        assertTrue(slot2.isFinishing());
        // With flag 2 the result code is 2 rather than RESULT_OK, and the flag also comes back in
        // the result intent.
        assertEquals(2, shadowOf(slot2).getResultCode());
        // The default of 0 makes a missing extra fail.
        assertEquals(2, shadowOf(slot2).getResultIntent().getIntExtra("flag", 0));
        assertTrue(BitmapFactory.decodeFile(shadowOf(slot2).getResultIntent().getStringExtra("path")) != null);
    }
}
