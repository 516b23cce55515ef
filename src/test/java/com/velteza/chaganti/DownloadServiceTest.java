/*
 * Checks DownloadService end to end against a local HTTP server. The server serves a few known
 * bytes, the service handles one intent synchronously, and the test reads the resulting broadcast
 * and compares the saved file with what was served.
 */
package com.velteza.chaganti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	@Test
	public void savesTheServedBytesAndReportsThePath() throws Exception {
		byte[] talk = "ID3 a talk".getBytes("UTF-8");
		// Port 0 lets the system pick a free port. The URL below reads that port back from the
		// server's address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/part1.mp3", exchange -> {
			// The declared length equals the body's size, so the client stream ends exactly after
			// the last byte.
			exchange.sendResponseHeaders(200, talk.length);
			exchange.getResponseBody().write(talk);
			exchange.close();
		});
		server.start();
		try {
			Intent intent = new Intent().putExtra("filename", "Part1-Gita")
					.putExtra("urlpath", "http://127.0.0.1:" + server.getAddress().getPort() + "/part1.mp3");
			// handleIntent runs onHandleIntent on the test thread, so the file and the broadcast
			// exist once it returns.
			Robolectric.buildIntentService(DownloadService.class, intent).handleIntent();
		} finally {
			// The server is stopped even if the service throws.
			server.stop(0);
		}
		// The service's DOWNLOAD broadcast is the first one recorded by the application.
		Intent done = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("DOWNLOAD", done.getAction());
		assertEquals(Activity.RESULT_OK, done.getIntExtra("result", 0));
		File saved = new File(done.getStringExtra("filepath"));
		assertEquals("Part1-Gita.mp3", saved.getName());
		assertArrayEquals(talk, Files.readAllBytes(saved.toPath()));
	}
}
