/*
 * Shows a grid of emoji images. Every position except the last shows a drawable found by name from
 * emojiIcon, and the last position shows a delete icon. Each view is tagged with the value last
 * passed to setIndex.
 */
package com.velnovo.laoshibang.ui.widget.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velnovo.laoshibang.R;

public class EmojiAdapter extends BaseAdapter {

    private Context context;
    private int index;

    public static final String[] category = {"smile"};

    /**
     * Drawable name suffixes, in display order. The final "delete" entry is never looked up by
     * name, because its position gets the delete icon instead.
     */
    public static final String[] emojiIcon = {
        "ue415", "ue056", "ue106", "ue402", "ue105", "ue409", "ue40e", "ue412",
        "ue057", "ue418", "ue416", "ue406", "ue413", "ue107", "ue410", "ue40d",
        "ue40c", "ue081", "ue083", "ue087", "delete"
    };

    public static final int IMG_NUMBER = 21;

    public EmojiAdapter(Context context) {
        this.context = context;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int getCount() {
        return emojiIcon.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = null;
        // A new ImageView is built on every call, and convertView is not reused.
        if (position < emojiIcon.length - 1) {
            imageView = new ImageView(context);
            imageView.setTag(index);
            String resIdName = emojiIcon[position];
            // For example, position 0 looks up the drawable named "emoji_ue415".
            int resId = getEmojiRes(resIdName);
            imageView.setImageResource(resId);
        } else {
            // 点击删除  按钮
            if (position == emojiIcon.length - 1) {
                imageView = new ImageView(context);
                imageView.setTag(index);
                imageView.setImageResource(R.drawable.icon_emoji_delete);
            }
        }
        return imageView;
    }

    private int getEmojiRes(String name) {
        // getIdentifier resolves the name at runtime in the app's package and returns 0 when no
        // drawable has that name.
        int resId = context.getResources().getIdentifier("emoji_" + name, "drawable", "com.velnovo.laoshibang");
        return resId;
    }

}
