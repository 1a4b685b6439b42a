/*
 * Shows the paged comment list for one video and lets the user post a new comment with emoji. The
 * video id comes from the fragment arguments, or later from an EventComment broadcast. Each change
 * of it resets page and reloads through postCommentData, the single loader behind pull-down
 * refresh, "load more" and the empty-state tap. Results are appended to or replace the adapter's
 * list depending on page. The input bar toggles between the soft keyboard and a ViewPager of emoji
 * grids. Publishing sends a JSON body, then either reloads or prepends a locally built comment.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.EventComment;
import com.velnovo.laoshibang.datastructure.VideoComment;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.VideoCommentParse;
import com.velnovo.laoshibang.ui.activity.adapter.VideoCommentAdapter;
import com.velnovo.laoshibang.ui.widget.emoji.EmojiAdapter;
import com.velnovo.laoshibang.ui.widget.emoji.EmojiEditText;
import com.velnovo.laoshibang.ui.widget.emoji.ListPageAdapter;
import com.velnovo.laoshibang.ui.widget.emoji.ParseMsgUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mj.ahttp.RequestParameter;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCommentFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private View view;
    private PullToRefreshListView comment_listview;
    private RelativeLayout no_comment,com_re;
    private LinearLayout load_li,ll;
    private EmojiEditText input_edt;
    private ImageView input_img;
    private Button publish_btn;
    private String TAG = "VideoCommentFragment";
    /**
     * 1-based page index sent in the request path; page 1 means the adapter is cleared and
     * refilled, higher pages append.
     */
    private int page = 1;
	private VideoCommentAdapter videoCommentAdapter;
	private RelativeLayout emojiPanel;
	private ViewPager viewpager;
	/**
	 * One inflated emoji grid per EmojiAdapter category, in category order, fed to the ViewPager
	 * by initViewPager.
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();
	private Animation anim;
	private String videoId;
	private Context context;
	/**
	 * Page size used only by responseOK to decide whether every comment has been loaded.
	 */
	int PS=5;

    protected PageInfo trackPage() {
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

            context=getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the id falls back to an empty string, so the first request path has an
        // empty id segment.
        videoId = bundle != null ? bundle.getString("videoId") : "";
        // Registration here is paired with unregister in onDestroy, so EventComment broadcasts
        // reach this fragment for its whole life, even while its view is not created.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video_comment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        page = 1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initView runs before the superclass hook, so every view field is bound before any
        // base-class code that runs there.
        initView(view);
        super.onViewCreated(view, savedInstanceState);
    }

	private void initView(View view) {
		ll=(LinearLayout)view.findViewById(R.id.ll);
		no_comment = (RelativeLayout)view.findViewById(R.id.no_comment);
		load_li= (LinearLayout)view.findViewById(R.id.load_li);
		com_re = (RelativeLayout) view.findViewById(R.id.com_re);
		input_edt = (EmojiEditText)view.findViewById(R.id.input_edt);
		input_img = (ImageView)view.findViewById(R.id.input_img);
		publish_btn = (Button)view.findViewById(R.id.publish_btn);
		comment_listview = (PullToRefreshListView)view.findViewById(R.id.comment_listview);
		// Turn off the dividers around the header and footer rows the pull-to-refresh list adds,
		// such as the "load more" row.
		comment_listview.getRefreshableView().setHeaderDividersEnabled(false);
		comment_listview.getRefreshableView().setFooterDividersEnabled(false);
		videoCommentAdapter= new VideoCommentAdapter(getActivity().getBaseContext(), comment_listview.getRefreshableView());
		comment_listview.setAdapter(videoCommentAdapter);

		// The "load more" row advances page and appends the next batch.
		comment_listview.registerMoreData(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				no_comment.setVisibility(View.GONE);
				postCommentDataNext();
			}
		});

		comment_listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				no_comment.setVisibility(View.GONE);
				postCommentDataRefresh();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		// Delays setRefreshing by 300 ms so the list is laid out first. Entering the refreshing
		// state fires onPullDownToRefresh, which is what loads page 1 on first show.
		comment_listview.postDelayed(new Runnable() {
			@Override
			public void run() {
				comment_listview.setRefreshing();
			}
		}, 300);
		emojiPanel= (RelativeLayout) view.findViewById(R.id.emoji_panel);
		viewpager= (ViewPager) view.findViewById(R.id.view_pager);
		no_comment.setOnClickListener(this);
		input_edt.setOnClickListener(this);
		publish_btn.setOnClickListener(this);
		input_img.setOnClickListener(this);
		com_re.setOnClickListener(this);
		// Tapping a comment acts as a "dismiss input" gesture: keyboard and emoji panel both close
		// and the toggle icon resets.
		comment_listview.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				hideInputMethod(context, input_edt);
				anim= AnimationUtils.loadAnimation(context, R.anim.pop_down_emoji);
				ll.setAnimation(anim);
				emojiPanel.setVisibility(View.GONE);
				input_img.setImageResource(R.drawable.pinglun);
			}
		});

		initViewPager();
	}


    /**
     * Builds the request path from videoId and the current page. Callers set page first:
     * postCommentDataRefresh sets it to 1, postCommentDataNext increments it.
     */
    public void postCommentData() {
        String url = "http://api.videolessons.example/Comments/getComments/" + videoId + "/" + page;
		Log.e(TAG,url+"page");
        RequestParameter rp = RequestParameter.build(url);
		no_comment.setVisibility(View.GONE);
        NetCenter.Instance(context).get(rp, new ResponseHandler<List<VideoComment>>(context) {
            private VideoCommentParse commentParse = new VideoCommentParse();

            @Override
            public List<VideoComment> parser(String response) throws Exception {
				Log.e(TAG,response+"abc");
                return commentParse.parse(response);
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, List<VideoComment> response) {
				// An empty first page switches to the no_comment view. An empty later page takes
				// the else branch and just appends nothing.
				if(page==1&&response.size()==0){
					comment_listview.setVisibility(View.INVISIBLE);
					no_comment.setVisibility(View.VISIBLE);
				}
				else{
					comment_listview.setVisibility(View.VISIBLE);
					if(page==1){
						videoCommentAdapter.clear();
					}
					// Count before appending. After a first page the list was cleared, so this is
					// 0 and the selection below is -1.
					int index= videoCommentAdapter.getCount();
					for(int i=0;i<response.size();i++){
						videoCommentAdapter.getList().addLast(response.get(i));
					}
					Log.e(TAG,response.size()+"abc");
					videoCommentAdapter.notifyDataSetChanged();
					// Scrolls so the last row that existed before this batch stays in view,
					// keeping the reader's place after "load more".
					comment_listview.getRefreshableView().setSelection(index - 1);
					// Tells the list whether all comments are loaded, using the total reported by
					// the parser.
					comment_listview.noData(responseOK(commentParse.total));
					videoCommentAdapter.asyncPicture();
				}
            }

            @Override
            public void onFailure(RequestParameter requestParameter, Exception e) {
                super.onFailure(requestParameter, e);
                // The response can arrive after the fragment is detached, when touching views
                // would act on a dead screen.
                if (getActivity() == null) return;
                if (isIntercept(e)) return;
				Log.e(TAG,e.toString());
				comment_listview.setVisibility(View.INVISIBLE);
				no_comment.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPostRequest(RequestParameter requestParameter) {
                if (getActivity() == null) return;
                // Only the refresh header is finished here, for pages 1 and 2. Refreshes always
                // start at page 1, so the header stops spinning after the first load.
                if (page <= 2) {
					String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					comment_listview.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					comment_listview.onRefreshComplete();
				}

            }
        });
    }

	/**
	 * True once the pages fetched cover total. With PS 5 and total 12: page 2 gives 10 >= 12,
	 * false, so more remain; page 3 gives 15 >= 12, true.
	 */
	public boolean responseOK(int total){
		return page*PS>=total;
	}

    public void postCommentDataNext() {
		page++;
		postCommentData();
	}

	public void postCommentDataRefresh() {
		page = 1;
		postCommentData();
	}

	/**
	 * Builds one GridView page per emoji category. Each grid reports taps to this fragment's
	 * onItemClick, which inserts the tapped icon into input_edt.
	 */
	private void initViewPager() {
		for (int i = 0; i < EmojiAdapter.category.length; i++) {
			View view = LayoutInflater.from(context).inflate(R.layout.emoji_layout, null);
			GridView gv = (GridView) view.findViewById(R.id.emoji_icon);
			EmojiAdapter adpter = new EmojiAdapter(context);
			adpter.setIndex(i);
			gv.setAdapter(adpter);
			gv.setOnItemClickListener(this);
			pageViews.add(view);
			adpter.notifyDataSetChanged();
		}
		ListPageAdapter pageAdapter = new ListPageAdapter(pageViews);
		viewpager.setAdapter(pageAdapter);
	}

	@Override
    public void onClick(View v) {
        switch (v.getId()) {
			case R.id.com_re:
				hideInputMethod(context, input_edt);
				anim= AnimationUtils.loadAnimation(context, R.anim.pop_down_emoji);
				ll.setAnimation(anim);
				emojiPanel.setVisibility(View.GONE);
				input_img.setImageResource(R.drawable.pinglun);
				break;
            case R.id.no_comment:
                no_comment.setVisibility(View.GONE);
                comment_listview.setVisibility(View.VISIBLE);
                page = 1;
				postCommentDataRefresh();
                break;
			case R.id.input_img:
				// The panel's visibility is the toggle state. Opening it hides the keyboard, and
				// closing it brings the keyboard back, so the two never show together.
				if (emojiPanel.getVisibility() == View.GONE) {
					hideInputMethod(context, input_edt);
					anim= AnimationUtils.loadAnimation(context, R.anim.pop_up_emoji);
					ll.setAnimation(anim);
					emojiPanel.setVisibility(View.VISIBLE);
					input_img.setImageResource(R.drawable.pinglun_1);
				} else {
					showInputMethod(context, input_edt);
					anim= AnimationUtils.loadAnimation(context, R.anim.pop_down_emoji);
					ll.setAnimation(anim);
					emojiPanel.setVisibility(View.GONE);
					input_img.setImageResource(R.drawable.pinglun);
				}
				break;
			case R.id.input_edt:
				showInputMethod(context, v);
				emojiPanel.setVisibility(View.GONE);
				break;
            // Collapses every input surface first, then validates. Whitespace-only text is
            // rejected as empty, while the 140-character limit counts the untrimmed text, spaces
            // included.
            case R.id.publish_btn:
				MobclickAgent.onEvent(getActivity(), "1031");
				input_img.setImageResource(R.drawable.pinglun);
				hideInputMethod(context, input_edt);
				anim= AnimationUtils.loadAnimation(context, R.anim.pop_down_emoji);
				ll.setAnimation(anim);
				emojiPanel.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (!input_edt.getText().toString().trim().equals("")) {
                    if (input_edt.getText().toString().length() <= 140) {
						postAddComment();
					} else {
						Toast.makeText(context, "评论内容不能超过140字~", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "评论内容不能为空~", Toast.LENGTH_SHORT).show();
				}
                break;
            default:
                break;
        }
    }

	/**
	 * Sends vid, the stored UserId (empty string if none) and the content converted by
	 * ParseMsgUtil.convetToHtml as a UTF-8 JSON body. content is final because the success
	 * callback reuses the raw text.
	 */
	private void postAddComment() {
		final String content=input_edt.getText().toString();
		String uid=PreferencesUtil.getSharedPreference(context).getString("UserId", "");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("vid", videoId);
			jsonObject.put("uid", uid);
			jsonObject.put("content", ParseMsgUtil.convetToHtml(content, context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonObject.toString(),
					"utf-8");
			Log.e(TAG,jsonObject.toString());
		} catch (RuntimeException e1) {
			e1.printStackTrace();
		}
		entity.setContentEncoding("UTF-8");
		entity.setContentType("application/json");
		AsyncHttpClient client=new AsyncHttpClient();
		client.post(context, "http://api.videolessons.example/Comments/Comment_add", entity, "application/json",
				new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						Toast.makeText(context, "评论失败", Toast.LENGTH_SHORT).show();
						hideInputMethod(context, input_edt);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  String responseString) {
						Log.e(TAG, responseString);
						// If the list is showing the empty state, there are no rows to add to, so
						// it reloads page 1. Otherwise it inserts a local copy at the top without
						// a round trip.
						if(no_comment.getVisibility()==View.VISIBLE){
							postCommentDataRefresh();
						}else{
							VideoComment videocomment = new VideoComment();
							// Creation time is stored as whole seconds since the epoch, in string
							// form, from getSystemLongTime.
							videocomment.setCtime(getSystemLongTime());
							videocomment.setUserName(PreferencesUtil.getSharedPreference(context).getString("UserRealName", ""));
							// The prepended row keeps the unconverted text, unlike the HTML form
							// sent to the server.
							videocomment.setContent(content);
							videocomment.setFaceImg(PreferencesUtil.getSharedPreference(context).getString("UserHeadUrl", ""));

							videoCommentAdapter.getList().addFirst(videocomment);
							videoCommentAdapter.notifyDataSetChanged();
						}
						// The input is cleared only on success, so a failed post leaves the text
						// for another try.
						input_edt.setText("");
					}
				});
	}

	@SuppressLint("SimpleDateFormat")
	private String getSystemTime() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
		return sdf.format(date);
	}

	private String getSystemLongTime() {
		Date date = new Date();
		return date.getTime()/1000 + "";
	}

	public class CommentId{
		public int commentId;
	}

	public CommentId paraseCommentid(String s){
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int code=jsonObject.optInt("code");
		CommentId c=new CommentId();
		if(code== HttpStatus.SC_CREATED){
			c.commentId=jsonObject.optInt("commentId");
		}
		return c;
	}

	/**
	 * 显示输入法
	 * @param context
	 * @param target
	 */
	public static void showInputMethod(Context context, View target){
		java.lang.String IMM="input_method";
		InputMethodManager imm=(InputMethodManager) context.getSystemService(IMM);
		imm.showSoftInput(target, 0);
	}
	/**
	 * 隐藏输入法
	 * @param context
	 * @param target
	 */
	public static void hideInputMethod(Context context, View target){
		java.lang.String IMM="input_method";
		InputMethodManager im=(InputMethodManager) context.getSystemService(IMM);
		im.hideSoftInputFromWindow(target.getWindowToken(), 0);
	}

	//点击表情并在输入框显示
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {

		// Every position but the last inserts its icon. The last cell is the delete key. With 21
		// icons, positions 0–19 insert and position 20 deletes one icon from input_edt.
		if (position < EmojiAdapter.emojiIcon.length - 1) {
			input_edt.insertIcon(EmojiAdapter.emojiIcon[position]);
			Log.v(TAG,input_edt.getText().toString());
		}
		// 如果点击了最后一个图片。删除图片，既将一个带删除按钮的图片展示
		else if (position == EmojiAdapter.emojiIcon.length - 1) {
			input_edt.deleteIcon();
		}
	}

	/**
	 * Delivered on the UI thread, which allows direct view updates. It switches to the new video,
	 * empties the list at once, reloads page 1 and drops any half-typed comment.
	 */
	public void onEventMainThread(EventComment event) {
		Log.e("event2", "onEventMainThread-->" + Thread.currentThread().getId() + ":" + event.videoId);
		videoId = event.videoId;
		page=1;
		videoCommentAdapter.clear();
		videoCommentAdapter.notifyDataSetChanged();
		postCommentDataRefresh();
		if(!input_edt.getText().toString().equals("")){
			input_edt.setText("");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
