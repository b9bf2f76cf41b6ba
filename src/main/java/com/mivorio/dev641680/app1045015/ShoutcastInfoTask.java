package com.mivorio.dev641680.app1045015;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 status page http://host:port/7.html of a live stream's server and reads
 * its figures. execute() takes the stream's uri.
 */
public class ShoutcastInfoTask extends InfoTask<String, StreamStats> {
	/** The page holds no line of seven comma-separated fields: not a SHOUTcast status page. */
	public static final int ERROR_NOT_STATUS_PAGE = -1;
	/** The connection or the read failed. */
	public static final int ERROR_CONNECTION = -2;
	/** One of the page's figures is not a number. */
	public static final int ERROR_BAD_FIGURES = -3;

	/** Gets the figures, or the error with the stream's uri, on the UI thread. */
	public interface ResultCallback {
		void onResult(StreamStats stats);

		/**
		 * @param uri  the stream's uri
		 * @param code ERROR_NOT_STATUS_PAGE or ERROR_BAD_FIGURES for a page that will not do,
		 *             ERROR_CONNECTION, or the server's HTTP status code
		 */
		void onError(String uri, int code);
	}

	private final ResultCallback callback;
	private String uri;
	private int errorCode;

	public ShoutcastInfoTask(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamStats doInBackground(String... uris) {
		uri = uris[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uri);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// SHOUTcast v1 serves the status page only to browsers; others get the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				errorCode = status;
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			StreamStats stats = StreamStats.parse(bytes.toString("ISO-8859-1"));
			if (stats == null) {
				errorCode = ERROR_NOT_STATUS_PAGE;
			}
			return stats;
		} catch (NumberFormatException e) {
			errorCode = ERROR_BAD_FIGURES;
			return null;
		} catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamStats stats) {
		if (stats != null) {
			callback.onResult(stats);
		} else {
			callback.onError(uri, errorCode);
		}
	}
}
