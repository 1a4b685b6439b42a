package com.velnovo.laoshibang.ui.activity.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.MessageAsk;
import com.velnovo.laoshibang.datastructure.SysMessage;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.MsgParser;
import com.velnovo.laoshibang.net.parser.MsgSysParser;
import com.velnovo.laoshibang.ui.activity.AskDetailsActivity;
import com.velnovo.laoshibang.ui.activity.AskVideoPlayActivity;
import com.velnovo.laoshibang.ui.activity.AskVideoQuestionActivity;
import com.velnovo.laoshibang.ui.activity.BaseActivity;
import com.velnovo.laoshibang.ui.activity.LoginActivity;
import com.velnovo.laoshibang.ui.activity.SystemDetailActivity;
import com.velnovo.laoshibang.ui.activity.SystemGiftActivity;
import com.velnovo.laoshibang.ui.activity.adapter.QaMsgAdapter;
import com.velnovo.laoshibang.ui.activity.adapter.SysMsgAdapter;
import com.velnovo.laoshibang.ui.pagemodel.MsgAskPageModel;
import com.velnovo.laoshibang.ui.pagemodel.MsgSysPageModel;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.DensityUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgFragment extends BaseFragment{
	private final String TAG = "MsgFragment";	
	private RadioGroup rg;
	private PullToRefreshListView msgList;
	private QaMsgAdapter qamsgAdapter;
	private SysMsgAdapter sysMsgAdapter;
	private MsgAskPageModel pageModel;
	private MsgSysPageModel pageModelsys;
	
	private Boolean bSys = true;
	private int flag = 0;
	private Map<String, String> param = new HashMap<String, String>();
	private View layout = null;
	@Override
	protected PageInfo trackPage() {
		return null;
	}

	public static MsgFragment newInstance() {	
		return new MsgFragment();
			}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout=inflater.inflate(R.layout.fragment_msg, null);
		initView(layout);
		return layout;
	}
	
	private void initView(View layout){
		rg = (RadioGroup) layout.findViewById(R.id.rg_tab_msg);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.rb_msg_qa || checkedId == R.id.rb_msg_system)
				{
					if(TextUtils.isEmpty(PreferencesUtil.getAccessToken(MsgFragment.this.getActivity().getBaseContext())))
		    		{
		    			startActivity(new Intent(getActivity().getBaseContext(),LoginActivity.class));		    		
		    			
		    			group.setOnCheckedChangeListener(null);
		    			group.check(checkedId == R.id.rb_msg_qa ? R.id.rb_msg_system : R.id.rb_msg_qa);
		    			group.setOnCheckedChangeListener(this);
		    			return;
		    		}
				}
				
				switch (checkedId) {
				case R.id.rb_msg_system:
				{
					pageModelsys.setHostUrl("https://api.laoshibang.velnovo.com/user/messages/system");
					msgList.setAdapter(sysMsgAdapter);
					bSys = true;
				}
				break;
				case R.id.rb_msg_qa:
				{
					pageModel.setHostUrl("https://api.laoshibang.velnovo.com/user/messages/qa");
					msgList.setAdapter(qamsgAdapter);
					bSys = false;
				}
				break;
				default:
					break;
				}										
				
				msgList.setRefreshing();				
			}
		});
		
		msgList = (PullToRefreshListView) layout.findViewById(R.id.lv_msg);	
		/*
		 * 设置空界面
		 */
		ImageView emptyView = (ImageView) LayoutInflater.from(getActivity())
				.inflate(R.layout.empty_teacher, null);
		emptyView.setImageResource(R.drawable.empty_message);
		emptyView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				DensityUtil.dip2px(getActivity(), 300)));
		msgList.setCustomerEmpty(emptyView);
			
		
		qamsgAdapter = new QaMsgAdapter(getActivity().getBaseContext(),msgList
				.getRefreshableView());
		sysMsgAdapter = new SysMsgAdapter(getActivity().getBaseContext(),msgList
				.getRefreshableView());
		
		msgList.setAdapter(sysMsgAdapter);
		
		msgList.registerMoreData(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(bSys)
        			pageModelsys.postNext();
				else
					pageModel.postNext();
			}
		});
		
		msgList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() 
		{
        	@Override
        	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) 
        	{
        		if(bSys)
        			pageModelsys.postRefresh();        		
        		else
        			pageModel.postRefresh();
        	}
        	
        	@Override
        	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) 
        	{
        	}
        });
		
		msgList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {		

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					final int position, long id) {
				new AlertDialog.Builder(MsgFragment.this.getActivity())
				.setTitle("确认删除所选消息")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						DeleteMsg(position-1,bSys);						
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
					
				return true;
			}
        });
		
		msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position,
					long id) {
				if(bSys)
				{
					SysMessage sys =(SysMessage) parent.getItemAtPosition(position);
					if(sys.getbViewed().equals("false"))
					{
						Log.d("QQ", "position" + position + ((SysMessage)sysMsgAdapter.getItem(position-1)).getbViewed());
						((SysMessage)sysMsgAdapter.getItem(position-1)).setbViewed("true");
						sysMsgAdapter.notifyDataSetChanged();
						
						SetMsgStatusRead(sys.getId(),bSys);
					}
					
					if(sys.getMessageType().equals("video"))
					{
						MobclickAgent.onEvent(getActivity(), "1013");
						Intent intent = new Intent(getActivity(),AskVideoPlayActivity.class);
						intent.putExtra("ccid", sys.getCcid());
						startActivity(intent);
					}
					else if(sys.getMessageType().equals("question"))
					{
						Intent intent = new Intent(getActivity(),AskVideoQuestionActivity.class);	
						intent.putExtra("itemId", sys.getItemid());
						intent.putExtra("ccid", sys.getCcid());
						startActivity(intent);
					}
					else if(sys.getMessageType().equals("system"))
					{
						if(sys.getGiftMessage()){
							Intent intent=new Intent(getActivity(),SystemGiftActivity.class);
							intent.putExtra("sysTitle", sys.getShowTitle());
							intent.putExtra("sysContent", sys.getShowContent());
							intent.putExtra("giftTutoringLength", sys.getGiftTutoringLength());
							startActivity(intent);
						}
						else
						{
						Intent intent=new Intent(getActivity(),SystemDetailActivity.class);
						intent.putExtra("sysTitle", sys.getShowTitle());
						intent.putExtra("sysContent", sys.getShowContent());
						startActivity(intent);
						}
					}
					else if(sys.getMessageType().equals("complaint"))
					{
						if(TextUtils.isEmpty(sys.getMsgid()))
						{
							return;
						}
						
						Intent intent=new Intent(getActivity(),AskDetailsActivity.class);
						intent.putExtra("msgid", sys.getMsgid());						
						startActivity(intent);
					}
					
					flag = 1;
				}
				else
				{
					MessageAsk msg =(MessageAsk) parent.getItemAtPosition(position);
					if(msg.getbViewed() == false)
					{
						((MessageAsk)qamsgAdapter.getItem(position-1)).setbViewed(true);
						qamsgAdapter.notifyDataSetChanged();
						
						SetMsgStatusRead(msg.getId(),bSys);
					}

					Intent intent=new Intent(getActivity(),AskDetailsActivity.class);
					intent.putExtra("msgid", msg.getQuestionNumber());						
					startActivity(intent);
					
					flag = 2;
				}
				
			}
		});
		
		AddPageModelSys();
		AddPageModelQa();
		SetUnReadNumber(getActivity().getBaseContext());
		
		
		msgList.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, "msgList.setRefreshing");
				msgList.setRefreshing();
			}
		}, 300);
		
		
		((BaseActivity) getActivity()).setMenuVisibility(View.GONE);
	}
	
	/*********************************************************************************************
	 * 设置未读消息
	 */
	private void SetUnReadNumber(final Context context)
	{
		RequestParameter rp = RequestParameter.build("https://api.laoshibang.velnovo.com/user/messages/unread/count");
		NetCenter.Instance(context).get(rp, new ResponseHandler<String>(context) {
			
			@Override
			public String parser(String response) throws Exception {
				Log.d("QQ", "己读未读:" + response);
				return response;
			}
			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				Log.d("QQ", "己读未读 onFailure:" + e.toString());
				super.onFailure(requestParameter, e);
			}
			
			@Override
			public void onPostRequest(RequestParameter requestParameter) {	
			}
			
			@Override
			public void onSuccess(RequestParameter requestParameter, String response) {
				try {
					JSONObject data = new JSONObject(response).
														optJSONObject("data");
					String unreadsystem= data.optString("unreadSystemMessageCount");
					String unreadqa= data.optString("unreadQAMessageCount");
					
					SharedPreferences sf = context.getSharedPreferences("push_pref", 0);
					sf.edit().putString("unreadsystem",data.optString("unreadSystemMessageCount")).commit();
					sf.edit().putString("unreadqa",data.optString("unreadQAMessageCount")).commit();		
					
					/*
					 * 通知主界面
					 */
					SendCustomMessage(context, Integer.parseInt(data.optString("unreadSystemMessageCount")),
												Integer.parseInt(data.optString("unreadQAMessageCount")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/*********************************************************************************************
	 * 通知主界面小红圈
	 */
	private void SendCustomMessage(Context context,int unreadSystem,int unreadQA)
	{
		Intent msgIntent = new Intent("com.velnovo.laoshibang.deal_angle");
		Bundle bund = new Bundle();
		bund.putInt("system", unreadSystem);
		bund.putInt("qa", unreadQA);
		msgIntent.putExtra("msg", bund);
		context.sendBroadcast(msgIntent);
		
		Log.d("QQ", "SendCustomMessage:" + unreadSystem + "__" + unreadQA);
	}
	
	/*********************************************************************************************
	 * 删除信息
	 */
	private void DeleteMsg(final int index,final Boolean isSys)
	{
		RequestParameter rp;
		if(isSys)
		{
			rp = RequestParameter.build("https://api.laoshibang.velnovo.com/user/messages/system/" + 
					((SysMessage) sysMsgAdapter.getItem(index)).getId());
		}
		else
		{
			rp = RequestParameter.build("https://api.laoshibang.velnovo.com/user/messages/qa/" + 
					((MessageAsk) qamsgAdapter.getItem(index)).getId());
		}
		
		NetCenter.Instance(getActivity()).delete(rp, new ResponseHandler<String>(getActivity()) {
			AlertUtil.TitleProgressBar pbV = null;
			@Override
			public void onPreRequest(RequestParameter requestParameter) {
				pbV = AlertUtil.showProgressBar(layout.findViewById(R.id.lv_msg),
						MsgFragment.this.getActivity(), "刪除中...");
			}
			
			@Override
			public String parser(String response) throws Exception {
				return response;
			}
			
			@Override
			public void onSuccess(RequestParameter requestParameter, String response) {
				if(MsgFragment.this.getActivity() != null)
				{
					if(isSys)
					{
						sysMsgAdapter.remove(index);
						sysMsgAdapter.notifyDataSetChanged();
					}
					else
					{
						qamsgAdapter.remove(index);
						qamsgAdapter.notifyDataSetChanged();
					}
					
					SetUnReadNumber(MsgFragment.this.getActivity().getBaseContext());
				}
			}
			
			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				super.onFailure(requestParameter, e);
				
				if(MsgFragment.this.getActivity() != null)
				{
					Toast.makeText(MsgFragment.this.getActivity().getBaseContext(), "刪除失敗", Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onPostRequest(RequestParameter requestParameter) {
				AlertUtil.hideProgressBar(pbV, MsgFragment.this.getActivity(), null);
				pbV = null;
			}
		});
	}
	
	/*********************************************************************************************
	 * 标记已读
	 */
	private void SetMsgStatusRead(final String msgid,final Boolean isSys)
	{
		RequestParameter rp;
		if(isSys)
			rp = RequestParameter.build("https://api.laoshibang.velnovo.com/user/messages/system/" + msgid);
		else
		{
			Log.d("QQ", "https://api.laoshibang.velnovo.com/user/messages/qa/" + msgid);
			rp = RequestParameter.build("https://api.laoshibang.velnovo.com/user/messages/qa/" + msgid);
		}
		
		NetCenter.Instance(getActivity()).put(rp, new ResponseHandler<String>(getActivity()) {	
			@Override
			public void onPreRequest(RequestParameter requestParameter) {
			
			}
			
			@Override
			public String parser(String response) throws Exception {
				return response;
			}
			
			@Override
			public void onSuccess(RequestParameter requestParameter, String response) {
				if(MsgFragment.this.getActivity().getBaseContext() != null)
				{
					SharedPreferences sf = MsgFragment.this.getActivity().getBaseContext().getSharedPreferences("push_pref", 0);
					int nsys = Integer.parseInt(sf.getString("unreadsystem", "0"));
					int nqa = Integer.parseInt(sf.getString("unreadqa", "0"));
					if(isSys)
					{
						sf.edit().putString("unreadsystem",String.valueOf(nsys-1)).commit();
						SendCustomMessage(MsgFragment.this.getActivity().getBaseContext(),nsys-1, nqa);
					}
					else
					{
						sf.edit().putString("unreadqa",String.valueOf(nqa-1)).commit();						
						SendCustomMessage(MsgFragment.this.getActivity().getBaseContext(),nsys, nqa-1);
					}
				}
			}
			
			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				super.onFailure(requestParameter, e);
				
				if(MsgFragment.this.getActivity().getBaseContext() != null)
				{					
				}
			}
			
			@Override
			public void onPostRequest(RequestParameter requestParameter) {
			}
		});
	}
	
	/*********************************************************************************************
	 * 问答消息
	 */
	
	private void AddPageModelQa(){
		pageModel = new MsgAskPageModel(param, "https://api.laoshibang.velnovo.com/user/messages/qa",
				new ResponseHandler<List<MessageAsk>>(getActivity().getBaseContext()) {
			private MsgParser msgParser = new MsgParser(); 					
			
			@Override
			public List<MessageAsk> parser(String response) throws Exception {
				Log.d(TAG, "parser" + response);
				return msgParser.parse(response);	
			}
			
			@Override
			public void onSuccess(RequestParameter requestParameter,
					List<MessageAsk> response) {
				Log.d(TAG, "onSuccess" + response.size());
				if (pageModel.getPgId() == 1) {
					qamsgAdapter.clear();
				}				
								
				int index = qamsgAdapter.getCount();
				qamsgAdapter.appendData(response);					
				qamsgAdapter.notifyDataSetChanged();
				msgList.getRefreshableView().setSelection(index-1);
				
				pageModel.responseOK(response.size(), msgParser.total);
				msgList.noData(pageModel.isFinish());
				qamsgAdapter.asyncPicture();
			}

			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				Log.d(TAG, "onFailure" + e.toString());
				super.onFailure(requestParameter, e);
				if (getActivity() != null && !isIntercept(e)) {
					AlertUtil.showToast(getActivity(),
							BaseParser.parseHTTPException(e));
				}				
			}

			@Override
			public void onPostRequest(RequestParameter requestParameter) {
				Log.d(TAG, "onPostRequest");
				if (getActivity() != null && pageModel.getPgId() <= 2) {
					String label = DateUtils.formatDateTime(getActivity(),
					        System.currentTimeMillis(),
					        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					msgList
							.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					msgList.onRefreshComplete();
				}
			}
		},getActivity().getBaseContext());
	}
	
	/*********************************************************************************************
	 * 系统消息
	 */
	private void AddPageModelSys(){
		pageModelsys = new MsgSysPageModel(param, "https://api.laoshibang.velnovo.com/user/messages/system",
				new ResponseHandler<List<SysMessage>>(getActivity().getBaseContext()) {
			private MsgSysParser sysMsgParser = new MsgSysParser(); 					
			
			@Override
			public List<SysMessage> parser(String response) throws Exception {
				Log.d(TAG, "parser sys:" + response);
				return sysMsgParser.parse(response);	
			}
			
			@Override
			public void onSuccess(RequestParameter requestParameter,
					List<SysMessage> response) {
				Log.d(TAG, "onSuccess sys:" + response.size());
				if (pageModelsys.getPgId() == 1) {
					Log.d("QQ","onSuccess clear:" + response.size() + "_" + sysMsgParser.total + "_is finish:" + pageModelsys.isFinish());
					sysMsgAdapter.clear();
				}				
								
				int index = sysMsgAdapter.getCount();
				sysMsgAdapter.appendData(response);					
				sysMsgAdapter.notifyDataSetChanged();
				msgList.getRefreshableView().setSelection(index-1);
				
				pageModelsys.responseOK(response.size(), sysMsgParser.total);
				Log.d("QQ","onSuccess clear:" + response.size() + "_" + sysMsgParser.total + "_is finish:" + pageModelsys.isFinish());
				msgList.noData(pageModelsys.isFinish());
				sysMsgAdapter.asyncPicture();
			}

			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				Log.d(TAG, "onFailure sys:" + e.toString());
				super.onFailure(requestParameter, e);
				if (getActivity() != null && !isIntercept(e)) {
					AlertUtil.showToast(getActivity(),
							BaseParser.parseHTTPException(e));
				}				
			}

			@Override
			public void onPostRequest(RequestParameter requestParameter) {
				Log.d(TAG, "onPostRequest:" + pageModelsys.getPgId());
				if (getActivity() != null && pageModelsys.getPgId() <= 2) {
					String label = DateUtils.formatDateTime(getActivity(),
					        System.currentTimeMillis(),
					        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					Log.d(TAG, "onPostRequest2:" + pageModelsys.getPgId());
					msgList
							.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					msgList.onRefreshComplete();
				}
			}
		},getActivity().getBaseContext());
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(flag == 1)
		{
				pageModelsys.setHostUrl("https://api.laoshibang.velnovo.com/user/messages/system");
				msgList.setAdapter(sysMsgAdapter);
				pageModelsys.postRefresh();
				
				flag = 0;
		}
		else if(flag == 2)
		{
			pageModel.setHostUrl("https://api.laoshibang.velnovo.com/user/messages/qa");
			msgList.setAdapter(qamsgAdapter);
			pageModel.postRefresh();
			
			flag = 0;
		}
	}
}
