/*
 * Shows teacher search results in a ListView, one row per Teacher with a first name and a round
 * avatar. Rows come from an in-memory list that appendData grows and clear empties. Each avatar
 * first comes from the ImageLoader memory cache and otherwise shows a default picture.
 * loadResource queues downloads tagged with the same "AVATAR"+position string that setAvatar puts
 * on each avatar view, and the download listener uses that tag to find the view to update. Tapping
 * an avatar reads the position back from its tag and opens PictureViewActivity with the avatar URL
 * and the tapped view's screen bounds.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.ui.activity.PictureViewActivity;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.ImageLoader;
import com.velnovo.laoshibang.util.ImageLoader.Download;
import com.velnovo.laoshibang.util.ImageLoader.DownloadListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索老师的列表adapter
 *
 */
public class SearchTeacherAdapter extends DrawableCacheAdapter implements OnClickListener {

    /**
     * Rows in display order; getCount, getItem and the position number inside each avatar tag all
     * index into this list. It is assigned only in the constructor, so it is never null here.
     */
    private List<Teacher> mList;

    private LayoutInflater inflater;
    private Context mContext;

    /**
     * The ListView is passed to the base class; mListView, which the download listener reads, is
     * inherited from there. The context is kept for starting activities from clicks.
     */
    public SearchTeacherAdapter(Context context, ListView listView) {
        super(listView);
        inflater = LayoutInflater.from(context);
        mList = new ArrayList<Teacher>();
        mContext = context;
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
        // The id is just the position, so ids follow list order and are reused after clear and
        // refill.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is no recycled view. The avatar listener is attached
        // once, at inflation, because onClick finds the teacher from the view tag at click time
        // rather than from a captured position.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_search_teacher, null);
            holder.avatar = (RingImageView) convertView.findViewById(R.id.riv_avatar);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.avatar.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Recycled rows are refilled on every call, so the name and avatar from the row's earlier
        // position are overwritten.
        Teacher teacher = mList.get(position);
        holder.name.setText(teacher.getFirstName());
        String avatarName = teacher.getAvatar();
        setAvatar(holder.avatar, avatarName, position);
        return convertView;
    }

    /**
     * Retags the view with its current position before choosing an image, so a download still
     * running for the row's old position no longer matches it. Only the memory cache is checked;
     * on a miss the default avatar stays until the listener replaces it.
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
        // Both ends are inclusive. A call with 3 and 5 queues three downloads, for positions 3, 4
        // and 5, each cached in the head directory and tagged "AVATAR3" to "AVATAR5".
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
     * Only onLoad acts. After buffered, canceled or failed, the default avatar stays in place.
     */
    private DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onLoad(final Download d, final Bitmap b) {
            if (mListView != null) {
                // The bitmap is applied on the UI thread via post, and the view is looked up by
                // tag at that moment. If the row has since been reused for another position, no
                // view matches and the image is dropped.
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
                    // Recovers the row index from the tag, e.g. "AVATAR7" becomes 7. A malformed
                    // tag, or an index past the end after clear, is caught below and only logged.
                    int index = Integer.parseInt(avatarTag.replace("AVATAR", ""));
                    Teacher teacher = mList.get(index);
                    Intent intent = new Intent(mContext, PictureViewActivity.class);
                    intent.putExtra("URL", teacher.getAvatar());
                    Rect bounds = new Rect();
                    // The tapped avatar's rectangle on screen is passed as BOUND, together with
                    // the current screen orientation.
                    v.getGlobalVisibleRect(bounds);
                    intent.putExtra("BOUND", bounds);
                    intent.putExtra("ORIENTATION", mContext.getResources()
                            .getConfiguration().orientation);
                    // NEW_TASK is required for startActivity when mContext is not an Activity
                    // context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            break;
        }

    }

    /**
     * Calls cancelTask before emptying the list, so ImageLoader stops the downloads that
     * loadResource queued for the old positions.
     */
    public void clear() {
        cancelTask();
        if (mList != null) {
            mList.clear();
        }
    }

    /**
     * A null list is ignored. New teachers go after the existing ones, so earlier positions and
     * their avatar tags stay valid.
     */
    public void appendData(List<Teacher> list) {
        if (list != null) {
            mList.addAll(list);
        }
    }

    /**
     * Holds a row's child views so that recycled rows skip findViewById.
     */
    public class ViewHolder {
        ImageView avatar;
        TextView name;
    }

}
