/*
 * HomeFragment shows a pull-to-refresh list of recommended questions, loaded page by page through
 * a QuestionRecommendationPageModel that is built with the `param` map of grade and subject
 * filters. initView wires the activity's menu bar. Tapping the title opens a GradCourseFragment,
 * and its choice comes back through gradeListener, which rewrites `param`, saves the choice in the
 * "homefragment" preferences and starts a refresh. The next initView reads that saved choice back.
 * When scrolling stops or a page arrives, picture and avatar downloads start for the visible rows.
 * Their callbacks post to mHandler, which decodes each file and sets it on the row whose view id
 * matches. A go-to-top button fades in or out depending on the first visible position.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvivio.download.DownloadCallback;
import com.obvivio.download.FileBlock;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.datastructure.RecommendQ;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.QuestionRecommendParser;
import com.velnovo.laoshibang.ui.activity.AskActivity;
import com.velnovo.laoshibang.ui.activity.BaseActivity;
import com.velnovo.laoshibang.ui.activity.QuestionActivity;
import com.velnovo.laoshibang.ui.activity.adapter.QuestionRecommendAdapter;
import com.velnovo.laoshibang.ui.pagemodel.QuestionRecommendationPageModel;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.CacheFileDirUtil;
import com.velnovo.laoshibang.util.ImageGrab;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragment extends BaseFragment {

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	private PullToRefreshListView request;

	/**
	 * Filter parameters for the recommendation request. initView fills the map from the saved
	 * choice and hands this same instance to the page model; gradeListener later puts new values
	 * into it.
	 */
	private Map<String,String> param=new HashMap<String,String>();
	
	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_home, null);
		// initView casts getActivity() to BaseActivity, so this fragment only works inside a
		// BaseActivity.
		initView(layout);
		return layout;
	}

	private View goTop;

	private AlphaAnimation in;

	private AlphaAnimation out;

	/**
	 * The visibility check keeps the fade from restarting on every idle scroll while the button is
	 * already shown. The 300 ms fade-in is built once on first use and reused after that.
	 */
	private void animationIn() {
		if (goTop.getVisibility() != View.VISIBLE) {
			goTop.setVisibility(View.VISIBLE);
			if (in == null) {
				AlphaAnimation a = new AlphaAnimation(0, 1);
				a.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				a.setDuration(300);
				in = a;
			}
			goTop.startAnimation(in);
		}
	}

	/**
	 * The button stays visible while it fades and only becomes GONE in onAnimationEnd, so the fade
	 * can be seen. The animation is built lazily and reused, like the fade-in.
	 */
	private void animationOut() {
		if (goTop.getVisibility() != View.GONE) {
			if (out == null) {
				AlphaAnimation a = new AlphaAnimation(1, 0);
				a.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						goTop.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				a.setDuration(300);
				out = a;
			}
			goTop.startAnimation(out);
		}
	}

	/**
	 * Does nothing on an empty list. Otherwise a first visible position of 3 fades the button in,
	 * and a position of 0 fades it out.
	 */
	private void checkTop() {
		if (adapter.getCount() > 0) {
			if (request.getRefreshableView().getFirstVisiblePosition() > 0) {
				animationIn();
			} else {
				animationOut();
			}
		}
	}

	/**
	 * Only completion is handled. It posts message 17 with the FileBlock so the picture is decoded
	 * and set in mHandler. A failed or canceled download leaves the row unchanged.
	 */
	private DownloadCallback picCallback = new DownloadCallback() {
		@Override
		public void canceled(FileBlock arg0) {

		}

		@Override
		public void completed(FileBlock arg0) {
			mHandler.sendMessage(mHandler.obtainMessage(17, arg0));
		}

		@Override
		public void failed(FileBlock arg0) {

		}

		@Override
		public void pasued(FileBlock arg0) {

		}

		@Override
		public void restarted(FileBlock arg0, int arg1, int arg2, double arg3) {

		}

		@Override
		public void started(FileBlock arg0) {

		}

		@Override
		public void buffered(FileBlock arg0, int arg1, int arg2, double arg3) {

		}
	};

	/**
	 * Same as picCallback, but it posts message 18, so the result goes to the row's avatar view.
	 */
	private DownloadCallback avatarCallback = new DownloadCallback() {
		@Override
		public void canceled(FileBlock arg0) {

		}

		@Override
		public void completed(FileBlock arg0) {
			mHandler.sendMessage(mHandler.obtainMessage(18, arg0));
		}

		@Override
		public void failed(FileBlock arg0) {

		}

		@Override
		public void pasued(FileBlock arg0) {

		}

		@Override
		public void restarted(FileBlock arg0, int arg1, int arg2, double arg3) {

		}

		@Override
		public void started(FileBlock arg0) {

		}

		@Override
		public void buffered(FileBlock arg0, int arg1, int arg2, double arg3) {

		}

	};

	/**
	 * The handler is bound to the looper of the thread that creates the fragment. Each what code
	 * picks which view of the row holder receives the decoded bitmap.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 17:
				// A download can finish after the fragment has detached. Without this check,
				// getResources() would fail.
				if (getActivity() != null) {
					FileBlock fb = (FileBlock) msg.obj;
					Bitmap bitmap = BitmapFactory
							.decodeFile(fb.getSavePath());
					if (bitmap != null) {
						ListView listView = request.getRefreshableView();
						// Finds the row by a view id equal to the FileBlock id. If that row is no
						// longer on screen, findViewById returns null and the bitmap is dropped.
						View item = listView.findViewById(fb.getId());
						if (item != null) {
							QuestionRecommendAdapter.ViewHolder holder = (QuestionRecommendAdapter.ViewHolder) item.getTag();
							if (holder != null) {
								// The picture is wrapped in a BitmapDrawable with the fragment's
								// resources so it is scaled for screen density. The avatar below
								// is set as a plain bitmap.
								holder.pic
										.setImageDrawable(new BitmapDrawable(
												getResources(), bitmap));
							}
						}
					}
				}
				break;
			case 18:
				if (getActivity() != null) {
					FileBlock fb = (FileBlock) msg.obj;
					Bitmap bitmap = BitmapFactory
							.decodeFile(fb.getSavePath());
					if (bitmap != null) {
						ListView listView = request.getRefreshableView();
						View item = listView.findViewById(fb.getId());
						if (item != null) {
							QuestionRecommendAdapter.ViewHolder holder = (QuestionRecommendAdapter.ViewHolder) item.getTag();
							if (holder != null) {
								holder.avatar.setImageBitmap(bitmap);
							}
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * Starts downloads only for visible rows whose file is not yet in the image cache. A cached
	 * file is named after the URL's hashCode, so the same URL always maps to the same file and is
	 * fetched once.
	 */
	private void loadListViewPic() {
		if (adapter.getCount() > 0) {
			ListView mListView = request.getRefreshableView();
			int first = mListView.getFirstVisiblePosition();
			int last = mListView.getLastVisiblePosition();
			// Position 0 is treated as the pull-to-refresh header rather than a question, so the
			// scan starts at 1. Any other non-question position yields null from getItemAtPosition
			// and is skipped below.
			if (first == 0) {
				first++;
			}
			// With the header taking position 0, questions sit at 1..count. With 10 items and a
			// last visible position of 11 (the footer), last is clamped to 10.
			if(last>adapter.getCount()){
				last=adapter.getCount();
			}
			for (int i = first; i <= last; i++) {
				RecommendQ q = (RecommendQ) mListView.getItemAtPosition(i);
				if (q != null) {
					String url = q.getPic();
					if (!TextUtils.isEmpty(url)) {
						String path = CacheFileDirUtil.getInstance()
								.getImageCacheDir() + "/" + url.hashCode();
						if (!new File(path).exists()) {
							ImageGrab.grabPic(q.getId(), url, picCallback);
						}
					}
					String avatar = q.getAskerAvatar();
					if (!TextUtils.isEmpty(avatar)) {
						String avatarPath = CacheFileDirUtil.getInstance()
								.getImageCacheDir() + "/" + avatar.hashCode();
						if (!new File(avatarPath).exists()) {
							ImageGrab.grabPic(q.getId(), avatar, avatarCallback);
						}
					}
				}
			}
		}

	}

	/**
	 * Removes the course-choice popup so it does not outlive this view along with its listener.
	 * executePendingTransactions applies the removal right away. Any exception, for example from
	 * committing after state was saved, is only printed.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			FragmentManager fm = getFragmentManager();
			GradCourseFragment sf = (GradCourseFragment) fm
					.findFragmentByTag("choiceCourse");
			if (sf != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(sf);
				ft.commit();
				fm.executePendingTransactions();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Undoes the title click handler and the arrow drawable that initView put on the
		// activity's shared menu bar.
		BaseActivity.MenuBar menu = ((BaseActivity) getActivity()).getMenu();
		menu.getMenu_title().setOnClickListener(null);
		((TextView) menu.getMenu_title().getCurrentView())
				.setCompoundDrawables(null, null, null, null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds the list rows each time the fragment resumes.
		adapter.notifyDataSetChanged();
	}

	/**
	 * True only when both a stored access token and a stored user name are non-empty.
	 */
	private boolean checkToken() {
		return !TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))&&
				!TextUtils.isEmpty(PreferencesUtil.getUserName(getActivity()));
	}

	private void initView(View layout) {
		BaseActivity.MenuBar menu = ((BaseActivity) getActivity()).getMenu();
		TextSwitcher ts = menu.getMenu_title();
		ts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				GradCourseFragment sf = (GradCourseFragment) fm
						.findFragmentByTag("choiceCourse");
				// The first tap creates the popup from the saved keys and the current title text.
				// Later taps show the existing one and call its onResume directly, because showing
				// a hidden fragment does not resume it.
				if (sf == null) {
					SharedPreferences sp = getActivity()
							.getSharedPreferences("homefragment",
									Context.MODE_PRIVATE);
					String gradeK = sp.getString("GRADE_KEY", "");
					String courseK = sp.getString("COURSE_KEY", "");
					sf = GradCourseFragment.newInstance(gradeK, courseK,
							((TextView) ((TextSwitcher) v).getCurrentView())
									.getText().toString());
					sf.registerListener(gradeListener);
					ft.add(R.id.fl_menu_pop, sf, "choiceCourse");
				} else {
					ft.show(sf);
					sf.onResume();
				}
				ft.commit();
			}
		});
		SharedPreferences sp = getActivity().getSharedPreferences(
				"homefragment", Context.MODE_PRIVATE);
		
		// Without a login, the saved grade and course are wiped, so the default title and an
		// unfiltered request are used.
		if(!checkToken()){
			sp.edit().clear().commit();
		}
		
		String gradeK = sp.getString("GRADE_KEY", "");
		String courseK = sp.getString("COURSE_KEY", "");
		// Three cases. With nothing saved, the default title is used and there is no filter. With
		// both keys "ALL", the title is "全部" and there is no filter. Otherwise each key that is
		// not "ALL" becomes a filter: GRADE_KEY "X" with COURSE_KEY "ALL" gives param {grade=X},
		// and the title is built from the saved names.
		if(TextUtils.isEmpty(gradeK)&&TextUtils.isEmpty(courseK)){
			ts.setText(getString(R.string.title_home));
		}else{
			if ("ALL".equals(gradeK) && "ALL".equals(courseK)) {
				ts.setText("全部");
			} else{
				if(!"ALL".equals(gradeK)){
					param.put("grade", gradeK);
				}
				if(!"ALL".equals(courseK)){
					param.put("subject", courseK);
				}
				ts.setText(sp.getString("GRADE_NAME", "") + " "
						+ sp.getString("COURSE_NAME", ""));
			}
		}

		Drawable drawable = getResources().getDrawable(
				R.drawable.arrow_down_stroke);
		// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
		// its minimum size first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());

		((TextView) ts.getCurrentView()).setCompoundDrawables(null, null,
				drawable, null);
		((BaseActivity) getActivity()).getMenu().getMenu_left_btn()
				.setVisibility(View.INVISIBLE);
		Button rightBtn = ((BaseActivity) getActivity()).getMenu()
				.getMenu_right_btn();
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText(getString(R.string.ask_btn));
		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), AskActivity.class);
				startActivity(intent);
			}
		});
		
		goTop = layout.findViewById(R.id.iv_go_top);
		goTop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Jumps straight to the first row and fades the button out directly instead of
				// waiting for the scroll listener.
				request.getRefreshableView().setSelection(0);
				animationOut();
			}
		});
		
		request = (PullToRefreshListView) layout
				.findViewById(R.id.lv_request);
		
		// The adapter is created here, before any listener that reads it can run.
		request.setAdapter(adapter = new QuestionRecommendAdapter(
				getActivity(), request.getRefreshableView()));

		// Clicking the more-data footer loads the next page. Paging uses this footer, not a
		// pull-up gesture.
		request.registerMoreData(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageModel.postNext();
			}
		});
		
		// Only pull-down is handled, and it reloads from the first page. Pull-up does nothing.
		request.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				pageModel.postRefresh();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}
		});
		
		request.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

					}

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// Work waits until scrolling stops, so flinging through rows starts no
						// downloads.
						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							checkTop();
							loadListViewPic();
							break;
						default:
							break;
						}
					}
				});
		request.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				RecommendQ rq = (RecommendQ) adapter.getItem(arg2);
				Intent intent = new Intent(getActivity(),
						QuestionActivity.class);
				intent.putExtra("QUESTION", rq);
				startActivity(intent);
			}
		});
		
		// Builds the paging model that holds the param map and this response handler. The final
		// setRefreshing call starts the first load through the refresh listener.
		pageModel = new QuestionRecommendationPageModel(param,
				"http://api.qa-app.example/question/recommendation", new ResponseHandler<List<RecommendQ>>(getActivity()
						.getBaseContext()) {

					QuestionRecommendParser parser=new QuestionRecommendParser();
					
					@Override
					public void onPreRequest(RequestParameter requestParameter) {
					}

					@Override
					public List<RecommendQ> parser(String content)
							throws Exception {
						return parser.parse(content);
					}

					@Override
					public void onSuccess(RequestParameter requestParameter,
							List<RecommendQ> response) {
						// Page id 1 means a fresh result, so the old rows are cleared before
						// appending. Later pages are added below.
						if (pageModel.getPgId() == 1) {
							adapter.clear();
						}
						// Stores the count before appending so the list can stay at the last old
						// row. With 20 rows and 10 more appended, the selection moves to 19.
						int index=adapter.getCount();
						adapter.appendData(response);
						adapter.notifyDataSetChanged();
						request.getRefreshableView().setSelection(index-1);
						// Page state is updated from the page size and the parser's total. noData
						// then shows or hides the more-data footer based on whether paging has
						// finished.
						pageModel.responseOK(response.size(),parser.total);
						request.noData(pageModel.isFinish());
						// Posted so the new rows are laid out before loadListViewPic reads the
						// visible positions.
						request.post(new Runnable() {
							@Override
							public void run() {
								loadListViewPic();
							}
						});
					}

					@Override
					public void onFailure(RequestParameter requestParameter,
							Exception exception) {
						super.onFailure(requestParameter, exception);
						// A toast appears only while attached, and only for errors the base
						// handler does not intercept.
						if (getActivity() != null && exception != null
								&& !isIntercept(exception)) {
							AlertUtil.showToast(getActivity(),
									BaseParser.parseHTTPException(exception));
						}
					}

					@Override
					public void onPostRequest(RequestParameter requestParameter) {
						// The last-updated label is stamped and the refresh spinner stopped only
						// while the page id is at most 2.
						if (getActivity() != null && pageModel.getPgId() <= 2) {
							String label = DateUtils.formatDateTime(
									getActivity(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							request.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							request.onRefreshComplete();
						}
					}
				}, getActivity());
		request.setRefreshing();
	}

	private QuestionRecommendAdapter adapter;

	private QuestionRecommendationPageModel pageModel;

	/**
	 * Applies a grade and course choice from the popup. An id of "-99" clears that filter by
	 * storing null. The title shows just the grade name when both ids are "-99", and otherwise
	 * adds the course name. The choice is saved to preferences, then the list jumps to the top and
	 * refreshes with the new filters.
	 */
	private GradCourseFragment.GradeChoice gradeListener=new GradCourseFragment.GradeChoice() {
		
		@Override
		public void choose(Grade g, Course c) {
			// The popup can report a choice after this fragment has detached. Returning here
			// avoids touching the menu bar and preferences.
			if(getActivity()== null){
				return;
			}
			((BaseActivity) getActivity()).getMenu().getMenu_title()
					.setCurrentText(
							(g.getName()
									+ (("-99".equals(g.getId())&&"-99".equals(c.getId()))? "" : (" " + c
											.getName()))));
			if("-99".equals(g.getId())){
				param.put("grade", null);
			}else{
				param.put("grade", g.getType());
			}
			if("-99".equals(c.getId())){
				param.put("subject", null);
			}else{
				param.put("subject", c.getType());	
			}
			
			SharedPreferences sp = getActivity().getSharedPreferences(
					"homefragment", Context.MODE_PRIVATE);
			sp.edit().putString("GRADE_KEY", g.getType())
					.putString("GRADE_NAME", g.getName())
					.putString("COURSE_KEY", c.getType())
					.putString("COURSE_NAME", c.getName()).commit();
			request.getRefreshableView().setSelection(0);
			request.setRefreshing();
		}
	};
}
