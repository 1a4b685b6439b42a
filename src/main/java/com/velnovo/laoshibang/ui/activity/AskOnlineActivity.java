/*
 * Lets a user pick a teacher and send a prepared question to the online tutoring service. It opens
 * with an AnswerBlock passed in the Intent, shows its text and local picture, and fetches
 * recommended teachers for the block's grade and subject into the list. When the send button is
 * tapped, a question with a picture first uploads that picture, and its remote URL is then posted
 * with the text to create the question; a text-only question is posted at once. The reply's two
 * numbers go into a QaToken that opens ConnectTeacherActivity. A handler and a download callback
 * fill visible teacher avatars once their files are fetched.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivio.download.DownloadCallback;
import com.obvivio.download.FileBlock;
import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.oss.OssCallBack;
import com.velnovo.laoshibang.component.oss.OssCenter;
import com.velnovo.laoshibang.component.oss.OssException;
import com.velnovo.laoshibang.component.oss.OssFile;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.AnswerBlock;
import com.velnovo.laoshibang.datastructure.Attach;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.QuestionIDParser;
import com.velnovo.laoshibang.net.parser.TeacherParser;
import com.velnovo.laoshibang.ui.activity.adapter.TeacherChoiceAdapter;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.ImageGrab;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class AskOnlineActivity extends BaseActivity {

    /**
     * Question being sent; onCreate guarantees it is non-null before any other method runs, and
     * the upload writes its remote picture URL back into it.
     */
    private AnswerBlock block;
    private TextView contentTxt;
    private ImageView pic;
    private ListView teacher;
    private TextView listTip;

    /**
     * Holds the fetched teachers and the single chosen one, which createQuestion reads through
     * getChoice().
     */
    private TeacherChoiceAdapter adapter;

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_online);

        // Without an "ANSWER_BLOCK" extra the screen closes at once and skips both initView and
        // loadTeacher.
        block = getIntent().getParcelableExtra("ANSWER_BLOCK");
        if (block == null) {
            finish();
        } else {
            initView();
            loadTeacher();
        }
    }

    /**
     * Progress dialog shared by the upload and the create request, so whichever step finishes last
     * can hide it.
     */
    private AlertUtil.ProgressView progressView;

    private void initView() {
        setMenuVisibility(View.VISIBLE);
        getMenu().setTitle(getString(R.string.string_choice_teacher_title));
        getMenu().getMenu_right_btn().setVisibility(View.INVISIBLE);
        getMenu().getMenu_left_btn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        contentTxt = (TextView) findViewById(R.id.tv_ask_txt);
        pic = (ImageView) findViewById(R.id.iv_ask_pic);
        // The path names a local file, decoded at full size; if it cannot be decoded the view
        // stays visible but empty.
        String path = block.getContentPic();
        if (!TextUtils.isEmpty(path)) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            pic.setImageBitmap(bitmap);
            pic.setVisibility(View.VISIBLE);
        } else {
            pic.setVisibility(View.GONE);
        }
        String text = block.getContentTxt();
        if (!TextUtils.isEmpty(text)) {
            contentTxt.setText(text);
        }
        findViewById(R.id.btn_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no access token the login screen opens and nothing is sent; the user has to
                // tap again after logging in.
                if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getBaseContext()))) {
                    startActivity(new Intent(AskOnlineActivity.this,LoginActivity.class));
                } else {
                    // Hides any earlier dialog before a new one replaces it in the field, so an
                    // old dialog is not left on screen.
                    if(progressView!=null){
                        AlertUtil.hideProgressView(progressView,AskOnlineActivity.this);
                    }
                    // With a picture, sending takes two steps, "1/2" being the upload and then
                    // createQuestion from the upload's success callback. Without one, the question
                    // is posted directly.
                    if(!TextUtils.isEmpty(block.getContentPic())) {
                        progressView = AlertUtil.showProgressView(AskOnlineActivity.this, null, "上传文件(1/2)", "正在上传");
                        uploadData();
                    }else{
                        progressView = AlertUtil.showProgressView(AskOnlineActivity.this, null, "创建问题", "正在创建");
                        createQuestion(block);
                    }
                }
            }
        });

        teacher = (ListView) findViewById(R.id.lv_teacher);
        listTip = (TextView) findViewById(R.id.tv_listview_tip);
        listTip.setText("正在加载老师...");
        // The tip is shown only while the adapter is empty, so "正在加载老师..." appears during the
        // fetch and is replaced after it ends.
        teacher.setEmptyView(listTip);
        adapter = new TeacherChoiceAdapter(this, teacher);
        teacher.setAdapter(adapter);
        teacher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Teacher selected = (Teacher) parent.getItemAtPosition(position);
                // Records the tapped teacher in the adapter; createQuestion later sends that
                // teacher's id.
                adapter.choiceItem(selected);
            }
        });

    }


    /**
     * Posts the question, adding text, photos and teacherId only when present. Grade, subject and
     * answer type are always sent.
     */
    private void createQuestion(AnswerBlock answerBlock) {
        RequestParameter rp = RequestParameter.build("http://api.tutorapp.example/question");
        if (!TextUtils.isEmpty(answerBlock.getContentTxt())) {
            rp.put("content", answerBlock.getContentTxt());
        }
        rp.put("grade", answerBlock.getParameter().mGrade.getType());
        rp.put("subject", answerBlock.getParameter().mSubject.getType());
        // Set only after a successful upload in uploadData, so a text-only question has no
        // questionPhoto.
        if(!TextUtils.isEmpty(answerBlock.getContentPicRemote())){
            rp.put("questionPhoto",answerBlock.getContentPicRemote());
        }
        if(!TextUtils.isEmpty(answerBlock.getContentPicRemoteEncode())){
            rp.put("tutoringPhoto",answerBlock.getContentPicRemoteEncode());
        }
        rp.put("answerType", answerBlock.getType().toString());
        // With no teacher chosen the question is posted without a teacherId.
        if (adapter.getChoice() != null) {
            rp.put("teacherId", adapter.getChoice().getId());
        }
        NetCenter.Instance(this).post(rp, new ResponseHandler<String[]>(this) {

            @Override
            public String[] parser(String response) throws Exception {
                return new QuestionIDParser().parse(response);
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, String[] response) {
                // The parsed reply is read as a two-element array: element 0 is stored as the
                // question and queue number, element 1 as the question number (questionN).
                if (getBaseContext() != null && response != null) {
                    block.setQuestion(response[0]);
                    block.setQuestionN(response[1]);
                    Intent intent = new Intent(AskOnlineActivity.this, ConnectTeacherActivity.class);
                    // Stores the chosen teacher on the block; the token below reads grade, subject
                    // and teacher back from the block's parameter, so this call has to come first.
                    block.setParameter(adapter.getChoice());
                    // The call screen reads a QaToken; the question is already posted, so it
                    // carries the reply's numbers and the call screen does not post it again.
                    QaToken token = QaToken.allocate();
                    token.setGrade(block.getParameter().mGrade);
                    token.setCourse(block.getParameter().mSubject);
                    token.setTeacher(block.getParameter().mTeacher);
                    token.setType(QaToken.QaType.CALL_S2T);
                    token.setContent(block.getContentTxt());
                    token.setQueueNum(response[0]);
                    token.setQuestionNum(response[1]);
                    // The picture is attached with both its local path and its uploaded URL, under
                    // id "1", only when the upload produced a URL.
                    if (!TextUtils.isEmpty(block.getContentPicRemote())) {
                        Attach attach = new Attach();
                        attach.setType(Attach.Type.image);
                        attach.setId("1");
                        attach.setLocalPath(block.getContentPic());
                        attach.setNetPath(block.getContentPicRemote());
                        token.addAttach(attach);
                    }
                    intent.putExtra("TOKEN", token);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(RequestParameter requestParameter, Exception e) {
                super.onFailure(requestParameter, e);
                // A toast is shown only for errors the base handler did not already intercept.
                if (getBaseContext() != null && !isIntercept(e)) {
                    AlertUtil.showToast(AskOnlineActivity.this, BaseParser.parseHTTPException(e));
                }
            }

            @Override
            public void onPostRequest(RequestParameter requestParameter) {
                if (getBaseContext() != null) {
                    // This is the only place in the create path that hides the dialog, covering
                    // both the direct path and the path after upload.
                    AlertUtil.hideProgressView(progressView, AskOnlineActivity.this);
                }
            }
        });
    }



    /**
     * Uploads the block's local picture as JPEG through OssCenter, then chains into createQuestion
     * with the returned URL.
     */
    private void uploadData(){
        OssFile file = new OssFile();
        file.setSrc(block.getContentPic());
        file.setType(OssFile.Type.image_jpg);
        // The key is built from the file object itself, so it is set after the source and type it
        // may depend on.
        file.setKey(OssCenter.instance(this).getQaBucketKey(file));
        OssCenter.instance(this).resumableUpload(file, new OssCallBack() {
            public void onSuccess(String objectKey, String url) {
                // The URL is stored before createQuestion, which sends it as questionPhoto and
                // attaches it to the token.
                block.setContentPicRemote(url);
                createQuestion(block);
            }

            public void onProgress(String objectKey, int byteCount, int totalSize) {
                // Integer percentage: for example 512 of 2048 bytes gives 51200 / 2048 = 25, shown
                // as "正在上传(25%)".
                progressView.updateContent("正在上传(" + byteCount * 100 / totalSize + "%)");
            }

            public void onFailure(String objectKey, OssException e) {
                // On failure the dialog closes and no question is created; tapping the button
                // again restarts from the upload.
                AlertUtil.hideProgressView(progressView, AskOnlineActivity.this);
                AlertUtil.showToast(AskOnlineActivity.this, getString(R.string.string_net_error));
            }
        });
    }


    private void uploadData(byte[] data){
    }


    private boolean writeFile(byte[] bytes,File f){
        boolean result = false;
        FileOutputStream fos = null;
        if(f.getParentFile().exists()){
            try {
                fos = new FileOutputStream(f);
                fos.write(bytes);
                fos.flush();
                result=true;
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if(fos!=null){
                    try {
                        fos.close();
                    }catch (Exception e){}
                }
            }
        }
        return result;
    }

    /**
     * 老师列表
     */
    private void loadTeacher() {
        // Recommendations are requested for the same grade and subject that createQuestion later
        // sends.
        RequestParameter rp = RequestParameter.build("http://api.tutorapp.example/tutor/teachers/recommendation");
        rp.put("grade", block.getParameter().mGrade.getType());
        rp.put("subject", block.getParameter().mSubject.getType());
        NetCenter.Instance(this).get(rp, new ResponseHandler<List<Teacher>>(this) {

            @Override
            public List<Teacher> parser(String response) throws Exception {
                return new TeacherParser().parse(response);
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, List<Teacher> response) {
                if (getBaseContext() != null) {
                    // New teachers are appended to whatever the adapter already holds, then the
                    // list is redrawn.
                    adapter.appendData(response);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(RequestParameter requestParameter, Exception e) {
                super.onFailure(requestParameter, e);
                if (getBaseContext() != null && !isIntercept(e)) {
                    AlertUtil.showToast(AskOnlineActivity.this, BaseParser.parseHTTPException(e));
                }
            }

            @Override
            public void onPostRequest(RequestParameter requestParameter) {
                super.onPostRequest(requestParameter);
                // Replaces the loading text after either outcome. It is seen only if the list
                // stayed empty, since the empty view is hidden otherwise.
                listTip.setText("没有推荐老师");
            }
        });
    }

    private void loadAvatar() {
        mHandler.removeCallbacks(loadAvatarRun);
        mHandler.postDelayed(loadAvatarRun, 500);
    }

    private Bitmap checkPicture(String path) {
        Bitmap result = null;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int Max = Config.DEFAULT_W;
        int Min = Config.DEFAULT_H;
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            float scale = 1.0f;
            Matrix matrix = new Matrix();
            if (w * 1.0f / h > 2) {
                scale = Max * 1.0f / w;
                result = Bitmap.createBitmap(Max, Min, bitmap.getConfig());
            } else if (h * 1.0f / w > 2) {
                scale = Max * 1.0f / h;
                result = Bitmap.createBitmap(Min, Max, bitmap.getConfig());
            } else {
                if (w < 360 && h < 480 || (w < 480 && h < 360)) {
                    if (w > h) {
                        result = Bitmap.createBitmap(Max, Min, bitmap.getConfig());
                    } else {
                        result = Bitmap.createBitmap(Min, Max, bitmap.getConfig());
                    }
                }
            }

            if (scale != 1f) {
                matrix.postScale(scale, scale, 0f, 0f);
            }
            if (result != null) {
                Canvas canvas = new Canvas(result);
                canvas.save();
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, matrix, null);
                canvas.restore();
                bitmap.recycle();
            }
        }
        return result;
    }

    /**
     * For each visible row, checks the image cache for a file named by the hash of the avatar URL
     * and starts a download only when that file is missing.
     */
    private Runnable loadAvatarRun = new Runnable() {

        @Override
        public void run() {
            // Does nothing while the list is empty, since the visible-position range has no rows
            // to scan.
            if (adapter.getCount() > 0) {
                int first = teacher.getFirstVisiblePosition();
                int last = teacher.getLastVisiblePosition();

                for (int i = first; i <= last; i++) {
                    Teacher item = (Teacher) teacher.getItemAtPosition(i);
                    if (item != null) {
                        String avatar = item.getAvatar();
                        String avatarPath = CacheFileDirUtil.getInstance().getImageCacheDir()
                                + "/" + avatar.hashCode();
                        File avatarF = new File(avatarPath);
                        if (!avatarF.exists()) {
                            // The download id is the row position as text, e.g. row 3 gives "3",
                            // which later forms the tag the handler looks up.
                            ImageGrab.grabPic(i + "", avatar, callback);
                        }
                    }
                }
            }
        }
    };

    /**
     * Only completion is handled; the other download states are ignored, so a failed avatar simply
     * stays unset.
     */
    private DownloadCallback callback = new DownloadCallback() {

        @Override
        public void canceled(FileBlock fileBlock) {
        }

        @Override
        public void completed(FileBlock fb) {
            // Hands the finished block to mHandler with what 17, so decoding and the view update
            // run on the thread that created the handler rather than in the callback.
            mHandler
                    .sendMessage(mHandler.obtainMessage(17, fb));
        }

        @Override
        public void failed(FileBlock fileBlock) {
        }

        @Override
        public void pasued(FileBlock fileBlock) {
        }

        @Override
        public void started(FileBlock fileBlock) {
        }

        @Override
        public void buffered(FileBlock fileBlock,
                             int currentPartCompletedSize, int totalCompletedSize,
                             double speed) {
        }

        @Override
        public void restarted(FileBlock fb, int partCount,
                              int completedPartsCount, double rate) {
        }

    };

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            // The default dispatch runs first; the switch then acts on what 17, the code sent by
            // the download callback.
            super.dispatchMessage(msg);

            switch (msg.what) {
                case 17:
                    if (getBaseContext() != null) {
                        FileBlock fb = (FileBlock) msg.obj;

                        Bitmap bitmap = BitmapFactory.decodeFile(fb
                                .getSavePath());

                        // Builds "id/url", e.g. "3/" followed by the avatar URL, and only an
                        // ImageView in the list whose tag is exactly that string receives the
                        // bitmap.
                        String tag = fb.getId() + "/" + fb.getUrl();

                        // A file that does not decode, or a row that has scrolled away so no view
                        // carries the tag, leaves the list unchanged.
                        if (bitmap != null) {
                            ImageView imageView = (ImageView) teacher.findViewWithTag(tag);
                            if (imageView != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    }
                    break;
            }
        }
    };
}
