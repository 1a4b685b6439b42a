/*
 * Fills a ListView with teacher rows and routes taps on them to other screens. getView binds each
 * Teacher to a recycled row, works out a status icon and text from presence and queue size, and
 * tags the avatar with "AVATAR" plus the row position. loadResource downloads avatars for a range
 * of positions under those same tags, and the download listener uses the tag to find the matching
 * ImageView. onClick either parses the avatar tag back to a position to open the teacher's
 * details, or reads the Teacher stored on the connect button to start a call. Both paths write
 * into the one shared QaToken first.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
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
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TeacherSelectAdapter extends DrawableCacheAdapter implements
        View.OnClickListener {
    private Context mContext;
    private List<Teacher> mList;
    private LayoutInflater inflater;
    /**
     * The single QaToken given by the caller. Every click overwrites its teacher and type before
     * passing it in an Intent, so it holds whichever row was tapped last.
     */
    private QaToken qt;

    public TeacherSelectAdapter(Context context, ListView lv, QaToken qt) {
        super(lv);
        inflater = LayoutInflater.from(context);
        mList = new ArrayList<Teacher>();
        this.qt = qt;
        mContext = context;
    }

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_teacher_select, null);
            holder.avatar = (RingImageView) convertView
                    .findViewById(R.id.riv_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.status = (TextView) convertView.findViewById(R.id.tv_status);
            holder.course = (TextView) convertView.findViewById(R.id.tv_course);
            holder.ratingTxt = (TextView) convertView
                    .findViewById(R.id.tv_rate);
            holder.rating = (RatingBar) convertView.findViewById(R.id.rb_rate);
            holder.connect = convertView.findViewById(R.id.bt_connect);

            // The listener is attached once per inflated row. onClick reads the position from the
            // avatar's tag, which setAvatar refreshes on every bind, so a recycled row still opens
            // the right teacher.
            holder.avatar.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Teacher teacher = mList.get(position);
        holder.name.setText(teacher.getFirstName() + "老师");
        holder.course.setText("答疑科目:" + teacher.getProfessional());
        holder.rating.setRating(teacher.getRating());
        holder.ratingTxt.setText(String.format(parent.getContext().getString(
                R.string.rating_format), teacher.getRating()));
        // Presence values other than 0, 2, 3 and 4, such as 1, keep this default leave icon.
        int drawNum = R.drawable.status_leave;
        if (teacher.getPresence() == 3) {
            // 离线
            drawNum = R.drawable.status_dnd;
        } else if (teacher.getPresence() == 4) {
            // 不在岗
            drawNum = R.drawable.status_leave;
        } else if (teacher.getPresence() == 2) {
            // 忙碌
            drawNum = R.drawable.status_busy;
        } else if (teacher.getPresence() == 0) {
            // 空闲
            if (teacher.getQueueSize() > 0) {
                drawNum = R.drawable.status_busy; // 排队的人数大于0，状态置为忙碌
            } else {
                drawNum = R.drawable.status_free;
            }
        }

        // A queue count takes priority over the busy text whatever the presence. Presence 3 with
        // queue size 1 shows the offline icon with "1人排队中", and presence 2 with queue 0 shows
        // "正在答疑中...". The empty text clears the previous teacher's status from a recycled row.
        if (teacher.getQueueSize() > 0) {
            holder.status.setText(String.format("%1$d人排队中",
                    teacher.getQueueSize()));
        } else if (drawNum == R.drawable.status_busy) {
            holder.status.setText("正在答疑中...");
        } else {
            holder.status.setText("");
        }
        Drawable drawable = parent.getResources().getDrawable(drawNum);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size here; without them the icon has no size and does not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        holder.status.setCompoundDrawables(drawable, null, null, null);

        // Presence 0, 1 and 2 enable the button; 3, 4 and any higher value disable it.
        holder.connect.setEnabled(teacher.getPresence() < 3);
        // The Teacher is stored on the button's tag so onClick gets it without a position lookup.
        holder.connect.setTag(teacher);
        holder.connect.setOnClickListener(this);

        String avatarUrl = teacher.getAvatar();
        setAvatar(holder.avatar, avatarUrl, position);
        return convertView;
    }

    private void setAvatar(ImageView avatar, String url, int position) {
        // This tag links the avatar view to loadResource and the download listener. For example,
        // position 7 gives "AVATAR7", which onClick later parses back to 7.
        avatar.setTag("AVATAR" + position);
        // Only a bitmap already in the memory cache is shown here; otherwise the default avatar
        // stays until a download started by loadResource finishes.
        Bitmap bitmap = ImageLoader.instance().getBitmapFromMemCache(url);
        if (bitmap != null) {
            avatar.setImageBitmap(bitmap);
        } else {
            avatar.setImageResource(R.drawable.default_avatar_t);
        }
    }

    private ImageLoader.DownloadListener downloadListener = new ImageLoader.DownloadListener() {

        @Override
        public void onLoad(final ImageLoader.Download download, final Bitmap bitmap) {
            // The update is posted through the ListView so the ImageView is changed on the view's
            // thread.
            if (mListView != null) {
                mListView.post(new Runnable() {

                    @Override
                    public void run() {
                        if (bitmap != null) {
                            String imgView = (String) download.getTag();
                            if (imgView != null) {
                                // findViewWithTag returns the view currently tagged for that
                                // position. It returns null once the row has been rebound to
                                // another position, and in that case the bitmap is dropped.
                                ImageView imageView = (ImageView) mListView
                                        .findViewWithTag(download.getTag());
                                if (imageView != null) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void failed(ImageLoader.Download download) {
        }

        @Override
        public void canceled(ImageLoader.Download download) {
        }

        @Override
        public void buffered(ImageLoader.Download download, int bufferedSize,
                int totalSize) {
        }

    };

    @Override
    protected void loadResource(int first, int last) {
        // Both ends are inclusive and must be valid positions, because mList.get throws for an
        // index outside the list. For first 0 and last 2, three downloads are queued, tagged
        // "AVATAR0" to "AVATAR2".
        for (int i = first; i <= last; i++) {
            Teacher data = mList.get(i);
            ImageLoader.DownloadListener dl = downloadListener;
            ImageLoader.Download n = null;
            n = new ImageLoader.Download();
            n.setUrl(data.getAvatar());
            n.setCacheDirs(CacheFileDirUtil.getInstance().getHeadDir());
            n.setTag("AVATAR" + i);
            ImageLoader.instance().download(n, dl);
        }
    }

    @Override
    protected void cancelTask() {
        ImageLoader.instance().cancelTask();
    }

    public class ViewHolder {
        // 老师的头像
        ImageView avatar;
        // 老师的姓名
        TextView name;
        // 老师的排队状态
        TextView status;
        // 老师的答疑科目
        TextView course;
        // 老师的评价分数
        TextView ratingTxt;
        // 老师的评价星星
        RatingBar rating;
        // 连接老师的按钮
        View connect;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.riv_avatar: {
            String tag = (String) v.getTag();
            if (tag != null) {
                try {
                    // Stripping the prefix recovers the position. A tag that is not a number, or a
                    // position no longer in the list after clear, is caught below and the click
                    // then does nothing.
                    int position = Integer.parseInt(tag.replace("AVATAR", ""));
                    Teacher teacher = mList.get(position);
                    // 点击查看老师简历, teacherId表示老师id,TOKEN把qt封装为TOKEN传递
                    qt.setTeacher(teacher);
                    qt.setType(QaToken.QaType.CALL_S2T);
                    Intent teacherIntent = new Intent(v.getContext(),
                            TeacherDetailsActivity.class);
                    teacherIntent.putExtra("teacherId", teacher.getId());
                    teacherIntent.putExtra("TOKEN", qt);
                    v.getContext().startActivity(teacherIntent);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            break;
        }

        case R.id.bt_connect:
            // The event is recorded before the login check, so taps from logged-out users are
            // counted too.
            MobclickAgent.onEvent(mContext, "1006");// 友盟统计
            // When this check fails, LoginActivity is started instead, using the adapter's context
            // rather than the view's.
            if (PreferencesUtil.checkToken(mContext)) {
                Teacher teacher = (Teacher) v.getTag();
                if (teacher != null) {
                    qt.setTeacher(teacher);
                    qt.setType(QaToken.QaType.CALL_S2T);
                    Intent i = new Intent(v.getContext(),
                            ConnectTeacherActivity.class);
                    i.putExtra("TOKEN", qt);
                    v.getContext().startActivity(i);
                } else {
                    AlertUtil.showToast(v.getContext(), "该老师暂时不能答疑");
                }
            } else {
                Intent intent = new Intent(mContext, LoginActivity.class);
                mContext.startActivity(intent);
            }
            break;
        }
    }
}
