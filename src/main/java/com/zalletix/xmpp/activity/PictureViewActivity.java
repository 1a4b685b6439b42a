/*
 * Builds a single black ImageView as the whole screen, shows the thumbnail at once, and swaps in
 * the downloaded picture when ImageGrab reports completion. With a bound, the view is first moved
 * and shrunk onto that rectangle and then animated back to full size, which produces the zoom-out.
 * The callback field is assigned when the activity object is constructed, so it is already set
 * when onCreate passes it to ImageGrab.
 */
package com.zalletix.xmpp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zalletix.xmpp.util.ImageGrab;
import com.obvivio.download.DownloadCallback;
import com.obvivio.download.FileBlock;

/**
 * Full-screen picture. Extras: URL (remote picture, downloaded into the image cache), THUMBNAIL
 * (a drawable id or a local file path, shown first), BOUND (the thumbnail's screen rectangle, the
 * picture zooms out of it) and ORIENTATION (kept while the picture is shown). A tap closes it.
 */
public class PictureViewActivity extends Activity implements View.OnClickListener {
    private ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Any value other than landscape, including a missing extra, locks the screen to portrait.
        setRequestedOrientation(intent.getIntExtra("ORIENTATION", Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        image.setOnClickListener(this);
        setContentView(image);
        // Read through the extras bundle because the thumbnail may be an Integer or a String; a
        // file path that fails to decode leaves the view empty until the download arrives.
        Object thumbnail = intent.getExtras() == null ? null : intent.getExtras().get("THUMBNAIL");
        if (thumbnail instanceof Integer)
            image.setImageResource((Integer) thumbnail);
        else if (thumbnail instanceof String)
            image.setImageBitmap(BitmapFactory.decodeFile((String) thumbnail));
        String url = intent.getStringExtra("URL");
        if (url != null)
            ImageGrab.grabPic(url, callback);
        final Rect bound = intent.getParcelableExtra("BOUND");
        if (bound != null)
            image.post(new Runnable() {
                @Override
                public void run() {
                    if (image.getWidth() == 0 || image.getHeight() == 0)
                        return;
                    int[] location = new int[2];
                    image.getLocationOnScreen(location);
                    // With the pivot at the top-left, the translation and scale map the view
                    // exactly onto the bound: a 1080x1920 view at (0,0) and a 270x480 bound at
                    // (100,200) start with translation 100,200 and scale 0.25 on both axes.
                    image.setPivotX(0);
                    image.setPivotY(0);
                    image.setTranslationX(bound.left - location[0]);
                    image.setTranslationY(bound.top - location[1]);
                    image.setScaleX((float) bound.width() / image.getWidth());
                    image.setScaleY((float) bound.height() / image.getHeight());
                    image.animate().translationX(0).translationY(0).scaleX(1).scaleY(1)
                            .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                }
            });
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    private DownloadCallback callback = new DownloadCallback() {
        @Override
        public void completed(FileBlock fileBlock) {
            // The file is decoded where the callback is called, and only setting the bitmap is
            // posted to the view; a file that fails to decode leaves the thumbnail in place.
            final Bitmap bitmap = BitmapFactory.decodeFile(fileBlock.getSavePath());
            if (bitmap != null)
                image.post(new Runnable() {
                    @Override
                    public void run() {
                        image.setImageBitmap(bitmap);
                    }
                });
        }

        @Override
        public void started(FileBlock fileBlock) {
        }

        @Override
        public void restarted(FileBlock fileBlock, int completedBlockNumber, int totalBlockNumber, double progress) {
        }

        @Override
        public void pasued(FileBlock fileBlock) {
        }

        @Override
        public void failed(FileBlock fileBlock) {
        }

        @Override
        public void canceled(FileBlock fileBlock) {
        }

        @Override
        public void buffered(FileBlock fileBlock, int completedBlockNumber, int totalBlockNumber, double progress) {
        }
    };
}
