/*
 * Shows a pull-to-refresh list of subscription packages for one of three fixed school grades, with
 * a title-bar popup for switching grade. onCreate builds the grade list, filterGrade picks the
 * starting grade from the saved "UserGradeType" preference, and initView wires the title bar, the
 * popup and the list, then triggers the first refresh. Each pull-down refresh runs
 * loadPackageOrder, which requests packages for the current grade's type and hands them to the
 * adapter. The fields filter and filterId must stay in step: filter drives the request path and
 * the title text, and filterId the checked button in the popup.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.datastructure.OrderPackage;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.OrderPackageParser;
import com.velnovo.laoshibang.ui.activity.adapter.PackageOrderAdapter;
import com.velnovo.laoshibang.ui.widget.MutexGroup;
import com.velnovo.laoshibang.util.DensityUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.NetTool;
import com.mj.ahttp.RequestParameter;

import java.util.ArrayList;
import java.util.List;

public class PackageOrderActivity extends BaseActivity implements MutexGroup.OnCheckedChangeListener {

	private List<Grade>        		mGrade;
	private PopupWindow        		filterPopu;

	private PullToRefreshListView   mListView;
	private PackageOrderAdapter     mAdapter;

	/**
	 * Every branch of filterGrade assigns this, so it is never null once onCreate has run.
	 */
	private Grade  					filter;
	private int                    	filterId;  // MutexGroup.grade_typeID to match filter (checkID)
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_package_order);
		
		// The order here matters: filterGrade, onActivityResult and onCheckedChanged index
		// positions 0, 1 and 2 as Primary, Junior and High.
		mGrade = new ArrayList<Grade>();
		Grade mGrade1 = new Grade("1", "小学", "Primary");
		mGrade.add(mGrade1);
		Grade mGrade2 = new Grade("2", "初中", "Junior");
		mGrade.add(mGrade2);
		Grade mGrade3 = new Grade("3", "高中", "High");
		mGrade.add(mGrade3);
		
		// This must run before initView, which reads filter.getName() for the right title button.
		filterGrade();  // init filter
		initView();
	}
	
	private void filterGrade() {
		// The match is by prefix, so a stored value such as "HighSchool" selects index 2 and
		// rb_set_3; a missing preference yields "unknown" and falls to the else branch.
		String gradeType = PreferencesUtil.getString("UserGradeType", "unknown", this);
		if(gradeType.startsWith("Primary")) {
			filter = mGrade.get(0);
			filterId = R.id.rb_set_1;
		} else if (gradeType.startsWith("Junior")) {
			filter = mGrade.get(1);
			filterId = R.id.rb_set_2;
		} else if (gradeType.startsWith("High")) {
			filter = mGrade.get(2);
			filterId = R.id.rb_set_3;
		} else {  // unknown grade, guide user
			// The list still defaults to the first grade, so it can load while the info screen is
			// open; the result comes back to onActivityResult under request code 17.
			Intent mIntentMyInfo = new Intent(this, CompleteInfoActivity.class);
			startActivityForResult(mIntentMyInfo, 17);  // respond onActivityResult
			filter = mGrade.get(0);
			filterId = R.id.rb_set_1;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code is checked, so a cancelled result also re-reads the preference; if
		// it still matches no prefix, the previous filter stays.
		if(requestCode == 17) {
			String gradeType = PreferencesUtil.getString("UserGradeType", "unknown", this); //update filter
			if(gradeType.startsWith("Primary")) {
				filter = mGrade.get(0);
				filterId = R.id.rb_set_1;
			} else if (gradeType.startsWith("Junior")) {
				filter = mGrade.get(1);
				filterId = R.id.rb_set_2;
			} else if (gradeType.startsWith("High")) {
				filter = mGrade.get(2);
				filterId = R.id.rb_set_3;
			}
			// setRefreshing fires onPullDownToRefresh, which reloads with the updated filter.
			mListView.setRefreshing();                                   //update mAdapter
		}
	}
	
	private void initView() {
		
		setMenuVisibility(View.VISIBLE);
		setMenuTitle("购买套餐");
		setMenuLeftClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		setMenuRightText(filter.getName());
		btRight.setPadding(0, 0, 0, 0);
		btRight.setGravity(Gravity.CENTER_VERTICAL);
		
		// If dip2px returns 64, the image is 64 px wide with 21 px right padding, from the integer
		// division 64/3.
		int w = DensityUtil.dip2px(this, 32);
		ivRight.getLayoutParams().width = w;
		ivRight.setPadding(0, 0, w/3, 0);
		
		setMenuRightImageResource(R.drawable.arrow_down_stroke);
		setMenuRightClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup is built on the first tap and reused afterwards, so its MutexGroup
				// keeps its own checked state between openings.
				if(filterPopu == null){
					
					View contentView = LayoutInflater.from(v.getContext()).inflate(R.layout.grade_popuwindow, null);
					
					MutexGroup mg = (MutexGroup) contentView.findViewById(R.id.mg_grade);
					// check runs before the listener is attached, so the initial selection does
					// not trigger onCheckedChanged and a second refresh.
					mg.check(filterId);
					mg.setOnCheckedChangeListener(PackageOrderActivity.this);
					
					// 设置PopupWindow的View
					filterPopu = new PopupWindow(contentView, 
							DensityUtil.dip2px(v.getContext(), 150), 
							WindowManager.LayoutParams.WRAP_CONTENT, true);
					filterPopu.setFocusable(true);
					// 透明背景
					ColorDrawable dw = new ColorDrawable(0x00000000);
					filterPopu.setBackgroundDrawable(dw);
					filterPopu.setOutsideTouchable(true);
					// The arrow is reset however the popup closes: an outside tap, a second button
					// tap, or the dismiss in onCheckedChanged.
					filterPopu.setOnDismissListener(new PopupWindow.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							setMenuRightImageResource(R.drawable.arrow_down_stroke);
						}
					});
				}
				if(!filterPopu.isShowing()) {

					setMenuRightImageResource(R.drawable.arrow_up_stroke);
					// The popup is anchored under btRight and shifted 90 dp left.
					filterPopu.showAsDropDown(btRight, -DensityUtil.dip2px(btRight.getContext(), 90), 0);
				} else {
					filterPopu.dismiss();
				}
			}
		});
		
		mListView = (PullToRefreshListView) findViewById(R.id.lv_package);
		mAdapter = new PackageOrderAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadPackageOrder();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});

		// setRefreshing invokes onPullDownToRefresh, which is how the first load happens.
		mListView.setRefreshing();
	}
	
	private void loadPackageOrder() {
		// The grade type ("1", "2" or "3") is appended as the last path segment.
		RequestParameter rp = RequestParameter.build("https://api.tutoring-service.example/subscriptions/" + filter.getType());
		NetTool.Instance().get(rp, new ResponseHandler<List<OrderPackage>>(this) {
			
			@Override
			public List<OrderPackage> parser(String responsed) throws Exception {
				return new OrderPackageParser().parse(responsed);
			}
			
			@Override
			public void onSuccess(RequestParameter requestParameter, List<OrderPackage> response) {
				// appendData replaces what the adapter holds, so each refresh or grade change shows
				// only its own results.
				mAdapter.appendData(response);
				mAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onPostRequest(RequestParameter requestParameter){
				String label = DateUtils.formatDateTime(getBaseContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// This ends the refresh state started by setRefreshing and stamps the time of this
				// load on the header.
				mListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				mListView.onRefreshComplete();
			}
		});
	}

	@Override
	public void onCheckedChanged(MutexGroup group, int checkedId) {
		// An id outside the three cases leaves filter unchanged while filterId is still updated
		// below.
		switch(checkedId) {
		case R.id.rb_set_1:
			filter = mGrade.get(0);
			break;
		case R.id.rb_set_2:
			filter = mGrade.get(1);
			break;
		case R.id.rb_set_3:
			filter = mGrade.get(2);
			break;
		}
		filterId = checkedId;  // match check state
		// filterPopu is set by the time this runs, because this listener is only registered on the
		// popup's own group.
		filterPopu.dismiss();
		setMenuRightText(filter.getName());
		mListView.setRefreshing();  // reflash package list
	}
	
	@Override
	protected PageInfo trackPage() {
		
		return null;
	}
}
