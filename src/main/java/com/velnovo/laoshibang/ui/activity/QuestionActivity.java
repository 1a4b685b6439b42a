/*
 * Shows one question handed in through the launching intent: a list header with the asker, text,
 * picture and like state, and a list below it that switches between answers and comments through a
 * radio tab. The header is filled locally from the RecommendQ in rq, then the answers are fetched
 * over the network; comments load only when their tab is first chosen. Tapping the comment label,
 * an answer or a comment builds a draft Comment, keeps it as the tag of the chat input's text
 * field, and shows that input; sending posts the draft and adds it to the comment list. A like is
 * posted first, and only on server success does an overlay animation play, whose end updates the
 * icon, the count and rq's praise flag.
 */
package com.velnovo.laoshibang.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.velnovo.laoshibang.util.PreferencesUtil;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Answer;
import com.velnovo.laoshibang.datastructure.Comment;
import com.velnovo.laoshibang.datastructure.Question;
import com.velnovo.laoshibang.datastructure.RecommendQ;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BooleanParser;
import com.velnovo.laoshibang.net.parser.CommentResultParser;
import com.velnovo.laoshibang.net.parser.QuestionCommentParser;
import com.velnovo.laoshibang.net.parser.QuestionParser;
import com.velnovo.laoshibang.ui.activity.adapter.AnswerAdapter;
import com.velnovo.laoshibang.ui.activity.adapter.CommentAdapter;
import com.velnovo.laoshibang.ui.pagemodel.CommentPageModel;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.DateUtil;
import com.velnovo.laoshibang.util.DensityUtil;
import com.mj.ahttp.RequestParameter;

import java.util.List;

/**
 * Acts as the click listener for the avatar, send button, picture overlay, comment label and like
 * icon, told apart by view id in onClick, and as the tab listener that swaps list adapters.
 */
