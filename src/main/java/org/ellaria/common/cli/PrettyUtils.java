/*
 * Builds "label: value" text lines, with one tab of indent per level, and turns a map into one
 * such line per entry in the map's iteration order. Every value passes through
 * CliUtils.cleanString before it is written.
 */
package org.ellaria.common.cli;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Formatted text output: one "label: value" line per value.
 */
public class PrettyUtils {

	public static void appendLine(StringBuilder builder, String label, String value) {
		appendLine(builder, label, value, 0);
	}

	public static void appendLine(StringBuilder builder, String label, Object value) {
		// Non-string values such as booleans go through cleanString to become text, so callers can
		// pass them straight in.
		appendLine(builder, label, CliUtils.cleanString(value), 0);
	}

	/**
	 * Each level indents the line by one tab.
	 */
	public static void appendLine(StringBuilder builder, String label, String value, int level) {
		builder.append(StringUtils.repeat('\t', level)).append(output(label, value)).append(Constants.EOL);
	}

	public static String output(Map<String, String> map) {
		StringBuilder builder = new StringBuilder();
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				appendLine(builder, entry.getKey(), entry.getValue());
			}
		}
		return builder.toString();
	}

	public static String output(String key, String value) {
		return key + ": " + CliUtils.cleanString(value);
	}
}
