/*
 * Backs a list of downloadable subject items, each row showing a preview image, a type icon,
 * grade, name and a download status with progress. The owner fills it through appendData and then
 * refreshes the list itself, while getView binds each row through a recycled ViewHolder. Row
 * events reach the owner only as Handler messages: what 144 carries the item whose status area was
 * tapped, 96 the live selection list, and 97 copies of the items being removed. Selection lives in
 * mDeleteList, which the checkboxes, selectedAll and doRemove all change; the delete-mode flag
 * only decides whether checkboxes are shown.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.SubjectCatalog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MySubjectAdapter extends BaseAdapter {

    private final String TAG = MySubjectAdapter.class.getSimpleName();

    private List<SubjectCatalog> mList;

    private Context mContext;
    private Handler handler;

    private LayoutInflater inflater;
    private boolean isDeleteMode = false;

    /**
     * Static, so every instance shares one selection list, and each constructor call replaces it
     * with a new empty one.
     */
    private static List<SubjectCatalog> mDeleteList;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public MySubjectAdapter(Context context, Handler handler) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mList = new ArrayList<SubjectCatalog>();
        mDeleteList = new ArrayList<SubjectCatalog>();
        this.handler = handler;

        // The shared ImageLoader singleton is initialized with default settings on every
        // construction, before the display options are built for the rows.
        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(context);
        imageLoader.init(configuration);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.course_default) // 设置图片在下载期间显示的图片
                .showImageOnFail(R.drawable.course_default) // 设置图片加载/解码过程中错误时候显示的图片
                .showImageForEmptyUri(R.drawable.course_default) // 设置图片Uri为空或是错误的时候显示的图片
                .cacheInMemory(true) // 设置图片下载后是否缓存内存中
                .cacheOnDisk(true) // 设置图片下载后是否缓存sd卡中
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                .build();
    }

    /**
     * Replaces rather than appends: the list is cleared first, a null argument leaves it empty,
     * and no refresh is triggered, so the caller must call notifyDataSetChanged.
     */
    public void appendData(List<SubjectCatalog> mList) {
        clear();
        if (mList != null) {
            this.mList.addAll(mList);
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
        ViewHolder holder;
        // Rows are recycled, so the ViewHolder is built only for a freshly inflated view, and
        // every field below must be set again on each bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_subject_catalog, null);

            holder.mCB = (CheckBox) convertView.findViewById(R.id.item_subject_catalog_checkbox);
            holder.icon = (ImageView) convertView.findViewById(R.id.item_subject_catalog_icon);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.item_subject_catalog_typeicon);
            holder.statusLayout = (RelativeLayout) convertView.findViewById(R.id.item_subject_catalog_status_layout);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.item_subject_catalog_status);
            holder.statusDesc = (TextView) convertView.findViewById(R.id.item_subject_catalog_status_desc);
            holder.grade = (TextView) convertView.findViewById(R.id.item_subject_catalog_grade_tv);
            holder.name = (TextView) convertView.findViewById(R.id.item_subject_catalog_video_name_tv);
            holder.pbLayout = (LinearLayout) convertView.findViewById(R.id.item_subject_catalog_pgb_layout);
            holder.pbBar = (ProgressBar) convertView.findViewById(R.id.item_subject_catalog_pgb);
            holder.progress = (TextView) convertView.findViewById(R.id.item_subject_catalog_progress);
            holder.speed = (TextView) convertView.findViewById(R.id.item_subject_catalog_speed);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SubjectCatalog sc = mList.get(position);
        if (sc.getVideoType() == 1) {
            holder.typeIcon.setImageResource(R.drawable.ic_video);
        } else if (sc.getVideoType() == 2) {
            holder.typeIcon.setImageResource(R.drawable.ic_exercises);
        }
        if (!TextUtils.isEmpty(sc.getPreUrl())) {
            imageLoader.displayImage(sc.getPreUrl(), holder.icon, options);
        }
        holder.grade.setText(sc.getGrade());
        holder.name.setText(sc.getName());
        // Visibility and speed text are reset before the switch because a recycled row may have
        // belonged to a finished item that hid these views, or to a downloading item with a stale
        // speed.
        holder.statusLayout.setVisibility(View.VISIBLE);
        holder.pbBar.setVisibility(View.VISIBLE);
        holder.speed.setVisibility(View.VISIBLE);
        holder.speed.setText("");
        holder.pbBar.setProgress(sc.getProgress());
        holder.progress.setText(sc.getProgressText());
        // Status codes: 100 waiting, 200 downloading with an optional speed, 300 paused, 400
        // finished; any other value is shown as a failed download.
        switch (sc.getStatus()) {
            case 100:    // 等待中
                holder.statusIcon.setImageResource(R.drawable.icon_download_wait);
                holder.statusDesc.setText("等待中");
                Drawable draw = mContext.getResources().getDrawable(R.drawable.download_progressbar_bg_pause);
                // The swapped-in drawable takes the bounds of the one it replaces, so the bar is
                // drawn at the same size.
                draw.setBounds(holder.pbBar.getProgressDrawable().getBounds());
                holder.pbBar.setProgressDrawable(draw);
                break;
            case 200:   // 下载中
                holder.statusIcon.setImageResource(R.drawable.icon_download);
                holder.statusDesc.setText("下载中");
                Drawable draw2 = mContext.getResources().getDrawable(R.drawable.download_progressbar_bg);
                draw2.setBounds(holder.pbBar.getProgressDrawable().getBounds());
                holder.pbBar.setProgressDrawable(draw2);
                if (!TextUtils.isEmpty(sc.getSpeed())) {
                    holder.speed.setText(sc.getSpeed());
                }
                break;
            case 300:

                holder.statusIcon.setImageResource(R.drawable.icon_download_pause);
                holder.statusDesc.setText("已暂停");
                Drawable draw1 = mContext.getResources().getDrawable(R.drawable.download_progressbar_bg_pause);
                draw1.setBounds(holder.pbBar.getProgressDrawable().getBounds());
                holder.pbBar.setProgressDrawable(draw1);
                break;
            // Finished items hide the status and progress views and show only the part after the
            // slash in the progress text, for example "12M/30M" shows "30M". Text without a slash
            // is shown as it is.
            case 400:// 已下载




                holder.statusLayout.setVisibility(View.GONE);
                holder.pbBar.setVisibility(View.INVISIBLE);
                holder.speed.setVisibility(View.GONE);
                String[] size = sc.getProgressText().split("/");
                if (size.length > 1) {
                    holder.progress.setText(size[1]);
                }
                break;
            default:
                holder.statusIcon.setImageResource(R.drawable.icon_download_failure);
                holder.statusDesc.setText("下载失败");
                Drawable draw3 = mContext.getResources().getDrawable(R.drawable.download_progressbar_bg);
                draw3.setBounds(holder.pbBar.getProgressDrawable().getBounds());
                holder.pbBar.setProgressDrawable(draw3);
                break;
        }
        // The item is kept in the tag and read back on click, so a recycled row reports the item
        // bound last, not the one present when an earlier listener was made; it reaches the
        // owner's handler with what 144.
        holder.statusLayout.setTag(sc);
        holder.statusLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SubjectCatalog sc = (SubjectCatalog) v.getTag();
                if (sc != null) {
                    Message msg = Message.obtain();
                    msg.what = 144;
                    msg.obj = sc;
                    handler.sendMessage(msg);
                }
            }
        });

        // Delete mode only affects visibility here; toggling it through changeDeleteMode takes
        // effect once the owner refreshes the list.
        if (isDeleteMode) {
            holder.mCB.setVisibility(View.VISIBLE);
        } else {
            holder.mCB.setVisibility(View.GONE);
        }

        // The check state is recomputed from the selection list on every bind, since a recycled
        // checkbox keeps whatever state it last had.
        if (mDeleteList.contains(mList.get(position))) {
            holder.mCB.setChecked(true);
        } else {
            holder.mCB.setChecked(false);
        }
        holder.mCB.setTag(sc);
        // Tapping toggles the item in the selection list and posts the list itself, not a copy,
        // with what 96, so the receiver sees any later change to it.
        holder.mCB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SubjectCatalog sc = (SubjectCatalog) v
                        .getTag();
                if (mDeleteList.contains(sc)) {
                    mDeleteList.remove(sc);
                } else {
                    mDeleteList.add(sc);
                }
                sendUpdateMsg(mDeleteList, 96);
            }
        });

        return convertView;
    }

    class ViewHolder {

        CheckBox mCB;

        ImageView icon, typeIcon;

        RelativeLayout statusLayout;

        ImageView statusIcon;

        TextView statusDesc;

        TextView grade;

        TextView name;

        LinearLayout pbLayout;

        ProgressBar pbBar;

        TextView speed;

        TextView progress;
    }

    /**
     * Flips the flag without a refresh; the caller must call notifyDataSetChanged for the
     * checkboxes to appear or hide.
     */
    public void changeDeleteMode() {
        isDeleteMode = !isDeleteMode;
    }

    public boolean getMode() {
        return isDeleteMode;
    }

    /**
     * Rebuilds the selection from scratch: it is cleared, then, when isSelected is true, filled
     * with every current item, so with 5 rows true selects 5 and false selects 0. The rows are
     * refreshed and the new selection is sent with what 96.
     */
    public void selectedAll(boolean isSelected) {// 选择或取消全部资源
        mDeleteList.clear();
        if (isSelected) {
            for (int i = 0; i < mList.size(); i++) {
                mDeleteList.add(mList.get(i));
            }
        }
        notifyDataSetChanged();

        sendUpdateMsg(mDeleteList, 96);
    }

    // 删除列表中选中条目并发送消息通知
    public void doRemove() {
        // A selection larger than the list is only logged; nothing is removed and the selection
        // and mode stay as they were.
        if (mDeleteList.size() > mList.size()) {
            Log.e(TAG, "删除数组越界");
        } else {
            // The copies carry only grade, subject and path, and are sent with what 97 before the
            // items leave the list, so the receiver still gets them although the selection list is
            // cleared right after.
            List<SubjectCatalog> ml = new ArrayList<SubjectCatalog>();
            for (SubjectCatalog c : mDeleteList) {
                SubjectCatalog cc = new SubjectCatalog(c.getGrade(),
                        c.getSubject(), c.getPath());
                ml.add(cc);
            }
            sendUpdateMsg(ml, 97);
            mList.removeAll(mDeleteList);
            mDeleteList.clear();
            // Removing ends delete mode and refreshes once, so the checkboxes hide and the removed
            // rows disappear in the same pass.
            isDeleteMode = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Each message comes from the Message.obtain pool and is queued on the handler, so the owner
     * handles it after the current click or bind has returned.
     */
    private void sendUpdateMsg(List<SubjectCatalog> lst, int what) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = lst;
        handler.sendMessage(msg);
    }
}
