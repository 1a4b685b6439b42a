/*
 * Holds the whiteboard pages of a pager, creates them locally or for a remote id, and routes
 * incoming strokes to the right page. Each board goes into both the ordered fragments list, which
 * gives its pager position, and the map keyed by its page id, which receive uses to find it. Pen
 * colour, width and mode are kept here, pushed to every existing board when changed and applied to
 * each new one.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.zalletix.xmpp.qa.Path;
import com.velnovo.laoshibang.ui.activity.fragment.BoardFragment;
import com.velnovo.laoshibang.ui.activity.fragment.NoteBookFragment;
import com.mj.notebook.DataBridge;
import com.mj.notebook.NBPathBase64;
import com.mj.notebook.WhiteBoard;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DayiPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter{
	
	public static enum BoardType{
		photo_board,//照片
		pdf
	};

	/**
	 * Both collections are filled together in the create methods, so every board in map also has a
	 * position in fragments.
	 */
	private List<BoardFragment> fragments = new ArrayList<BoardFragment>();
	private Map<String, BoardFragment> map = new HashMap<String, BoardFragment>();
	
	private int currentSW = 2;
	private int currentC = Color.BLACK;
	/**
	 * Pen settings given to boards created before any change: width 2, black, draw mode.
	 */
	private int currentMode = WhiteBoard.Mode.draw.ordinal();
	
	private long startTime;
	private long offset;
	
	private DataBridge bridge;
	
	private ViewPager mVp;
	
	public DayiPagerAdapter(FragmentManager fm, ViewPager vp) {
		super(fm);
		mVp = vp;
	}
	
	public void receive(Path path){
		// Strokes for a board id not created here are dropped.
		BoardFragment fg = map.get(path.getBoardId());
		
		if (fg == null) {
			return;
		}
		// Brings the target board on screen before its stroke is drawn.
		autoSwitch(fg);
		
		NBPathBase64 bp = new NBPathBase64();
		bp.setId(path.getId());
		bp.setColor(path.getColor());
		bp.setStrokeWidth(path.getStrokeWidth());
		bp.setBoardId(path.getBoardId());
		bp.setData(path.getValue());
		
		fg.receiveData(bp);
	}
	
	private void autoSwitch(BoardFragment fg){
		// p ends as the board's index in fragments.
		int p = 0;
		for(BoardFragment bf: fragments){
			if (fg.equals(bf)) {
				break;
			}
			p++;
		}
		if (p != mVp.getCurrentItem()) {
			mVp.setCurrentItem(p);
		}
	}
	
	public int getCurrentMode(){
		return currentMode;
	}
	
	/**
	 * Call this before the first createBoard: the first page id is startTime, and later ones use
	 * the local clock minus offset.
	 */
	public void setStartTime(long serviceStartTime, long offset){
		startTime = serviceStartTime;
		this.offset = offset;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getIconResId(int index) {
		return 0;
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}
	
	public String createBoard(BoardType type, String ui){
		NoteBookFragment fg = null;
		String page = "";
		if (getCount() == 0) {
			page = startTime + "";
		}
		else{
			// With offset 500 and a clock reading of 10000, the page id is 9500.
			page = (System.currentTimeMillis() - offset) + "";
		}
		// Only photo_board makes a board; for pdf nothing is added, but the page id is still
		// returned.
		switch (type) {
		case photo_board:
			fg = NoteBookFragment.newInstance(page, ui);

			break;

		default:
			break;
		}
		if (fg != null) {
			fg.changeColor(currentC);
			fg.changeStrokeWidth(currentSW);
			fg.changeMode(currentMode);
			fg.setDataBridge(bridge);
			fragments.add(fg);
			map.put(page, fg);
		}
		return page;
	}
	
	public String createRemoteBoard(String id,BoardType type, String ui, float width, float height){
		String page = id;
		// An id already present returns at once, so repeated requests add no duplicates.
		if (map.get(page) != null) {
			return page;
		}
		
			NoteBookFragment fg = null;
			switch (type) {
			case photo_board:
				fg = NoteBookFragment.newInstance(page, ui, width, height);

				break;

			default:
				break;
			}
			if (fg != null) {
				fg.changeColor(currentC);
				fg.changeStrokeWidth(currentSW);
				fg.changeMode(currentMode);
				fg.setDataBridge(bridge);
				fragments.add(fg);
				map.put(page, fg);
			}
		return page;
	}
	
	public long createBoard(BoardType type, String ui, float width, float height){
		return 0L;
	}
	
	public void changeColor(int color){
		currentC = color;
		for(BoardFragment bf: fragments){
			bf.changeColor(color);
		}
	}
	
	public void changeStrokeWidth(int width){
		currentSW = width;
		for(BoardFragment bf: fragments){
			bf.changeStrokeWidth(width);
		}
	}
	
	public void changeMode(int mode){
		currentMode = mode;
		for(BoardFragment bf: fragments){
			bf.changeMode(mode);
		}
	}
	
	/**
	 * Only boards created after this call get the bridge; existing ones keep theirs.
	 */
	public void setDataBridge(DataBridge bridge){
		this.bridge = bridge;
	}

	
}
