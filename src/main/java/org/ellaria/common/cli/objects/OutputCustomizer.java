/*
 * Holds a lookup table of markup fragments for emitting a table in either HTML or wiki syntax,
 * plus a flag saying whether the format already ends lines on its own. The constructor loads the
 * defaults for the chosen type and then lets properties replace only keys that the defaults
 * already define. The get method resolves missing or null entries by falling back from header keys
 * to their non-header forms, and it caches the result in the same map.
 */
package org.ellaria.common.cli.objects;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OutputCustomizer {

    public enum TYPE {
        HTML, WIKI
    }
    
    protected Map<String , String> map;
    //Some formats auto-add the end of line char
    protected boolean autoAddEol;

    //Use defaults
    public OutputCustomizer(Properties properties) {
    	this(properties, TYPE.HTML);
    }

    //Use defaults and override with properties
    public OutputCustomizer(Properties properties, TYPE type) {
    	switch (type) {
		case HTML:
			setMapHtml();
			autoAddEol=true;
			break;
		case WIKI:
			setMapWiki();
			autoAddEol=false;
			break;
		default:
			break;
		}
    	// The loop runs over the default keys only, so a property can change an existing entry but
    	// cannot add a new one.
    	if(properties!=null && properties.size()>0) {
    		for(String k:map.keySet()) {
    			if(properties.containsKey(k) ) {
    				map.put(k,properties.getProperty(k));
    			}
    		}
    	}
    }

    public void setMapHtml(){
    	map = new HashMap<String , String>();
    	map.put("startTable", "<table>");
    	map.put("endTable", "</table>");
    	map.put("startHeaderRow", null);//<tr> not needed
    	map.put("endHeaderRow", null);//</tr> not needed
    	map.put("startRow", "<tr>");
    	map.put("endRow", "</tr>");
    	map.put("startHeaderColumn", "<th>");
    	map.put("endHeaderColumn", "</th>");    	
    	map.put("startColumn", "<td>");
    	map.put("startColumnAlignRight", "<td style=\"text-align:right\">");
    	map.put("endColumn", "</td>");
    	map.put("startHeaderBody", "<thead>");
    	map.put("endHeaderBody", "</thead>");
    	map.put("startBody", "<tbody>");
    	map.put("endBody", "</tbody>");
    }

    public void setMapWiki(){
    	map = new HashMap<String , String>();
    	map.put("startTable", "\n ");
    	map.put("endTable", "\n");
    	map.put("startHeaderRow", "");
    	map.put("endHeaderRow", "||");
    	map.put("startHeaderColumn", "|| ");
    	map.put("endHeaderColumn", " ");
    	map.put("startRow", " \n ");
    	map.put("endRow", "|");
    	map.put("startColumn", "| ");
    	map.put("endColumn", " ");
    }

    public String get(String key){
    	String value =map.get(key);
    	if(value==null){
    		//Default to non header column values
	    	if(key.contains("Header")){
				value = get(key.replace("Header", ""));
			} else if (key.equals("startColumnAlignRight")) {
				value = get("startColumn");
			}
    		if(value==null){
    			value = "";
    		}
    		// Because the resolved value is stored, a later change to the fallback key does not
    		// affect keys that were already resolved.
    		map.put(key, value);
    	}
    	return value;
    }

	public boolean autoAddEol() {
		return autoAddEol;
	}

	public void setAutoAddEol(boolean autoAddEol) {
		this.autoAddEol = autoAddEol;
	}
}
