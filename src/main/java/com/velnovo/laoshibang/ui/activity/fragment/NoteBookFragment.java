/*
 * Hosts a WhiteBoard drawing surface over a background image, which comes either from a local file
 * decoded in onCreate or from a URL downloaded into a cache directory. The two factories store the
 * ID plus either LOCAL, or URL with WIDTH and HEIGHT, in the arguments, and onCreate reads them
 * back. onCreateView builds the board, applies the stored mode, color, stroke width and bridge,
 * and sizes it. It then either sets the decoded bitmap or starts the download, whose callback
 * feeds progress, the finished bitmap or a failure toast to the board. setDataBridge must run
 * before onCreateView, because the bridge is only registered on the board there.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvivio.download.DownloadCallback;
import com.obvivio.download.FileBlock;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.ImageGrab;
import com.mj.notebook.DataBridge;
import com.mj.notebook.NBDataEncrypt;
import com.mj.notebook.WhiteBoard;

public class NoteBookFragment extends BoardFragment {
	private Handler mHandler = new Handler();
	public static final int DEFUALT_W = 720;
	public static final int DEFUALT_H = 960;
	private Bitmap bitmap;
	/**
	 * Tool settings are kept here so that changes made before the board exists are applied in
	 * onCreateView. mode is an index into WhiteBoard.Mode.values(), and each setting defaults to
	 * 0.
	 */
	private int mode, color, strokeWidth;
	private String id;
	private String url;
	private WhiteBoard board;
	private DataBridge bridge;
	/**
	 * Size passed to setRangeSize. It comes from the arguments, is replaced by the bitmap's
	 * dimensions when a local file decodes, and falls back to DEFUALT_W by DEFUALT_H when either
	 * value is zero.
	 */
	private float boardW, boardH;
	private String local;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	/**
	 * No size is stored here, because onCreate takes the size from the decoded image.
	 */
	public static NoteBookFragment newInstance(String id, String localUrl) {
		NoteBookFragment fg = new NoteBookFragment();
		Bundle b = new Bundle();
		b.putString("LOCAL", localUrl);
		b.putString("ID", id);
		fg.setArguments(b);
		return fg;
	}

	public static NoteBookFragment newInstance(String id, String url,
			float width, float height) {
		NoteBookFragment fg = new NoteBookFragment();
		Bundle b = new Bundle();
		b.putString("ID", id);
		b.putString("URL", url);
		b.putFloat("WIDTH", width);
		b.putFloat("HEIGHT", height);
		fg.setArguments(b);
		return fg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		id = bundle.getString("ID");
		local = bundle.getString("LOCAL");
		url = bundle.getString("URL");
		// Bundle.getFloat returns 0 for a missing key, so an instance built by the local factory
		// has a zero size until its bitmap decodes.
		boardW = bundle.getFloat("WIDTH");
		boardH = bundle.getFloat("HEIGHT");
		// If decodeFile returns null, the size stays zero and onCreateView uses the default size.
		// loadBitmap then finds no URL in a local-file instance, so no image is loaded.
		if (!TextUtils.isEmpty(local)) {
			bitmap = BitmapFactory.decodeFile(local);
			if (bitmap != null) {
				boardW = bitmap.getWidth();
				boardH = bitmap.getHeight();
			}
		}
	}

	@Override
	public void setDataBridge(DataBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		board = new WhiteBoard(getActivity());
		board.setMode(WhiteBoard.Mode.values()[mode]);
		board.setCurrentColor(color);
		board.setCurrentSW(strokeWidth);
		board.registerBridge(bridge);
		board.setBoardId(id);
		// Example: a URL instance created with width 0 locks the board's UI and is sized 720x960.
		if (boardW == 0.f || boardH == 0.f) {
			if (!TextUtils.isEmpty(url)) {
				board.lockUI(true);
			}
			boardW = DEFUALT_W;
			boardH = DEFUALT_H;
		}
		board.setRangeSize(boardW, boardH);
		// A bitmap kept from onCreate or from an earlier completed download is reused. Otherwise a
		// download is started.
		if (bitmap == null) {
			loadBitmap();
		} else {
			board.setSourceBitmap(bitmap);
		}
		return board;
	}

	private void loadBitmap() {
		if (!TextUtils.isEmpty(url)) {
			// The cache file name is url.hashCode(), so the same URL always maps to the same path.
			// The name can be negative, for example "/-1234".
			String urlPath = CacheFileDirUtil.getInstance().getDayiDir() + "/"
					+ url.hashCode();
			ImageGrab.grabPic(hashCode(), url, urlPath, callback);
		}
	}

	/**
	 * Only failed, completed and buffered act. The other events are ignored.
	 */
	private DownloadCallback callback = new DownloadCallback() {

		@Override
		public void started(FileBlock block) {

		}

		@Override
		public void restarted(FileBlock block, int downloadedBytes,
				int totalBytes, double percentage) {
		}

		@Override
		public void pasued(FileBlock block) {

		}

		@Override
		public void failed(FileBlock block) {
			try {
				// mHandler was bound to the looper of the thread that constructed the fragment, so
				// the reset and the toast run on that thread. Any exception thrown here is only
				// printed.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						board.setSourceBitmap(null);
						AlertUtil.showToast(getActivity(), "图片加载失败");
					}
				});
				board.lockUI(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void completed(FileBlock block) {
			// Kept in the field so that a recreated view reuses the image instead of downloading
			// it again.
			bitmap = BitmapFactory.decodeFile(block.getSavePath());
			board.setSourceBitmap(bitmap);
		}

		@Override
		public void canceled(FileBlock block) {

		}

		@Override
		public void buffered(FileBlock block, int downloadedBytes,
				int totalBytes, double percentage) {
			// Progress is forwarded as raw byte counts.
			board.bitmapPerCent(downloadedBytes, totalBytes);
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void changeColor(int color) {
		// The setting is stored for a later onCreateView and applied at once only if the board
		// exists. The two methods below follow the same pattern.
		this.color = color;
		if (board != null) {
			board.setCurrentColor(color);
		}
	}

	@Override
	public void changeStrokeWidth(int width) {
		strokeWidth = width;
		if (board != null) {
			board.setCurrentSW(width);
		}
	}

	@Override
	public void changeMode(int mode) {
		// mode must be a valid index into WhiteBoard.Mode.values(), or an
		// ArrayIndexOutOfBoundsException is thrown here or in onCreateView.
		this.mode = mode;
		if (board != null) {
			board.setMode(WhiteBoard.Mode.values()[mode]);
		}
	}

	@Override
	public void receiveData(NBDataEncrypt data) {
		// Data that arrives before the board is created is dropped.
		if (board != null) {
			board.receiveData(data);
		}
	}
}
