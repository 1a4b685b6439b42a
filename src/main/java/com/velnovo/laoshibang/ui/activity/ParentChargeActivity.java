/*
 * Shows a QR code built from the "CODE" extra, lets the user share the "URL" extra as a WX webpage
 * message, and polls the order's payment endpoint, finishing with RESULT_OK once the order reports
 * balance payment. onCreate builds the poll request from the "ORDER" extra. onResume sizes the
 * image and generates the code on a worker thread, whose completion schedules the first poll 10
 * seconds later. checkRun reschedules itself every 3 seconds from onPostRequest while isChecking
 * is true. onStop clears the flag and any queued poll, and onRestart starts polling again.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Order;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.OrderParser;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.QRCodeUtil;
import com.velnovo.laoshibang.util.Util;
import com.mj.ahttp.RequestParameter;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ParentChargeActivity extends BaseActivity {

	/**
	 * Created and registered in onCreate before the share button can be tapped.
	 */
	private IWXAPI api;
	
	/**
	 * Stays null when the "ORDER" extra is empty; the activity then finishes in onCreate.
	 */
	RequestParameter rp = null;
	/**
	 * Gates the polling loop; it is read in onPostRequest before each reschedule.
	 */
	boolean isChecking = true;
	
	ImageView codeIv;
	/**
	 * QR side length in pixels, set in onResume and read by the worker thread in loadCode.
	 */
	int qrW;
	View shareV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");  
		api.registerApp("YOUR_WX_APP_ID");
		
		setContentView(R.layout.activity_parent_charge);
        
        setMenuVisibility(View.VISIBLE);
        setMenuTitle(getString(R.string.pay_parent_btn_tv));
        setMenuLeftClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        codeIv = (ImageView)findViewById(R.id.iv_code);
        
        shareV = findViewById(R.id.bt_share);
        shareV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = getIntent().getStringExtra("URL");
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = "题目不会了，帮我充个值";
                msg.description = "我再也不怕作业难题了！有实时答疑，帮我付款嘛~";
                msg.thumbData = Util.bmpToByteArray(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher), true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The transaction tag is "webpage" followed by the current milliseconds, which
                // makes each send distinct by time.
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                // The message goes to a chat session.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);
			}
		});
        
        String orderNum = getIntent().getStringExtra("ORDER");
        // Calling finish() from onCreate skips onResume, so loadCode and the poll never run with
        // rp still null.
        if(TextUtils.isEmpty(orderNum)){
        	AlertUtil.showToast(this, "生成二维码失败");
            setResult(RESULT_CANCELED);
            finish();
        }else{
        	rp = RequestParameter.build("https://api.tutoring-service.example/payment/"+orderNum);
        }
	}
	
	@Override
	protected PageInfo trackPage() {
		
		return null;
	}

	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display display = manager.getDefaultDisplay();
    	Point displaySize = new Point();
    	display.getSize(displaySize);
    	int width = displaySize.x;
    	int height = displaySize.y;
    	// The multiplication comes first: on a 1080x1920 screen, 1080*7 = 7560 and 7560/8 = 945 px
    	// square.
    	qrW = (width < height ? width : height) * 7/8;
    	codeIv.getLayoutParams().width = qrW;
    	codeIv.getLayoutParams().height = qrW;
    	
		String code = getIntent().getStringExtra("CODE");
		
		loadCode(code);
	}

	private void loadCode(final String code) {
        if(TextUtils.isEmpty(code)){
        	AlertUtil.showToast(this, "生成二维码失败");
            setResult(RESULT_CANCELED);
            finish();
        }else{
            // Encoding runs off the main thread; the bitmap goes back through mHandler so the
            // ImageView is only touched on the UI thread.
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                	final Bitmap bitmap = QRCodeUtil.createImage(code, qrW, qrW, ((BitmapDrawable)getResources().getDrawable(R.drawable.icon64_wx_logo)).getBitmap());
                	mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							codeIv.setImageBitmap(bitmap); 
							// The first payment check waits 10 seconds after the code is shown.
							mHandler.postDelayed(checkRun, 10000);
						}
					});
                }
            }).start();
        }
	}
	
	private Runnable checkRun = new Runnable() {
		
		@Override
		public void run() {
			NetCenter.Instance(ParentChargeActivity.this).get(rp, new ResponseHandler<Order>(ParentChargeActivity.this) {
				
				@Override
				public Order parser(String responsed) throws Exception {
					
					return new OrderParser().parse(responsed);
				}
				
				@Override
				public void onSuccess(RequestParameter requestParameter, Order response) {
					// Only a balance payment ends the activity; any other order state lets polling
					// continue.
					if(response.isBalancePay()){
						setResult(RESULT_OK);
			            finish();
			            isChecking = false;
					}
				}
				
				@Override
				public void failureWithoutSystemException(RequestParameter requestParameter, Exception e) {
				}
				
				@Override
				public void onPostRequest(RequestParameter requestParameter) {
					 // This reschedule keeps the loop going; once isChecking is false, no further
					 // poll is queued.
					 if(isChecking)
						 mHandler.postDelayed(checkRun, 3000);
				}
			});
		}
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
    	setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		isChecking = true;
		// onStop cleared the flag and the queued poll, so returning to the screen restarts the
		// 3-second loop.
		mHandler.postDelayed(checkRun, 3000);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isChecking = false;
		// A poll already in flight will see isChecking false in onPostRequest and not reschedule.
		mHandler.removeCallbacks(checkRun);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
