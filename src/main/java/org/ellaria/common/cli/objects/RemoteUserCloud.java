/*
 * Builds a per-user summary from one JSON object: the creation date, the last-active time in each
 * of two products, and an access level per PRODUCTS constant. The constructor reads three sources
 * in order: a nested attribute list, a product-presence list that can override the last-active
 * times, and an access-level map. It then derives a default for the JIRA_CORE entry. Header, row
 * and empty-row output all iterate PRODUCTS in enum order, which keeps their columns aligned.
 */
package org.ellaria.common.cli.objects;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class RemoteUserCloud {

	public static enum PRODUCTS{
		JIRA_CORE("Jira Core"),
		JIRA_SOFTWARE("Jira Software"),
		JIRA_SERVICEDESK("Jira Service Desk"),
		JIRA_ADMIN("Jira Admin"),
		CONFLUENCE("Confluence");

		private String heading;

		private PRODUCTS(String heading) {
			this.heading = heading;
		}
		public String toString() {
			// Builds the key used in the access-level map from the constant name, lower-cased with
			// underscores turned into hyphens. For example, JIRA_CORE becomes "jira:jira-core",
			// while CONFLUENCE becomes the fixed value "confluence:conf".
			String p = this.name().toLowerCase().replace("_", "-");
			//must be jira:product
			if(p.startsWith("jira")){
				p = "jira:"+p;
			} else if(p.startsWith("conf")){
				p = "confluence:conf";
			}
			return p;
		}
		public String getHeading() {
			return heading;
		}
	};

	public static enum ACCESS{
		NONE, USE, ADMIN;
		public static String getListOfValues(boolean isTeam){
			return "none, use, admin";
		}
		/**
		 * Matching ignores case, and null or any name that is not a constant gives null; for
		 * example, "Use" gives USE and "x" gives null.
		 */
		public static ACCESS toAccess(String name){
			if(name!=null){
				name = name.toUpperCase();
				try{
					return valueOf(name.toUpperCase());
				} catch(Exception e) {
					return null;
				}
			}
			return null;
		}
		public String toString(){
			return this.name().toLowerCase();
		}
	};

	/**
	 * Zero means no recorded activity, and the value stays zero when no source below supplies a
	 * time.
	 */
	protected long lastActiveInJira = 0;
	protected long lastActiveInConfluence = 0;

	protected Map<PRODUCTS, ACCESS> access= new HashMap<PRODUCTS, ACCESS>();

	protected Long createdDate;
    protected String email;

	public RemoteUserCloud(JSONObject attributes) {

		// The "attributes" value is itself a JSON string. Its parsed object holds another JSON
		// string under the same key, and that string is parsed as the array of name/values
		// entries.
		JSONArray attributesArray = JsonUtils.getJsonArray(
				JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(
						attributes, "attributes")), "attributes"));
		for (Object object : attributesArray) {
            String key = JsonUtils.getString((JSONObject) object, "name");
            // Each entry's "values" is also a JSON-encoded array, and only its first element is
            // used.
            String value = (String)(JsonUtils.getJsonArray(JsonUtils.getString((JSONObject) object, "values"))).get(0);
            if(key.equals("lastAuthenticated")){
                lastActiveInJira = CliUtils.getLong(value,lastActiveInJira);
				//Apply lastAuthenticated to confluence as well.
				lastActiveInConfluence = lastActiveInJira;
            }
        }

		JSONArray productsArray = JsonUtils.getJsonArray(JsonUtils.getString(
				attributes, "productPresenceList"));

		// Presence dates are applied after the attribute list, so a matching entry here overrides
		// the lastAuthenticated time for that product.
		for (Object obj : productsArray) {
			if(obj instanceof JSONObject){
				JSONObject products = (JSONObject) obj;
				if("JIRA".equalsIgnoreCase(JsonUtils.getString(products,"productName"))){
					lastActiveInJira = JsonUtils.getLong(products,"date");
				}
				if("Confluence".equalsIgnoreCase(JsonUtils.getString(products,"productName"))){
					lastActiveInConfluence = JsonUtils.getLong(products,"date");
				}

			}
		}
		JSONObject accessJson = JsonUtils.getJson(attributes, "accessLevels");
		for(PRODUCTS product:PRODUCTS.values()){
			// An absent or unrecognised level is stored as null for that product.
			String value = JsonUtils.getStringOrNull(accessJson, "product:"+product.toString());
			access.put(product, ACCESS.toAccess(value));
		}

		// When no JIRA_CORE level was given, it becomes USE unless both JIRA_SOFTWARE and
		// JIRA_SERVICEDESK are exactly NONE. Null counts as not NONE, so a user with all three
		// missing also gets USE.
		if(access.get(PRODUCTS.JIRA_CORE)==null){
			if(!ACCESS.NONE.equals(access.get(PRODUCTS.JIRA_SOFTWARE)) ||
				!ACCESS.NONE.equals(access.get(PRODUCTS.JIRA_SERVICEDESK))){
				access.put(PRODUCTS.JIRA_CORE, ACCESS.USE);
			}
		}

		createdDate = JsonUtils.getLongOrNull(attributes, "createdDate");
        email = JsonUtils.getString(attributes, "email");
	}

	public static String getCsvHeader() {
		StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("\"Created\",");
		strBuilder.append("\"Last Active In Jira\",");
		strBuilder.append("\"Last Active in Confluence\"");
		// Adds one quoted "Access ..." column per PRODUCTS value, in enum order, after the three
		// date columns.
		for(PRODUCTS product:PRODUCTS.values()){
			strBuilder.append(',');
			CliUtils.appendDoubleQuoteString(strBuilder, "Access "+product.getHeading());
		}

		return strBuilder.toString();
	}

	public void addCsvPartial(StringBuilder strBuilder, DateFormatHelper dateFormatHelper) {
		CliUtils.appendDoubleQuoteStringWithComma(strBuilder, getCreatedDate(dateFormatHelper));
		CliUtils.appendDoubleQuoteStringWithComma(strBuilder, getLastActiveInJira(dateFormatHelper));
		CliUtils.appendDoubleQuoteString(strBuilder, getLastActiveInConfluence(dateFormatHelper));

		for(PRODUCTS product:PRODUCTS.values()){
			strBuilder.append(',');
			CliUtils.appendDoubleQuoteString(strBuilder, access.get(product));
		}
	}

	public static void addCsvPartialEmpty(StringBuilder strBuilder) {
		// Writes three date cells plus one per product, eight in all with the five current
		// constants, matching getCsvHeader.
		CliUtils.appendEmptyFields(strBuilder, 3 + PRODUCTS.values().length);
	}

	public void appendFormattedOutput(StringBuilder strBuilder, DateFormatHelper dateFormatHelper) {
		PrettyUtils.appendLine(strBuilder, "Created date", getCreatedDate(dateFormatHelper));
		PrettyUtils.appendLine(strBuilder, "Last active in Jira", getLastActiveInJira(dateFormatHelper));
		PrettyUtils.appendLine(strBuilder, "Last active in Confluence", getLastActiveInConfluence(dateFormatHelper));

		for(PRODUCTS product:PRODUCTS.values()){
			PrettyUtils.appendLine(strBuilder, "Access for "+product.getHeading(), access.get(product));
		}
	}

	public String getFormattedOutput(DateFormatHelper dateFormatHelper) {
        StringBuilder strBuilder = new StringBuilder();
        appendFormattedOutput(strBuilder, dateFormatHelper);
		return strBuilder.toString();
	}

    public long getLastActiveInJira() {
        return lastActiveInJira;
    }

    public String getLastActiveInJira(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getLongDateAsString(getLastActiveInJira());
    }

    public void setLastActiveInJira(long lastActiveInJira) {
        this.lastActiveInJira = lastActiveInJira;
    }

	public long getLastActiveInConfluence() {
		return lastActiveInConfluence;
	}

	public String getLastActiveInConfluence(DateFormatHelper dateFormatHelper) {
		return dateFormatHelper.getLongDateAsString(getLastActiveInConfluence());
	}

	public void setLastActiveInConfluence(long lastActiveInConfluence) {
		this.lastActiveInConfluence = lastActiveInConfluence;
	}

	public String getCreatedDate(DateFormatHelper dateFormatHelper) {
		return dateFormatHelper.getLongDateAsString(getCreatedDate());
	}

	public Long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Long createdDate) {
		this.createdDate = createdDate;
	}

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void debug(){
        System.out.println(getFormattedOutput(new DateFormatHelper()));
    }
}
