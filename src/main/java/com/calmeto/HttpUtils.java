/*
 * Sends a parameter map to a URL as a form-encoded POST body in GBK and returns the reply body as
 * a list of lines with the line ends stripped. Keys and values go through String.valueOf, so a
 * null value is sent as the text null, and the pairs follow the map's iteration order.
 */
package com.calmeto;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTTP通讯
 * Posts form-encoded parameters and returns the answer's lines.
 */
public class HttpUtils {

	private static String charset = "GBK";

	/**
	 * Throws on a transport failure or an HTTP error status.
	 */
	public static List URLPost(String url, Map params) throws Exception {
		StringBuffer body = new StringBuffer();
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// The & goes only between pairs, so an empty map posts an empty body.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(String.valueOf(entry.getKey()), charset))
				.append('=')
				.append(URLEncoder.encode(String.valueOf(entry.getValue()), charset));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes(charset));
		out.close();
		List lines = new ArrayList();
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
		String line;
		while ((line = in.readLine()) != null) {
			lines.add(line);
		}
		in.close();
		return lines;
	}
}
