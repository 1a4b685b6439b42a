/*
 * Shows an incoming-call prompt for the teacher carried in a QaToken, plays a request sound, and
 * reports the user's choice back to the calling screen. The intent must be read before the views
 * are filled, because initViewData reads the token and opens a 60-second answer window. Accepting
 * within that window starts the class from the "SCREEN" extra with the ok action and the token.
 * Cancelling, backing out or accepting late starts it with the no action instead. The sound is
 * played and released on background threads.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.AudioRobot;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.ImageLoader;

public class BackgroundConnectActivity extends BaseActivity {
    private RingImageView avatar;
    private TextView name;
    /**
     * Start of the answer window, set in initViewData; confirm compares elapsed milliseconds
     * against 60000.
     */
    private long timeout;
    QaToken token;
    // the call screen waiting for the answer (BackgroundConnect)
    private Class<?> screen;

    private AudioRobot robot;

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_connect);
        // The robot is built with the request sound so that play can use it below.
        robot = new AudioRobot(this, new int[] { R.raw.qav_video_request });
        initData(getIntent());
        initView();
        initViewData();

        // Played off the main thread so that onCreate does not wait on audio.
        new Thread(new Runnable() {
            @Override
            public void run() {
                robot.play(R.raw.qav_video_request);
            }
        }).start();
    }

    private void initView() {
        avatar = (RingImageView) findViewById(R.id.riv_avatar);
        name = (TextView) findViewById(R.id.tv_name);
        // Listeners are attached only after a one-second delay, so taps in the first second do
        // nothing.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For example, a tap 61 seconds after initViewData exceeds 60000 ms and
                        // counts as a timeout.
                        if (System.currentTimeMillis() - timeout > 60000) {
                            AlertUtil.showToast(BackgroundConnectActivity.this, "应答超时");
                            // onBackPressed also sends the no action, so a late accept reaches the
                            // screen as a decline.
                            onBackPressed();
                        } else {
                            // 去接受 go
                            Intent i = new Intent("com.velnovo.laoshibang.background.ok").setClass(BackgroundConnectActivity.this, screen);
                            i.putExtra("TOKEN", token);
                            startActivity(i);
                            // finish closes the prompt without going through onBackPressed, so no
                            // decline intent follows the accept.
                            finish();
                        }
                    }
                });
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        // Every cancel, timeout and system back passes through here, so the screen gets the
        // decline together with the same token.
        super.onBackPressed();
        Intent i = new Intent("com.velnovo.laoshibang.background.no").setClass(this, screen);
        i.putExtra("TOKEN", token);
        startActivity(i);
    }

    private void initData(Intent intent) {
        token = (QaToken) intent.getSerializableExtra("TOKEN");
        screen = (Class<?>) intent.getSerializableExtra("SCREEN");
        // A missing token fails here, before initViewData dereferences it.
        if (token == null) {
            throw new NullPointerException("调用该activity请在intent里面出入QaToken.");
        }
    }

    private void initViewData() {
        timeout = System.currentTimeMillis();
        name.setText(token.getTeacher().getName());
        // Memory cache first; on a miss the default avatar shows until the download listener
        // replaces it.
        Bitmap bitmap = ImageLoader.instance().getBitmapFromMemCache(token.getTeacher().getAvatar());
        avatar.setEnabled(false);
        if (bitmap != null) {
            avatar.setImageBitmap(bitmap);
        } else {
            avatar.setImageResource(R.drawable.default_avatar_t);
            ImageLoader.Download d = new ImageLoader.Download();
            d.setUrl(token.getTeacher().getAvatar());
            d.setCacheDirs(CacheFileDirUtil.getInstance().getHeadDir());
            ImageLoader.instance().download(d, downloadListener);
        }
    }

    private ImageLoader.DownloadListener downloadListener = new ImageLoader.DownloadListener() {
        @Override
        public void buffered(ImageLoader.Download download, int bufferedSize, int totalLength) {
        }

        @Override
        public void canceled(ImageLoader.Download download) {

        }

        @Override
        public void failed(ImageLoader.Download download) {

        }

        @Override
        public void onLoad(ImageLoader.Download download, final Bitmap bitmap) {
            // The bitmap is posted through mHandler so that the view is updated on the handler's
            // thread, whichever thread calls onLoad.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        avatar.setImageBitmap(bitmap);
                    }
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release also runs on a separate thread, as playback does.
        new Thread(new Runnable() {
            @Override
            public void run() {
                robot.release();
            }
        }).start();
    }
}
