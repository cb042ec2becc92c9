/*
 * Runs one batch upload off the caller's thread. It first puts in front any records left in a
 * private file by earlier failed runs. It then either posts them all as one gzip-compressed JSON
 * request or, when offline or on any error, writes the newest ones back to that file. The
 * class-wide lock makes concurrent uploaders take turns, so two of them never read and write the
 * file at once.
 */
package de.evtelin.client.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class EventUploader implements Runnable {
	/**
	 * Built once at class load from the device's release, model and build id.
	 */
	private static final String userAgent = buildUserAgent("EmosTrack", "3.2");

	private final List<SubmitRecord> pending;
	private final String visitorId;
	private final String siteId;
	private final String endpointPath;
	private final String baseUrl;
	private final Context appContext;

	public EventUploader(List<SubmitRecord> pending, String visitorId, String siteId,
						 String endpointPath, String baseUrl, Context appContext) {
		this.pending = pending;
		this.visitorId = visitorId;
		this.siteId = siteId;
		this.endpointPath = endpointPath;
		this.baseUrl = baseUrl;
		this.appContext = appContext;
	}

	@Override
	public void run() {
		synchronized (EventUploader.class) {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			final ConnectivityManager connectivityManager =
					(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			// No active network, or one that is not connected, counts as offline, and the batch
			// then goes straight to the file without a request.
			final boolean isOffline = activeNetwork == null || !activeNetwork.isConnected();
			// Loading before the branch means restored records are either sent with this batch or
			// saved again, since the file is deleted once it has been read.
			loadFromFile();

			if (isOffline) {
				saveToFile();
			} else {
				try {
					sendEvents();
				} catch (Exception e) {
					saveToFile();
				}
			}
		}
	}

	private void sendEvents() throws IOException, JSONException {
		final JSONObject req = new JSONObject();
		req.put("emosV", "droid3.2");
		req.put("emvid", visitorId);
		req.put("emhost", siteId);
		JSONArray reqArray = new JSONArray();
		req.put("req", reqArray);

		// One timestamp serves the whole batch, so every record's tdiff is measured from the same
		// instant.
		final long now = System.currentTimeMillis();
		for (SubmitRecord sr : pending) {
			reqArray.put(sr.toJsonAt(now));
		}

		int responseCode;
		final URL url = new URL(baseUrl+endpointPath);
		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setRequestProperty("Content-Type", "text/plain");
			conn.setRequestProperty("Content-Encoding", "gzip");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// Closing the gzip stream writes its trailer, so it must happen before the response
			// code is read.
			final GZIPOutputStream os = new GZIPOutputStream(conn.getOutputStream());
			os.write(req.toString().getBytes("UTF-8"));
			os.close();
			responseCode = conn.getResponseCode();
			// Only 200 counts as success; any other code throws, so run saves the batch for a
			// later try.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Log.d("EcondaTracking", "ServerResponseCode=" + responseCode);
				throw new IOException("ServerResponseCode=" + responseCode);
			}
		} finally {
			conn.disconnect();
		}
	}

	private void saveToFile() {
		try {
			// Only the newest 30 records survive: with 45 pending, indices 15 to 44 are saved and
			// the first 15 are dropped.
			List<SubmitRecord> toSave = pending.size()<=30 ? pending : pending.subList(pending.size()-30, pending.size());
			final JSONArray array = new JSONArray();
			for (SubmitRecord sr : toSave) {
				array.put(sr.toJson());
			}
			final FileOutputStream out = appContext.openFileOutput("emos.json", Context.MODE_PRIVATE);
			out.write(array.toString().getBytes("UTF-8"));
			out.close();
			Log.d("EcondaTracking", "Could not transmit data. write to file now");
		} catch (Exception e) {
			Log.e("EcondaTracking", "Could not write submitdata to file", e);
		}
	}

	private static String buildUserAgent(String app, String version) {
		return "Mozilla/5.0 (Linux; Android "+Build.VERSION.RELEASE+"; " +
				Build.MODEL+" Build/"+Build.ID+"; "+
				app+" "+version+")";
	}

	private void loadFromFile() {
		if (!new File(appContext.getFilesDir(), "emos.json").exists()) {
			// nothing to do
		} else try {
			FileInputStream in = appContext.openFileInput("emos.json");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringWriter w = new StringWriter();
			char[] buffer = new char[0x1000];
			int count;
			while ((count = reader.read(buffer)) >= 0)
				w.write(buffer, 0, count);
			JSONArray array = new JSONArray(w.toString());
			List<SubmitRecord> list = new ArrayList<SubmitRecord>();
			for (int i = 0; i < array.length(); i++) {
				list.add(SubmitRecord.fromJson((JSONObject) array.get(i)));
			}
			// Inserted at the front so that older, restored records come before the new ones. A
			// parse failure adds none of them, and the finally block still deletes the file.
			pending.addAll(0, list);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			appContext.deleteFile("emos.json");
		}
	}
}
