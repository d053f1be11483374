/*
 * Reads a whole file as text or bytes, or writes text over a file, and turns every IOException
 * into a CliClient.ClientException that quotes the file name and adds the cause's message. Text
 * reads go through CliUtils.getReader with the given encoding. Writes create the parent
 * directories first and then go through CliUtils.getWriter.
 */
package org.ellaria.common.cli;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Reading and writing whole files. The file name "-" stands for the given input stream.
 */
public class FileUtilities {

	public static boolean doesFileExist(String fileName) {
		// A null name gives false instead of failing in the File constructor, and a directory also
		// gives false because isFile needs a regular file.
		return fileName != null && new File(fileName).isFile();
	}

	/**
	 * A blank encoding reads with the platform default.
	 */
	public static String getFileAsString(String fileName, InputStream in, String encoding) throws CliClient.ClientException {
		try {
			// The "-" check runs before any file is opened, so a file named "-" is never read. The
			// given stream is read to its end but is not closed here.
			if ("-".equals(fileName)) {
				return IOUtils.toString(CliUtils.getReader(in, encoding));
			}
			try (InputStream stream = new FileInputStream(fileName)) {
				return IOUtils.toString(CliUtils.getReader(stream, encoding));
			}
		} catch (IOException exception) {
			throw new CliClient.ClientException("Error reading file " + CliUtils.quoteString(fileName) + ". " + CliUtils.exceptionMessage(exception));
		}
	}

	public static byte[] getFileAsBytes(File file) throws CliClient.ClientException {
		try {
			return FileUtils.readFileToByteArray(file);
		} catch (IOException exception) {
			throw new CliClient.ClientException("Error reading file " + CliUtils.quoteString(file.getPath()) + ". " + CliUtils.exceptionMessage(exception));
		}
	}

	/**
	 * Replaces the file's content.
	 */
	public static void writeToFile(String data, String fileName, String encoding) throws CliClient.ClientException {
		CliUtils.createParentDirectories(new File(fileName));
		// The writer is closed by try-with-resources even when write fails, and the
		// FileOutputStream truncates any existing content before writing.
		try (Writer writer = CliUtils.getWriter(new FileOutputStream(fileName), encoding)) {
			writer.write(data);
		} catch (IOException exception) {
			throw new CliClient.ClientException("Error writing file " + CliUtils.quoteString(fileName) + ". " + CliUtils.exceptionMessage(exception));
		}
	}
}
