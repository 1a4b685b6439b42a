package com.velnovo.laoshibang.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The questions-and-teachers tests' helpers: the stand-in's seeded student logged in, calls to the stand-in, bounded waits. */
final class Qt {
    static final String STUDENT = "13900000001";
    static String token;

    /** Seeded data back as at start, and the seeded student logged in as the login screen leaves it. */
    static void login() throws Exception {
        call("POST", "/_test/qt/reset", "");
        token = new JSONObject(call("POST", "/login", "username=" + STUDENT + "&password=123456")).getString("access_token");
        PreferencesUtil.setAccessToken(token, RuntimeEnvironment.getApplication());
        PreferencesUtil.setUserName(STUDENT, RuntimeEnvironment.getApplication());
        NetCenter.Instance(RuntimeEnvironment.getApplication()).initToken(token);
        if (!ImageLoader.getInstance().isInited()) // as LoadingActivity leaves it at start
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
    }

    static String call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.tutorapp.example" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (!method.equals("GET")) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static JSONObject get(String path) throws Exception {
        return new JSONObject(call("GET", path, "")).getJSONObject("data");
    }

    /** Idles the main looper until the condition holds (at most 20 s). */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }

    /** The screen the given one started last (bounded wait), built and shown. */
    static Activity next(Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(StartTest.classOf(started[0]), started[0]).setup().get();
    }

    static Intent nextIntent(Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }
}
