/*
 * Unit tests for the time-label formatting, the progress-percentage conversions, and the network
 * check that reports through a Handler message. The network test changes the shadow connectivity
 * state between two calls and idles the main looper once so both messages arrive in order.
 */
package com.velteza.chaganti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void timeTextBelowAndFromAnHour() {
		// 3599999 ms is 0 h, 59 min and 59.999 s; the milliseconds are dropped and no hour field
		// is shown.
		assertEquals("59:59", Utilities.milliSecondsToTimer(3599999));
		// 3605000 ms is 1 h, 0 min and 5 s, so minutes and seconds are zero-padded after the hour.
		assertEquals("1:00:05", Utilities.milliSecondsToTimer(3605000));
	}

	@Test
	public void percentageAndItsInverse() {
		// 15000 * 100 / 60000 = 25.
		assertEquals(25, Utilities.getProgressPercentage(15000, 60000));
		// A zero total returns 0 instead of dividing by zero.
		assertEquals(0, Utilities.getProgressPercentage(0, 0));
		// Three hours at 100% is past what an int holds before the division.
		assertEquals(3 * 3600000, Utilities.progressToTimer(100, 3 * 3600000L));
	}

	@Test
	public void networkMessageIsOneOnlyWhenConnected() {
		Context app = RuntimeEnvironment.getApplication();
		List<Integer> messages = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		// The default shadow network counts as connected, so the first message is 1.
		Utilities.isNetworkAvailable(app, handler, 2000);
		// A network in the CONNECTING state is not connected, so the second message is 0.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		Utilities.isNetworkAvailable(app, handler, 2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(1, 0), messages);
	}
}
