/*
 * Shows a grid of course videos for one subject. On creation it loads a default list for the
 * user's grade and subject. A parent fragment can call searchCourse to replace that list with
 * keyword results, and pulling up at the grid's end then calls searchCourseDown to fetch the next
 * page. All three paths share the list field, the adapter bound to it, pageId and the last keyword
 * and subject, so searchCourse must run before any page load.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Videos;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.SujectParser;
import com.velnovo.laoshibang.ui.activity.CoursePlayActivity;
import com.velnovo.laoshibang.ui.activity.adapter.CourseListAdapter;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.HTTPException;
import com.mj.ahttp.RequestParameter;
import com.umeng.analytics.MobclickAgent;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedList;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseListFragment extends Fragment implements
		View.OnClickListener {

	private PullToRefreshGridView mPullRefreshGridView;
	private Context context;
	private CourseListAdapter adapter;
	private GridView mGridView;
	private String subjectName;
	/**
	 * The one list the adapter shows; parseSearchData appends into it, so search pages pile up
	 * here rather than in a new list.
	 */
	private LinkedList<Videos> list = new LinkedList<Videos>();// 数据集,视频
	/**
	 * Next search page to request: searchCourse resets it to 1, and parseSearchData adds one after
	 * each page whose code is 200.
	 */
	private int pageId = 1;
	/**
	 * Keyword and subject of the latest search, kept so that pull-up paging can repeat the same
	 * query.
	 */
	private String comment;
	private String suject_re;
	private LinearLayout no_data_course_ll;
	private RelativeLayout rl_loading;
	private LinearLayout net_anomaly_course_ll;
	private LinearLayout no_net_course_ll;// 无网络

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for checkGrade's preference lookups and for building adapters inside response
		// callbacks.
		context = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// With no arguments the subject is empty, and that empty segment goes into both the
		// default-list path and the play intent.
		subjectName = args != null ? args.getString("kemu_name") : "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_course_list, null);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadVideoData();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Empties the shared list so a later attach starts with no stale videos.
		if (list != null) {
			list.clear();
		}
	}

	private void initView(View view) {
		mPullRefreshGridView = (PullToRefreshGridView) view
				.findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();
		no_data_course_ll = (LinearLayout) view
				.findViewById(R.id.no_data_course_ll);
		rl_loading = (RelativeLayout) view.findViewById(R.id.rl_loading);
		net_anomaly_course_ll = (LinearLayout) view
				.findViewById(R.id.net_anomaly_course_ll);
		no_net_course_ll = (LinearLayout) view
				.findViewById(R.id.no_net_course_ll);
		net_anomaly_course_ll.setOnClickListener(this);
		no_data_course_ll.setOnClickListener(this);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the list field directly, which matches the adapter because
				// each adapter is built on that same list.
				if (list != null && list.size() > 0) {
					MobclickAgent.onEvent(getActivity(), "1029");
					Videos v = list.get(position);
					Intent intent = new Intent(getActivity(),
							CoursePlayActivity.class);
					intent.putExtra("videoId", v.getVideoId());
					intent.putExtra("videoCcid", v.getVideoCCid());
					intent.putExtra("isVideo", v.getIsVideo());
					intent.putExtra("videoContent", v.getVideoName());
					intent.putExtra("videoUrl", v.getVideoUrl());
					intent.putExtra("subjectName", subjectName);
					startActivity(intent);
				}
			}
		});
		// Only pull-up does work; it is possible only after a non-empty search result sets
		// PULL_FROM_END.
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				searchCourseDown(comment, suject_re);
			}
		});
	}

	/**
	 * Maps the stored grade label to the number used in request paths, for example "高一" gives
	 * "10"; an unset or unknown label gives "0".
	 */
	private String checkGrade() {
		String grade = PreferencesUtil.getString("UserGrade", "", context);
		String no = "0";
		if (grade.equals("一年级")) {
			no = "1";
		} else if (grade.equals("二年级")) {
			no = "2";
		} else if (grade.equals("三年级")) {
			no = "3";
		} else if (grade.equals("四年级")) {
			no = "4";
		} else if (grade.equals("五年级")) {
			no = "5";
		} else if (grade.equals("六年级")) {
			no = "6";
		} else if (grade.equals("七年级")) {
			no = "7";
		} else if (grade.equals("八年级")) {
			no = "8";
		} else if (grade.equals("九年级")) {
			no = "9";
		} else if (grade.equals("高一")) {
			no = "10";
		} else if (grade.equals("高二")) {
			no = "11";
		} else if (grade.equals("高三")) {
			no = "12";
		}
		return no;
	}

	/**
	 * 根据传的科目名稱加载相应的视频列表
	 */
	private void loadVideoData() {
		String grade = checkGrade();
		// The path carries the stored user id, the grade number and the subject name, in that
		// order.
		RequestParameter requestParameter = RequestParameter
				.build("http://api.courses.example/Classes/Sixvideo/"
						+ PreferencesUtil.getString("UserId", "", context)
						+ "/" + grade + "/" + subjectName);
		NetCenter.Instance(getActivity()).get(requestParameter,
				new ResponseHandler<LinkedList<Videos>>(getActivity()) {
					SujectParser sp = new SujectParser();

					@Override
					public LinkedList<Videos> parser(String s) throws Exception {
						return sp.parse(s);
					}

					@Override
					public void onPreRequest(RequestParameter requestParameter) {
						super.onPreRequest(requestParameter);
						no_data_course_ll.setVisibility(View.GONE);
						net_anomaly_course_ll.setVisibility(View.GONE);
						rl_loading.setVisibility(View.VISIBLE);
						// Turns paging off while the default list is shown, so a pull cannot
						// request search pages until a search succeeds.
						mPullRefreshGridView.setMode(PullToRefreshBase.Mode.DISABLED);
					}

					@Override
					public void onSuccess(RequestParameter requestParameter,
							LinkedList<Videos> response) {
						super.onSuccess(requestParameter, response);
						// The old list object is emptied before the field switches to the
						// response, so an adapter still holding the old object sees no items.
						if (list != null) {
							list.clear();
						}
						if (response.size() != 0) {
							list = response;
							adapter = new CourseListAdapter(context, list);
							mGridView.setAdapter(adapter);
							mPullRefreshGridView.setVisibility(View.VISIBLE);
							no_data_course_ll.setVisibility(View.GONE);
						} else {
							mPullRefreshGridView.setVisibility(View.GONE);
							no_data_course_ll.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onPostRequest(RequestParameter requestParameter) {
						super.onPostRequest(requestParameter);
						rl_loading.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(RequestParameter requestParameter,
							Exception e) {
						// Any failure shows the network panel here, unlike the search paths, which
						// tell error kinds apart.
						net_anomaly_course_ll.setVisibility(View.VISIBLE);
					}
				});
	}

	/**
	 * 搜索课程
	 * 
	 * @param searchConment
	 *            传入搜索词
	 * @param subject
	 *            搜索的科目
	 * */
	public void searchCourse(String searchConment, String subject) {
		// Empties the grid at once, before the request, so old results never mix with the new
		// search.
		if (list != null) {
			list.clear();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (TextUtils.isEmpty(searchConment) && searchConment.equals("")) {
			AlertUtil.showToast(getActivity(), "请输入知识点");
		} else {
			String grade = checkGrade();
			// The last path segment is the page, fixed at 1 here; Uri.encode keeps spaces or
			// slashes in the keyword from splitting the path, so "a b" becomes "a%20b".
			String url = "http://api.courses.example/Classes/search/" + grade
					+ "/" + subject + "/" + Uri.encode(searchConment) + "/1";
			// After this first page parses, pageId becomes 2, which is the page searchCourseDown
			// asks for next.
			pageId = 1;
			suject_re = subject;
			comment = searchConment;
			RequestParameter requestParameter = RequestParameter.build(url);
			NetCenter.Instance(getActivity()).get(
					requestParameter,
					new ResponseHandler<LinkedList<Videos>>(getActivity()) {

						@Override
						public void onPreRequest(
								RequestParameter requestParameter) {
							super.onPreRequest(requestParameter);
							no_data_course_ll.setVisibility(View.GONE);
							net_anomaly_course_ll.setVisibility(View.GONE);
							rl_loading.setVisibility(View.VISIBLE);
						}

						@Override
						public LinkedList<Videos> parser(String s)
								throws Exception {
							return parseSearchData(s);
						}

						@Override
						public void onSuccess(RequestParameter requestParameter,
								LinkedList<Videos> response) {
							super.onSuccess(requestParameter, response);
							// On an empty response nothing is set: the grid stays cleared and the
							// no-data panel stays hidden, because only a 403 failure shows it.
							if (response.size() != 0) {
								mPullRefreshGridView
										.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
								list = response;
								adapter = new CourseListAdapter(context, list);
								mGridView.setAdapter(adapter);
								mPullRefreshGridView.setVisibility(View.VISIBLE);
							}
						}

						@Override
						public void onPostRequest(
								RequestParameter requestParameter) {
							super.onPostRequest(requestParameter);
							rl_loading.setVisibility(View.GONE);
						}

						@Override
						public void onFailure(
								RequestParameter requestParameter, Exception e) {
							super.onFailure(requestParameter, e);
							// Connection, unknown-host and timeout errors show the network panel;
							// an HTTP 403 shows the no-data panel; any other error leaves only the
							// hidden panels.
							if (e instanceof HttpHostConnectException
									|| e instanceof UnknownHostException
									|| e instanceof SocketTimeoutException) {
								net_anomaly_course_ll.setVisibility(View.VISIBLE);
							} else {
								int code = e instanceof HTTPException ? ((HTTPException) e).getCode() : 0;
								if (code == 403) {
									no_data_course_ll.setVisibility(View.VISIBLE);
								}
							}

						}
					});
		}
	}

	/**
	 * 加载搜索结果的下一页
	 * 
	 * @param searchConment
	 *            传入搜索词
	 * @param subject
	 *            搜索的科目
	 * */
	public void searchCourseDown(String searchConment, String subject) {
		// Uses the current pageId as the last path segment, so the request follows the last page
		// parsed.
		String grade = checkGrade();
		String url = "http://api.courses.example/Classes/search/" + grade + "/"
				+ subject + "/" + Uri.encode(searchConment) + "/" + pageId;
		suject_re = subject;
		comment = searchConment;
		RequestParameter requestParameter = RequestParameter.build(url);
		NetCenter.Instance(getActivity()).get(requestParameter,
				new ResponseHandler<LinkedList<Videos>>(getActivity()) {
					@Override
					public LinkedList<Videos> parser(String s) throws Exception {
						return parseSearchData(s);
					}

					@Override
					public void onSuccess(RequestParameter requestParameter,
							LinkedList<Videos> response) {
						super.onSuccess(requestParameter, response);
						if (response.size() != 0) {
							mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
							// parseSearchData returns the list field itself with the new page
							// appended, so notifying the adapter built by searchCourse is enough
							// to show the added items.
							list = response;
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onPostRequest(RequestParameter requestParameter) {
						super.onPostRequest(requestParameter);
						// Ends the pull-up indicator once the request finishes.
						mPullRefreshGridView.onRefreshComplete();
					}

					@Override
					public void onFailure(RequestParameter requestParameter,
							Exception e) {
						super.onFailure(requestParameter, e);
						// On this path a 403 means there are no further pages, so it shows a
						// toast; network errors stay silent.
						if (!(e instanceof HttpHostConnectException)
								&& !(e instanceof UnknownHostException)
								&& !(e instanceof SocketTimeoutException)) {
							int code = e instanceof HTTPException ? ((HTTPException) e).getCode() : 0;
							if (code == 403) {
								AlertUtil.showToast(getActivity(), "没有更多数据");
							}
						}

					}
				});
	}

	// 解釋數據
	private LinkedList<Videos> parseSearchData(String s) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Any code other than 200 returns the list unchanged and leaves pageId as it is, so the
		// same page is asked for again next time.
		if (jsonObject.optInt("code") == 200) {
			JSONArray jsonArray = jsonObject.optJSONArray("video");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.optJSONObject(i);
				Videos videos = new Videos();
				videos.setVideoName(json.optString("videoname"));
				videos.setVideoTechName(json.optString("tcname"));
				videos.setVideoCCid(json.optString("ccid"));
				// The item's image address is stored in the video URL field, and that field is
				// what the play intent sends as "videoUrl".
				videos.setVideoUrl(json.optString("imageurl"));
				videos.setIsVideo(json.optInt("type"));
				videos.setVideoId(json.optString("id"));
				list.addLast(videos);
			}
			pageId++;
		}
		return list;
	}

	@Override
	public void onClick(View v) {

		// Both panels act as retry buttons: they reload the default list and have the parent
		// CourseFragment clear its search input.
		switch (v.getId()) {
		case R.id.no_data_course_ll:
		case R.id.net_anomaly_course_ll:
			loadVideoData();
			CourseFragment fragment = (CourseFragment) getParentFragment();
			fragment.clearSearchData();
			break;
		}
	}
}
