/*
 * Lists system messages in a ListView, showing a title, push time, content, a read marker and an
 * icon chosen by message type. Rows come from an in-memory list that appendData, clear and remove
 * change, and the row at each position is read straight from it. getView restyles every recycled
 * row from its SysMessage alone: read messages hide the marker and use lighter grey text, unread
 * ones show it with darker text. Complaint messages get a fixed notice in place of their own title
 * and content.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.SysMessage;
import com.velnovo.laoshibang.util.ImageLoader;
import com.velnovo.laoshibang.util.ImageLoader.Download;
import com.velnovo.laoshibang.util.ImageLoader.DownloadListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息列表adapter
 *
 */
public class SysMsgAdapter extends DrawableCacheAdapter implements OnClickListener {

    /**
     * Messages in display order; getItem, getView and remove index into this list directly. It is
     * assigned only in the constructor.
     */
    private List<SysMessage> mList;

    private LayoutInflater inflater;

    /**
     * The context is used only to create the inflater and is not kept.
     */
    public SysMsgAdapter(Context context, ListView listView) {
        super(listView);
        inflater = LayoutInflater.from(context);
        mList = new ArrayList<SysMessage>();
    }

    /**
     * A null list is ignored. New messages are added after the existing ones.
     */
    public void appendData(List<SysMessage> list) {
        if (list != null) {
            mList.addAll(list);
        }
    }

    public void clear() {
        if (mList != null) {
            mList.clear();
        }
    }

    /**
     * Removes by index (List.remove(int)). A position outside 0..size-1 makes the list throw
     * IndexOutOfBoundsException, and every later row moves up by one.
     */
    public void remove(int position){
    	if (mList != null) {
            mList.remove(position);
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
        // The position doubles as the id, so ids shift after remove: removing position 2 makes the
        // old position 3 report id 2.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated and its child views are looked up only when there is no recycled view
        // to reuse; otherwise the holder stored in the tag is used.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_sys_msg1, null);
            holder.iv_sysmsg_head = (ImageView) convertView.findViewById(R.id.iv_sysmsg_head);
            holder.iv_sysmsg_bread = (ImageView) convertView.findViewById(R.id.iv_sysmsg_bread);
            holder.tv_sys_title = (TextView) convertView.findViewById(R.id.tv_sys_title);
            holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tv_content_sys = (TextView) convertView.findViewById(R.id.tv_content_sys);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each styled property below is set on both branches, so a recycled row never keeps the
        // colours or marker of the message it showed before.
        SysMessage msg = mList.get(position);
        holder.tv_sys_title.setText(msg.getShowTitle());
        holder.tv_date.setText(msg.getPushTime());
        holder.tv_content_sys.setText(msg.getShowContent());
        // The viewed flag is a string, and only the exact value "true" counts as read; any other
        // string is styled as unread.
        if(msg.getbViewed().equals("true")){
        	// Read: the marker is hidden but still takes its space (INVISIBLE). The title is grey
        	// 153,153,153 and the content grey 170,170,170.
        	holder.iv_sysmsg_bread.setVisibility(View.INVISIBLE);
        	holder.tv_sys_title.setTextColor(Color.rgb(153, 153, 153));
        	holder.tv_content_sys.setTextColor(Color.rgb(170, 170, 170));
        }else{
        	// Unread: the marker is shown, with a darker title at 51,51,51 and content at
        	// 102,102,102.
        	holder.iv_sysmsg_bread.setVisibility(View.VISIBLE);
        	holder.tv_sys_title.setTextColor(Color.rgb(51, 51, 51));
        	holder.tv_content_sys.setTextColor(Color.rgb(102, 102, 102));
        }
        // "video" and "question" each get their own icon. Every other type, including "complaint",
        // gets the third picture.
        if(msg.getMessageType().equals("video")){
        	holder.iv_sysmsg_head.setImageResource(R.drawable.photograph_2);
        }else if(msg.getMessageType().equals("question")){
        	holder.iv_sysmsg_head.setImageResource(R.drawable.photograph_3);
        }else {
        	holder.iv_sysmsg_head.setImageResource(R.drawable.photograph_4);
		}
        // This runs after the shared setText calls and overrides them for complaints: the title
        // becomes a single space and the content a fixed notice. Moving it above those calls would
        // let the message's own text show.
        if(msg.getMessageType().equals("complaint")){
        	holder.tv_sys_title.setText(" ");
        	holder.tv_content_sys.setText("您的投诉已处理，点击查看");
        }
        return convertView;
    }
    
    private void setAvatar(ImageView imageView, String avatarName, int position) {
        imageView.setTag("AVATAR" + position);
        Bitmap bmp = ImageLoader.instance().getBitmapFromMemCache(avatarName);
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
            imageView.setOnClickListener(this);
        } else {
            imageView.setImageResource(R.drawable.default_avatar_t);
            imageView.setOnClickListener(null);
        }
    }

    @Override
    protected void loadResource(int fromPosition, int toPosition) {
    }

    /**
     * Stops pending work through the shared ImageLoader instance.
     */
    @Override
    protected void cancelTask() {
        ImageLoader.instance().cancelTask();
    }

    private DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onLoad(final Download d, final Bitmap b) {
            if (mListView != null) {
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
                                    imageView.setOnClickListener(SysMsgAdapter.this);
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
        public void failed(final Download d) {
            if (mListView != null) {
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        String tag = (String) d.getTag();
                        if (tag != null) {
                            ImageView imageView = (ImageView) mListView.findViewWithTag(d.getTag());
                            if (imageView != null) {
                                imageView.setOnClickListener(null);
                            }
                        }
                    }

                });
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.riv_avatar:
            break;
        }

    }

    /**
     * Caches the row's child views so that recycled rows skip findViewById.
     */
    class ViewHolder {
    	ImageView iv_sysmsg_head;
    	ImageView iv_sysmsg_bread;
        TextView tv_sys_title;
        TextView tv_date;
        TextView tv_content_sys;
    }

}
