package com.velnovo.laoshibang;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Test side of the backend stand-in: direct calls to it, and waiting on the main looper. */
public final class Stubs {
    /**
     * Base URL of the test backend; every path passed to call is appended to it as is.
     */
    public static final String API = "http://api.tutorapp.example";

    private Stubs() {
    }

    /** Calls the stand-in; params as name, value pairs (query for GET/DELETE, form body otherwise). */
    public static JSONObject call(String method, String path, String token, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // Names and values are both URL-encoded, so values such as "x y" arrive intact.
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // DELETE carries its params in the query like GET. Backend.call sends DELETE as a form
        // instead.
        boolean query = method.equals("GET") || method.equals("DELETE");
        HttpURLConnection c = (HttpURLConnection) new URL(API + path + (query && form.length() > 0 ? "?" + form : "")).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (!query) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // An error status still yields a JSON body from the error stream, so callers read "status"
        // rather than catching an exception.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        // Throws JSONException if the body is not a JSON object.
        return new JSONObject(body.toString("UTF-8"));
    }

    /** Registers a new user through the stand-in as the app does (code by SMS); returns its access token. */
    public static String register(String phone, String password) throws Exception {
        // This sends the SMS code that the next line reads back from the test inbox, so the order
        // matters.
        call("GET", "/app/register/checkCode", null, "phoneNumber", phone);
        String code = call("GET", "/_test/sms/" + phone, null).getString("code");
        return call("POST", "/register/student", null, "username", phone, "password", password, "checkCode", code)
                .getString("access_token");
    }

    /** A phone number no earlier run has registered. */
    public static String newPhone() {
        // Microseconds of nanoTime modulo 10^8, padded to 8 digits, gives 11 digits. For example,
        // 123456789012 µs becomes "13956789012". The value repeats every 100 s.
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
    }

    /** Idles the main looper until the condition holds (requests run on background threads); at most a minute. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        do {
            // The looper idles before the first check, so even a condition already true costs one
            // 50 ms step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Exceptions from the condition propagate. Account.until turns them into false.
            if (Boolean.TRUE.equals(condition.call())) return;
            // The sleep is real time, letting background threads finish their work before the next
            // check.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // The deadline is wall-clock time, not looper time.
        throw new AssertionError("timed out waiting");
    }

    /** Taps the clickable view id in the list's row at position (headers counted, as the list counts), as a finger does. */
    public static void tapRow(ListView list, int position, int id) {
        // getChildAt counts only rows on screen, hence the offset. An off-screen row gives null
        // and a NullPointerException.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id).performClick();
    }
}
