package com.velnovo.laoshibang.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Shows an uncaught exception to the user in a dialog and ends the process when it is closed.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "UnhandledException";
	private final Activity activity;

	public UnhandledExceptionHandler(Activity activity) {
		// The activity supplies both the main thread and the dialog.
		this.activity = activity;
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable e) {
		final StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		Log.e(TAG, "uncaught exception in " + thread.getName() + ": " + trace);
		if (thread == activity.getMainLooper().getThread()) {
			// The main looper has ended, so no dialog can be shown; end the process now.
			System.exit(1);
		}
		// On another thread, the dialog is posted to the main thread and the process keeps running
		// until the user presses exit.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog cannot be cancelled, so exit is its only way out.
				new AlertDialog.Builder(activity).setTitle("程序出错：" + e.getClass().getSimpleName())
						.setMessage(trace.toString()).setCancelable(false)
						.setPositiveButton("退出", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								System.exit(1);
							}
						}).show();
			}
		});
	}
}
