/*
 * Shows a bottom pop-up with three choices (take photo, local album, cancel) and hands the first
 * two to a caller-registered ImageSelectType callback. getView inflates the layout, and initView
 * wires one shared click handler to all three views. Cancel runs the exit animation, which also
 * drops the callback, so registerCallback must be called before the user picks.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;

/**
 * 图像选择Fragment
 *
 * @Package com.velnovo.laoshibang.ui.activity.fragment
 */
public class ImageSelectFragment extends PopBottomFragment implements View.OnClickListener {

    private TextView takePhoto;
    private TextView localAlbum;
    private TextView cancel;

    /**
     * Null until registerCallback runs; while it is null, clicks on the two choices do nothing.
     */
    private ImageSelectType listener;

    public static ImageSelectFragment newInstance() {
        return new ImageSelectFragment();
    }

    public void registerCallback(ImageSelectType listener) {
        this.listener = listener;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        View layout = inflater.inflate(R.layout.image_select, null);
        initView(layout);
        return layout;
    }

    private void initView(View layout) {
        takePhoto = (TextView) layout.findViewById(R.id.tv_take_photo);
        localAlbum = (TextView) layout.findViewById(R.id.tv_local_album);
        cancel = (TextView) layout.findViewById(R.id.tv_cancel);

        takePhoto.setOnClickListener(this);
        localAlbum.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                exitAnim();
                break;
            case R.id.tv_take_photo:
                // Picking a source does not itself run exitAnim.
                if(listener != null) listener.selectFromCamera();
                break;
            case R.id.tv_local_album:
                if(listener != null) listener.selectFromLocal();
                break;
        }
    }

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void exitAnim() {
        super.exitAnim();
        // Cleared after the super call so later clicks reach no callback; reusing this instance
        // needs registerCallback again.
        listener = null;
    }

    public interface ImageSelectType {
        public void selectFromCamera();

        public void selectFromLocal();
    }
}
