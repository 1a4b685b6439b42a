/*
 * Shows the signed-in user's profile page: name, avatar, invitation code, pending counts and an
 * unread-message badge, with rows that open other screens. On each resume it checks the stored
 * access token. Without one, it resets the view to a signed-out state. With one, it first paints
 * values cached in preferences, then refreshes them from two network requests whose handlers write
 * the same preference keys back. A broadcast receiver, registered when the view is built and
 * unregistered in onDestroy, updates the badge from push counts, while onClick sends many rows to
 * LoginActivity when no token is stored.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.User;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.EvaluationNumParser;
import com.velnovo.laoshibang.net.parser.UserParser;
import com.velnovo.laoshibang.ui.activity.AboutActivity;
import com.velnovo.laoshibang.ui.activity.AnswersPriceActivity;
import com.velnovo.laoshibang.ui.activity.BalanceActivity;
import com.velnovo.laoshibang.ui.activity.BalanceChargeActivity;
import com.velnovo.laoshibang.ui.activity.BaseActivity;
import com.velnovo.laoshibang.ui.activity.EvaluationTeacherActivity;
import com.velnovo.laoshibang.ui.activity.FeedBackActivity;
import com.velnovo.laoshibang.ui.activity.InviteFriendsActivity;
import com.velnovo.laoshibang.ui.activity.LimitTimeAnswerActivity;
import com.velnovo.laoshibang.ui.activity.LogActivity;
import com.velnovo.laoshibang.ui.activity.LoginActivity;
import com.velnovo.laoshibang.ui.activity.MessageActivity;
import com.velnovo.laoshibang.ui.activity.MyCourseActivity;
import com.velnovo.laoshibang.ui.activity.PackageActivity;
import com.velnovo.laoshibang.ui.activity.PackageOrderActivity;
import com.velnovo.laoshibang.ui.activity.QuestionListActivity;
import com.velnovo.laoshibang.ui.activity.RealTimeAnswerActivity;
import com.velnovo.laoshibang.ui.activity.UserActivity;
import com.velnovo.laoshibang.ui.widget.RingImageView;
import com.velnovo.laoshibang.util.DrawableUitls;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.velnovo.laoshibang.util.UpdateManager;
import com.mj.ahttp.RequestParameter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 用户页面
 */
