/*
 * Builds each request URL from the api_base_url string resource plus a path, then queues the
 * exchange on one shared executor, so get, post and delete calls finish in the order they were
 * made. The worker writes the optional JSON body, reads whichever response stream fits the status,
 * and passes the whole body to onSuccess as UTF-8 text. Any exception goes to onError instead.
 */
package com.rendaro.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the app's requests to its server, whose address is the string resource api_base_url.
 * Requests run one at a time on one background thread, in the order they are made, and the
 * callbacks are called on that thread.
 */
public class ApiClient {

	public interface ApiCallback {
		// Gets the body of every HTTP response, an error status's too.
		void onSuccess(String response);
		// Called when no response came at all, with the exception's message.
		void onError(String error);
	}

	/**
	 * Static and private, and this class never shuts it down, so one worker thread serves every
	 * caller and a slow request holds up all later ones.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static void get(Context context, String path, ApiCallback callback) {
		request(context, "GET", path, null, callback);
	}

	public static void post(Context context, String path, String json, ApiCallback callback) {
		request(context, "POST", path, json, callback);
	}

	public static void delete(Context context, String path, ApiCallback callback) {
		request(context, "DELETE", path, null, callback);
	}

	private static void request(Context context, final String method, String path, final String json, final ApiCallback callback) {
		// The URL is built on the caller's thread before queuing, so the Context is read only here
		// and never from the worker.
		final String url = context.getString(R.string.api_base_url) + path;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final ByteArrayOutputStream body = new ByteArrayOutputStream();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod(method);
					if (json != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json");
						OutputStream out = connection.getOutputStream();
						out.write(json.getBytes(StandardCharsets.UTF_8));
						out.close();
					}
					// Statuses of 400 and up are read from the error stream, which may be null
					// when there is no body; onSuccess then gets an empty string.
					InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
					if (in != null) {
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
						in.close();
					}
					connection.disconnect();
				} catch (Exception e) {
					callback.onError(e.getMessage());
					return;
				}
				// Reached only when the try block completed, so each request gets exactly one
				// callback.
				callback.onSuccess(new String(body.toByteArray(), StandardCharsets.UTF_8));
			}
		});
	}
}
