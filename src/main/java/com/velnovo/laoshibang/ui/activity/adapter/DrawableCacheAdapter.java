/*
 * Base adapter that loads row images for the rows on screen only once its list stops scrolling.
 * Subclasses supply loadResource for an adapter position range. Scrolling cancels ImageLoader's
 * tasks and drops any delayed load that asyncPicture queued.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.velnovo.laoshibang.util.ImageLoader;

public abstract class  DrawableCacheAdapter extends BaseAdapter  implements AbsListView.OnScrollListener{
	
	ListView mListView;
	
	public DrawableCacheAdapter(ListView lv){
		super();
		// Registers itself as the list's scroll listener, replacing any listener set before.
		lv.setOnScrollListener(this);
		mListView = lv;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mListView.removeCallbacks(loadRun);
		if(scrollState == SCROLL_STATE_IDLE){
			if(getCount() >0 ){
				int p = view.getFirstVisiblePosition();
				int q = view.getLastVisiblePosition();
				p = offsetHeadFoot(p);
				q = offsetHeadFoot(q);
				loadResource(p,q);
			}
		}else{
			ImageLoader.instance().cancelTask();
		}
	
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	
	}
	
	protected abstract void loadResource(int p,int q);
	
	protected abstract void cancelTask();
	
	private Runnable loadRun = new Runnable() {
		
		@Override
		public void run() {
			int p = mListView.getFirstVisiblePosition();
			int q = mListView.getLastVisiblePosition();
			p = offsetHeadFoot(p);
			q = offsetHeadFoot(q);
			loadResource(p, q);
		}
	};
	
	// maps a list position to an adapter position, skipping header views
	private int offsetHeadFoot(int value){
		// With 2 headers, list position 1 gives 0 and position 5 gives 3; results past the end are
		// clamped to the last item.
		if(value < mListView.getHeaderViewsCount()){
			value= 0;
		}else{
			value = value - mListView.getHeaderViewsCount();
			if(value >= getCount()){
				value = getCount() -1 ;
			}
		}
		return value;
	}
	
	public void asyncPicture(){
		if(getCount() > 0){
			// Loads the visible rows after 500 ms, unless a scroll state change removes the task
			// first.
			mListView.postDelayed(loadRun, 500);
		}
	}
}
