/*
 * Lists teachers with name, subject, rating, presence status and a connect button, and sends taps
 * either to a details screen or to a connection screen. Rows come from an in-memory list filled by
 * appendData and emptied by clear. Each avatar view and its download share an "AVATAR"+position
 * tag, so the download listener and onClick can tie a view back to its row. Presence and queue
 * length decide the status icon and text, and presence alone enables the connect button. A connect
 * tap needs a saved access token; with one, a QaToken from the optional bridge, or a new one,
 * carries the teacher to ConnectTeacherActivity.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.ui.activity.ConnectTeacherActivity;
import com.velnovo.laoshibang.ui.activity.LoginActivity;
import com.velnovo.laoshibang.ui.activity.TeacherDetailsActivity;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.ImageLoader;
import com.velnovo.laoshibang.util.ImageLoader.Download;
import com.velnovo.laoshibang.util.ImageLoader.DownloadListener;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师列表adapter
 *
 */
public class TeacherAdapter extends DrawableCacheAdapter implements OnClickListener {

    /**
     * Rows in display order; positions in the avatar tags index into this list. It is assigned
     * only in the constructor.
     */
    private List<Teacher> mList;

    private LayoutInflater inflater;
    private Context mContext;

    /**
     * The ListView goes to the base class, which supplies the mListView used by the download
     * listener. The context is kept for the analytics call, the preference lookup and the login
     * launch in onClick.
     */
    public TeacherAdapter(Context context, ListView listView) {
        super(listView);
        inflater = LayoutInflater.from(context);
        mList = new ArrayList<Teacher>();
        mContext = context;
    }

    /**
     * A null list is ignored. New teachers go after the existing ones, so existing position tags
     * stay valid.
     */
    public void appendData(List<Teacher> list) {
        if (list != null) {
            mList.addAll(list);
        }
    }

