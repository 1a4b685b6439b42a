/*
 * Fills course list rows from a caller-supplied linked list of Videos, loading each cover through
 * Universal Image Loader and marking each item as a video or an exercise. The list is read, not
 * copied, so changes the caller makes show after notifyDataSetChanged.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Videos;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.LinkedList;

public class CourseListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private LinkedList<Videos> list;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public CourseListAdapter(Context context, LinkedList<Videos> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;

        imageLoader = ImageLoader.getInstance();
        // Sets up the shared ImageLoader singleton with default settings before any displayImage
        // call.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));

        // Loading, failure and an empty URL all show the course default drawable; images are
        // cached in memory and on disk and decoded as RGB_565, which takes two bytes per pixel
        // instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.course_default)
                .showImageOnFail(R.drawable.course_default)
                .showImageForEmptyUri(R.drawable.course_default)

                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder ;
        // Views are inflated once per row and found again through the holder when the row is
        // reused.
        if(view == null){
            holder = new ViewHolder();

            view = inflater.inflate(R.layout.item_course_list, null);

            holder.course_iv = (ImageView) view.findViewById(R.id.course_iv);
            holder.video_mark_iv = (ImageView) view.findViewById(R.id.video_mark_iv);
            holder.grade_tv = (TextView) view.findViewById(R.id.grade_tv);
            holder.video_name_tv = (TextView)view.findViewById(R.id.video_name_tv);
            holder.tech_name_tv = (TextView) view.findViewById(R.id.tech_name_tv);

            view.setTag(holder);
        }else {
            holder = (ViewHolder) view.getTag();
        }
        // With no URL, displayImage is given an empty URI, so a recycled row shows the default
        // drawable instead of the image from its previous item.
        if (!TextUtils.isEmpty(list.get(i).getVideoUrl())&&!list.get(i).getVideoUrl().equals("")) {
            imageLoader.displayImage(list.get(i).getVideoUrl(), holder.course_iv, options);
        } else {
            imageLoader.displayImage(null, holder.course_iv, options);
        }
        // Every row shows the same grade, taken from the stored UserGrade preference, or empty
        // text if none is saved.
        holder.grade_tv.setText(PreferencesUtil.getString("UserGrade","",context));
        holder.video_name_tv.setText(list.get(i).getVideoName());

        if (!TextUtils.isEmpty(list.get(i).getVideoTechName())&&!list.get(i).getVideoTechName().equals("")){
            holder.tech_name_tv.setText("老师：" + list.get(i).getVideoTechName());
            holder.tech_name_tv.setVisibility(View.VISIBLE);
        }else {
            holder.tech_name_tv.setText("");
            // INVISIBLE rather than GONE keeps the space the teacher name takes in the layout.
            holder.tech_name_tv.setVisibility(View.INVISIBLE);
        }
        // An isVideo of 1 shows the video mark and 2 the exercise mark; any other value sets no
        // image, so the view keeps what it showed before.
        if (list.get(i).getIsVideo() == 1){
            holder.video_mark_iv.setImageResource(R.drawable.ic_video);
        }else if (list.get(i).getIsVideo() == 2){
            holder.video_mark_iv.setImageResource(R.drawable.ic_exercises);
        }
        return view;
    }

    class ViewHolder{
        private ImageView course_iv,video_mark_iv;
        private TextView grade_tv,video_name_tv,tech_name_tv;
    }
}
