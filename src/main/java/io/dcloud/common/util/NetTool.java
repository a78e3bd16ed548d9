package io.dcloud.common.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTool {
	public static int TIMEOUT = 10 * 1000;

	/**
	 * Returns the body of a 200 answer, null for any other status. A connect or read timeout is
	 * thrown as SocketTimeoutException.
	 */
	public static byte[] httpGetThrows(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return IOUtil.getBytes(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}
