/*
 * A screen that shows a web page. It reads a URL, an optional method and a parameter map from the
 * launching intent, and loads the page in a WebView. A method of "post" sends the parameters as a
 * self-submitting HTML form; anything else appends them to the URL as a query string. Once loading
 * starts, the view client keeps link navigation inside the WebView and shows or hides the progress
 * views. The chrome client writes the percentage and page title. The download listener asks
 * through a dialog before handing the file to the system DownloadManager.
 */
package com.velnovo.laoshibang.ui.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.ui.widget.MessageDialogYesNo;
import com.velnovo.laoshibang.util.CacheFileDirUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends BaseActivity {

    /**
     * The progress bar, percentage text and title views are looked up in initActionBar, which runs
     * before initWebView, so every client callback finds them set.
     */
    private ProgressBar pb;
    private TextView pbValue;
    private TextView webTitle;

    private WebView mWebView;
    /**
     * Null when the intent carries no PARAMS extra; both loaders check for that.
     */
    private Map<String, String> params;
    private String method;
    private String url;

    private boolean isFastPay = false;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_web);
        mWebView = (WebView) findViewById(R.id.web);
        url = getIntent().getStringExtra("URL");
        method = getIntent().getStringExtra("METHOD");
        isFastPay = getIntent().getBooleanExtra("FASTPAY", false);
        // The extra is cast to HashMap, so it must be a HashMap or absent.
        params = (HashMap<String, String>) getIntent().getSerializableExtra("PARAMS");

        initActionBar();
        initWebView();
    }

    private void initActionBar() {
        webTitle = (TextView) findViewById(R.id.tv_web_title);
        pb = (ProgressBar) findViewById(R.id.pb_web);
        pbValue = (TextView) findViewById(R.id.tv_progress);
    }

    private void initWebView() {
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setBlockNetworkImage(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // setMediaPlaybackRequiresUserGesture exists only from API 17. Older devices skip it and
        // rely on the loadSound call in onPageFinished instead.
        if (Build.VERSION.SDK_INT >= 17) {
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        CookieManager.getInstance().setAcceptCookie(true);

        // The method is compared ignoring case, so "POST" and "Post" also post. Null, empty or any
        // other value falls through to a GET.
        if (!TextUtils.isEmpty(method) && "post".equals(method.toLowerCase())) {
            post();
        } else {
            get();
        }
        mWebView.setWebViewClient(new CustomerWebViewClient());
        mWebView.setWebChromeClient(new CustomerChromeClient());
        mWebView.setDownloadListener(new CustomerDownloadListener());
        mWebView.requestFocus();
    }

    /**
     * With no URL nothing is loaded. Keys and values are appended as given, with no URL encoding.
     * For url "a/b" and params {x=1, y=2} the result is "a/b?x=1&y=2", in the map's iteration
     * order. An empty map loads the url as given.
     */
    private void get() {
        if (check()) {
            StringBuffer urlSB = new StringBuffer();
            if (params != null && !params.isEmpty()) {
                for (Iterator<Entry<String, String>> iterator = params.entrySet().iterator(); iterator.hasNext();) {
                    Entry<String, String> entry = iterator.next();
                    if (urlSB.length() == 0) {
                        urlSB.append(url).append("?");
                    } else {
                        urlSB.append("&");
                    }
                    urlSB.append(entry.getKey()).append("=").append(entry.getValue());
                }
            } else {
                urlSB.append(url);
            }
            String encoderUrl = urlSB.toString();
            mWebView.loadUrl(encoderUrl);
        }

    }

    /**
     * Both loaders depend on this; an empty or null url means nothing is loaded and the WebView
     * stays blank.
     */
    private boolean check() {
        return !TextUtils.isEmpty(url);
    }

    // Builds a hidden form that submits itself, so the params are sent as a POST
    private void post() {
        if (check()) {
            StringBuffer sbHtml = new StringBuffer();
            // The url, keys and values are HTML-escaped so a quote inside them cannot end an
            // attribute early. For url "a/b" and params {x=1} the page holds a form with action
            // "a/b" and one hidden input x=1.
            sbHtml.append("<form id=\"ozingsubmit\" name=\"ozingsubmit\" action=\"").append(TextUtils.htmlEncode(url))
                    .append("\" method=\"POST\">");
            if (params != null) {
                for (Iterator<Entry<String, String>> iterator = params.entrySet().iterator(); iterator.hasNext();) {
                    Entry<String, String> entry = iterator.next();
                    sbHtml.append("<input type=\"hidden\" name=\"")
                            .append(TextUtils.htmlEncode(String.valueOf(entry.getKey()))).append("\" value=\"")
                            .append(TextUtils.htmlEncode(String.valueOf(entry.getValue()))).append("\"/>");
                }
            }
            sbHtml.append("<input type=\"submit\" value=\"submit\" style=\"display:none;\"></form>");

            // The script sits after the closing form tag, so the form exists in the page by the
            // time it is submitted.
            sbHtml.append("<script>document.forms['ozingsubmit'].submit();</script>");

            // The markup is loaded with no base URL. The form's action is what points the browser
            // at the real server.
            mWebView.loadDataWithBaseURL(null, sbHtml.toString(), "text/html", "utf-8", null);
        }
    }

    private class CustomerWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pbValue.setVisibility(View.VISIBLE);
            pb.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pbValue.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
            super.onPageFinished(view, url);
            // Below API 17 media playback could not be freed from the user-gesture rule. The
            // page's own loadSound function is invoked once loading completes.
            if (Build.VERSION.SDK_INT < 17) {
                view.loadUrl("javascript:loadSound()");
            }
        }
    }

    private class CustomerChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100; 42 is shown as "42%".
            pbValue.setText(newProgress + "%");

            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            webTitle.setText(title);
            super.onReceivedTitle(view, title);
        }
    }

    private class CustomerDownloadListener implements DownloadListener {
        /**
         * Created on the first download and reused afterwards. Each later download only replaces
         * its text and listener.
         */
        MessageDialogYesNo dialogYesNo = null;
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            webTitle.setText("下载文件");
            if (dialogYesNo == null) {
                dialogYesNo = new MessageDialogYesNo(WebActivity.this).build(null, "确定", "取消");
            }
            final String file = url.substring(url.lastIndexOf("/") + 1, url.length());
            dialogYesNo.setContent("是否下载文件<" + file + ">");

            dialogYesNo.setListener(new MessageDialogYesNo.MessageDialogListener() {

                @Override
                public void confirm() {
                    try {
                        Toast.makeText(WebActivity.this, "开始下载...", Toast.LENGTH_LONG).show();
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        // The file goes to the public directory named by CacheFileDirUtil, under
                        // the name taken from the URL.
                        request.setDestinationInExternalPublicDir(CacheFileDirUtil.getInstance().getDownloadDir(), file);
                        request.setTitle(getString(R.string.app_name));
                        // The system notification stays visible during the download and after it
                        // completes.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        downloadManager.enqueue(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void cancel() {
                    // Declining the download closes the whole screen, not just the dialog.
                    finish();
                }
            });
            // A second download start while the dialog is open only updates its text and listener.
            if (!dialogYesNo.isShowing()) {
                dialogYesNo.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Loading is stopped and the WebView destroyed before the base class tears down the
        // activity.
        mWebView.stopLoading();
        mWebView.destroy();
        super.onDestroy();
    }

    @Override
    protected PageInfo trackPage() {
        return null;
    }

}
