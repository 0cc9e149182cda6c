/*
 * Keeps one activity and an error-activity class given to init, then shows error messages by
 * starting that class with the text in the "showError" extra, and shows short or long toasts by
 * posting the text or a string resource id to one of two handlers bound to the main looper.
 * Posting lets any thread ask for a toast while the toast itself is built on the main thread. init
 * must run before showError or any toast method, because the activity and both handlers are null
 * until then. getStackTrace is independent and turns a throwable's printed trace into a string.
 */
package com.ixlenix;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Util {

	private static Class errorActivity;
	/**
	 * Context for every toast and for the error intent; each init call replaces it, together with
	 * both handlers.
	 */
	private static Activity currentActivity;
	private static Handler toastHandler ;
	private static Handler longToastHandler ;

	public static void init(final Activity currentActivity, Class errorActivity) {
		Util.errorActivity = errorActivity;
		Util.currentActivity = currentActivity;

		toastHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A String is shown as text; any other payload is cast to Integer and used as a
				// string resource id, which matches the two int overloads below.
				if(msg.obj instanceof String)
					Toast.makeText(Util.currentActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(Util.currentActivity, (Integer) msg.obj, Toast.LENGTH_SHORT).show();
			}
		};
		longToastHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.obj instanceof String)
					Toast.makeText(Util.currentActivity, (String) msg.obj, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(Util.currentActivity, (Integer) msg.obj, Toast.LENGTH_LONG).show();
			}
		};
	}

	/**
	 * Starts the class given to init; ActivityError reads this same "showError" key.
	 */
	public static void showError(String message) {
		Intent intent = new Intent(currentActivity, errorActivity);
		intent.putExtra("showError", message);
		currentActivity.startActivity(intent);
	}

	/**
	 * Captures exactly what printStackTrace would print, cause chain included, into an in-memory
	 * buffer instead of a stream.
	 */
	public static String getStackTrace(Throwable aThrowable) {
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		return result.getBuffer().toString();
	}

	/**
	 * Callable from a background thread: only the Message is built here, and the toast is made
	 * when the main looper handles it.
	 */
	public static void showToast(String msg){
		Message msgh = new Message();
		msgh.obj = msg;
		toastHandler.sendMessage(msgh);
	}

	/**
	 * The int is boxed into msg.obj, so the handler's non-String branch treats it as a string
	 * resource id.
	 */
	public static void showToast(int msg){
		Message msgh = new Message();
		msgh.obj = msg;
		toastHandler.sendMessage(msgh);
	}

	public static void showToastLong(String msg){
		Message msgh = new Message();
		msgh.obj = msg;
		longToastHandler.sendMessage(msgh);
	}

	public static void showToastLong(int msg){
		Message msgh = new Message();
		msgh.obj = msg;
		longToastHandler.sendMessage(msgh);
	}
}
