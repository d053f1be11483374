package org.ellaria.common.cli;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds the input fields (input, select and textarea elements) of a rendered page.
 */
public class FieldUtilities {

	/**
	 * Unquoted name attributes are not matched, and group 1 may be an empty name.
	 */
	protected static final Pattern FIELD_PATTERN = Pattern.compile("(?is)<(?:input|select|textarea)\\b[^>]*?\\bname\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>");

	/**
	 * Names of the fields in the data, in page order.
	 *
	 * @param data rendered page
	 * @param filter regex that a name must contain, null for all
	 * @param includeHidden true to include hidden input fields
	 * @return field names
	 */
	public static List<String> getFields(String data, String filter, boolean includeHidden) {
		List<String> fields = new ArrayList<String>();
		Matcher matcher = FIELD_PATTERN.matcher(CliUtils.cleanString(data));
		while (matcher.find()) {
			// Only a quoted type value counts, so type=hidden without quotes is treated as
			// visible.
			boolean hidden = matcher.group().matches("(?is).*\\btype\\s*=\\s*[\"']hidden[\"'].*");
			// The filter is compiled again for each kept field and searched with find, so it may
			// match anywhere in the name. Duplicate names are all returned.
			if ((includeHidden || !hidden) && (filter == null || Pattern.compile(filter).matcher(matcher.group(1)).find())) {
				fields.add(matcher.group(1));
			}
		}
		return fields;
	}

	/**
	 * One field name a line, indented by one tab a level.
	 */
	public static void appendFields(StringBuilder builder, List<String> fields, int level) {
		for (String field : fields) {
			builder.append(StringUtils.repeat('\t', level)).append(field).append(Constants.EOL);
		}
	}
}
