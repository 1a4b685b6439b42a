/*
 * Feeds the QR scanner one synthetic preview frame and checks that it finishes with RESULT_OK and
 * the decoded URL in SCAN_RESULT.
 */
package com.velnovo.laoshibang.component.qrscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velnovo.laoshibang.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The scanner decodes a preview frame holding a QR code and returns its text as SCAN_RESULT. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void decodesPreviewFrame() throws Exception {
        CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        Camera.Size size = a.camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame holds width*height luminance bytes followed by half as many chroma
        // bytes; filling with 0xff makes the luminance plane white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        // Encodes a square code of side size.height, which is drawn into the top-left corner of
        // the luminance plane.
        BitMatrix qr = new QRCodeWriter().encode("http://www.school-video.example/Weixin/ClassUrl/shandong/id/v1",
                BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                if (qr.get(x, y)) frame[y * size.width + x] = 0;
        shadowOf(a.camera).invokePreviewCallback(frame);
        // Decoding finishes asynchronously, so the test waits for finish() before it reads the
        // result.
        Stubs.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("http://www.school-video.example/Weixin/ClassUrl/shandong/id/v1",
                shadowOf(a).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
