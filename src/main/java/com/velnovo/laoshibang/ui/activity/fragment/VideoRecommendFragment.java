/*
 * Shows a grid of recommended videos for the current video id. The host activity must implement
 * OnItemPlayLisiter, which onAttach enforces by casting. The list is fetched once the activity
 * exists. Tapping an item hands the list and position to the host, switches videoId to the tapped
 * video, refetches its recommendations and broadcasts an EventComment so other subscribers, such
 * as the comment fragment, reload for the same video.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.EventComment;
import com.velnovo.laoshibang.datastructure.VideoRecommed;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.VideoRecommedListParser;
import com.velnovo.laoshibang.ui.activity.adapter.VideoRcdAdapter;
import com.velnovo.laoshibang.util.AlertUtil;
import com.mj.ahttp.HTTPException;
import com.mj.ahttp.RequestParameter;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;

public class VideoRecommendFragment extends BaseFragment {
	private View view;
	private GridView gridView;
	private String TAG="VideoRecommendFragment";
	private VideoRcdAdapter adapter;
	private List<VideoRecommed> cvList;
	private Context context;
	private String videoId;
	private OnItemPlayLisiter onItemPlayLisiter;
	private RelativeLayout rl_load_no;

	/**
	 * Callback the host activity implements to start playing the chosen item of the current list.
	 */
	public static interface OnItemPlayLisiter{
		public void itemPlay(List<VideoRecommed> cvlist, int position);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the hosting activity does not implement
		// OnItemPlayLisiter.
		onItemPlayLisiter= (OnItemPlayLisiter) activity;

			context=getActivity();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreate has read videoId and onCreateView has bound gridView, so the request
		// and the adapter setup in onSuccess have both.
		cvList=new ArrayList<VideoRecommed>();
		getRecommendVideo();
	}

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	private void getRecommendVideo(){
		String videoRcdUrl = "http://api.videolessons.example/Classes/onesixvideo/" + videoId;
		RequestParameter rp = RequestParameter.build(videoRcdUrl);
		NetCenter.Instance(context).get(rp, new ResponseHandler<List<VideoRecommed>>(context) {
			private VideoRecommedListParser recommendParser = new VideoRecommedListParser();

			@Override
			public List<VideoRecommed> parser(String response) throws Exception {
				Log.e(TAG, "s:" + response);
				Log.e(TAG,"size:"+recommendParser.parse(response).size());
				return recommendParser.parse(response);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter, List<VideoRecommed> response) {
				// A null result is tolerated. The adapter is rebuilt over the same cvList each
				// time, so the grid shows whatever has accumulated since the last clear.
				if(response!=null) cvList.addAll(response);
				Log.e(TAG,"cvlist:"+cvList.size());
				adapter = new VideoRcdAdapter(context, cvList);
				gridView.setAdapter(adapter);
				Log.e(TAG,"cvlist:"+cvList.size());
				super.onSuccess(requestParameter, response);
			}

			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				super.onFailure(requestParameter, e);
				// Only an HTTP 403 gets user feedback; other failures get no extra handling here.
				if (e instanceof HTTPException) {
					switch (((HTTPException) e).getCode()) {
						case HttpStatus.SC_FORBIDDEN:
							AlertUtil.showToast(getActivity(), "无数据");
							break;
					}
				}
			}

			@Override
			public void onPostRequest(RequestParameter requestParameter) {
				super.onPostRequest(requestParameter);
			}
		});
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		videoId = bundle != null ? bundle.getString("videoId") : "";
		EventBus.getDefault().register(this);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_video_recommend,container, false);
		initView();
		return view;
	}

	private void initView() {
		gridView=(GridView)view.findViewById(R.id.gv_video_recommed);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				MobclickAgent.onEvent(getActivity(), "1032");
				onItemPlayLisiter.itemPlay(cvList,position);
				// The id is read before cvList.clear(), since get(position) needs the list
				// contents. The new id then drives both the refetch and the broadcast.
				videoId=cvList.get(position).getId();
				cvList.clear();
				getRecommendVideo();
				EventBus.getDefault().post(new EventComment(videoId));
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Required so the EventBus registration in onCreate finds a handler method; it only logs,
	 * because this fragment posts the event itself.
	 */
	public void onEvent(EventComment event) {
		Log.e("event", "onEventMainThread-->" + Thread.currentThread().getId() + ":" + event.videoId);
	}
}
