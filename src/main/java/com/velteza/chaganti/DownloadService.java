/*
 * Downloads one file per queued intent on the IntentService worker thread. It streams the bytes
 * from the URL into a file in the public Music directory, then broadcasts DOWNLOAD to this package
 * with the file's path and a result code. Player reads that code to report success or failure.
 */
package com.velteza.chaganti;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadService extends IntentService {

	private static final String DOWNLOAD_ACTION = "DOWNLOAD";

	public DownloadService() {
		super("DownloadService");
	}

	/**
	 * Saves the bytes at "urlpath" as "filename".mp3 in the public Music folder and tells
	 * Player the path and the result.
	 * */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("filename");
		String urlpath = intent.getStringExtra("urlpath");
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		File output = new File(folder, filename + ".mp3");
		// The code becomes RESULT_OK only after the last buffer has been written. An IOException
		// while opening, reading or writing leaves it RESULT_CANCELED, and the broadcast still
		// goes out with the path, whose file may be partial or absent.
		int result = Activity.RESULT_CANCELED;
		try {
			folder.mkdirs();
			try (InputStream in = new URL(urlpath).openStream();
					OutputStream out = new FileOutputStream(output)) {
				// Copies in 8 KiB chunks and writes only the bytes that read returned, so the
				// final short chunk is not padded.
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
				result = Activity.RESULT_OK;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent done = new Intent(DOWNLOAD_ACTION);
		// The broadcast is limited to this app's own receivers.
		done.setPackage(getPackageName());
		done.putExtra("filepath", output.getAbsolutePath());
		done.putExtra("result", result);
		sendBroadcast(done);
	}
}
