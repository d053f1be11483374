/*
 * Wraps one shortcut entry from a JSON response as an id/name entity and renders it either as
 * labelled lines or as one CSV row. The constructor reads every field from the JSON object once.
 * The static header method and appendCsv must keep the same four-column order (Id, Name, Url,
 * Type) so that rows line up with the header. Position and the two visibility flags are stored and
 * exposed through accessors, but neither output method writes them.
 */
package org.ellaria.common.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.IdNameDescriptionEntity;

public class DefaultRemoteShortcut extends IdNameDescriptionEntity {

    protected String url;
    protected String type;
    protected Integer position;
    protected Boolean hidden;
    protected Boolean canHide;
    
    public DefaultRemoteShortcut(JSONObject applicationShortcut) {
        // The description is always null here, and the name may be absent because some payloads
        // carry it under "title" instead, which the next step handles.
        super(JsonUtils.getLong(applicationShortcut, "id"), 
        		JsonUtils.getStringOrNull(applicationShortcut, "name"), null);
        if(getName()==null) {
        	setName(JsonUtils.getString(applicationShortcut, "title"));
        }
        url = JsonUtils.getString(applicationShortcut, "url");
        // The type column prefers "styleClass" and falls back to "type" only when that key yields
        // null.
        type = JsonUtils.getStringOrNull(applicationShortcut, "styleClass");
        if(type==null) {
        	type = JsonUtils.getStringOrNull(applicationShortcut, "type");
        }
        position = JsonUtils.getInteger(applicationShortcut, "position");
        hidden = JsonUtils.getBoolean(applicationShortcut, "hidden");
        canHide = JsonUtils.getBoolean(applicationShortcut, "canHide");
    }

    public static void appendCsvHeader(StringBuilder strBuilder){
        strBuilder.append("\"Id\",");
		strBuilder.append("\"Name\",");
        strBuilder.append("\"Url\",");
        strBuilder.append("\"Type\""); 
    }

	@Override
    public void appendFormattedOutput(StringBuilder strBuilder) {
    	// This uses the string form of the id, while appendCsv passes the raw id value.
    	PrettyUtils.appendLine(strBuilder, "Id",  getIdString());
        PrettyUtils.appendLine(strBuilder, "Name",  getName());
        PrettyUtils.appendLine(strBuilder, "Url",  getUrl());
        PrettyUtils.appendLine(strBuilder, "Type",  getType());
    }

	@Override
    public String getFormattedOutput() {
        StringBuilder strBuilder = new StringBuilder();
        appendFormattedOutput(strBuilder);
        return strBuilder.toString();
	}

	@Override
    public void appendCsv(StringBuilder strBuilder){
        // Each field but the last is followed by a comma and the last has none, matching the
        // header, which also ends without one.
        CliUtils.appendDoubleQuoteStringWithComma(strBuilder, getId());
        CliUtils.appendDoubleQuoteStringWithComma(strBuilder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(strBuilder, getUrl());
        CliUtils.appendDoubleQuoteString(strBuilder, getType());
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public Boolean getCanHide() {
		return canHide;
	}

	public void setCanHide(Boolean canHide) {
		this.canHide = canHide;
	}
}
