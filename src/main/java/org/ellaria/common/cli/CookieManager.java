/*
 * Keeps a name-to-value cookie map for a CliClient. The map is loaded lazily from a file of
 * "name=value; " pairs, updated from Set-Cookie response headers, sent as the Cookie request
 * header, and written back to the same file. getCookies or setCookies must run before
 * addCookiesFromUrl, because that method puts into the map without a null check. File read and
 * write failures are swallowed and reported only in verbose mode.
 */
package org.ellaria.common.cli;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;

/*
 * CookieManager handles writing/reading of cookies from/to file
 */

public class CookieManager   {

	/**
	 * The client supplies the output and input streams, the verbose and debug flags, and the
	 * "encoding" parameter.
	 */
	protected CliClient client = null;
	protected String cookieFile = null;
	/**
	 * Null means not yet loaded; getCookies fills it on first use.
	 */
	protected Map <String, String> cookies = null;

	public CookieManager(CliClient client, String cookieFile) {
		this.client = client;
		this.cookieFile = cookieFile;
	}

	public void setCookies(Map <String, String> cookies) {
		this.cookies = cookies;
	}

	public Map <String, String> getCookies() {
		// Loads at most once. A blank file name, a missing file or a read failure leaves an empty
		// map, so callers never receive null.
		if (cookies == null)  {
			if (!StringUtils.isBlank(cookieFile))  {
				if (client.getVerbose())  {
					client.getOut().println("Load cookies from file: " + cookieFile);
				}
				
				try {
					cookies = loadCookies(cookieFile, client.getIn(), client.getString("encoding"));
					
					if (client.getVerbose())  {
						client.getOut().println(cookies.size() + " cookies loaded");
					}
				}
				catch (Exception e) {
					if (client.getVerbose())  {
						client.getOut().println("Ignore: " + e.getMessage());
						if (client.getDebug()) {
							e.printStackTrace();
						}
					}
				}
				
				if (client.getDebug())  {
					client.getOut().println(PrettyUtils.output(cookies));
				}
			}

			if (cookies == null)  {
				cookies = new HashMap<String, String>();
			}
		}

		return (cookies);
	}

	protected void writeCookiesToFile() {
		if ((!StringUtils.isBlank(cookieFile)) && (cookies != null))  {
			try {
				// Writes the same text used for the Cookie header plus a newline; loadCookies
				// reads it back by splitting on ";".
				FileUtilities.writeToFile(getCookiesAsString() + Constants.EOL, cookieFile, client.getString("encoding"));
			}
			catch(Exception e) {
				if (client.getVerbose())  {
					client.getOut().println(CliUtils.exceptionMessage(e));
				}
			}
			
			if (client.getVerbose())  {
				client.getOut().println("Write " + cookies.size() + " cookies to file: " + cookieFile);
			}
		}
	}

	public void writeCookiesToConnection(URLConnection urlConn) {
		urlConn.setRequestProperty("Cookie", getCookiesAsString());
	}

	protected String getCookiesAsString() {
		String cookieString = "";

		if (cookies != null)  {
			for (String key : cookies.keySet())  {
				// For {a=1, b=2} this produces "a=1; b=2; ", with the trailing "; " kept and order
				// following HashMap iteration.
				cookieString += key + "=" + cookies.get(key) + "; ";
			}
		}

		return (cookieString);
	}

	public void addCookiesFromUrl(URLConnection urlConn)  {

		String hdrKey;
		// Starts at index 1 because HttpURLConnection reports the status line at index 0 with a
		// null key; the loop ends at the first null key.
		for (int i = 1; (hdrKey = urlConn.getHeaderFieldKey(i)) != null; i++)  {
			if (hdrKey.equalsIgnoreCase("Set-Cookie"))  {
				String hdrString = urlConn.getHeaderField(i);
				if (hdrString != null)  {
					StringTokenizer st = new StringTokenizer(hdrString, ",");
					while (st.hasMoreTokens())  {
						String s = st.nextToken();
						String aCookie;

						// For "SID=abc; Path=/", only "SID=abc" is kept, so attributes after the
						// first ";" are dropped. An empty value is skipped, so an earlier cookie
						// of that name keeps its value.
						int index = s.indexOf(";");
						if (index >= 0)  {
							aCookie = s.substring(0, s.indexOf(";"));
						}
						else {
							aCookie = s;
						}

						int j = aCookie.indexOf("=");
						if (j >= 0)  {
							String value = aCookie.substring(j + 1).trim();
							
							if (value.length() > 0)  {
								cookies.put(aCookie.substring(0, j), value);
							}
						}
					}
				}
			}
		}
	}

	public static Map<String, String> loadCookies(String fileName, InputStream in, String encoding) throws ClientException {
		Map <String, String> result = new HashMap<String, String>();
		String cookieString = "";

		if (FileUtilities.doesFileExist(fileName))  {
			cookieString = FileUtilities.getFileAsString(fileName, in, encoding);

			// Given "a=1; b=; =x", only a=1 is stored: b has an empty value and "=x" has no name.
			String array[] = cookieString.split(";");
			for (String cookie : array)  {
				int indexEqual = cookie.indexOf("=");
				// Requires "=" after a name of at least one character (before trimming).
				if (indexEqual > 0)  {
					String value = cookie.substring(indexEqual + 1).trim();
					if (value.length() > 0)  {
						result.put(cookie.substring(0, indexEqual).trim(), cookie.substring(indexEqual + 1).trim());
					}
				}
			}
		}

		return(result);
	}
}
