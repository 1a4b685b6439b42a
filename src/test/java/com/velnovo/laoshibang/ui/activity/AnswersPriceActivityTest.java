/*
 * Checks the answer-price screen against the backend's prices, then drives WebActivity three ways:
 * a GET load with query parameters, the download prompt and its cancel, and a POST that loads a
 * self-submitting HTML form. The GET and POST screens are built from the same intent and differ
 * only in the METHOD extra.
 */
package com.velnovo.laoshibang.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** Answer prices from the backend; the in-app browser's GET and POST forms and its download prompt. */
@RunWith(RobolectricTestRunner.class)
public class AnswersPriceActivityTest {

    @Test
    public void pricesAndBrowser() throws Exception {
        Activity prices = Robolectric.buildActivity(AnswersPriceActivity.class).setup().get();
        TextView real = prices.findViewById(R.id.tv_real_ans), limit = prices.findViewById(R.id.tv_limit_ans);
        // Prices load asynchronously; the wait watches only the limit field, so both fields must
        // be filled by the time it holds.
        Stubs.await(() -> limit.getText().length() > 0);
        assertEquals("实时答疑1.00元/分钟", real.getText().toString());
        assertEquals("限时答疑5.00元/题", limit.getText().toString());

        // A LinkedHashMap keeps a before b, which gives the expected query string a fixed order;
        // the map travels as a Serializable extra.
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "x y");
        Intent get = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("URL", "http://www.school-video.example/page").putExtra("PARAMS", params);
        Activity web = Robolectric.buildActivity(WebActivity.class, get).setup().get();
        WebView view = web.findViewById(R.id.web);
        // The value is expected unencoded, with its space left as is.
        assertEquals("http://www.school-video.example/page?a=1&b=x y", shadowOf(view).getLastLoadedUrl());

        // The prompt names the last path segment of the URL, here book.pdf.
        shadowOf(view).getDownloadListener().onDownloadStart("http://api.example/f/book.pdf", "", "", "application/pdf", 10);
        PopupWindow prompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("是否下载文件<book.pdf>", ((TextView) prompt.getContentView().findViewById(R.id.dialog_content)).getText().toString());
        prompt.getContentView().findViewById(R.id.dialog_cancel).performClick();
        // Cancelling the prompt also finishes the browser screen.
        assertTrue(web.isFinishing());

        Activity post = Robolectric.buildActivity(WebActivity.class, new Intent(get).putExtra("METHOD", "POST")).setup().get();
        // A POST is not loaded as a URL: the page is loaded as data, and its form posts the same
        // parameters and submits itself.
        String html = shadowOf((WebView) post.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("action=\"http://www.school-video.example/page\" method=\"POST\"")
                && html.contains("name=\"b\" value=\"x y\"") && html.contains(".submit()"));
    }
}
