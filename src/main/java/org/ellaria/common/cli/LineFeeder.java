package org.ellaria.common.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the lines of a run: from a file, with continuation lines joined, or, for the file name
 * "+", from the input parameter values.
 */
public class LineFeeder {

	protected CliClient client;
	protected String file;
	protected String[] inputArray;
	protected String encoding;
	protected List<String> lines;
	protected int index;

	public LineFeeder(CliClient client, String file, String[] inputArray, String encoding) {
		this.client = client;
		this.file = file;
		this.inputArray = inputArray;
		this.encoding = encoding;
	}

	public void initialize() throws CliClient.ClientException {
		lines = getLineList(client, file, inputArray, encoding);
		index = 0;
	}

	public String getFileMessage() {
		// For "+" the message is empty, because no file is read.
		return "+".equals(file) ? "" : "from file: " + new File(file).getAbsolutePath();
	}

	/**
	 * @return next line or null at the end
	 */
	public String next() {
		// Returns null before initialize and after close, since lines is null then.
		return (lines != null && index < lines.size()) ? lines.get(index++) : null;
	}

	public void close() {
		lines = null;
	}

	public static List<String> getLineList(CliClient client, String file, String[] inputArray, String encoding) throws CliClient.ClientException {
		// Any name other than "+" is read as a file, with continuation lines joined.
		if (!"+".equals(file)) {
			return CliUtils.getLineListHandleContinuation(client.getFileAsString(file, encoding));
		}
		List<String> lines = new ArrayList<String>();
		// With "+" and no input values the list is empty; each value may add several lines.
		if (inputArray != null) {
			for (String input : inputArray) {
				CliUtils.addLinesToListRespectingMultiline(input, lines);
			}
		}
		return lines;
	}
}
