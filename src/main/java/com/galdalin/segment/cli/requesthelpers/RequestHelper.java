/*
 * Adapts the shared CLI request helper so that requests authenticate with the client's token as
 * the HTTP Basic user name, warning when the token is missing or short.
 */
package com.galdalin.segment.cli.requesthelpers;

import com.galdalin.segment.cli.SegmentClient;

import java.net.URLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.helpers.DefaultRequestHelper;

public class RequestHelper extends DefaultRequestHelper {

    public RequestHelper(SegmentClient segmentClient, String contextPath) {
        super(segmentClient, contextPath);
    }

    /**
     * The requiresAuth flag is not read here; the call delegates to the single-argument parent
     * method.
     */
    public void setConnectionProperties(URLConnection connection, boolean requiresAuth) throws CliClient.ClientException, CliClient.RemoteRestException {
        super.setConnectionProperties(connection);
    }

    protected void setBasicAuthentication(URLConnection connection) {
         String token = client.getToken();
         // A blank token or one under four characters only prints a warning, and the header is
         // still built.
         if (StringUtils.isBlank(token) || token.length() < 4) {
            client.getOut().println("WARNING: Token " + (token == null ? "is null." : "appears to be invalid."));
         }
         // Verbose mode prints just the first three characters rather than the whole token.
         if (client.getVerbose() && token != null && token.length() >= 3) client.getOut().println("Using basic authentication with token starting with " + token.substring(0, 3));
         // The token is sent as the user name with an empty password
         String tokenColon = token + ":";
         // For example, token abc becomes abc: and encodes to YWJjOg==; getBytes uses the platform
         // default charset.
         String basicAuth = new String(Base64.encodeBase64(tokenColon.getBytes()));
         connection.setRequestProperty("Authorization", "Basic " + basicAuth);
     }

}