public class UserFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Broadcast action the receiver listens for. Registration in initView and the check in
	 * MainReceiver.onReceive both use it, so a sender must use this exact string and attach a
	 * "msg" bundle with int entries "system" and "qa".
	 */
	public static final String DEAL_ANGLE = "com.velnovo.laoshibang.deal_angle";
	private TextView name;
	private TextView tv_balance;
	private TextView tv_balance_miu;
	private RingImageView avatar;

	private TextView hasAnswer, hasAnswerHint;
	private TextView noAnswer;
	private TextView now_login;
	private TextView no_evaluation;
	private TextView tv_teacher_num;
	private TextView tv_limit_num;
	private TextView tv_real_time_num;
	private TextView tv_update;
	private ImageView is_limit_img;
	private TextView tv_my_wallet_money;
	/**
	 * Shown only after loadUser succeeds, and hidden, with now_login shown instead, in onResume
	 * when no access token is stored.
	 */
	private LinearLayout v_anchor;
	private TextView tv_invitation_code;
	private TextView tv_self_msg;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	/**
	 * 获取一个新的实例
	 * 
	 * @return
	 */
	public static UserFragment newInstance() {
		return new UserFragment();
	}

	/**
	 * Avatar display options, null until onViewCreated builds them; this works because loadData is
	 * only reached from onResume and network callbacks, both later in the lifecycle.
	 */
	private DisplayImageOptions options;
	/**
	 * Created and registered with the host activity in initView and unregistered in onDestroy, so
	 * badge broadcasts are handled only between those two calls.
	 */
	private MainReceiver mainReceiver;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Initializes the shared ImageLoader with a default configuration before any view exists,
		// since displayImage in loadData needs an initialized loader.
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(getActivity());
		ImageLoader.getInstance().init(configuration);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with a null parent, so the container is not used to build layout parameters for
		// the root of fragment_user.
		View layout = inflater.inflate(R.layout.fragment_user, null);
		initView(layout);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The same default avatar covers loading, an empty URL and failure; images are cached in
		// memory and on disk so repeat visits can avoid a new download.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_avatar_s).showImageForEmptyUri(R.drawable.default_avatar_s)
				.showImageOnFail(R.drawable.default_avatar_s).cacheInMemory(true).cacheOnDisk(true).build();
	}

	/**
	 * 初始化页面
	 * 
	 * @param layout
	 */
	private void initView(View layout) {
		mainReceiver = new MainReceiver();
		IntentFilter intentFilterda = new IntentFilter();
		intentFilterda.addAction(DEAL_ANGLE);
		// The receiver is registered on the activity, not the fragment, so the fragment must be
		// attached here; it stays registered until onDestroy.
		getActivity().registerReceiver(mainReceiver, intentFilterda);

		((BaseActivity) getActivity()).setMenuVisibility(View.GONE);
		name = (TextView) layout.findViewById(R.id.tv_name);
		tv_balance = (TextView) layout.findViewById(R.id.tv_balance);
		avatar = (RingImageView) layout.findViewById(R.id.riv_avatar);
		hasAnswer = (TextView) layout.findViewById(R.id.tv_has_answer);
		hasAnswerHint = (TextView) layout.findViewById(R.id.tv_has_answer_hint);
		noAnswer = (TextView) layout.findViewById(R.id.tv_no_answer);

		now_login = (TextView) layout.findViewById(R.id.now_login);

		tv_teacher_num = (TextView) layout.findViewById(R.id.tv_teacher_num);
		no_evaluation = (TextView) layout.findViewById(R.id.no_evaluation);
		tv_limit_num = (TextView) layout.findViewById(R.id.tv_limit_time_num);
		tv_real_time_num = (TextView) layout.findViewById(R.id.tv_real_time_ans_num);
		tv_update = (TextView) layout.findViewById(R.id.tv_update);
		is_limit_img = (ImageView) layout.findViewById(R.id.is_limit_img);
		tv_my_wallet_money = (TextView) layout.findViewById(R.id.tv_my_wallet_money);
		tv_balance_miu = (TextView) layout.findViewById(R.id.tv_balance_miu);

		v_anchor = (LinearLayout) layout.findViewById(R.id.v_anchor);
		tv_invitation_code = (TextView) layout.findViewById(R.id.tv_invitation_code);
		tv_self_msg = (TextView) layout.findViewById(R.id.tv_self_msg);

		// 点击事件
		layout.findViewById(R.id.tv_use_history).setOnClickListener(this);
		layout.findViewById(R.id.tv_feedback).setOnClickListener(this);
		layout.findViewById(R.id.tv_about).setOnClickListener(this);
		layout.findViewById(R.id.rl_user_detail).setOnClickListener(this);
		layout.findViewById(R.id.rl_has_answer).setOnClickListener(this);
		layout.findViewById(R.id.rl_no_answer).setOnClickListener(this);
		layout.findViewById(R.id.tv_feedback).setOnClickListener(this);
		layout.findViewById(R.id.tv_ans_price).setOnClickListener(this);
		layout.findViewById(R.id.rl_real_time_ans).setOnClickListener(this);
		layout.findViewById(R.id.rl_limit_time).setOnClickListener(this);
		layout.findViewById(R.id.rl_tech_evaluation).setOnClickListener(this);
		layout.findViewById(R.id.tv_about).setOnClickListener(this);
		layout.findViewById(R.id.invite_friends).setOnClickListener(this);

		layout.findViewById(R.id.rl_my_wallet).setOnClickListener(this);
		layout.findViewById(R.id.rl_my_package).setOnClickListener(this);
		layout.findViewById(R.id.rl_my_update).setOnClickListener(this);
		layout.findViewById(R.id.tv_my_wallet).setOnClickListener(this);
		layout.findViewById(R.id.tv_my_package).setOnClickListener(this);
		layout.findViewById(R.id.rl_self_course).setOnClickListener(this);
		layout.findViewById(R.id.rl_self_msg).setOnClickListener(this);

		// Colors part of the layout's own wallet text, from index 2 up to but not including the
		// last character, so a 10-character text gets indices 2 to 8 colored. The text needs at
		// least 3 characters, otherwise the end falls before the start and setSpan throws.
		String s = tv_my_wallet_money.getText().toString();
		SpannableString ss = new SpannableString(s);
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9500")), 2, s.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		tv_my_wallet_money.setText(ss);

		// Same idea, but the span stops two characters from the end: a 10-character text gets
		// indices 2 to 7 colored, and at least 4 characters are required.
		String miu = tv_balance_miu.getText().toString();
		SpannableString ssm = new SpannableString(miu);
		ssm.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9500")), 2, miu.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		tv_balance_miu.setText(ssm);

		// getVersionname returns null when the package lookup fails, in which case tv_update keeps
		// its layout text.
		if (getVersionname() != null) {
			tv_update.setText(getVersionname());
		}

	}

	/**
	 * Fills the view from values cached in preferences, using the same keys the two network
	 * handlers write, so the last known counts, name, avatar and invitation code appear before the
	 * refresh returns; missing counts default to "0", which showNums treats as nothing pending.
	 */
	private void initData() {

		String ratingNum = PreferencesUtil.getString("RatingNum", "0", getActivity());
		String limitReadNum = PreferencesUtil.getString("IsLimitReadNum", "0", getActivity());
		String realTimeNum = PreferencesUtil.getString("RealTimeNum", "0", getActivity());
		String limitTimeNum = PreferencesUtil.getString("LimitTimeNum", "0", getActivity());
		showNums(ratingNum, limitReadNum, realTimeNum, limitTimeNum);

		String nickName = PreferencesUtil.getString("UserLableName", "", getActivity());
		String url = PreferencesUtil.getString("UserHeadUrl", "", getActivity());
		loadData(nickName, url);

		String invitationCode = PreferencesUtil.getString("InvitationCode", "", getActivity());
		tv_invitation_code.setText(invitationCode);

	}

	@Override
	public void onResume() {
		super.onResume();
		((BaseActivity) getActivity()).setMenuVisibility(View.GONE);
		// An empty or missing access token counts as signed out: the profile block is hidden, the
		// login prompt shown, all counts reset to "0", the default avatar set and the message
		// badge hidden.
		if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))) {

			v_anchor.setVisibility(View.GONE);
			now_login.setVisibility(View.VISIBLE);

			showNums("0", "0", "0", "0");
			avatar.setImageResource(R.drawable.default_avatar_s);
			setHint(0);

		} else {
			// 初始化本地
			initData();

			// 获取最新信息
			loadUser();
			// initData has already painted cached values; loadUser and this request now refresh
			// them asynchronously, and their handlers overwrite both the view and the cache.
			loadEvaluationNum();

			// Unread counts come from the "push_pref" file as strings and are summed into one
			// badge, e.g. 3 system plus 2 question messages show 5; a stored value that is not a
			// number makes parseInt throw NumberFormatException.
			SharedPreferences sf = getActivity().getSharedPreferences("push_pref", 0);
			int nsys = Integer.parseInt(sf.getString("unreadsystem", "0"));
			int nqa = Integer.parseInt(sf.getString("unreadqa", "0"));
			setHint(nsys + nqa);
		}

	}

	/** 获取版本号 */
	private String getVersionname() {
		// Holds the versionName of this app's own package, and stays null if PackageManager throws
		// NameNotFoundException.
		String versionName = null;
		try {
			versionName = String.valueOf(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 设置统计信息
	 * 
	 * @param resolved
	 *            已解决数目
	 * @param unreadR
	 *            未读解答数目
	 * @param unResolved
	 *            未解决数目
	 */
	private void initStatistics(int resolved, int unreadR, int unResolved) {
		// Builds two-line labels: a fixed heading, a newline, then the count followed by "题" in
		// the orange color resource, so resolved 12 gives the colored second line "12题".
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append("已解答").append("\n");
		String va = resolved + "题";
		SpannableString ss = new SpannableString(va);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, va.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(ss);

		hasAnswer.setText(ssb);
		String unread = "0";
		hasAnswerHint.setVisibility(View.VISIBLE);
		// Unread badge rules: 1 to 99 show the number, anything above 99 shows "99+" (150 gives
		// "99+"), and zero or a negative count hides the badge while its text is set to "0".
		if (unreadR < 100 && unreadR > 0) {
			unread = unreadR + "";
		} else if (unreadR > 99) {
			unread = "99+";

		} else {
			hasAnswerHint.setVisibility(View.GONE);
		}
		hasAnswerHint.setText(unread);

		ssb.clear();
		ssb.append("未解答").append("\n");
		va = unResolved + "题";
		SpannableString unss = new SpannableString(va);
		unss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, va.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(unss);

		noAnswer.setText(ssb);

	}

	@Override
	public void onClick(View v) {

		// One Intent is reused for whichever row was clicked; rows that need an account check the
		// stored access token and open LoginActivity instead when it is empty.
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.rl_user_detail:
			// 用户资料
			if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))) {
				i.setClass(getActivity(), LoginActivity.class);
			} else {
				i.setClass(getActivity(), UserActivity.class);
			}
			startActivity(i);
			break;
		// The answered and unanswered rows open the same screen and differ only in the TYPE extra,
		// 1 here and 0 below.
		case R.id.rl_has_answer:
			i.setClass(getActivity(), QuestionListActivity.class);
			i.putExtra("TYPE", 1);
			startActivity(i);
			break;
		case R.id.rl_no_answer:
			i.setClass(getActivity(), QuestionListActivity.class);
			i.putExtra("TYPE", 0);

			startActivity(i);
			break;
		case R.id.rl_real_time_ans:
			if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))) {
				i.setClass(getActivity(), LoginActivity.class);
			} else {
				i.setClass(getActivity(), RealTimeAnswerActivity.class);
			}
			// Request code 101 is used even when the intent was redirected to LoginActivity, so a
			// result arrives under the same code whichever screen opened; rl_limit_time and
			// rl_tech_evaluation use 102 and 103 the same way.
			startActivityForResult(i, 101);
			break;
		case R.id.rl_limit_time:
			if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))) {
				i.setClass(getActivity(), LoginActivity.class);
			} else {
				i.setClass(getActivity(), LimitTimeAnswerActivity.class);
			}
			startActivityForResult(i, 102);
			break;
		case R.id.rl_my_wallet:
			if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))) {
				i.setClass(getActivity(), LoginActivity.class);
			} else {
				i.setClass(getActivity(), BalanceActivity.class);
			}
			startActivity(i);
			break;
		// tv_my_wallet and rl_my_wallet both need an account but open different screens: this one
		// opens BalanceChargeActivity, the row opens BalanceActivity.
		case R.id.tv_my_wallet:
			if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))) {
				i.setClass(getActivity(), LoginActivity.class);
			} else {
				i.setClass(getActivity(), BalanceChargeActivity.class);
			}
			startActivity(i);
			break;
		case R.id.rl_my_package:
			if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))) {
				i.setClass(getActivity(), LoginActivity.class);
			} else {
				i.setClass(getActivity(), PackageActivity.class);
			}
			startActivity(i);
			break;
		// tv_my_package opens PackageOrderActivity, while the rl_my_package row above opens
		// PackageActivity.
		case R.id.tv_my_package:
			if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))) {
				i.setClass(getActivity(), LoginActivity.class);
			} else {
				i.setClass(getActivity(), PackageOrderActivity.class);
			}
			startActivity(i);
			break;
		case R.id.rl_self_course:
			i.setClass(getActivity(), MyCourseActivity.class);
			startActivity(i);
			break;
		case R.id.rl_self_msg:
			// The analytics event is recorded before the token check, so taps from signed-out
			// users are counted too.
			MobclickAgent.onEvent(getActivity(), "1025");
			if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))) {
				i.setClass(getActivity(), LoginActivity.class);
			} else {
				i.setClass(getActivity(), MessageActivity.class);
			}
			startActivity(i);
			break;
		case R.id.tv_use_history:
			i.setClass(getActivity(), LogActivity.class);
			startActivity(i);
			break;
		case R.id.tv_ans_price:
			if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))) {
				i.setClass(getActivity(), LoginActivity.class);
			} else {
				i.setClass(getActivity(), AnswersPriceActivity.class);
			}
			startActivity(i);
			break;
		case R.id.rl_tech_evaluation:
			if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))) {
				i.setClass(getActivity(), LoginActivity.class);
			} else {
				i.setClass(getActivity(), EvaluationTeacherActivity.class);
			}
			startActivityForResult(i, 103);
			break;
		case R.id.invite_friends:
			i.setClass(getActivity(), InviteFriendsActivity.class);
			startActivity(i);
			break;
		case R.id.tv_feedback:
			i.setClass(getActivity(), FeedBackActivity.class);
			startActivity(i);
			break;
		case R.id.rl_my_update:
			// A new UpdateManager is created on each tap and given 1 for checkUpdate; no Intent is
			// started for this row.
			UpdateManager updateManager = new UpdateManager(getActivity());
			updateManager.checkUpdate(1);
			break;
		case R.id.tv_about:
			i.setClass(getActivity(), AboutActivity.class);
			startActivity(i);
			break;

		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * 获取最新的个人信息
	 */
	private void loadUser() {
		// Fetches the current user through the shared NetCenter. The handler's parser turns the
		// body into a User, and onSuccess both updates the view and writes the fields to
		// preferences so initData can show them on the next resume.
		RequestParameter rp = RequestParameter.build("https://api.app.example/user");

		NetCenter.Instance(getActivity()).get(rp, new ResponseHandler<User>(getActivity()) {

			@Override
			public User parser(String arg0) throws Exception {
				return new UserParser().parse(arg0);
			}

			@Override
			public void onSuccess(RequestParameter arg0, User response) {
				if (UserFragment.this.getActivity() == null) return; // the tab was left before the reply came

				v_anchor.setVisibility(View.VISIBLE);
				now_login.setVisibility(View.GONE);

				// The invitation code shown here and stored under "InvitationCode" comes from
				// getUserId, while "UserId" below stores getId; these are two different getters.
				tv_invitation_code.setText(response.getUserId());
				UserFragment.this.loadData(response.getLableName(), response.getAvatar());
				SharedPreferences.Editor editor = PreferencesUtil.getSharedPreference(UserFragment.this.getActivity()).edit();
				editor.putString("UserName", response.getUserName());
				editor.putString("UserNickName", response.getNickName());
				editor.putString("UserLableName", response.getLableName());
				editor.putString("UserRealName", response.getRealName());
				editor.putString("UserPhone", response.getCell());
				editor.putString("UserAddress", response.getAddress());
				editor.putString("UserGrade", response.getGrade());
				editor.putString("UserGradeType", response.getGradeType());
				// A birthday of 0 is stored as an empty string; any other value is stored as its
				// decimal text.
				editor.putString("UserBirthday", response.getBirthday() == 0 ? "" : String.valueOf(response.getBirthday()));
				editor.putString("UserId", response.getId());
				editor.putString("InvitationCode", response.getUserId());
				editor.putString("UserHeadUrl", response.getAvatar());

				// commit writes synchronously on this thread and returns whether it succeeded; the
				// result is not checked here.
				editor.commit();
			}

			@Override
			public void onPostRequest(RequestParameter arg0) {
				if (UserFragment.this.getActivity() != null) {
				}
			}

			@Override
			public void onFailure(RequestParameter arg0, Exception arg1) {
				// After the base handling, a non-null exception goes to BaseParser.startLogin
				// unless isIntercept returns true for it; nothing happens when the fragment is
				// detached.
				super.onFailure(arg0, arg1);
				if (UserFragment.this.getActivity() != null) {
					if (arg1 != null) {
						if (isIntercept(arg1)) {
							return;
						}
						BaseParser.startLogin(UserFragment.this.getActivity(), arg1);
					}
				}
			}
		});
	}

	/**
	 * 获取评价待评信息
	 */
	private void loadEvaluationNum() {
		// Requests the pending counts and expects a list of at least four strings; fewer entries
		// make response.get throw in onSuccess.
		RequestParameter rp = RequestParameter.build("http://api.app.example/tutor/rank/todo/count");

		NetCenter.Instance(getActivity()).get(rp, new ResponseHandler<List<String>>(getActivity()) {

			// One parser instance belongs to this handler and is reused by parser().
			EvaluationNumParser ep = new EvaluationNumParser();

			@Override
			public List<String> parser(String response) throws Exception {
				return ep.parse(response);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter, List<String> response) {
				if (UserFragment.this.getActivity() == null) return;

				SharedPreferences.Editor editor = PreferencesUtil.getSharedPreference(UserFragment.this.getActivity()).edit();

				// Stored under the keys initData reads, so cached and fresh counts display alike.
				// showNums takes them in the order 0, 2, 3, 1, not list order, so a list [5, 8, 1,
				// 2] shows rating 5, flag 1, real-time 2 and limit-time 8.
				editor.putString("RatingNum", response.get(0));// 老师待评价数目
				editor.putString("IsLimitReadNum", response.get(2));// 是否有限时话题
				editor.putString("RealTimeNum", response.get(3));// 实时问答数量
				editor.putString("LimitTimeNum", response.get(1));// 限时悬赏数量
				editor.commit();

				UserFragment.this.showNums(response.get(0), response.get(2), response.get(3), response.get(1));
			}

		});
	}

	/**
	 * 设置相关信息
	 * 
	 * @param nickName
	 * @param url
	 */
	private void loadData(String nickName, String url) {
		// Sets the name, then either shows the default avatar for a null or empty URL or loads the
		// URL through ImageLoader with options.
		name.setText(nickName);
		// 判断是否为空或"",是否获取本地头像
		if (url == null || TextUtils.isEmpty(url)) {
			avatar.setImageResource(R.drawable.default_avatar_s);
		} else {
			// When loading completes with a bitmap, the view is given the bitmap returned by
			// DrawableUitls.getRoundedCornerBitmap, called with the fixed value 62; a null bitmap
			// leaves whatever the loader displayed.
			ImageLoader.getInstance().displayImage(url, avatar, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (loadedImage != null) {
						Bitmap b = DrawableUitls.getRoundedCornerBitmap(loadedImage, (float) 62);
						avatar.setImageBitmap(b);
					}
				}
			});
		}
	}

	/**
	 * 相关数据的显示
	 * 
	 * @param ratingNum
	 *            评估待评数目
	 * @param limitReadNum
	 *            限时悬赏数目(不为0时显示)
	 * @param realTimeNum
	 *            实时问答数目
	 * @param limitTimeNum
	 *            限时悬赏数目
	 */
	private void showNums(String ratingNum, String limitReadNum, String realTimeNum, String limitTimeNum) {
		// 老师评价数量
		if (!ratingNum.equals("0")) {
			// The rating count shows only when it is not the exact string "0"; any other text,
			// including "00" or an empty string, counts as pending, and a null argument throws
			// NullPointerException.
			no_evaluation.setVisibility(View.VISIBLE);
			tv_teacher_num.setVisibility(View.VISIBLE);
			tv_teacher_num.setText(ratingNum);
		} else {
			no_evaluation.setVisibility(View.GONE);
			tv_teacher_num.setVisibility(View.GONE);
			tv_teacher_num.setText("0");
		}

		// 限时悬赏数量
		if (!limitReadNum.equals("0")) {
			// limitReadNum only toggles the marker image; its value is never displayed.
			is_limit_img.setVisibility(View.VISIBLE);
		} else {
			is_limit_img.setVisibility(View.GONE);
		}
		// Both counts are shown as given, including "0", unlike the rating count above, which is
		// hidden at zero.
		tv_limit_num.setText(limitTimeNum);
		tv_real_time_num.setText(realTimeNum);
	}

	/**
	 * 设置小数目提示
	 * 
	 * @param hint
	 */
	private void setHint(int hint) {
		Log.d("QQ", "setHint:" + hint);
		// 小标
		if (hint > 0) {
			// Positive counts up to 99 show as digits and larger ones as "99+", so 120 shows
			// "99+"; zero or less hides the badge.
			tv_self_msg.setVisibility(View.VISIBLE);
			tv_self_msg.setText(hint > 99 ? "99+" : hint + "");
		} else {
			tv_self_msg.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver from initView, ending badge updates from broadcasts; it uses
		// getActivity, so the fragment must still be attached here.
		getActivity().unregisterReceiver(mainReceiver);
	}

	/**
	 * Inner, non-static receiver so it can call setHint on this fragment; it reads the "msg"
	 * bundle of a DEAL_ANGLE broadcast and sums its "system" and "qa" ints into the badge.
	 */
	public class MainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 处理事件
			if (intent.getAction().equals(DEAL_ANGLE)) {
				// getBundleExtra returns null when the intent carries no "msg" bundle, and the
				// next line then throws; missing "system" or "qa" keys read as 0.
				Bundle bundle = intent.getBundleExtra("msg");
				int nSys = bundle.getInt("system");
				int nQa = bundle.getInt("qa");
				setHint(nSys + nQa);
				Log.d("QQ", "primart 角标:" + nSys + nQa);
			}
		}

	}

}
