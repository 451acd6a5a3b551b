/*
 * Acts as the browser in tests: submit takes the action URL and each name/value pair from a form's
 * HTML, unescapes the values and posts them GBK-encoded; callback reads the redirect's Location
 * query back into a map.
 */
package com.calmeto;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Posts a form's hidden fields as a browser would, without following the redirect.
 */
class Browser {

	static HttpURLConnection submit(String form) throws IOException {
		Matcher action = Pattern.compile("action='([^']*)'").matcher(form);
		action.find();
		// Only single-quoted attributes with name directly before value are matched; a field
		// written any other way is left out of the body.
		Matcher input = Pattern.compile("name='([^']*)'\\s*value='([^']*)'").matcher(form);
		StringBuffer body = new StringBuffer();
		while (input.find()) {
			// &amp; is decoded last so that &amp;lt; becomes &lt; and not <.
			String value = input.group(2).replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
			body.append(input.group(1)).append('=').append(URLEncoder.encode(value, "GBK")).append('&');
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(action.group(1)).openConnection();
		// Not following the redirect keeps the 302 and its Location header readable by callback.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("GBK"));
		out.close();
		return conn;
	}

	/**
	 * The parameters of the callback that the gateway redirected to.
	 */
	static Map callback(HttpURLConnection conn) throws IOException {
		assertEquals(302, conn.getResponseCode());
		String location = conn.getHeaderField("Location");
		String[] pairs = location.substring(location.indexOf('?') + 1).split("&");
		Map params = new HashMap();
		for (int i = 0; i < pairs.length; i++) {
			int j = pairs[i].indexOf('=');
			params.put(pairs[i].substring(0, j), URLDecoder.decode(pairs[i].substring(j + 1), "GBK"));
		}
		return params;
	}
}
