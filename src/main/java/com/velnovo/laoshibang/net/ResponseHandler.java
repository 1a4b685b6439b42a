package com.velnovo.laoshibang.net;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.mj.ahttp.AsyncHttpResponseHandler;
import com.mj.ahttp.HTTPException;
import com.mj.ahttp.RequestParameter;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.net.parser.BaseParser;

import org.apache.http.conn.HttpHostConnectException;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The app's response handler: network and time-out failures are toasted here, an expired login
 * (401) opens the login screen (BaseParser.startLogin), everything else goes to
 * failureWithoutSystemException.
 * Declares no fields and no methods whose names the anonymous subclasses take from their
 * enclosing screens.
 */
public abstract class ResponseHandler<T> extends AsyncHttpResponseHandler<T> {
	private final Context handlerContext;
	private final Activity loginScreen;

	public ResponseHandler(Context context) {
		super();
		// Toasts use the application context; the Activity is kept only for opening the login
		// screen.
		this.handlerContext = context == null ? null : context.getApplicationContext();
		this.loginScreen = context instanceof Activity ? (Activity) context : null;
	}

	@Override
	public void onFailure(RequestParameter requestParameter, Exception e) {
		if (e instanceof UnknownHostException || e instanceof HttpHostConnectException) {
			toastRes(R.string.string_net_error);
		} else if (e instanceof SocketTimeoutException) {
			toastRes(R.string.string_net_timeout);
		} else if (e instanceof HTTPException && ((HTTPException) e).getCode() == 401) {
			// A 401 without an Activity context is neither toasted nor passed to
			// failureWithoutSystemException.
			if (loginScreen != null) BaseParser.startLogin(loginScreen, e); // 登陆过期: 重新登录
		} else {
			failureWithoutSystemException(requestParameter, e);
		}
	}

	/** Failures that are not network or time-out errors; the default does nothing. */
	public void failureWithoutSystemException(RequestParameter requestParameter, Exception e) {
	}

	/** True when onFailure already handled the error (no network, time-out, expired login). */
	public boolean isIntercept(Exception e) {
		// Must stay in step with the branches of onFailure. Subclasses call super.onFailure and
		// then show a message only when this returns false.
		return e instanceof UnknownHostException || e instanceof HttpHostConnectException
				|| e instanceof SocketTimeoutException || e instanceof HTTPException && ((HTTPException) e).getCode() == 401;
	}

	private void toastRes(int res) {
		if (handlerContext != null) Toast.makeText(handlerContext, res, Toast.LENGTH_SHORT).show();
	}
}
