/*
 * Turns a list of answers into list rows. Each row shows text, images decoded from the local image
 * cache directory, the like state and count, and a best-answer mark or accept button. One onClick
 * sends each tap by view id: the picture and avatar open PictureViewActivity with the view's
 * on-screen bounds, the like icon sends a like toggle, and the accept button opens a confirm
 * dialog before marking the answer best. Row views carry string tags that encode the answer number
 * and like state, so network callbacks and the like animation can find the visible row again with
 * findViewWithTag. Response parsers update the Answer objects in mList; accepting then redraws all
 * rows, while liking patches the row in place after an overlay animation on the activity's decor
 * view. The dialog and the overlay both cast the context to Activity, so the adapter needs an
 * Activity context.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Answer;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BooleanParser;
import com.velnovo.laoshibang.ui.activity.PictureViewActivity;
import com.velnovo.laoshibang.ui.widget.MessageDialogYesNo;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.DateUtil;
import com.velnovo.laoshibang.util.DensityUtil;
import com.mj.ahttp.RequestParameter;

import java.util.ArrayList;
import java.util.List;

public class AnswerAdapter extends BaseAdapter implements View.OnClickListener, ViewSwitcher.ViewFactory {
    private List<Answer> mList;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Used only to look up row views by their tags after a like request, so the count and icon can
     * change without rebinding the list.
     */
    private ListView mListView;
    /**
     * Full-screen overlay created on first use and reused for every like animation; its tag holds
     * the single animated ImageView.
     */
    private LinearLayout animateLL;
    private MessageDialogYesNo dialogYesNo;
    /**
     * Holds the like animation that is running, so a new one can cancel it before the shared
     * overlay is added again.
     */
    private Animator mCurrentAnimator;
    // answer number the confirm dialog currently refers to
    private String pendingAcceptNum;


    /**
     * The list starts empty, so getCount is 0 until setData supplies answers.
     */
    public AnswerAdapter(Context context, ListView listView) {
        mListView = listView;
        mContext = context;
        inflater = LayoutInflater.from(context);
        mList = new ArrayList<>();
    }

    /**
     * A null argument clears the current list instead of storing null, which keeps getCount and
     * getView free of null checks. Any other list is kept by reference, not copied.
     */
    public void setData(List<Answer> data) {
        if (data == null)
            mList.clear();
        else
            mList = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * The row position doubles as the id, so ids are not stable when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Recycles rows through ViewHolder and rebinds every field on each call, resetting tags and
     * listeners in both branches so a recycled row keeps nothing from its previous answer.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The row is inflated without a parent, so the root's layout params from the XML are
            // not applied.
            convertView = inflater.inflate(R.layout.item_answer, null);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.pic = (ImageSwitcher) convertView.findViewById(R.id.iv_content);
            holder.avatar = (RingImageView) convertView.findViewById(R.id.riv_avatar);
            // The ImageSwitcher builds its child ImageViews through makeView, and it cross-fades
            // when the shown image changes.
            holder.pic.setFactory(this);
            holder.pic.setInAnimation(AnimationUtils.loadAnimation(mContext,
                    android.R.anim.fade_in));
            holder.pic.setOutAnimation(AnimationUtils.loadAnimation(mContext,
                    android.R.anim.fade_out));
            holder.picSelect = convertView.findViewById(R.id.v_pic_select);
            holder.likeIv = (ImageView) convertView.findViewById(R.id.iv_praise);
            holder.likeTv = (TextView) convertView.findViewById(R.id.tv_praise);
            holder.comment = (TextView) convertView.findViewById(R.id.tv_comment);
            holder.bestMark = convertView.findViewById(R.id.tv_bestmark);
            holder.accept = (Button) convertView.findViewById(R.id.bt_accept);
            holder.accept.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Answer entity = mList.get(position);
        holder.name.setText(entity.getName());
        holder.content.setText(entity.getContent());
        holder.likeTv.setText(entity.getPraise() + "");
        // The count text's tag is the bare answer number, which is how praise and animateLike find
        // this TextView again.
        holder.likeTv.setTag(entity.getNum());
        if (entity.isAccept()) {
            holder.bestMark.setVisibility(View.VISIBLE);
            holder.accept.setVisibility(View.GONE);
            // Accepted rows get a null tag and a hidden button, so only unaccepted rows carry a
            // number for the accept click.
            holder.accept.setTag(null);
        } else {
            holder.bestMark.setVisibility(View.GONE);
            holder.accept.setVisibility(View.VISIBLE);
            holder.accept.setTag(entity.getNum());
        }
        String url = entity.getPic();
        if (TextUtils.isEmpty(url)) {
            holder.pic.setVisibility(View.GONE);
            holder.picSelect.setVisibility(View.GONE);
            holder.pic.setTag(null);
            holder.picSelect.setTag(null);
            holder.picSelect.setOnClickListener(null);
        } else {
            holder.pic.setVisibility(View.VISIBLE);
            holder.picSelect.setVisibility(View.VISIBLE);
            // Cached images are stored as files named by the URL's String.hashCode under the cache
            // dir. decodeFile gives null when the file is missing or unreadable, and then a
            // placeholder drawable is shown.
            String path = CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + url.hashCode();
            Bitmap bm = BitmapFactory.decodeFile(path);
            if (bm == null) {
                bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_ad);
            }
            ((ImageView) holder.pic.getCurrentView()).setImageBitmap(bm);
            holder.pic.setTag(entity.getNum().hashCode() + "/" + url);
            holder.picSelect.setTag(url);
            holder.picSelect.setOnClickListener(this);
        }
        String head = entity.getAvatar();
        if (TextUtils.isEmpty(head)) {
            // Without an avatar URL, the drawable comes from the theme attribute themeAvatar. The
            // TypedArray is recycled right after the read.
            TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(new int[] { R.attr.themeAvatar });
            holder.avatar.setImageDrawable(typedArray.getDrawable(0));
            typedArray.recycle();
            holder.avatar.setTag(null);
        } else {
            String path = CacheFileDirUtil.getInstance().getImageCacheDir() + "/" + head.hashCode();
            Bitmap bm = BitmapFactory.decodeFile(path);
            if (bm == null) {
                TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(new int[] { R.attr.themeAvatar });
                holder.avatar.setImageDrawable(typedArray.getDrawable(0));
                typedArray.recycle();
            } else {
                holder.avatar.setImageBitmap(bm);
            }
            // The tag is the position string's hash, a slash, then the URL. A hash is an int and
            // holds no slash, so onClick can take everything after the first slash as the URL. For
            // example, position 3 gives "3".hashCode() = 51, so the tag is "51/" followed by the
            // URL.
            holder.avatar.setTag((position + "").hashCode() + "/" + head);
        }
        holder.avatar.setOnClickListener(this);

        holder.likeIv.setOnClickListener(this);
        holder.likeIv.setImageAlpha(255);
        // The tag is a three-character state prefix plus the answer number: "1iv" if already
        // liked, "0iv" if not. For example, a liked answer "42" gets "1iv42". Alpha is reset to
        // 255 because praise sets it to 0 during the animation.
        holder.likeIv.setTag((entity.isPraise() ? "1iv" : "0iv") + entity.getNum());
        if (entity.isPraise())
            holder.likeIv.setImageResource(R.drawable.like);
        else
            holder.likeIv.setImageResource(R.drawable.unlike);


        holder.time.setText(DateUtil.parseSpaceTime(entity.getTime(), System.currentTimeMillis()));
        return convertView;
    }

    /**
     * Factory for the ImageSwitcher's two children: each fills the switcher and center-crops its
     * image.
     */
    @Override
    public View makeView() {
        ImageView i = new ImageView(mContext);
        i.setScaleType(ImageView.ScaleType.CENTER_CROP);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        return i;
    }

    @Override
    public void onClick(View v) {
        // A single listener serves every clickable row view, so each case reads the data it needs
        // from the clicked view's tag rather than from a position.
        switch (v.getId()) {
            case R.id.v_pic_select:
                final Rect startBounds = new Rect();
                // The window-space rect of the thumbnail goes to PictureViewActivity as BOUND,
                // together with the image URL and the current orientation.
                v.getGlobalVisibleRect(startBounds);
                Intent intent = new Intent(mContext, PictureViewActivity.class);
                intent.putExtra("BOUND", startBounds);
                intent.putExtra("URL", v.getTag().toString());
                intent.putExtra("ORIENTATION", mContext.getResources().getConfiguration().orientation);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;
            case R.id.riv_avatar:
                Intent i = new Intent(mContext, PictureViewActivity.class);
                String url1 = (String) v.getTag();
                // A null tag means the row has no avatar URL. In that case the theme avatar's
                // resource id is sent as THUMBNAIL instead of a URL.
                if (url1 != null) {
                    url1 = url1.substring(url1.indexOf("/") + 1, url1.length());
                    i.putExtra("URL", url1);
                } else {
                    TypedArray typedArray = mContext.getTheme().obtainStyledAttributes(new int[]{R.attr.themeAvatar});
                    int resId = typedArray.getResourceId(0, 0);
                    i.putExtra("THUMBNAIL", resId);
                    typedArray.recycle();
                }
                Rect bound = new Rect();
                v.getGlobalVisibleRect(bound);
                i.putExtra("BOUND", bound);
                i.putExtra("ORIENTATION", mContext.getResources().getConfiguration().orientation);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
                break;
            case R.id.iv_praise:
                // The first three characters are the state prefix; removing them leaves the answer
                // number. For example, "0iv42" gives "0iv" and "42", so praise("42", true) sends a
                // like, while "1iv42" sends an unlike.
                String tag = v.getTag().toString();
                String signal = tag.subSequence(0, 3).toString();
                praise(tag.replace(signal, ""), !signal.startsWith("1"));
                break;
            case R.id.bt_accept:
                // The accept tag is the answer number; getView sets it for every row where the
                // button is visible.
                showConfirm(v.getTag().toString());
                break;
            default:
                break;
        }
    }

    /**
     * The dialog is built once and reused. Its confirm callback reads pendingAcceptNum instead of
     * capturing num, because a captured value would stay fixed at the first call's number forever.
     * The number is only replaced while the dialog is hidden, so the one on screen cannot change
     * under the user.
     */
    private void showConfirm(final String num) {
        if (dialogYesNo == null) {
            dialogYesNo = new MessageDialogYesNo(mContext).build(new MessageDialogYesNo.MessageDialogListener() {
                @Override
                public void confirm() {
                    markBest(pendingAcceptNum);
                }

                @Override
                public void cancel() {

                }
            }, null, null).setContent("是否采纳为最佳答案！");

        }
        if (!dialogYesNo.isShowing()) {
            pendingAcceptNum = num;
            dialogYesNo.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.CENTER,
                    0, 0);
        }
    }


    /**
     * Posts the answer number to the server. On a true response the parser sets the matching
     * Answer as accepted, and onSuccess redraws the rows so that answer shows the best mark and
     * loses its accept button.
     */
    private void markBest(final String num) {
        RequestParameter parameter = RequestParameter
                .build("http://api.example/answer/like");
        parameter.put("answerNumber", num);
        NetCenter.Instance(mContext).post(parameter, new ResponseHandler<Boolean>(mContext) {

            @Override
            public void onPreRequest(RequestParameter request) {

            }

            @Override
            public void onSuccess(RequestParameter request, Boolean result) {
                try {
                    // Refreshes only on a true result; a false result leaves the list untouched.
                    if (result) {
                        if (mContext != null) {
                            notifyDataSetChanged();
                        }
                    }
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }


            @Override
            public void onPostRequest(RequestParameter request) {

            }

            @Override
            public Boolean parser(String responseStr)
                    throws Exception {
                // The matching Answer is changed here, before onSuccess runs, so the redraw
                // already sees accept set on that item.
                boolean resp = new BooleanParser().parse(responseStr);
                if (resp)
                    for (Answer item : mList)
                        if (num.equals(item.getNum())) {
                            item.setAccept(true);
                            break;
                        }
                return resp;
            }

            @Override
            public void failureWithoutSystemException(RequestParameter request, Exception ex) {
                if (mContext != null)
                    AlertUtil.showToast(mContext, "暂时不能点赞");
            }
        });
    }

    /**
     * Sends the like flag as a string along with the answer number. On success the model has
     * already been changed by the parser, and onSuccess animates the visible row to match without
     * rebinding it.
     */
    private void praise(final String num, final Boolean flag) {
        RequestParameter parameter = RequestParameter
                .build("http://api.example/answer/like");
        parameter.put("answerNumber", num);
        parameter.put("like", flag.toString());
        NetCenter.Instance(mContext).post(parameter, new ResponseHandler<Boolean>(mContext) {

            @Override
            public void onPreRequest(RequestParameter request) {

            }

            @Override
            public void onSuccess(RequestParameter request, Boolean result) {
                try {
                    if (result) {
                        if (mContext != null) {
                            // getView has not run again, so the icon still carries its old tag:
                            // "0iv" when liking, "1iv" when unliking.
                            String viewTag = (flag ? "0" : "1") + "iv" + num;
                            TextView v = (TextView) mListView.findViewWithTag(num);
                            ImageView iv = (ImageView) mListView.findViewWithTag(viewTag);
                            // The animation runs only when both the count text and the icon are on
                            // screen. If the row has scrolled away, only the model changes, and
                            // the next getView shows the new state.
                            if (v != null && iv != null) {
                                int[] location = new int[2];
                                iv.getLocationInWindow(location);
                                // The real icon is hidden while the overlay copy animates over it;
                                // animateLike's end listener shows it again.
                                iv.setImageAlpha(0);
                                animateLike(location, num, flag);
                            }
                        }
                    }
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }


            @Override
            public void onPostRequest(RequestParameter request) {

            }

            @Override
            public Boolean parser(String responseStr)
                    throws Exception {
                boolean resp = new BooleanParser().parse(responseStr);
                if (resp)
                    for (Answer item : mList)
                        if (num.equals(item.getNum())) {
                            // Sets the liked flag, then moves the stored count by one: plus one
                            // for a like, minus one for an unlike.
                            item.setPraise(flag);
                            int praise = item.getPraise();
                            item.setPraise(praise + (flag ? 1 : -1));
                            break;
                        }
                return resp;
            }

            @Override
            public void failureWithoutSystemException(RequestParameter request, Exception ex) {
                if (mContext != null)
                    AlertUtil.showToast(mContext, "暂时不能点赞");
            }
        });
    }



    /**
     * Places a copy of the like icon over the tapped icon and plays a scale and fade on it. When
     * it ends, the listener patches the row's count text and icon.
     */
    private void animateLike(final int[] startPoint, final String num, final boolean flag) {
        // The overlay is a single shared view; cancelling lets the old animation's listener detach
        // it from the decor view before it is added again, since adding a view that already has a
        // parent throws.
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        if (animateLL == null) {
            animateLL = new LinearLayout(mContext);
            // -1 is MATCH_PARENT, so the overlay covers the whole decor view and margins can place
            // the icon anywhere in the window.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
            animateLL.setLayoutParams(params);
            ImageView distImv = new ImageView(mContext);
            distImv.setImageResource(R.drawable.like);
            final int padding = DensityUtil.dip2px(mContext, 8),
                    distLength = DensityUtil.dip2px(mContext, 40);
            distImv.setPadding(padding, padding, padding, padding);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(distLength, distLength);
            distImv.setLayoutParams(params1);
            distImv.setPivotX(distLength / 2);
            // The pivot sits at the horizontal center and 60% of the height, so the scale grows
            // around a point a little below the middle.
            distImv.setPivotY(0.6f * distLength);
            animateLL.addView(distImv);
            animateLL.setTag(distImv);
        }
        ImageView distImv = (ImageView) animateLL.getTag();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) distImv.getLayoutParams();
        // The margins come from the icon's window location, which lines the copy up with the row
        // icon in window coordinates.
        layoutParams.leftMargin = startPoint[0];
        layoutParams.topMargin = startPoint[1];
        distImv.setLayoutParams(layoutParams);

        ((ViewGroup) ((Activity) mContext).getWindow().getDecorView()).addView(animateLL);

        final AnimatorSet set = new AnimatorSet();

        // Liking grows the icon to 2x and back, and unliking shrinks it to 0.5x and back. Both
        // fade from opaque to transparent over the system's short animation time.
        set.play(ObjectAnimator.ofFloat(distImv, View.SCALE_X, 1f, flag ? 2f : .5f, 1f))
                .with(ObjectAnimator.ofFloat(distImv, View.SCALE_Y, 1f, flag ? 2f : .5f, 1f))
                .with(ObjectAnimator.ofFloat(distImv, View.ALPHA, 1f, 0f));
        set.setDuration(mContext.getResources().getInteger(
                android.R.integer.config_shortAnimTime));
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Finds the icon by its pre-toggle tag, then switches that tag to the new state so
                // the next tap sends the opposite flag.
                String viewTag = (flag ? "0iv" : "1iv") + num;
                TextView v = (TextView) mListView.findViewWithTag(num);
                ImageView iv = (ImageView) mListView.findViewWithTag(viewTag);
                if (v != null) {
                    String text = v.getText().toString();
                    // The count shown is parsed and moved by one. For example, "5" becomes "6" on
                    // a like or "4" on an unlike. This matches the count the parser already
                    // stored.
                    int number = Integer.parseInt(text);
                    v.setText(number + (flag ? 1 : -1) + "");
                }
                if (iv != null) {
                    iv.setImageAlpha(255);
                    if (flag) {
                        iv.setImageResource(R.drawable.like);
                        iv.setTag("1iv" + num);
                    } else {
                        iv.setImageResource(R.drawable.unlike);
                        iv.setTag("0iv" + num);
                    }
                }
                ((ViewGroup) ((Activity) mContext).getWindow().getDecorView())
                        .removeView(animateLL);
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                ((ViewGroup) ((Activity) mContext).getWindow().getDecorView())
                        .removeView(animateLL);
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;
    }


    /**
     * Holds the row's looked-up views so recycled rows skip the findViewById calls.
     */
    class ViewHolder {
        TextView time, name, content, likeTv, comment;
        Button accept;
        ImageView avatar;
        ImageSwitcher pic;
        View picSelect, bestMark;
        ImageView likeIv;
    }
}