public class QuestionActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private ListView mListView;
    /**
     * Question taken from the intent extra "QUESTION" in initView; when it is null the activity
     * shows a toast and finishes. Most handlers read its number, asker and praise flag.
     */
    private RecommendQ rq;

    /**
     * Picture area whose child views come from the factory set in initView; initHead only draws
     * into the current child.
     */
    private ImageSwitcher pic;
    private RingImageView avatar;
    private TextView likeTv;
    private TextView tvComment;
    private ImageView likeIv;
    private TextView type;
    private TextView name;
    private TextView gradeCourse;
    private TextView answerInfo;

    private TextView content;
    private View picSelect;
    private RadioGroup tab;

    /**
     * Null until the comment tab is first chosen; onCheckedChanged and comment() use that null
     * state to decide between loading the list and inserting into it.
     */
    private CommentAdapter commentAdapter;
    private AnswerAdapter answerAdapter;

    /**
     * Created once by loadComment and reused, so later calls only refresh it.
     */
    private CommentPageModel commentPageModel;


    /**
     * Looked up lazily by commentPrepare; while it is null or hidden, the touch and key overrides
     * pass events through unchanged.
     */
    private View chatInput;
    private EditText chatET;
    private Button send;
    //like animation
    // Hold on to the current animator so that it can be cancelled
    // when another like animation starts before this one finishes.
    private Animator mCurrentAnimator;
    /**
     * Overlay built once by animateLike, with its animated ImageView kept as its tag; it is
     * attached to the decor view for each animation and removed when that animation ends or is
     * cancelled.
     */
    private LinearLayout animateLL;


    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initView, which looks up every view by id.
        setContentView(R.layout.activity_question);
        setMenuVisibility(View.VISIBLE);

        getMenu().setTitle(getString(R.string.question_txt));
        getMenu().getMenu_right_btn().setVisibility(View.INVISIBLE);
        // The menu's left button behaves like the system back action.
        getMenu().getMenu_left_btn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionActivity.this.onBackPressed();
            }
        });

        initView();
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.lv_listview);
        // The header is inflated without a parent and added as a non-selectable header, so taps on
        // it produce no item clicks and it stays above whichever adapter is set later.
        View head = LayoutInflater.from(this).inflate(R.layout.question_head, null);

        mListView.addHeaderView(head, null, false);


        // The answer list is the first adapter shown; it stays empty until loadQuestion's response
        // arrives.
        mListView.setAdapter(answerAdapter = new AnswerAdapter(QuestionActivity.this, mListView));

        avatar = (RingImageView) head.findViewById(R.id.riv_avatar);
        name = (TextView) head.findViewById(R.id.tv_name);
        gradeCourse = (TextView) head.findViewById(R.id.tv_grade_subject);
        answerInfo = (TextView) head.findViewById(R.id.tv_answer_info);
        type = (TextView) head.findViewById(R.id.tv_is_answer);
        content = (TextView) head.findViewById(R.id.tv_content);
        pic = (ImageSwitcher) head.findViewById(R.id.iv_content);
        picSelect = head.findViewById(R.id.v_pic_select);
        likeIv = (ImageView) head.findViewById(R.id.iv_praise);
        likeTv = (TextView) head.findViewById(R.id.tv_praise);
        tvComment = (TextView) head.findViewById(R.id.tv_comment);
        tvComment.setOnClickListener(this);
        tab = (RadioGroup) head.findViewById(R.id.rg_tab);
        tab.setOnCheckedChangeListener(this);
        // The factory must be in place before the switcher can create its children, because
        // initHead casts getCurrentView() to ImageView.
        pic.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView i = new ImageView(QuestionActivity.this);
                i.setScaleType(ImageView.ScaleType.CENTER_CROP);
                i.setLayoutParams(new ImageSwitcher.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return i;
            }
        });
        pic.setInAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in));
        pic.setOutAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out));

        // Read only after all header views are found, because initHead writes into them.
        rq = (RecommendQ) getIntent().getSerializableExtra("QUESTION");
        if (rq != null) {
            getMenu().setTitle(rq.getAsker() + "的" + getString(R.string.question_txt));
            initHead(head, rq);
            loadQuestion(rq.getNum());
        } else {
            AlertUtil.showToast(QuestionActivity.this, "问题不存在.");
            finish();
        }


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item positions count the header, so parent.getItemAtPosition resolves the row
                // through the header-aware adapter; the object type decides whom the reply
                // targets.
                mListView.setSelection(position);
                Object obj = parent.getItemAtPosition(position);
                Comment comment;
                // Replying to an answer targets the answerer's name; replying to a comment targets
                // the commenter's name and carries that comment's id as replyId.
                if (obj instanceof Answer) {
                    Answer a = (Answer) obj;
                    comment = new Comment();
                    comment.setPraise(false);
                    comment.setReply(a.getName());
                    comment.setQuestionNum(rq.getNum());
                    comment.setPraise(0);
                    comment.setTime(System.currentTimeMillis());
                    comment.setAvatar(PreferencesUtil.getUserName(getBaseContext()));
                    comment.setName(PreferencesUtil.getUserName(getBaseContext()));
                    comment.setReplyId("-99");//回答没有id
                    commentPrepare(comment);
                } else if (obj instanceof Comment) {
                    Comment o = (Comment) obj;
                    comment = new Comment();
                    comment.setPraise(false);
                    comment.setReply(o.getName());
                    comment.setQuestionNum(rq.getNum());
                    comment.setPraise(0);
                    comment.setTime(System.currentTimeMillis());
                    comment.setAvatar("dddd");
                    comment.setName(PreferencesUtil.getUserName(getBaseContext()));
                    comment.setReplyId(o.getId());
                    commentPrepare(comment);
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Changing adapters resets the scroll position. holderState is therefore captured before
        // each swap and restored after it, so the header stays where it was.
        switch (checkedId) {
            case R.id.rb_answer:
                int[] h = holderState();
                mListView.setAdapter(answerAdapter);
                mListView.setSelectionFromTop(h[0], h[1]);
                break;
            case R.id.rb_comment:
                // On the first visit the comment list is requested, a fresh adapter is made, and
                // no scroll state is restored, so the list starts from the top.
                if (commentAdapter == null) {
                    loadComment(rq.getNum());
                    commentAdapter = new CommentAdapter(QuestionActivity.this, mListView);
                    mListView.setAdapter(commentAdapter);
                } else {
                    int[] _h = holderState();
                    mListView.setAdapter(commentAdapter);
                    mListView.setSelectionFromTop(_h[0], _h[1]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns {first visible position, top offset of the first visible child}. For example, with
     * the header partly scrolled off, {0, -120} puts the header back 120 px above the list top
     * after the swap. An empty list has no child, so the offset falls back to 0.
     */
    private int[] holderState() {
        //保持状态 head 位置保持一样
        int p = this.mListView.getFirstVisiblePosition();
        View v = this.mListView.getChildAt(0);
        //一定要设置这个，否则ListView会从第一项开始
        return new int[]{p, v == null ? 0 : v.getTop()};
    }

    /**
     * Fills the header from the passed question without network access; images come only from
     * local cache files and fall back to placeholders.
     */
    private void initHead(View head, RecommendQ rq) {
        //user
        name.setText(rq.getAsker());
        gradeCourse.setText(rq.getGrade() + "-" + rq.getCourse());
        //question
        type.setText(rq.getAnswerStatus());
        content.setText(rq.getContent());
        // The count is stored as plain digits because animateLike parses this text back into an
        // int.
        likeTv.setText("" + rq.getPraise());

        String url = rq.getPic();
        // Without a picture URL, both the picture and its tap overlay are hidden and the overlay's
        // click handler is cleared.
        if (TextUtils.isEmpty(url)) {
            pic.setVisibility(View.GONE);
            picSelect.setVisibility(View.GONE);
            picSelect.setOnClickListener(null);
        } else {
            pic.setVisibility(View.VISIBLE);
            picSelect.setVisibility(View.VISIBLE);

            // Cached images are looked up under the cache directory by the URL's hashCode.
            // decodeFile returns null when the file is missing or can't be decoded, and then the
            // bundled img_ad drawable is shown instead.
            String path = CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + url.hashCode();
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_ad);
            }
            ((ImageView) pic.getCurrentView()).setImageBitmap(bitmap);
            picSelect.setOnClickListener(this);
        }

        String avatarUrl = rq.getAskerAvatar();
        if (TextUtils.isEmpty(avatarUrl)) {
            // The default avatar comes from the current theme's themeAvatar attribute; the
            // TypedArray is recycled once the drawable is read.
            TypedArray array = getTheme().obtainStyledAttributes(new int[]{R.attr.themeAvatar});
            avatar.setImageDrawable(array.getDrawable(0));
            array.recycle();
        } else {
            String avatarPath = CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + avatarUrl.hashCode();
            Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
            if (bitmap == null) {
                TypedArray array = getTheme().obtainStyledAttributes(new int[]{R.attr.themeAvatar});
                avatar.setImageDrawable(array.getDrawable(0));
                array.recycle();
            } else {
                avatar.setImageBitmap(bitmap);
            }
            // Tapping the avatar is enabled only when an avatar URL exists, even if only the
            // placeholder could be drawn.
            avatar.setOnClickListener(this);
        }


        likeIv.setOnClickListener(this);
        // Opacity is restored because praise() hides the icon while the overlay animates.
        likeIv.setImageAlpha(255);
        if (rq.isPraise()) {
            likeIv.setImageResource(R.drawable.like);
        } else {
            likeIv.setImageResource(R.drawable.unlike);
        }
        // Shows the time elapsed between the answer time and now, as formatted by DateUtil.
        answerInfo.setText(DateUtil.parseSpaceTime(rq.getAnswerTime(), System.currentTimeMillis()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.riv_avatar:
                // The avatar listener is set only for a non-empty URL, so the URL branch is the
                // usual one; otherwise the theme avatar's resource id is passed as a thumbnail.
                Intent intent2 = new Intent(this, PictureViewActivity.class);
                String url = rq.getAskerAvatar();
                if (url != null) {
                    intent2.putExtra("URL", url);
                } else {
                    TypedArray array = getTheme().obtainStyledAttributes(new int[]{R.attr.themeAvatar});
                    intent2.putExtra("THUMBNAIL", array.getResourceId(0, 0));
                    array.recycle();
                }
                // The avatar's on-screen bounds and the current orientation are passed so the
                // viewer can start from where the image sits.
                Rect bound = new Rect();
                v.getGlobalVisibleRect(bound);
                intent2.putExtra("BOUND", bound);
                intent2.putExtra("ORIENTATION", getResources().getConfiguration().orientation);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent2);


                break;
            case R.id.btn_send:
                comment();
                break;
            case R.id.v_pic_select:
                // Opens the viewer for the question picture, starting from the overlay's visible
                // bounds.
                Rect startBounds = new Rect();
                v.getGlobalVisibleRect(startBounds);
                Intent intent = new Intent(this, PictureViewActivity.class);
                intent.putExtra("BOUND", startBounds);
                intent.putExtra("URL", rq.getPic());
                intent.putExtra("ORIENTATION", getResources().getConfiguration().orientation);
                startActivity(intent);
                break;
            case R.id.tv_comment:
                // Draft reply to the asker of the question, with the same "-99" replyId used for
                // answers.
                Comment comment = new Comment();
                comment.setPraise(false);
                comment.setReply(rq.getAsker());
                comment.setQuestionNum(rq.getNum());
                comment.setPraise(0);
                comment.setTime(System.currentTimeMillis());
                comment.setAvatar(PreferencesUtil.getUserName(getBaseContext()));
                comment.setName(PreferencesUtil.getUserName(getBaseContext()));
                comment.setReplyId("-99");
                commentPrepare(comment);
                break;
            case R.id.iv_praise:
                // Requests the opposite of the current flag; rq itself changes only when the like
                // animation ends.
                praise(rq.getNum(), !rq.isPraise());
                break;
            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Posts the question number and the target state as "true" or "false". BooleanParser turns the
     * reply into the Boolean seen in onSuccess, and only true starts the animation.
     */
    private void praise(final String num, final Boolean praise) {
        RequestParameter rp = RequestParameter.build("https://api.qa-service.example/question/like");
        rp.put("questionNumber", num);
        rp.put("like", praise.toString());
        NetCenter.Instance(this).post(rp, new ResponseHandler<Boolean>(this) {
            @Override
            public Boolean parser(String s) throws Exception {
                return new BooleanParser().parse(s);
            }

            @Override
            public void onPreRequest(RequestParameter requestParameter) {

            }

            @Override
            public void onSuccess(RequestParameter requestParameter, Boolean response) {
                try {
                    if (response && getBaseContext() != null) {
                        // The position is read in window coordinates before the icon is hidden, so
                        // the overlay copy appears exactly over the real icon inside the decor
                        // view.
                        int[] location = new int[2];
                        likeIv.getLocationInWindow(location);
                        likeIv.setImageAlpha(0);
                        animateLike(location, num, praise);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failureWithoutSystemException(RequestParameter requestParameter, Exception e) {
                if (getBaseContext() != null) {
                    AlertUtil.showToast(getBaseContext(), "暂时不能点赞");
                }
            }

            @Override
            public void onPostRequest(RequestParameter requestParameter) {

            }
        });
    }

    /**
     * Plays a scale-and-fade copy of the like icon in an overlay, then commits the new like state
     * to the icon, the count and rq.
     */
    private void animateLike(int[] location, final String num, final boolean praise) {
        // If there's an animation in progress, cancel it
        // immediately and proceed with this one.
        if (mCurrentAnimator != null) {
            // Animator.cancel also runs onAnimationEnd after onAnimationCancel, so the previous
            // like still commits its state, and the overlay is removed before it is added again
            // below.
            mCurrentAnimator.cancel();
        }

        // Build the overlay holding the animated like icon once.
        if (animateLL == null) {
            animateLL = new LinearLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                    .MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            animateLL.setLayoutParams(lp);

            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.like);
            // A 40 dp box with 8 dp padding, pivoting at its horizontal center and 60% of its
            // height; for w of 80 px the pivot is (40, 48).
            final int padding = DensityUtil.dip2px(this, 8);
            final int w = DensityUtil.dip2px(this, 40);
            imageView.setPadding(padding, padding, padding, padding);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(w, w);
            imageView.setLayoutParams(ilp);
            imageView.setPivotX(w / 2);
            imageView.setPivotY(0.6f * w);
            animateLL.addView(imageView);
            animateLL.setTag(imageView);
        }
        // The same ImageView is reused on every call, and its margins are moved to the icon's
        // current location.
        ImageView imageView = (ImageView) animateLL.getTag();
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        lp.leftMargin = location[0];
        lp.topMargin = location[1];
        imageView.setLayoutParams(lp);
        ((ViewGroup) getWindow().getDecorView()).addView(animateLL);


        final AnimatorSet set = new AnimatorSet();
        // Scaling runs 1 → 2 → 1 for a like and 1 → 0.5 → 1 for an unlike, while opacity fades
        // from 1 to 0 at the same time, over the platform's short animation time.
        set.play(ObjectAnimator.ofFloat(imageView, View.SCALE_X, 1, praise ? 2 : 0.5f, 1)).with(ObjectAnimator.ofFloat(imageView, View.SCALE_Y, 1, praise ? 2 : 0.5f, 1)).with(ObjectAnimator
                .ofFloat(imageView, View.ALPHA, 1, 0));
        set.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        set.setInterpolator(new DecelerateInterpolator());
        // Upon ending the animation, the user sees the same Activity content as before.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                QuestionActivity.this.likeIv.setImageAlpha(255);
                QuestionActivity.this.rq.setPraise(praise);
                if (praise) {
                    QuestionActivity.this.likeIv.setImageResource(R.drawable.like);
                } else {
                    QuestionActivity.this.likeIv.setImageResource(R.drawable.unlike);
                }
                // The count moves by one in the chosen direction, for example "12" becomes "13" on
                // a like and "11" on an unlike.
                QuestionActivity.this.likeTv.setText("" + (Integer.parseInt(QuestionActivity.this.likeTv.getText()
                        .toString()) + (praise ? 1 : -1)));
                ((ViewGroup) getWindow().getDecorView()).removeView(animateLL);
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                ((ViewGroup) getWindow().getDecorView()).removeView(animateLL);
                mCurrentAnimator = null;
            }
        });
        set.start();
        // Kept after start so that the next like can cancel this animation.
        mCurrentAnimator = set;
    }


    /**
     * Fetches the full question by number. Only its answers are used, because the header already
     * came from rq.
     */
    private void loadQuestion(String num) {
        RequestParameter rp = RequestParameter.build("https://api.qa-service.example/question/" + num);
        NetCenter.Instance(this).get(rp, new ResponseHandler<Question>(this) {


            @Override
            public Question parser(String response) throws Exception {
                return new QuestionParser().parse(response);
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, Question response) {
                // Replaces the answer list with the server's answers.
                answerAdapter.setData(response.getAnswers());
            }
        });
    }

    /**
     * Creates the paging model once for this question's comment endpoint; postRefresh then
     * triggers a load whose success replaces the comment adapter's data.
     */
    private void loadComment(String num) {
        if (commentPageModel == null) {
            commentPageModel = new CommentPageModel(null, "https://api.qa-service.example/question/" + num + "/comment", new ResponseHandler<List<Comment>>(this) {
                @Override
                public List<Comment> parser(String response) throws Exception {
                    return new QuestionCommentParser().parse(response);
                }

                @Override
                public void onSuccess(RequestParameter requestParameter, List<Comment> response) {
                    commentAdapter.setData(response);
                }
            }, this);

        }
        commentPageModel.postRefresh();
    }

    /**
     * The draft rides on chatET's tag until comment() reads it at send time, and the hint shows
     * whom the reply targets.
     */
    private void commentPrepare(Comment userVo) {
        if (chatInput == null) {
            chatInput = findViewById(R.id.rl_chat);
            initChatInput(chatInput);
        }
        chatInput.setVisibility(View.VISIBLE);
        openKeyboard();
        chatET.setTag(userVo);
        chatET.setHint("回复" + userVo.getReply());
        chatET.requestFocus();
    }

    /**
     * The window token comes from the focused view, so nothing is hidden when no view has focus.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * toggleSoftInput flips the keyboard's state rather than forcing it open.
     */
    private void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The send button routes through onClick's btn_send case to comment().
     */
    private void initChatInput(View input) {
        chatET = (EditText) input.findViewById(R.id.et_text);
        send = (Button) input.findViewById(R.id.btn_send);
        send.setOnClickListener(this);
    }


    // A touch outside the chat input hides it and closes the keyboard.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only touch-down events are checked, with the action masked so that pointer index bits
        // don't hide a down. A press outside the visible input hides it, and returning true
        // consumes that press so it doesn't reach the view underneath.
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            if (chatInput != null && chatInput.getVisibility() == View.VISIBLE) {
                Rect chatInputRect = new Rect();
                chatInput.getGlobalVisibleRect(chatInputRect);
                if (!chatInputRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    closeKeyboard();
                    chatInput.setVisibility(View.GONE);
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the chat input is showing, back hides it and the keyboard and consumes the key,
        // instead of leaving the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (chatInput != null && chatInput.getVisibility() == View.VISIBLE) {
                chatInput.setVisibility(View.GONE);
                closeKeyboard();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Empty text is ignored. Otherwise the tagged draft gets the text, and the content and reply
     * target are posted to the question's comment endpoint.
     */
    private void comment() {
        final String content = chatET.getText().toString();
        if (!TextUtils.isEmpty(content)) {
            Comment data = (Comment) chatET.getTag();
            data.setContent(content);
            RequestParameter rp = RequestParameter.build("https://api.qa-service.example/question/" + data.getQuestionNum() + "/comment");
            rp.put("content", content);
            rp.put("replyTo", data.getReply());
            NetCenter.Instance(this).post(rp, new ResponseHandler<String>(this) {

                @Override
                public String parser(String s) throws Exception {
                    return new CommentResultParser().parse(s);
                }


                @Override
                public void onSuccess(RequestParameter requestParameter, String response) {
                    // CommentResultParser's result becomes the id of the tagged draft; the input
                    // is then cleared and hidden before the comment is placed in the list.
                    if (getBaseContext() != null) {
                        Comment c = (Comment) chatET.getTag();
                        c.setId(response);
                        closeKeyboard();
                        chatET.setText(null);
                        chatInput.setVisibility(View.GONE);
                        // After a successful post, a tab that is not showing comments is switched
                        // to it; an existing comment adapter gets the new comment first, otherwise
                        // onCheckedChanged loads the list. If the comments tab is already shown,
                        // the new comment is added to the adapter directly.
                        if (tab.getCheckedRadioButtonId() != R.id.rb_comment) {
                            // The insert comes before the tab switch, so the restored comment list
                            // already contains the new comment; with no adapter yet, checking the
                            // tab makes onCheckedChanged load the list.
                            if (commentAdapter != null) {
                                commentAdapter.insert(c);
                            }
                            tab.check(R.id.rb_comment);
                        } else if (commentAdapter != null) {

                            commentAdapter.insert(c);
                        }
                    }
                }
            });
        }
    }




}
