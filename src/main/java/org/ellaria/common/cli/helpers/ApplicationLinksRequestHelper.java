/*
 * Fetches the server's application links with one standard request and filters them by type, name
 * or url and a count limit. It also checks that a looked-up link exists and has the wanted type. A
 * type matches either the link's short type or its qualified type, ignoring case.
 */
package org.ellaria.common.cli.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.objects.RemoteApplicationLink;

/**
 * Reads the application links of the client's server.
 */
public class ApplicationLinksRequestHelper extends DefaultRequestHelper {

    public ApplicationLinksRequestHelper(DefaultRemoteClient client) {
        super(client);
    }

    /**
     * Application links of the server, filtered by type (null for all) and by a regex found in
     * the name or url (null for all), up to limit entries.
     */
    public List<RemoteApplicationLink> getRemoteApplicationLinkList(String type, int outputFormat, int limit, Pattern regex)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // The request has to complete before getResponseJsonArray is read, since the links are
        // built from that response.
        makeStandardRequest(RemoteApplicationLink.getRequest());
        List<RemoteApplicationLink> list = new ArrayList<RemoteApplicationLink>();
        for (Object object : getResponseJsonArray()) {
            RemoteApplicationLink link = new RemoteApplicationLink((JSONObject) object);
            // The limit check only stops additions, so the loop still walks the whole array. For
            // example, with limit 2 and five matching links, the first two in response order are
            // kept, and a limit of zero or less gives an empty list. The regex is tried on the
            // name first and on the url only when the name has no match.
            if (list.size() < limit && (type == null || isType(link, type))
                    && (regex == null || regex.matcher(link.getName()).find() || regex.matcher(link.getUrl()).find())) {
                list.add(link);
            }
        }
        return list;
    }

    public void verifyApplicationLink(RemoteApplicationLink link, String server, String type) throws CliClient.ClientException {
        if (link == null) {
            throw new CliClient.ClientException("Application link " + CliUtils.quoteString(server) + " not found.");
        }
        // A null type skips the type check, so only the link's existence is verified.
        if (type != null && !isType(link, type)) {
            throw new CliClient.ClientException("Application link " + CliUtils.quoteString(server) + " is not of type " + type + ".");
        }
    }

    protected boolean isType(RemoteApplicationLink link, String type) {
        return type.equalsIgnoreCase(link.getType()) || type.equalsIgnoreCase(link.getQualifiedType());
    }
}
