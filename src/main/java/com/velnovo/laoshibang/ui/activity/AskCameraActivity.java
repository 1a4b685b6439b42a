/*
 * Runs a full-screen camera screen that previews through a CameraManager on a SurfaceView and
 * either takes a JPEG or lets the user pick an image from the gallery, then sends it to a crop
 * screen. The camera is opened in onResume and released in onPause, on close and on back, so each
 * visible period of the screen owns it once. The "flag" extra picks the temp file (flag 2 uses
 * path2, every other flag uses path) and, once cropping returns RESULT_OK, where the image path is
 * delivered.
 */
package com.velnovo.laoshibang.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.ui.widget.takephoto.CameraManager;
import com.velnovo.laoshibang.ui.widget.takephoto.MyCameraButtonAnimation;
import com.velnovo.laoshibang.ui.widget.takephoto.MyCameraButtonAnimationForFather;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AskCameraActivity extends BaseActivity implements View.OnClickListener {

    CameraManager cameraManager;
    public static final String TAG = "mycamera";
    private Context context;
    /**
     * Read from the "flag" extra with default 0; onActivityResult also handles the value 3, which
     * is not listed here.
     */
    private int flag;// 0:上传图片信息 ,1: 追问上传照片 ,2：头像上传
    private SurfaceView mSurfaceView;
    private ImageView mTakePhoto;// 拍照按钮
    private ImageView gallery_img, close_img; // 打开相册、退出拍照按钮
    private ImageView flashMode;// 开启闪光灯、关闭闪光灯
    private Camera mCamera;
    /**
     * Static and reassigned in initview, so any reader sees the value from the most recently
     * created instance; used for every flag except 2.
     */
    public static String path;
    public static String path2;
    private Camera.Parameters parameters;
    /**
     * Request codes that let onActivityResult tell a finished crop apart from a finished gallery
     * pick.
     */
    public final int CROP_PHOTO = 2;
    public final int RESULT_LOAD_IMAGE = 3;
    private Camera.Size largestSize;

    @Override
    protected PageInfo trackPage() {
        return new PageInfo("提问拍照", "/AskCameraActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, otherwise the platform throws
        // because content has already been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ask_camera);
        context = this;
        flag = getIntent().getIntExtra("flag", 0);
        Log.i("flag", flag + "");
        initview();
    }

    private void initview() {
        // The file name is appended straight onto the string form of the DCIM directory.
        path = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                + "temp.jpg";
        path2 = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                + "temp2.jpg";
        mTakePhoto = (ImageView) findViewById(R.id.take_photo);
        gallery_img = (ImageView) findViewById(R.id.gallery_img);
        close_img = (ImageView) findViewById(R.id.close_img);
        flashMode = (ImageView) findViewById(R.id.flashMode);

        mTakePhoto.setOnClickListener(this);
        flashMode.setOnClickListener(this);
        close_img.setOnClickListener(this);
        gallery_img.setOnClickListener(this);

        mSurfaceView = (SurfaceView) findViewById(R.id.my_surfaceView);
        // The manager receives both animation callbacks so it can animate the three side buttons
        // and the shutter button separately.
        cameraManager = new CameraManager(this, mSurfaceView, btAnimation,
                btAnimationfather);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flashMode:
                cameraManager.setFlashLight(flashMode);
                break;
            case R.id.gallery_img:// 相册
                // The picked image comes back under RESULT_LOAD_IMAGE and is forwarded to cropping
                // as a content Uri.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, RESULT_LOAD_IMAGE);
                break;
            case R.id.take_photo:// 点击拍照
                cameraManager.takePicture(mJpeg);
                // Disabled after a capture starts so the shutter cannot fire again before mJpeg
                // runs; onResume enables it again when the user comes back from cropping.
                mTakePhoto.setEnabled(false);
                break;
            case R.id.close_img:// 关闭按钮
                cameraManager.releaseCamera();
                finish();
                break;
        }
    }

    /**
     * Maps display rotation to a preview angle: ROTATION_0 gives 90, ROTATION_90 gives 0,
     * ROTATION_180 gives 270 and ROTATION_270 gives 180; any other value leaves 0.
     */
    public static int getPreviewDegree(Activity activity) {
        // 获得手机的方向
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degree = 0;
        // 根据手机的方向计算相机预览画面应该选择的角度
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
        }
        return degree;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Any exception from opening the camera shows a toast and closes the screen instead of
            // leaving a dead preview.
            cameraManager.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "请打开摄像头，以确保您正常拍照", Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
        if (!mTakePhoto.isEnabled()) {
            mTakePhoto.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here frees the camera while the crop or gallery screen is in front; onResume
        // opens it again.
        cameraManager.releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes the raw JPEG bytes to the temp file for the current flag, turns the flash off and
     * starts cropping in file mode (isRotate 0). An IOException is only printed, and cropping is
     * still launched.
     */
    private Camera.PictureCallback mJpeg = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                FileOutputStream out;
                if (2 == flag) {
                    out = new FileOutputStream(path2);
                } else {
                    out = new FileOutputStream(path);
                }
                out.write(data);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            cameraManager.closeFlashLight(flashMode);
            cropImage(0, null);
        }
    };

    /**
     * 选取最大的像素生成图片
     */
    private Camera.Size getBestSupportedSize(List<Camera.Size> sizes) {
        // Keeps the size with the largest width times height; on equal areas the earlier entry
        // stays. For example 1920x1080 (2073600) wins over 1280x720 (921600). An empty list throws
        // at sizes.get(0).
        Camera.Size largestSize = sizes.get(0);
        System.out.println("height=====" + sizes.get(0).height);
        System.out.println("width=====" + sizes.get(0).width);
        int largestArea = sizes.get(0).height * sizes.get(0).width;
        for (Camera.Size s : sizes) {
            int area = s.width * s.height;
            if (area > largestArea) {
                largestArea = area;
                largestSize = s;
            }
        }
        return largestSize;
    }

    /**
     * startActivityForResult之后，deactivity后的操作
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful crop, flag 0 opens AskContentActivity with path, flags 1 and 3 return
        // result code 1 with flag and path, and flag 2 returns result code 2 with path2. Any other
        // flag leaves the screen open.
        if (requestCode == CROP_PHOTO && resultCode == RESULT_OK) {
            if (flag == 0) {// 上传图片信息
                Intent i = new Intent(context, AskContentActivity.class);
                i.putExtra("path", path);
                startActivity(i);
                onBackPressed();
            } else if (flag == 1 || flag == 3) {// 追问和回答后的补充照片
                Intent it1 = new Intent();
                it1.putExtra("flag", flag);
                it1.putExtra("path", path);
                setResult(1, it1);
                onBackPressed();
            } else if (flag == 2) {// 头像上传
                Intent it1 = new Intent();
                it1.putExtra("flag", flag);
                it1.putExtra("path", path2);
                setResult(2, it1);
                onBackPressed();
            }
        } else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
            // Gallery result: the content Uri is cropped in Uri mode.
            Uri uri = data.getData();
            cropImage(1, uri);
        }
    }

    /**
     * 图片裁剪
     *
     * @param isRotate 是否是从相册里边获取数据
     * @param uri      数据路径
     */
    private void cropImage(int isRotate, Uri uri) {
        // Passes the temp path for the flag plus the flag itself; with isRotate 1 it also adds the
        // boolean "isRotate" extra and the Uri as intent data, so the image comes from the Uri
        // rather than from the file.
        Intent i = new Intent(context, AskCropPicActivity.class);
        if (2 == flag) {
            i.putExtra("path", path2);
        } else {
            i.putExtra("path", path);
        }
        i.putExtra("flag", flag);
        if (isRotate == 1) {
            i.putExtra("isRotate", true);
            i.setData(uri);
        }
        startActivityForResult(i, CROP_PHOTO);
    }

    /**
     * Applies one Animation object to the flash, close and gallery buttons together.
     */
    private MyCameraButtonAnimation btAnimation = new MyCameraButtonAnimation() {
        @Override
        public void executeAnimation(Animation animation) {
            flashMode.startAnimation(animation);
            close_img.startAnimation(animation);
            gallery_img.startAnimation(animation);

        }
    };

    private MyCameraButtonAnimationForFather btAnimationfather = new MyCameraButtonAnimationForFather() {
        @Override
        public void executeAnimation(Animation animation) {
            mTakePhoto.startAnimation(animation);
        }
    };

    /**
     * Also called after a crop result, so the camera is released before finishing on every exit
     * path that goes through here.
     */
    @Override
    public void onBackPressed() {
        cameraManager.releaseCamera();
        finish();
    }
}