    public void clear() {
        if (mList != null) {
            mList.clear();
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The avatar listener is set once, at inflation, because onClick reads the position from
        // the tag. The connect button instead gets its tag and listener again on every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_teacher1, null);
            holder.avatar = (RingImageView) convertView.findViewById(R.id.riv_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.status = (TextView) convertView.findViewById(R.id.tv_status);
            holder.course = (TextView) convertView.findViewById(R.id.tv_course);
            holder.ratingTxt = (TextView) convertView.findViewById(R.id.tv_rate);
            holder.rating = (RatingBar) convertView.findViewById(R.id.rb_rate);
            holder.connect = convertView.findViewById(R.id.bt_connect);
            holder.avatar.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Teacher teacher = mList.get(position);
        holder.name.setText(teacher.getFirstName());
        holder.course.setText("答疑科目:" + teacher.getProfessional());
        holder.rating.setRating(teacher.getRating());
        // The height is forced from the small_rating dimension on every bind, so each row uses
        // that size whatever the layout gives.
        holder.rating.getLayoutParams().height = parent.getContext().getResources()
                .getDimensionPixelSize(R.dimen.small_rating);
        // The numeric rating is printed through the rating_format string resource.
        holder.ratingTxt.setText(String.format(parent.getContext().getString(R.string.rating_format),teacher.getRating()));
        // Presence mapping: 3 gives the dnd icon, 2 busy, and 4 or any unlisted value (such as 1)
        // keeps the leave icon. For 0 the icon is busy when someone is queued and free otherwise;
        // e.g. presence 0 with queue 2 shows busy.
        int resId = R.drawable.status_leave;
        if (teacher.getPresence() == 3) {
        	resId = R.drawable.status_dnd;
		} else if (teacher.getPresence() == 4) {
            resId = R.drawable.status_leave;
        } else if (teacher.getPresence() == 2) {
            resId = R.drawable.status_busy;
        } else if (teacher.getPresence() == 0) {
            if (teacher.getQueueSize() > 0) {
                resId = R.drawable.status_busy;
            } else {
                resId = R.drawable.status_free;
            }
        }
        // A non-empty queue always sets the text, whatever the presence; e.g. queue 3 shows
        // "3人排队中". Otherwise the busy icon gets the in-progress text, and every other state gets
        // an empty string.
        if(teacher.getQueueSize() > 0){
        	holder.status.setText(String.format("%1$d人排队中", teacher.getQueueSize()));
        }else if (resId == R.drawable.status_busy){
        	holder.status.setText("正在答疑中...");
        }else {
        	holder.status.setText("");
		}
        Drawable drawable = parent.getResources().getDrawable(resId);
        // setCompoundDrawables needs explicit bounds, so the drawable is sized to its minimum
        // width and height before it is placed left of the text.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        holder.status.setCompoundDrawables(drawable, null, null, null);

        // Only presence below 3 enables connect: 0, 1 and 2 allow it, while 3 and 4 do not.
        holder.connect.setEnabled(teacher.getPresence() < 3);
        // Here the tag is the Teacher itself, not a position string, so the connect branch of
        // onClick needs no index lookup.
        holder.connect.setTag(teacher);
        holder.connect.setOnClickListener(this);
        String avatarName = teacher.getAvatar();
        setAvatar(holder.avatar, avatarName, position);
        return convertView;
    }

    /**
     * Retags the view with its current position before choosing an image, so a late download for
     * the row's old position no longer matches it. On a memory-cache miss the default avatar is
     * shown.
     */
    private void setAvatar(ImageView imageView, String avatarName, int position) {
        imageView.setTag("AVATAR" + position);
        Bitmap bmp = ImageLoader.instance().getBitmapFromMemCache(avatarName);
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        } else {
            imageView.setImageResource(R.drawable.default_avatar_t);
        }
    }

    @Override
    protected void loadResource(int fromPosition, int toPosition) {
        // Both ends are inclusive: 0 to 2 queues downloads for positions 0, 1 and 2, tagged
        // "AVATAR0" to "AVATAR2" and cached in the head directory.
        for (int position = fromPosition; position <= toPosition; position++) {
            Teacher teacher = mList.get(position);
            Download d = new Download();
            d.setUrl(teacher.getAvatar());
            d.setCacheDirs(CacheFileDirUtil.getInstance().getHeadDir());
            d.setTag("AVATAR" + position);
            ImageLoader.instance().download(d, downloadListener);
        }
    }

    @Override
    protected void cancelTask() {
        ImageLoader.instance().cancelTask();
    }

    /**
     * Only onLoad acts. The other callbacks leave the current image as it is.
     */
    private DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onLoad(final Download d, final Bitmap b) {
            if (mListView != null) {
                // The bitmap is applied on the UI thread, and the view is found by tag at that
                // moment. If the row now shows another position, nothing matches and the bitmap is
                // dropped.
                mListView.post(new Runnable() {

                    @Override
                    public void run() {
                        if (b != null) {
                            String tag = (String) d.getTag();
                            if (tag != null) {
                                ImageView imageView = (ImageView) mListView.findViewWithTag(d
                                        .getTag());
                                if (imageView != null) {
                                    imageView.setImageBitmap(b);
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void buffered(Download d, int totalSize, int downloadSize) {

        }

        @Override
        public void canceled(Download d) {

        }

        @Override
        public void failed(Download d) {

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.riv_avatar:
            String avatarTag = (String) v.getTag();
            if (avatarTag != null) {
                try {
                    // "AVATAR4" becomes index 4. A bad tag or a stale index is caught below and
                    // only logged.
                    int index = Integer.parseInt(avatarTag.replace("AVATAR", ""));
                    Teacher teacher = mList.get(index);

                    // A new CALL_S2T token carries the teacher to the details screen along with
                    // the teacher id. The bridge is not used on this path.
                    QaToken token = QaToken.allocate();
                    token.setType(QaToken.QaType.CALL_S2T);
                    token.setTeacher(teacher);
                    Intent intent = new Intent(v.getContext(), TeacherDetailsActivity.class);
                    intent.putExtra("teacherId", teacher.getId());
                    intent.putExtra("TOKEN", token);
                    v.getContext().startActivity(intent);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            break;
        case R.id.bt_connect:
            // The analytics event is recorded before the login check, so it counts taps from
            // logged-out users too.
            MobclickAgent.onEvent(mContext, "1008");
            String token = PreferencesUtil.getAccessToken(mContext);
            // An empty or missing access token opens LoginActivity and returns. NEW_TASK lets
            // mContext start it even when it is not an Activity.
            if (TextUtils.isEmpty(token)) {
                // to login
                Intent i = new Intent(mContext, LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
                return;
            }
            // This is the tag set in getView. If it is null, a toast says the teacher cannot
            // answer right now.
            Teacher teacher = (Teacher) v.getTag();
            if (teacher != null) {
            	QaToken bridgeToken;
				// With a bridge, its token is reused and given this teacher, keeping the bridge's
				// type. Without one, a new token of type CALL_S2T is allocated.
				if (bridge != null) {
					bridgeToken = bridge.getToken();
				}else {
					bridgeToken = QaToken.allocate();
					bridgeToken.setType(QaToken.QaType.CALL_S2T);
				}
                bridgeToken.setTeacher(teacher);
                Intent intent = new Intent(v.getContext(), ConnectTeacherActivity.class);
                intent.putExtra("TOKEN", bridgeToken);
                v.getContext().startActivity(intent);
            } else {
                AlertUtil.showToast(v.getContext(), "该老师暂时不能答疑");
            }
            break;
        }

    }

    /**
     * Optional source of the token for connect taps. It is null until setBridge is called, and
     * passing null restores the allocate path.
     */
    private QaTokenBridge bridge;
    
    public void setBridge(QaTokenBridge bridge){
    	this.bridge = bridge;
    }
    
    /**
     * Lets the hosting screen supply the QaToken that a connect tap sends to
     * ConnectTeacherActivity.
     */
    public interface QaTokenBridge{
    	QaToken getToken();
    }
    /**
     * Caches the row's child views so that recycled rows skip findViewById.
     */
    public class ViewHolder {
        ImageView avatar;
        TextView status;
        TextView name;
        View connect;
        TextView course;
        RatingBar rating;
        TextView ratingTxt;
    }

}
