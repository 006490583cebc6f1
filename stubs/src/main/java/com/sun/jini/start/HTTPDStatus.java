// Stand-in for the Jini 1.x starter API (com.sun.jini.start), which Maven Central does not serve in this form.
package com.sun.jini.start;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

/**
 * Checks that the HTTP server of a codebase answers.
 */
public class HTTPDStatus {

	private HTTPDStatus() {
	}

	/** Asks each codebase URL for its head; prints "httpserver.down" for each that does not answer. */
	public static void httpdStatus(String codebase, StartUtil startUtil) {
		StringTokenizer urls = new StringTokenizer(codebase);
		while (urls.hasMoreTokens()) {
			String url = urls.nextToken();
			try {
				URLConnection connection = new URL(url).openConnection();
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).setRequestMethod("HEAD");
					((HttpURLConnection) connection).getResponseCode();
				}
				connection.getInputStream().close();
			} catch (IOException e) {
				startUtil.print("httpserver.down", url);
			}
		}
	}
}
