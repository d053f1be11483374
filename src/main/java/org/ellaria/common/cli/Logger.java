package org.ellaria.common.cli;

/**
 * Log of a client with slf4j-style messages, where each {} takes the next argument. Debug
 * messages are written only with --debug, info messages with --verbose or --debug, and error
 * messages always, to the error stream.
 */
public class Logger {

	protected CliClient client;

	public Logger(CliClient client) {
		this.client = client;
	}

	public void debug(String message, Object... args) {
		// Debug and info text goes to the normal out stream, not to a separate debug stream.
		if (client.getDebug()) {
			client.getOut().println(format(message, args));
		}
	}

	public void info(String message, Object... args) {
		if (client.getVerbose() || client.getDebug()) {
			client.getOut().println(format(message, args));
		}
	}

	public void error(String message, Object... args) {
		client.getErr().println(format(message, args));
	}

	/**
	 * Arguments left over after the last {} are appended, so error("text", exception) shows the
	 * exception.
	 */
	protected static String format(String message, Object... args) {
		StringBuilder builder = new StringBuilder();
		int position = 0;
		for (Object arg : args) {
			// Example: format("a {} b", 1, "x") gives "a 1 b x", the extra argument added after a
			// space.
			int index = message.indexOf("{}", position);
			if (index < 0) {
				builder.append(message.substring(position)).append(' ').append(arg);
				// Moving position to the end means each further extra argument is appended after
				// another space.
				position = message.length();
			} else {
				builder.append(message, position, index).append(arg);
				position = index + 2;
			}
		}
		// Placeholders left without an argument stay as a literal "{}"; with no arguments the
		// message is returned unchanged.
		return builder.append(message.substring(position)).toString();
	}
}
