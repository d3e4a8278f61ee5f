package com.talrifen.component;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.talrifen.TalrifenApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * A POST download on its own thread, started by the constructor: postdata is sent with the
 * headers, and the body of a 200 answer is saved in the public Downloads directory, as
 * FileDownload does, under the name in the POST answer's Content-Disposition (else the last path
 * segment of the URL); no separate request is made for the name. The result reaches the engine
 * as FileDownloadReceiver reports it: sendFileUpDownEvent("on_load", "0" or "-1", url).
 */
public class FileDownloadTask extends Thread {

	private static final String LOG_TAG = "FileDownloadTask";

	private TalrifenApplication application;
	private String url;
	private String postdata;
	private HashMap<String, String> headers;

	public FileDownloadTask(TalrifenApplication application, String url, String postdata, HashMap<String, String> headers) {
		this.application = application;
		this.url = url;
		this.postdata = postdata;
		this.headers = headers;
		start();
	}

	@Override
	public void run() {
		String reason = "-1";
		HttpURLConnection urlConnection = null;

		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(15000);
			for (String key : headers.keySet()) {
				urlConnection.setRequestProperty(key, headers.get(key));
			}

			OutputStream out = urlConnection.getOutputStream();
			out.write(postdata.getBytes("UTF-8"));
			out.close();

			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String fileName = FileDownload.getFilenameFromConnection(urlConnection);
				if (fileName == null) {
					fileName = Uri.parse(url).getLastPathSegment();
				}
				if (fileName == null) {
					throw new IOException("no file name");
				}
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				dir.mkdirs();
				// Only the base name is used, so a server-supplied "../a/b.pdf" is saved as "b.pdf".
				File file = new File(dir, new File(fileName).getName());
				Log.d(LOG_TAG, "url : " + url + " file : " + file);
				InputStream in = urlConnection.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
				fos.close();
				in.close();
				reason = "0";
			} else {
				Log.e(LOG_TAG, "Download Failed, response code : " + responseCode);
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Download Failed : " + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		application.sendFileUpDownEvent("on_load", reason, url);
	}
}
