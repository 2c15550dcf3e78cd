/*
 * Posts a JSON body to a path under AppConstants.API_URL and reads the whole reply as UTF-8 text,
 * turning any exception into an empty string.
 */
package com.cyroria.Utility;

import com.cyroria.common.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

	/**
	 * POSTs body to AppConstants.API_URL + url and returns the reply's text, or "" when the
	 * request fails.
	 */
	public String postData(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(AppConstants.API_URL + url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// For status 400 and above the error stream is read, so a server error body is
			// returned like a normal reply.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reading stops when read returns -1 at the end of the stream.
			while ((n = in.read(buf)) > 0) {
				reply.write(buf, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// disconnect runs on success and on failure alike.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
