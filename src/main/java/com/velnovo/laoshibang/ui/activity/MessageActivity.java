package com.velnovo.laoshibang.ui.activity;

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

public class MessageActivity extends BaseActivity {

    @Override
    protected PageInfo trackPage() {
        return new PageInfo("消息内容", "/MessageActivity");
    }

    private final String TAG = "MsgFragment";
    private MsgAskPageModel pageModel;
    private MsgSysPageModel pageModelsys;
    private PullToRefreshListView msgList;
    private QaMsgAdapter qamsgAdapter;
    private SysMsgAdapter sysMsgAdapter;
    private Boolean bSys = true;
    private int flag = 0;
    private Map<String, String> param = new HashMap<String, String>();
    private RadioGroup rg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_msg_new);
        initView();
    }

    private void initView(){
        findViewById(R.id.menu).setVisibility(View.GONE);

        rg = (RadioGroup) findViewById(R.id.rg_tab_msg);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 检测登录状态
                if (checkedId == R.id.rb_msg_qa || checkedId == R.id.rb_msg_system) {
                    String accessToken = PreferencesUtil.getAccessToken(getBaseContext());
                    if (TextUtils.isEmpty(accessToken)) {
                        startActivity(new Intent(getBaseContext(), LoginActivity.class));
                        // 因为点击之前已经切换，所以先重置回去
                        group.setOnCheckedChangeListener(null);
                        group.check(checkedId == R.id.rb_msg_qa ? R.id.rb_msg_system : R.id.rb_msg_qa);
                        group.setOnCheckedChangeListener(this);
                        return;
                    }
                }

                switch (checkedId) {
                    case R.id.rb_msg_system:
                        MobclickAgent.onEvent(MessageActivity.this, "1027");
                        pageModelsys.setHostUrl("https://api.laoshibang.velnovo.com/user/messages/system");
                        msgList.setAdapter(sysMsgAdapter);
                        bSys = true;
                        break;
                    case R.id.rb_msg_qa:
                        MobclickAgent.onEvent(MessageActivity.this, "1026");
                        pageModel.setHostUrl("https://api.laoshibang.velnovo.com/user/messages/qa");
                        msgList.setAdapter(qamsgAdapter);
                        bSys = false;
                        break;
                }
                msgList.setRefreshing();
            }
        });

        msgList = (PullToRefreshListView) findViewById(R.id.lv_msg);

        ImageView emptyView = (ImageView) LayoutInflater.from(this).inflate(R.layout.empty_teacher, null);
        emptyView.setImageResource(R.drawable.empty_message);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 300)));

        msgList.setCustomerEmpty(emptyView);
        qamsgAdapter = new QaMsgAdapter(getBaseContext(), msgList.getRefreshableView());
        sysMsgAdapter= new SysMsgAdapter(getBaseContext(), msgList.getRefreshableView());
        msgList.setAdapter(sysMsgAdapter);
        msgList.registerMoreData(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bSys) {
                    pageModelsys.postNext();
                } else {
                    pageModel.postNext();
                }

            }
        });
        msgList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (bSys) {
                    pageModelsys.postRefresh();
                } else {
                    pageModel.postRefresh();
                }

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        msgList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                new AlertDialog.Builder(MessageActivity.this)
                        .setTitle("确认删除所选消息")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // the list header takes position 0
                                DeleteMsg(position - 1, bSys);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).show();

                return true;
            }
        });
        msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final Intent intent;
                if (bSys) {
                    SysMessage sys = (SysMessage)parent.getItemAtPosition(position);
                    if (sys.getbViewed().equals("false")) {
                        Log.d("QQ", "position" + position + ((SysMessage) sysMsgAdapter.getItem(position - 1)).getbViewed());
                        ((SysMessage) sysMsgAdapter.getItem(position - 1)).setbViewed("true");
                        sysMsgAdapter.notifyDataSetChanged();
                        SetMsgStatusRead(sys.getId(), bSys);
                    }
                    if (sys.getMessageType().equals("video")) {
                        MobclickAgent.onEvent(MessageActivity.this, "1013");
                        intent = new Intent(MessageActivity.this, AskVideoPlayActivity.class);
                        intent.putExtra("ccid", sys.getCcid());
                        startActivity(intent);
                    } else if (sys.getMessageType().equals("question")) {
                        intent = new Intent(MessageActivity.this, AskVideoQuestionActivity.class);
                        intent.putExtra("itemId", sys.getItemid());
                        intent.putExtra("ccid", sys.getCcid());
                        startActivity(intent);
                    } else if (sys.getMessageType().equals("system")) {
                        if (sys.getGiftMessage()) {
                            intent = new Intent(MessageActivity.this, SystemGiftActivity.class);
                            intent.putExtra("sysTitle", sys.getShowTitle());
                            intent.putExtra("sysContent", sys.getShowContent());
                            intent.putExtra("giftTutoringLength", sys.getGiftTutoringLength());
                            startActivity(intent);
                        } else {
                            if (TextUtils.isEmpty(sys.getUrl())) {
                                intent = new Intent(MessageActivity.this, SystemDetailActivity.class);
                                intent.putExtra("sysTitle", sys.getShowTitle());
                                intent.putExtra("sysContent", sys.getComment());
                                startActivity(intent);
                            } else {
                                intent = new Intent(MessageActivity.this, WebActivity.class);
                                intent.putExtra("URL", sys.getUrl());
                                startActivity(intent);
                            }

                        }

                    } else if (sys.getMessageType().equals("complaint")) {
                        if (TextUtils.isEmpty(sys.getMsgid()) || sys.getMsgid().equals("")) {
                            return;
                        }
                        intent = new Intent(MessageActivity.this, AskDetailsActivity.class);
                        intent.putExtra("msgid", sys.getMsgid());
                        startActivity(intent);
                    }

                    flag = 1;
                } else {
                    MessageAsk msg = (MessageAsk) parent.getItemAtPosition(position);
                    if (msg.getbViewed()==false) {
                        ((MessageAsk) qamsgAdapter.getItem(position - 1)).setbViewed(true);
                        qamsgAdapter.notifyDataSetChanged();
                        SetMsgStatusRead(msg.getId(), bSys);
                    }

                    intent = new Intent(MessageActivity.this, AskDetailsActivity.class);
                    intent.putExtra("msgid", msg.getQuestionNumber());
                    startActivity(intent);

                    flag = 2;
                }
            }
        });
        AddPageModelSys();
        AddPageModelQa();
        SetUnReadNumber(this);
        msgList.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "msgList.setRefreshing");
                msgList.setRefreshing();
            }
        }, 300);

        setMenuVisibility(View.GONE);
    }

    private void SetUnReadNumber(final Context context) {
        RequestParameter rp = RequestParameter.build("https://api.laoshibang.velnovo.com/user/messages/unread/count");
        NetCenter.Instance(context).get(rp, new ResponseHandler<String>(context) {
            @Override
            public String parser(String pResonse) throws Exception {
                Log.d("QQ", "己读未读:" + pResonse);
                return pResonse;

            }

            @Override
            public void onPostRequest(RequestParameter pRequestParameter) {

            }

            @Override
            public void onFailure(RequestParameter pRequestParameter, Exception ex) {
                Log.d("QQ", "己读未读 onFailure:" + ex.toString());
                super.onFailure(pRequestParameter, ex);
            }

            @Override
            public void onSuccess(RequestParameter pRequestParameter, String data) {

                    try {
                        JSONObject json = null;

                        json = new JSONObject(data);
                        json = json.optJSONObject("data");
                        String unreadSystemMessageCount= json.optString("unreadSystemMessageCount");
                        String unreadQAMessageCount = json.optString("unreadQAMessageCount");

                        SharedPreferences sf = context.getSharedPreferences(
                                "push_pref",
                                Context.MODE_PRIVATE);
                        sf.edit().putString("unreadsystem", json.optString("unreadSystemMessageCount")).commit();


                        sf.edit().putString("unreadqa", json.optString("unreadQAMessageCount")).commit();

                        SendCustomMessage(context, Integer.parseInt(json.optString("unreadSystemMessageCount")), Integer.parseInt(json.optString("unreadQAMessageCount")));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


            }
        });
    }

    private void SendCustomMessage(Context context, int unreadSystem, int unreadQA) {
        Intent msgIntent = new Intent(
                "com.velnovo.laoshibang.deal_angle");
        Bundle bund = new Bundle();
        bund.putInt("system", unreadSystem);
        bund.putInt("qa", unreadQA);
        msgIntent.putExtra("msg", bund);
        context.sendBroadcast(msgIntent);
        Log.d("QQ", "SendCustomMessage:" + unreadSystem + "__" + unreadQA);
    }

    private void DeleteMsg(final int index, Boolean isSys) {
        RequestParameter rp;
        if (isSys) {
            rp = RequestParameter.build("https://api.laoshibang.velnovo.com/user/messages/system/" + ((SysMessage)sysMsgAdapter.getItem(index)).getId());
        } else {
            rp = RequestParameter.build("https://api.laoshibang.velnovo.com/user/messages/qa/" + ((MessageAsk)qamsgAdapter.getItem(index)).getId());
        }

        NetCenter.Instance(this).delete(rp, new ResponseHandler<String>(this) {
            AlertUtil.TitleProgressBar pbV;
            @Override
            public void onPreRequest(RequestParameter rp) {
                pbV = AlertUtil.showProgressBar(findViewById(R.id.lv_msg), MessageActivity.this, "刪除中...");
            }

            @Override
            public String parser(String pResonse) throws Exception {
                return pResonse;
            }

            @Override
            public void onSuccess(RequestParameter pRequestParameter, String data) {
                if (getBaseContext() != null) {
                    if (isSys) {
                        sysMsgAdapter.remove(index);
                        sysMsgAdapter.notifyDataSetChanged();
                    } else {
                        qamsgAdapter.remove(index);
                        qamsgAdapter.notifyDataSetChanged();
                    }
                    SetUnReadNumber(MessageActivity.this);
                }

            }

            @Override
            public void onPostRequest(RequestParameter pRequestParameter) {

                AlertUtil.hideProgressBar(pbV, MessageActivity.this, null);
                pbV = null;
            }

            @Override
            public void onFailure(RequestParameter pRequestParameter, Exception ex) {
                super.onFailure(pRequestParameter, ex);
                if (getBaseContext() != null) {
                    Toast.makeText(MessageActivity.this, "刪除失敗", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void SetMsgStatusRead(String msgid, Boolean isSys) {
        RequestParameter rp;
        if (isSys) {
            rp = RequestParameter.build("https://api.laoshibang.velnovo.com/user/messages/system/" + msgid);
        } else {
            Log.d("QQ", "https://api.laoshibang.velnovo.com/user/messages/qa/" + msgid);
            rp = RequestParameter.build("https://api.laoshibang.velnovo.com/user/messages/qa/" + msgid);
        }

        NetCenter.Instance(this).put(rp, new ResponseHandler<String>(this) {
            @Override
            public void onPreRequest(RequestParameter rp) {
            }

            @Override
            public String parser(String pResonse) throws Exception {
                return pResonse;
            }

            @Override
            public void onSuccess(RequestParameter pRequestParameter, String data) {
                if (getBaseContext() != null) {
                    SharedPreferences sf = getBaseContext().getSharedPreferences(
                            "push_pref",
                            Context.MODE_PRIVATE);

                    int nsys = Integer.parseInt(sf.getString("unreadsystem","0"));
                    int nqa = Integer.parseInt(sf.getString("unreadqa","0"));
                    if (isSys) {
                        sf.edit().putString("unreadsystem", String.valueOf(nsys-1)).commit();
                        SendCustomMessage(getBaseContext(), nsys-1, nqa);
                    } else {
                        sf.edit().putString("unreadqa", String.valueOf(nqa-1)).commit();
                        SendCustomMessage(getBaseContext(), nsys, nqa-1);
                    }
                }
            }

            @Override
            public void onPostRequest(RequestParameter pRequestParameter) {
            }

            @Override
            public void onFailure(RequestParameter pRequestParameter, Exception ex) {
                super.onFailure(pRequestParameter, ex);
                if (getBaseContext() != null) {
                }
            }
        });
    }

    private void AddPageModelQa() {
        pageModel = new MsgAskPageModel(param, "https://api.laoshibang.velnovo.com/user/messages/qa", new ResponseHandler<List<MessageAsk>>(this) {
            private MsgParser p = new MsgParser();

            @Override
            public List<MessageAsk> parser(String pResonse) throws Exception {
                Log.d(TAG, "parser"+ pResonse);
                return p.parse(pResonse);
            }

            @Override
            public void onSuccess(RequestParameter pRequestParameter, List<MessageAsk> pT) {
                Log.d(TAG, "onSuccess"+ pT.size());
                if (pageModel.getPgId() == 1) {
                    qamsgAdapter.clear();
                }
                int index = qamsgAdapter.getCount();
                qamsgAdapter.appendData(pT);
                qamsgAdapter.notifyDataSetChanged();
                msgList.getRefreshableView().setSelection(index - 1);
                pageModel.responseOK(pT.size(), p.total);
                msgList.noData(pageModel.isFinish());

                qamsgAdapter.asyncPicture();
            }

            @Override
            public void onFailure(RequestParameter pRequestParameter, Exception ex) {
                Log.d(TAG, "onFailure"+ ex.toString());
                super.onFailure(pRequestParameter, ex);
                if (MessageActivity.this != null) {
                    if (!isIntercept(ex)) {
                        AlertUtil.showToast(MessageActivity.this, BaseParser.parseHTTPException(ex));
                    }
                }
            }

            @Override
            public void onPostRequest(RequestParameter pRequestParameter) {
                Log.d(TAG, "onPostRequest");
                if (MessageActivity.this == null || pageModel.getPgId() > 2) {
                    return;
                }
                String label = DateUtils.formatDateTime(MessageActivity.this,
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                msgList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                msgList.onRefreshComplete();
            }
        }, getBaseContext());
    }

    private void AddPageModelSys() {
        pageModelsys = new MsgSysPageModel(param, "https://api.laoshibang.velnovo.com/user/messages/system", new ResponseHandler<List<SysMessage>>(getBaseContext()) {
            private MsgSysParser p = new MsgSysParser();

            @Override
            public List<SysMessage> parser(String pResonse) throws Exception {
                Log.d(TAG, "parser sys:" + pResonse);
                return p.parse(pResonse);
            }

            @Override
            public void onSuccess(RequestParameter pRequestParameter, List<SysMessage> pT) {
                Log.d(TAG, "onSuccess sys:" + pT.size());
                if (pageModelsys.getPgId() == 1) {
                    Log.d("QQ", "onSuccess clear:" + pT.size() + "_" + p.total + "_is finish:" + pageModelsys.isFinish());
                    sysMsgAdapter.clear();
                }
                int index = sysMsgAdapter.getCount();
                sysMsgAdapter.appendData(pT);
                sysMsgAdapter.notifyDataSetChanged();
                msgList.getRefreshableView().setSelection(index - 1);
                pageModelsys.responseOK(pT.size(), p.total);
                Log.d("QQ", "onSuccess clear:" + pT.size() + "_" + p.total + "_is finish:" + pageModelsys.isFinish());
                msgList.noData(pageModelsys.isFinish());
                sysMsgAdapter.asyncPicture();
            }

            @Override
            public void onFailure(RequestParameter pRequestParameter, Exception ex) {
                Log.d(TAG, "onFailure sys:" + ex.toString());
                super.onFailure(pRequestParameter, ex);
                if (MessageActivity.this != null) {
                    if (!isIntercept(ex)) {
                        AlertUtil.showToast(MessageActivity.this, BaseParser.parseHTTPException(ex));
                    }
                }
            }

            @Override
            public void onPostRequest(RequestParameter pRequestParameter) {
                Log.d(TAG, "onPostRequest:" + pageModelsys.getPgId());
                if (MessageActivity.this == null || pageModelsys.getPgId() > 2) {
                    return;
                }
                String label = DateUtils.formatDateTime(MessageActivity.this,
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                Log.d(TAG, "onPostRequest2:" + pageModelsys.getPgId());
                msgList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                msgList.onRefreshComplete();
            }
        }, getBaseContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (flag == 1) {
            pageModelsys.setHostUrl("https://api.laoshibang.velnovo.com/user/messages/system");
            msgList.setAdapter(sysMsgAdapter);
            pageModelsys.postRefresh();
            flag = 0;
        } else if (flag == 2) {
            pageModel.setHostUrl("https://api.laoshibang.velnovo.com/user/messages/qa");
            msgList.setAdapter(qamsgAdapter);
            pageModel.postRefresh();
            flag = 0;
        }
    }
}
