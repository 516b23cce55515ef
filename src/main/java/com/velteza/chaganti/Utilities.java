package com.velteza.chaganti;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

public class Utilities {

	public static void toastMaker(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends the handler message 1 when the active network is connected, 0 when not.
	 * The answer comes from the phone's own network state, so it never waits for the timeout.
	 * */
	public static void isNetworkAvailable(Context context, Handler handler, int timeout) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		handler.sendEmptyMessage(info != null && info.isConnected() ? 1 : 0);
	}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour.
	 * */
	public static String milliSecondsToTimer(long milliseconds) {
		long hours = milliseconds / (1000 * 60 * 60);
		long minutes = (milliseconds / (1000 * 60)) % 60;
		long seconds = (milliseconds / 1000) % 60;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%d:%02d", minutes, seconds);
	}

	public static int getProgressPercentage(long currentDuration, long totalDuration) {
		if (totalDuration <= 0)
			return 0;
		return (int) (currentDuration * 100 / totalDuration);
	}

	/**
	 * A percentage of the song as its position in milliseconds.
	 * */
	public static int progressToTimer(int progress, long totalDuration) {
		return (int) (totalDuration * progress / 100);
	}
}
