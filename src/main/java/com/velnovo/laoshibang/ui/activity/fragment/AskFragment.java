package com.velnovo.laoshibang.ui.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovo.laoshibang.Config;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.qrscan.CaptureActivity;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.ui.activity.AskCameraActivity;
import com.velnovo.laoshibang.ui.activity.AskContentActivity;
import com.velnovo.laoshibang.ui.activity.AskVideoPlayActivity;
import com.velnovo.laoshibang.ui.activity.BaseActivity;
import com.velnovo.laoshibang.ui.activity.LoginActivity;
import com.velnovo.laoshibang.ui.activity.MessageActivity;
import com.velnovo.laoshibang.ui.activity.WebActivity;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 提问的界面
 */
public class AskFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Broadcast action for new unread counts. The sender must put a "msg" bundle holding int
     * "system" and "qa" counts.
     */
    public static final String DEAL_ANGLE = "com.velnovo.laoshibang.deal_angle";
    private MainReceiver mainReceiver;
    View pb;
    TextView tv_ask_fragment;
    private TextView tv_msg_num;

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    //设置消息提示数量
    private void setHint(int hint) {
        Log.d("QQ", "setHint:" + hint);
        if (hint > 0) {
            tv_msg_num.setVisibility(View.VISIBLE);
            // Counts over 99 are capped at "99+" to keep the badge short, so 100 shows "99+" and 7
            // shows "7".
            tv_msg_num.setText(hint > 99 ? "99+" : ("" + hint));
        } else {
            tv_msg_num.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        Log.d("QQ", "onResume:");
        // The badge is shown only when logged in. Otherwise it is hidden whatever counts are
        // stored.
        if (!TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))) {
            SharedPreferences sf = getActivity().getSharedPreferences("push_pref", Context.MODE_PRIVATE);
            // The counts are stored as strings, and a stored value that is not an integer throws
            // NumberFormatException here.
            int nsys = Integer.parseInt(sf.getString("unreadsystem", "0"));
            int nqa = Integer.parseInt(sf.getString("unreadqa", "0"));
            setHint(nsys + nqa);
        } else {
            setHint(0);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered in initView, which runs on each onCreateView, and
        // unregistered here only once. A recreated view registers a new receiver, and the earlier
        // one is never unregistered.
        getActivity().unregisterReceiver(mainReceiver);
    }

    public static AskFragment newInstance() {
        return new AskFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent drops the root layout params from the XML.
        View layout = inflater.inflate(R.layout.fragment_ask, null);
        initView(layout);
        return layout;
    }

    private void initView(View layout) {
        mainReceiver = new MainReceiver();
        IntentFilter intentFilterda = new IntentFilter();
        intentFilterda.addAction(DEAL_ANGLE);
        // The receiver lives on the activity context, so badge updates arrive even while this
        // fragment is paused.
        getActivity().registerReceiver(mainReceiver, intentFilterda);
        ((BaseActivity) getActivity()).setMenuVisibility(View.GONE);
        ImageView iv_ask = (ImageView) layout.findViewById(R.id.iv_ask);
        iv_ask.setOnClickListener(this);
        iv_ask.setOnLongClickListener(this);
        tv_ask_fragment = (TextView) layout.findViewById(R.id.tv_ask_fragment);
        tv_msg_num = (TextView) layout.findViewById(R.id.tv_msg_num);
        layout.findViewById(R.id.tv_qrcode).setOnClickListener(this);
        layout.findViewById(R.id.tv_msg).setOnClickListener(this);
        // Picks one of four slogans at random each time the view is created.
        int tv = getRandom();
        if (tv == 0) {
            tv_ask_fragment.setText("实时答疑，立等可取");
        } else if (1 == tv) {
            tv_ask_fragment.setText("难题去无踪 学习更出众");
        } else if (2 == tv) {
            tv_ask_fragment.setText("拍个题目，考考老师");
        } else {
            tv_ask_fragment.setText("当难题遇到我们……");
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_ask:
                MobclickAgent.onEvent(getActivity(), "1000");
                if (checkToken()) {
                    Intent intent = new Intent(getActivity(), AskCameraActivity.class);
                    intent.putExtra("flag", 0);
                    startActivity(intent);
                }
                break;
            case R.id.tv_qrcode: {
                Intent openCameraIntent = new Intent(v.getContext(), CaptureActivity.class);
                // Request code 1089 ties the scan result back to this branch in onActivityResult.
                startActivityForResult(openCameraIntent, 1089);
            }
            break;
            case R.id.tv_msg: {
                MobclickAgent.onEvent(getActivity(), "1024");
                if (checkToken())
                    startActivity(new Intent(v.getContext(), MessageActivity.class));
                else {
                    // When logged out, checkToken has already opened the login screen, and the
                    // badge is cleared too.
                    tv_msg_num.setText("");
                    tv_msg_num.setVisibility(View.GONE);
                }

            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK
                && requestCode == 1089) {
            // data is read without a null check. A RESULT_OK with no intent would throw here.
            String result = data.getStringExtra("SCAN_RESULT");
            if (!TextUtils.isEmpty(result)) {
                if (Config.isDebug) {
                    Log.d("", "scan qr code :" + result);
                }
                if (result.startsWith("http://www.school-video.example/Weixin/ClassUrl/shandong/id")) {
                    loadVideo(result);
                } else {
                    if (result.startsWith("http://") || result.startsWith("https://") || result.startsWith("www.")) {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("URL", result);
                        startActivity(intent);
                    } else {
                        AlertUtil.showToast(getActivity(), "扫码结果:" + result);
                    }
                }
            }
        }
    }

    private void loadVideo(String url) {
        // "/type/json" is appended to the scanned URL to request the JSON form of the video page.
        RequestParameter rp = RequestParameter.build(url + "/type/json");
        NetCenter.Instance(getActivity()).get(rp, new ResponseHandler<String>(getActivity()) {
            @Override
            public String parser(String s) throws Exception {
                JSONObject obj = new JSONObject(s);
                // optString returns "" when "ccid" is missing, which onSuccess treats as an
                // invalid QR code.
                String ss = obj.optString("ccid");
                return ss;
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, String response) {
                if (TextUtils.isEmpty(response)) {
                    if (Config.isDebug) {
                        Log.d("", "video ccid:" + response);
                    }
                    AlertUtil.showToast(AskFragment.this.getActivity(), "无效的二维码");
                } else {
                    Intent intent = new Intent(AskFragment.this.getActivity(), AskVideoPlayActivity.class);
                    intent.putExtra("ccid", response);
                    AskFragment.this.startActivity(intent);
                }
            }

            @Override
            public void onPreRequest(RequestParameter requestParameter) {
                // pb keeps the progress view between onPreRequest and onPostRequest, so a second
                // request started meanwhile overwrites it.
                pb = AlertUtil.showProgressView(AskFragment.this.getActivity(), null, null, null);
            }

            @Override
            public void onPostRequest(RequestParameter requestParameter) {
                AlertUtil.hideProgressView(pb, AskFragment.this.getActivity());
            }
        });
    }

    //长按跳转到提问内容界面
    @Override
    public boolean onLongClick(View v) {
        // Long press sends the same event id as a tap on iv_ask.
        MobclickAgent.onEvent(getActivity(), "1000");
        if (checkToken()) {
            Intent intent = new Intent(getActivity(), AskContentActivity.class);
            intent.putExtra("flag", 4);
            startActivity(intent);
            // Returning false when not logged in lets the long press fall through, so a click may
            // follow as well.
            return true;
        } else {
            return false;
        }
    }

    //检查是否已登录，未登录则跳转到登录界面
    private Boolean checkToken() {
        if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity()))) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return false;
        }
        return true;
    }

    //生成随机数值
    public int getRandom() {
        // 10 * random gives 0..9, and % 4 maps it to 0..3, where 0 and 1 each come from three
        // values (0,4,8 and 1,5,9) and 2 and 3 from two. Slogans 0 and 1 therefore show more
        // often.
        int num = (int) (10 * Math.random()) % 4;
        return num;
    }

    //信息广播接收提醒
    public class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //设置主界面的角标
            if (intent.getAction().equals(DEAL_ANGLE)) {
                // A broadcast without the "msg" bundle gives null here, and the getInt calls then
                // throw.
                Bundle bundle = intent.getBundleExtra("msg");
                int nSys = bundle.getInt("system", 0);
                int nQa = bundle.getInt("qa", 0);
                setHint(nSys + nQa);
                // The two counts are concatenated as strings, so 2 and 3 log as "23".
                Log.d("QQ", "primart 角标:" + nSys + nQa);

            }
        }
    }
}
