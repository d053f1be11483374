package org.ellaria.common.cli;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class CookieUtilities {
	
	/**
	 * Output the cookies to the Url connection
	 * @param cookies
	 * @param urlConn
	 */
	public static void writeCookiesToConnection(Map<String, String> cookies, URLConnection urlConn) {
		// Write the cookies to the output
		urlConn.setRequestProperty("Cookie", getCookiesAsString(cookies));
	}
	
	/**
	 * Convert the Map to a string to separate with ;
	 * @param cookies
	 * @return
	 */
	protected static String getCookiesAsString(Map<String, String> cookies) {
		String cookieString = "";
		for (String key : cookies.keySet()) {
			// Each pair ends with "; ", so the result has a trailing separator, and an empty map
			// gives "".
			cookieString += key + "=" + cookies.get(key) + "; ";
		}
		return cookieString;
	}
	
	/**
	 * Load the cookies from the URL connection
	 * @param cookies
	 * @param urlConn
	 */
	public static void addCookiesFromUrl(Map<String, String> cookies, URLConnection urlConn) {
		// Get the cookies
		String hdrKey = null;
		// Header indexes start at 1 because index 0 holds the HTTP status line, whose key is null
		// and would end the loop at once.
		for (int i = 1; (hdrKey = urlConn.getHeaderFieldKey(i)) != null; i++) {
			if (hdrKey.equalsIgnoreCase("Set-Cookie")) {
				String hdrString = urlConn.getHeaderField(i);
				// Splitting on ',' also splits inside an Expires date, so a fragment like " 01-Jan
				// ..." can appear; it is dropped only if it has no '='.
				StringTokenizer st = new StringTokenizer(hdrString, ",");
				while (st.hasMoreTokens()) {
					String s = st.nextToken();
					String aCookie;
					int index = s.indexOf(";");
					if (index >= 0) {
						// Keeps just name=value before the first ';', so attributes like Path are
						// not stored; later headers overwrite earlier values for the same name.
						aCookie = s.substring(0, s.indexOf(";"));
					} else {
						aCookie = s;
					}
					int j = aCookie.indexOf("=");
					// Put the name and value in the map
					if (j >= 0) {
						cookies.put(aCookie.substring(0, j), aCookie.substring(j + 1));
					}
				}
			}
		}
	}

	/**
	 * Load cookies from a file of name=value pairs separated by ;
	 */
	public static Map<String, String> loadCookies(String fileName, InputStream in, String encoding)
			throws CliClient.ClientException {
		
		Map<String, String> result = new HashMap<String, String>();
		String cookieString = "";
		if (FileUtilities.doesFileExist(fileName)) {
			cookieString = FileUtilities.getFileAsString(fileName, in, encoding);
			String[] array = cookieString.split(";");
			for (String cookie : array) {
				int indexEqual = cookie.indexOf("=");
				// Requires '=' after a name of at least one character, so entries that lack '='
				// are skipped.
				if (indexEqual > 0) {
					result.put(cookie.substring(0,indexEqual).trim(), cookie.substring(indexEqual + 1).trim());
				}
			}
		}
		return result;
	}
}
