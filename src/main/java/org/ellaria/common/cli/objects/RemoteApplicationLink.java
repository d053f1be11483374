/*
 * Represents a link to another application as read from a JSON response: a string id, a type, a
 * display URL, a direct-access URL and two flags. A status object can be attached later through
 * setStatus. Output comes as labelled lines or as a CSV row, and the static header and appendCsv
 * share one column order. Both add the status columns only when outputSize is greater than 1.
 * Static helpers look links up in a list by name, id or URL, and getRequest supplies the REST path
 * for listing links.
 */
package org.ellaria.common.cli.objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.StringIdNameDescriptionEntity;
import org.ellaria.common.entities.StringIdNameEntity;

public class RemoteApplicationLink extends StringIdNameDescriptionEntity {
    
    protected String type;
	protected String url; //The URL set within the applinks (which could be for a different context)
    protected String applicationUrl; //The URL of the application for direct access.
    protected boolean primary;
    protected boolean system;
    protected RemoteApplicationLinkStatus status;

    public RemoteApplicationLink(JSONObject applicationLink) {
        super();
        name = JsonUtils.getString(applicationLink, "name");
        type = JsonUtils.getString(applicationLink, "typeId");
        id = JsonUtils.getString(applicationLink, "id");
        url = JsonUtils.getString(applicationLink, "displayUrl");
        // When "rpcUrl" is missing, the direct-access URL falls back to the display URL.
        applicationUrl = JsonUtils.getStringOrNull(applicationLink, "rpcUrl");
        if(applicationUrl==null){
        	applicationUrl = url;
        }
        primary = JsonUtils.getBoolean(applicationLink, "isPrimary");
    	system = JsonUtils.getBoolean(applicationLink, "isSystem");
    }

    public static void appendCsvHeader(StringBuilder strBuilder, int outputSize){
        strBuilder.append("\"Name\",");
        strBuilder.append("\"Type\",");
        strBuilder.append("\"Id\",");
        strBuilder.append("\"Primary\",");
		strBuilder.append("\"System\",");
        strBuilder.append("\"URL\",");
		strBuilder.append("\"Application URL\"");

		// An outputSize above 1 selects the wider layout with status columns; at 1 or below, the
		// header ends after the application URL.
		if(outputSize>1){
			strBuilder.append(',');
			RemoteApplicationLinkStatus.appendCsvHeader(strBuilder);
        }

    }

    public void appendCsv(StringBuilder strBuilder, int outputSize){
        CliUtils.appendDoubleQuoteStringWithComma(strBuilder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(strBuilder, getType());
        CliUtils.appendDoubleQuoteStringWithComma(strBuilder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(strBuilder, isPrimary());
		CliUtils.appendDoubleQuoteStringWithComma(strBuilder, isSystem());
        CliUtils.appendDoubleQuoteStringWithComma(strBuilder, getUrl());
		CliUtils.appendDoubleQuoteString(strBuilder, getApplicationUrl());

		if(outputSize>1){
			// A link with no status writes the empty-status form in place of its status fields.
			if(getStatus()!=null){
				strBuilder.append(',');
				getStatus().appendCsv(strBuilder);
            } else {
            	RemoteApplicationLinkStatus.appendCsvEmpty(strBuilder);
            }
        }
    }
 
    @Override
    public void appendFormattedOutput(StringBuilder strBuilder) {
        PrettyUtils.appendLine(strBuilder, "Name", getName());
        PrettyUtils.appendLine(strBuilder, "Type", getType());
    	PrettyUtils.appendLine(strBuilder, "Id", getId());
        PrettyUtils.appendLine(strBuilder, "Primary", isPrimary());
    	PrettyUtils.appendLine(strBuilder, "System", isSystem());
        PrettyUtils.appendLine(strBuilder, "URL", getUrl());
        PrettyUtils.appendLine(strBuilder, "Application URL", getApplicationUrl());

        // Status lines follow the link's own lines only when a status has been attached.
        if(getStatus()!=null){
        	getStatus().appendFormattedOutput(strBuilder);
        }
    }

    public String getType() {
        return type;
    }

	public String getQualifiedType(){
		List<String> knownAtlassianTypes = new ArrayList<String>(
				Arrays.asList("jira", "confluence", "bamboo", "bitbucket", "hipchat"));
		// Types that are null or already contain a dot are returned unchanged, and so are types
		// not in the list; a listed short type gets a fixed namespace prefix. The list match is
		// case-sensitive and every entry is lower-case, so toLowerCase leaves a matching value as
		// it is. For example, the type "a.b" comes back as "a.b".
		if (getType() == null || getType().contains(".")) {
			return type;
		}
		if (knownAtlassianTypes.contains(getType())) {
			return "com.atlassian." + getType().toLowerCase();
		}
		return type;
	}

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

	public String getApplicationUrl() {
		return applicationUrl;
	}

	public void setApplicationUrl(String applicationUrl) {
		this.applicationUrl = applicationUrl;
	}

	public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

    public RemoteApplicationLinkStatus getStatus() {
        return status;
    }

    public void setStatus(RemoteApplicationLinkStatus status) {
        this.status = status;
    }

    public static void setComparator(Comparator<RemoteApplicationLink> comparator) {
        RemoteApplicationLink.comparator = comparator;
    }

	public static RemoteApplicationLink findByNameOrUrl(String nameOrUrl, List<? extends RemoteApplicationLink> links) {
		// The name-or-id lookup runs first, and a URL match is tried only when that finds nothing
		// and the list is non-null, so a name or id match wins over a URL match.
		StringIdNameEntity link = findByNameOrId(nameOrUrl, links);
		if(links!=null && link == null){
			link = findByUrl(nameOrUrl, links);
		}
		return (RemoteApplicationLink) link;
	}

    public static RemoteApplicationLink findByUrl(String url, List<? extends RemoteApplicationLink> links) {
		StringIdNameDescriptionEntity found = null;
    	if(links!=null) {
    		// Returns the first element whose display URL equals the argument, ignoring case, and
    		// returns null for a null list or no match. url must be non-null whenever the list has
    		// elements, since equalsIgnoreCase is called on it.
    		for(StringIdNameDescriptionEntity entity:links) {
    			if(entity instanceof RemoteApplicationLink) {
    				if(url.equalsIgnoreCase(((RemoteApplicationLink) entity).getUrl())) {
    					found = entity;
    					break;
    				}
    			}
    		}
    	}
        return (RemoteApplicationLink) found;
    }	   
    
	public static String getRequest(){
		return "/applicationlink";
	}
	
}
