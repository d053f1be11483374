package org.ellaria.common.cli.objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Help for one action: its name, what it does, its parameters and, where it has them, its output
 * formats and the replacement variables it sets. toString gives the text shown in the help.
 */
public class ActionHelp {

	protected String action;
	protected String description;
	protected String required;
	protected String optional;
	protected String outputFormats;
	protected String replacementVariables;

	public ActionHelp(String action, String description, String required, String optional) {
		// Output formats and replacement variables are empty, so toString prints no line for them.
		this(action, description, required, optional, "", "");
	}

	public ActionHelp(String action, String description, String required, String optional, String outputFormats) {
		this(action, description, required, optional, outputFormats, "");
	}

	public ActionHelp(String action, String description, String required, String optional, String outputFormats, String replacementVariables) {
		this.action = action;
		this.description = description;
		this.required = required;
		this.optional = optional;
		this.outputFormats = outputFormats;
		this.replacementVariables = replacementVariables;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// For example "\tgetUser - Get details\n". Each list line below is indented with two tabs.
		// A null action or description prints as "null".
		builder.append('\t').append(action).append(" - ").append(description).append('\n');
		appendList(builder, "Required parameters", required);
		appendList(builder, "Optional parameters", optional);
		appendList(builder, "Output formats", outputFormats);
		appendList(builder, "Replacement variables", replacementVariables);
		return builder.toString();
	}

	protected void appendList(StringBuilder builder, String label, String list) {
		// A null, empty or blank list gives no line, not an empty label.
		if (StringUtils.isNotBlank(list)) {
			builder.append("\t\t").append(label).append(": ").append(list).append('\n');
		}
	}
}
