/*
 * Shows one tab per school subject for the user's grade, with a search box that sends its query to
 * the list in the current tab. Once the activity exists, it opens a greenDAO database and shows
 * any subjects cached for the grade at once. It then always fetches the subject list from the
 * server. The response parser replaces the cached rows and refills the shared subjects list, and
 * onSuccess rebuilds the tabs from that list. The saved grade is mapped to a class number string,
 * which keys both the cache query and the request URL.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.database.dao.DaoMaster;
import com.velnovo.laoshibang.database.dao.DaoSession;
import com.velnovo.laoshibang.database.dao.SubjectInfo;
import com.velnovo.laoshibang.database.dao.SubjectInfoDao;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.ui.activity.BaseActivity;
import com.velnovo.laoshibang.ui.activity.adapter.FgPagerAdapter;
import com.velnovo.laoshibang.ui.widget.PagerSlidingTabStrip;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseFragment extends BaseFragment implements View.OnClickListener {
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private SubjectInfoDao subjectInfoDao;
	private SQLiteDatabase db;
	
	private View view;
	private LinearLayout ll_course;
	private PagerSlidingTabStrip mViewPagerTitle;
	/**
	 * Shared by initData, subjectParser and initFragment. initData may replace it with the list
	 * greenDAO returns, and subjectParser clears and refills whichever list it holds at that
	 * moment.
	 */
	private List<SubjectInfo> subjects = new ArrayList<SubjectInfo>();
	private ViewPager mViewPager;
	/**
	 * Kept index-aligned with subjects, so tab i shows subjects.get(i). It is cleared and rebuilt
	 * on every initFragment call.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private FgPagerAdapter mAdapter;
	private EditText et_search;
	private Button bt_search;
	private ProgressBar progressBar;
	private String gradeNo;
	private ImageView iv_search_clear;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	public static CourseFragment newInstance() {
		return new CourseFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((BaseActivity)getActivity()).setMenuVisibility(View.GONE);
		
		view = inflater.inflate(R.layout.fragment_course, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		initView(view);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// database
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getActivity(), "laoshibang.db", null);
		// The database is opened here, after onViewCreated has run initView, so initData can build
		// tabs from cache with both the DAO and the views ready.
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		subjectInfoDao = daoSession.getSubjectInfoDao();

		// initData needs the DAO and the views, so it must follow both the database setup and
		// initView.
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initView(View view) {
		ll_course = (LinearLayout) view.findViewById(R.id.ll_course);
		mViewPagerTitle = (PagerSlidingTabStrip) view.findViewById(R.id.mViewPagerTitle);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mViewPager = (ViewPager) view.findViewById(R.id.mViewPager);
		bt_search = (Button)view.findViewById(R.id.bt_search);
		et_search = (EditText)view.findViewById(R.id.et_search);
		iv_search_clear = (ImageView) view.findViewById(R.id.iv_search_clear);
		
		et_search.addTextChangedListener(textWatcher);
		bt_search.setOnClickListener(this);
		iv_search_clear.setOnClickListener(this);
		
		mViewPagerTitle.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// Setting empty text fires textWatcher, so checkInput also runs and disables the
				// search button on each tab switch.
				et_search.setText("");
				iv_search_clear.setVisibility(View.GONE);
			}
		});

	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			checkInput();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	
	/**
	 * The clear icon checks the trimmed text but the button checks the raw text. Typing "   "
	 * hides the icon yet enables the button, and onClick then searches with an empty string.
	 */
	private void checkInput() {
		if(TextUtils.isEmpty(et_search.getText().toString().trim())){
			iv_search_clear.setVisibility(View.GONE);
		}else{
			iv_search_clear.setVisibility(View.VISIBLE);
		}
		bt_search.setEnabled(!TextUtils.isEmpty(et_search.getText().toString()));
	}

	private void initData() {
		// For the grade "高二", checkGrade gives "11", so only rows whose ClsId is "11" are read.
		QueryBuilder<SubjectInfo> qb = subjectInfoDao.queryBuilder().where(SubjectInfoDao.Properties.ClsId.eq(checkGrade()));
		if (qb.list().size() != 0) {
			subjects = qb.list();
			// Cached subjects give tabs at once, and loadSubjects still runs next to refresh them
			// from the server.
			initFragment();
		}
		loadSubjects();
	}

	private void initFragment() {
		fragments.clear();
		int count = subjects.size();
		for (int i = 0; i < count; i++) {
			Bundle data = new Bundle();
			// Each CourseListFragment gets its subject name under the "kemu_name" argument.
			data.putString("kemu_name", subjects.get(i).getSubjectName());
			CourseListFragment courseListFragment = new CourseListFragment();
			courseListFragment.setArguments(data);
			fragments.add(courseListFragment);
		}
		// The subjects list goes to the adapter along with the fragments, and onClick reads the
		// current subject back through getPageTitle.
		mAdapter = new FgPagerAdapter(getChildFragmentManager(), fragments, subjects);
		mViewPager.setAdapter(mAdapter);
		mViewPagerTitle.setViewPager(mViewPager);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_search_clear:
			clearSearchData();
			break;
		case R.id.bt_search:
			MobclickAgent.onEvent(getActivity(), "1028");
			// If no subjects were ever loaded, initFragment may never have run and mAdapter would
			// still be null, so the search is skipped and the button is disabled.
			if (subjects.size() == 0) {
				bt_search.setEnabled(false);
			} else {
				bt_search.setEnabled(true);
				hideKeyboard();
				String searchConment = et_search.getText().toString().trim();
				String subject = (String) mAdapter.getPageTitle(mViewPager.getCurrentItem());
				// The cast assumes the adapter returns a CourseListFragment for every position,
				// which initFragment's loop ensures for the pages it builds.
				CourseListFragment fd = (CourseListFragment) mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
				fd.searchCourse(searchConment, subject);
			}
			break;
		}
	}
	
	/**
	 * 还原搜索数据
	 */
	public void clearSearchData(){
		et_search.setText("");
		iv_search_clear.setVisibility(View.GONE);
	}

	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			// The flag value 2 is InputMethodManager.HIDE_NOT_ALWAYS.
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 2);
		}
	}
	
	/**
	 * Each grade name from years one to nine maps to "1" to "9", and the three senior high years
	 * map to "10" to "12". An empty or unknown preference gives "0".
	 */
	private String checkGrade() {
		String grade = PreferencesUtil.getString("UserGrade", "", getActivity());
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
	
	private void loadSubjects() {
		// gradeNo must be set before the request, because subjectParser copies it into every saved
		// row's ClsId.
		gradeNo = checkGrade();
		RequestParameter requestParameter = RequestParameter.build("http://api.tutor.example/Classes/subject/" + PreferencesUtil.getString("UserId", "", getActivity()) + "/" + gradeNo);
		NetCenter.Instance(getActivity()).get(requestParameter, new ResponseHandler<List<SubjectInfo>>(getActivity()) {
			@Override
			public void onPreRequest(RequestParameter requestParameter) {
				super.onPreRequest(requestParameter);
				// The spinner appears only when nothing was shown from cache, so a refresh over
				// cached tabs stays silent.
				if (subjects.size() == 0) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public List<SubjectInfo> parser(String s) throws Exception {
				// subjectParser refills the subjects field and the database as a side effect.
				// onSuccess therefore builds the tabs from the field and does not use the response
				// argument.
				return subjectParser(s);
			}
			
			@Override
			public void onSuccess(RequestParameter requestParameter, List<SubjectInfo> response) {
				super.onSuccess(requestParameter, response);
				initFragment();
			}
			
			@Override
			public void onPostRequest(RequestParameter requestParameter) {
				super.onPostRequest(requestParameter);
				progressBar.setVisibility(View.GONE);
			}
		});
	}
	
	private List<SubjectInfo> subjectParser(String s) {
		String userId = PreferencesUtil.getString("UserId", "", getActivity());
		// The list is emptied before parsing. If the "data" array is empty or the JSON fails to
		// parse, subjects ends up empty even though the cached rows are kept, and onSuccess then
		// builds zero tabs.
		if (subjects != null && subjects.size() > 0) {
			subjects.clear();
		}
		try {
			JSONObject json_s = new JSONObject(s);
			JSONArray jsonArray = json_s.optJSONArray("data");
			// Cached rows for this grade are deleted only when the server returns at least one
			// subject, so an empty "data" array keeps the old cache. A response without "data"
			// makes optJSONArray return null, which is treated the same as an empty array.
			if (jsonArray != null && jsonArray.length() > 0) {
				// delete data
				DeleteQuery<SubjectInfo> bd = subjectInfoDao.queryBuilder().where(SubjectInfoDao.Properties.ClsId.eq(checkGrade())).buildDelete();
				// This removes the grade's rows without detaching entities already loaded in the
				// session. insertOrReplace then writes the new set.
				bd.executeDeleteWithoutDetachingEntities();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = jsonArray.optJSONObject(i);
					SubjectInfo subject = new SubjectInfo();
					subject.setSubjectName(json.optString("name"));
					// Every parsed subject gets id 0, the current gradeNo and the stored user id.
					// Only the name comes from the response.
					subject.setSubjectId(0);
					subject.setClsId(gradeNo);
					subject.setUserId(userId);
					subjects.add(subject);
					subjectInfoDao.insertOrReplace(subject);
				}
			}
		} catch (JSONException e) {
			// On a parse error, the trace is printed and any subjects added before the error are
			// still returned.
			e.printStackTrace();
		}
		return subjects;
	}

	
}
