package com.velnovo.laoshibang.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velnovo.laoshibang.download.DBManager;
import com.velnovo.laoshibang.download.DownloadService;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The course tests' side: a seventh-grader's prefs, the host's part for DownloadService, view lookups. */
public final class Courses {
	/**
	 * Set by student(); pumpService and bindService fail if student() has not run first.
	 */
	private static ServiceController<DownloadService> service;

	/** The prefs UserFragment writes from GET /user, and DBManager read as LoadingActivity does. */
	public static Application student(String userId, String name) {
		Application app = RuntimeEnvironment.getApplication();
		PreferencesUtil.putString("UserGrade", "七年级", app);
		PreferencesUtil.putString("UserId", userId, app);
		PreferencesUtil.putString("UserRealName", name, app);
		// The database is set up before the service is created, as LoadingActivity does.
		DBManager.init(app);
		service = Robolectric.buildService(DownloadService.class).create();
		// Makes bindService to DownloadService connect to this service's binder; without it the
		// screens would get no connection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.get().onBind(null));
		return app;
	}

	/** The host's part: the service gets the start commands the screens sent. */
	public static void pumpService() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) service.get().onStartCommand(i, 0, 1);
	}

	/** Builds the activity the given one started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent started = shadowOf(from).getNextStartedActivity();
		// The class comes from the intent's component, so an intent without one throws here.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(started.getComponent().getClassName()), started).setup().get();
	}

	public static void click(AdapterView<?> list, int position) {
		// The row view is made fresh from the adapter, so this works even when the row is not laid
		// out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Texts of the TextViews in row position of an adapter view. */
	public static List<String> row(AdapterView<?> list, int position) {
		List<String> out = new ArrayList<>();
		texts(list.getAdapter().getView(position, null, list), out);
		return out;
	}

	static void texts(View v, List<String> out) {
		// Only visible TextViews count, collected depth first in layout order.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}
}
