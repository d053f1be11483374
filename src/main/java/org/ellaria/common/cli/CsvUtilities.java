package org.ellaria.common.cli;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.ellaria.common.cli.CliClient.ClientException;

public class CsvUtilities   {
	
	protected static boolean verbose = false; 
	
	public static List<String> csvDataAsListWithSingleQuote(String data) {
		return(csvDataAsList(data, true, Constants.COMMA_CHAR, Constants.SINGLE_QUOTE_CHAR, Constants.EOL_CHAR));
	}
	
	public static List<String> csvDataAsListWithSingleQuote(String data, char separator) {
		return(csvDataAsList(data, true, separator, Constants.SINGLE_QUOTE_CHAR, Constants.EOL_CHAR));
	}
	
	/*
	 * Convert a CVS list of data to a list of data elements.
	 *  
	 * Design decisions:
	 * - "and  " => "and  "
	 * - "  and" => "  and"
	 * - "  and  " => "  and  "
	 * Accommodate case where multiple values have been written as CSV and the CSV quotes the entire group and not 
	 * individual fields. Design decision is that in this case, we do not "verify" the quoting, i.e. do not ensure
	 * that there are no stray non-CSV compliant quotes but simply accept the input as a single element.
	 * Similarly, we do not uniformly "fix" the input, i.e. do not unquote the input (as removal of the leading and trailing
	 * quotes could destroy the validity of the data) nor unify multiple quotes to a single quote as this could 
	 * destroy the validity of the data.
	 */
	public static List<String> csvDataAsList(String data, boolean removeQuotes, char delimiter, char quote, char eol) {
		List<String> list = new ArrayList<String>();
		// Only trailing "\n" is stripped, whatever eol is; an empty or all-newline input returns
		// an empty list.
		data = StringUtils.stripEnd(data, Constants.EOL);
		
		int dataLength = data.length();
		int startIndex = 0;
		int delimiterStartIndex = 0;
		
		while (startIndex < dataLength) {
			int delimiterIndex = data.indexOf(delimiter, delimiterStartIndex);
			if (delimiterIndex < 0) {
				delimiterIndex = dataLength;
			}
			
			int countQuotes = 0;
			int eolStartIndex = startIndex;
			boolean isEol = false;
			// A field counts as quoted if its first non-blank character is the quote character,
			// e.g. `  'a,b'` counts as quoted.
			boolean fieldBeginsWithQuote = (data.charAt(startIndex) == quote);
			if (!fieldBeginsWithQuote) {
				// Check if quote starts after leading spaces
				int i = startIndex + 1;
				// The i < length check comes after charAt(i - 1); that is fine because i - 1 <
				// length holds on entry.
				while ((data.charAt(i - 1) == Constants.BLANK_CHAR) && (i < data.length())) {
					fieldBeginsWithQuote = (data.charAt(i) == quote);
					i++;
				}
			}
			
			while (eolStartIndex < dataLength) {
				int eolIndex = data.indexOf(eol, eolStartIndex);
				if (eolIndex < 0) {
					eolIndex = dataLength;
				}
				
				// A line break before the delimiter ends the field only if the quote count so far
				// is even. An odd count means the break is inside a quoted value, so the search
				// moves on to the next line.
				if (eolIndex < delimiterIndex) {
					if (fieldBeginsWithQuote) {
						countQuotes = getNumberOfQuotes(data, startIndex, eolIndex, quote);
					}
					
					isEol = ((countQuotes & 1) == 0);
					if (isEol) {
						// EOL precedes delimiter
						delimiterIndex = eolIndex;
						break;
					}
					else {
						// ignore delimiter because it occurs within falsely non-terminated quoted text
						eolStartIndex = eolIndex + 1;
						continue;
					}
				}
				else {
					// Delimiter precedes EOL; count quotes up to the delimiter
					if (fieldBeginsWithQuote) {
						// With no delimiter left, the field runs to the end of the data and is
						// treated as closed (count 0), even if a quote is unbalanced.
						countQuotes = (delimiterIndex < dataLength) ? getNumberOfQuotes(data, startIndex, delimiterIndex, quote) : 0;
					}
					break;
				}
			}
			
			// Check if string is properly terminated (and not truncated)
			if ((countQuotes & 1) == 0) {
				String value = data.substring(startIndex, delimiterIndex).trim();
					
				if (removeQuotes) {
					value = CliUtils.stripQuotes(value, quote);
					
					// Depending on how the CSV list of values was assembled, there may be superfluous \n after last quote
					// and them confusing the strip logic in stripQuotes()
					while (value.endsWith(Constants.EOL)) {
						value = value.substring(0, value.length() - 1);
					}
				}
				
				// A field that ended at a line break keeps a trailing "\n" so that
				// csvDataAsListOfRows can detect the end of the row.
				if (isEol) {
					value += Constants.EOL;
				}
				
				list.add(value);
				
				// increment start and delimiter offsets
				startIndex = delimiterIndex + 1;
				delimiterStartIndex = startIndex;
			}
			else {
				// Assume delimiter occurs within falsely non-terminated quoted text
				delimiterStartIndex = delimiterIndex + 1;
				continue;
			}
		}
	
		return (list);
	}
	
	public static List<String> csvDataAsListRegexDelimiter(String data, boolean removeQuotes, String delimiterRegex, char quote, char eol) {
		List<String> list = new ArrayList<String>();
		int dataLength = data.length();
		int startIndex = 0;
		int delimiterStartIndex = 0;
		int delimiterEndIndex = 0;
		int delimiterIndex = 0;

		Pattern delimiterPattern = Pattern.compile(delimiterRegex);
		
		while (startIndex < dataLength) {
			// Uses the same scan as csvDataAsList, but the delimiter may span several characters;
			// delimiterEndIndex points at its last character.
			Matcher matcher = delimiterPattern.matcher(data.substring(delimiterStartIndex));
			delimiterIndex = matcher.find() ? delimiterStartIndex + matcher.start() : -1;
			
			if (delimiterIndex < 0) {
				delimiterIndex = dataLength;
				delimiterEndIndex = delimiterIndex;
			}
			else {
				// matcher.end() is exclusive, hence the -1. An empty regex match would stall here.
				delimiterEndIndex = delimiterStartIndex + matcher.end() - 1;
			}
			
			int countQuotes = 0;
			int eolStartIndex = startIndex;
			boolean isEol = false;
			boolean fieldBeginsWithQuote = (data.charAt(startIndex) == quote);
			if (!fieldBeginsWithQuote) {
				// Check if quote starts after leading spaces
				int i = startIndex + 1;
				while ((data.charAt(i - 1) == Constants.BLANK_CHAR) && (i < data.length())) {
					fieldBeginsWithQuote = (data.charAt(i) == quote);
					i++;
				}
			}
			
			while (eolStartIndex < dataLength) {
				int eolIndex = data.indexOf(eol, eolStartIndex);
				if (eolIndex < 0) {
					eolIndex = dataLength;
				}
				
				if (eolIndex < delimiterIndex) {
					if (fieldBeginsWithQuote) {
						countQuotes = getNumberOfQuotes(data, startIndex, eolIndex, quote);
					}
					
					isEol = ((countQuotes & 1) == 0);
					if (isEol) {
						// EOL precedes delimiter
						delimiterEndIndex = delimiterIndex = eolIndex;
						break;
					}
					else {
						// ignore delimiter because it occurs within falsely non-terminated quoted text
						eolStartIndex = eolIndex + 1;
						continue;
					}
				}
				else {
					// Delimiter precedes EOL; count quotes up to the delimiter
					if (fieldBeginsWithQuote) {
						countQuotes = (delimiterIndex < dataLength) ? getNumberOfQuotes(data, startIndex, delimiterIndex, quote) : 0;
					}
					break;
				}
			}
			
			// Check if string is properly terminated (and not truncated)
			if ((countQuotes & 1) == 0) {
				String value = data.substring(startIndex, delimiterIndex).trim();
					
				if (removeQuotes) {
					value = CliUtils.stripQuotes(value, quote);
					
					// Depending on how the CSV list of values was assembled, there may be superfluous \n after last quote
					// and them confusing the strip logic in stripQuotes()
					while (value.endsWith(Constants.EOL)) {
						value = value.substring(0, value.length() - 1);
					}
				}
				
				if (isEol) {
					value += Constants.EOL;
				}
				
				list.add(value);
				
				// increment start and delimiter offsets
				startIndex = delimiterEndIndex + 1;
				delimiterStartIndex = startIndex;
			}
			else {
				// Assume delimiter occurs within falsely non-terminated quoted text
				delimiterStartIndex = delimiterEndIndex + 1;
				continue;
			}
		}
	
		return (list);
	}
	
	
	protected static int getNumberOfDoubleQuotes(String data, int startIndex, int endIndex) {
		return(getNumberOfQuotes(data, startIndex, endIndex, Constants.DOUBLE_QUOTE_CHAR));
	}
	
	/**
	 * Counts quotes in the inclusive range [startIndex, endIndex], e.g. data "'a','b'" with range
	 * 0..6 gives 4.
	 */
	protected static int getNumberOfQuotes(String data, int startIndex, int endIndex, char quote) {
		int countQuotes = 0;
		int quoteIndex = startIndex - 1;
		
		while (quoteIndex < endIndex) {
			quoteIndex = data.indexOf(quote, quoteIndex + 1);
			if ((quoteIndex < 0) || (quoteIndex > endIndex)) {
				break;
			}
			
			countQuotes++;
		}
		
		return(countQuotes);
	}
	
	/*
	 * Cleanup the data element, i.e. strip off any single quotes or double quotes, and return it
	 */
	public static String getCsvDataElement(String data, char quote, char eol, boolean removeQuotes) {
		// A trailing eol is detected before trim removes it, then added back after the quotes are
		// stripped.
		boolean isEol = endsWithChar(data, eol);
		String value = data.trim();
		int trimmedLength = value.length();
		
		// Strip off leading/trailing quotes
		if (removeQuotes) {
			value = CliUtils.stripQuotes(value, quote);
		}
		
		if (isEol) {
			value += eol;
		}
		else {
			// We need to preserve superfluous blanks even if that means that we add back blanks where we "needlessly" stripped
			// some (stripping and then adding back results in a blank, just at the end
			int strippedLength = value.length();
			// If stripping shortened the value and it ends in eol, that eol is replaced with a
			// blank, so the value length changes less.
			if (strippedLength != trimmedLength) {
				if (endsWithChar(value, eol)) {
					value = value.substring(0, strippedLength - 1) + Constants.BLANK;
				}
			}
		}
		
		return(value);
	}
	
	public static List<List<String>> csvDataAsListOfRows(String data, String delimiter, char quote, char eol, boolean removeQuotes) throws ClientException {
		// The delimiter String must be non-empty; only its first character is used. Quotes are
		// kept during splitting and stripped afterwards only when removeQuotes is set.
		List<String> values = CsvUtilities.csvDataAsList(data, false, delimiter.charAt(0), quote, Constants.EOL_CHAR);
		return(CsvUtilities.csvDataAsListOfRows(values, eol, quote, removeQuotes));	
	}
	
	public static List<List<String>> csvDataAsListOfRows(String data) throws ClientException {
		return(csvDataAsListOfRows(data, Constants.COMMA_CHAR, Constants.EOL_CHAR, Constants.DOUBLE_QUOTE_CHAR, true));
	}
	
	public static List<List<String>> csvDataAsListOfRows(String data, char delimiter, char eol, char quote, boolean removeQuotes) throws ClientException {
		List<String> values = CsvUtilities.csvDataAsList(data, false, delimiter, quote, Constants.EOL_CHAR);
		return(CsvUtilities.csvDataAsListOfRows(values, Constants.EOL_CHAR, quote, removeQuotes));	
	}
	
	/**
	 * Values ending in eol close the current row. The first row is added before it is filled, so a
	 * trailing value with no eol still ends up in the last row.
	 */
	public static List<List<String>> csvDataAsListOfRows(List<String> values, char eol, char quote, boolean removeQuotes) throws ClientException {
		String eolString = String.valueOf(eol);
		List <List <String>> rowList = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		
		boolean addToRowList = true;
		
		for (String value : values) {
			if (addToRowList) {
				rowList.add(row);
				addToRowList = false;
			}

			if (value.endsWith(eolString)) {
				value = value.substring(0, value.length() - 1);
				if (removeQuotes) {
					value = CliUtils.stripQuotes(value, quote);
				}
				row.add(value);
				row = new ArrayList<String>();
				addToRowList = true;
				continue;
			}
			
			if (removeQuotes) {
				value = CliUtils.stripQuotes(value, quote);
			}
			row.add(value);
		}
		
		return (rowList);
	}
	
	public static List<Map<String, String>> convertRowListToMapList(List<List<String>> rowList) {
		List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
		
		// Row 0 is the header and supplies the keys. Short rows leave their missing columns out of
		// the map; duplicate header names keep the later value.
		for (int i = 1; i < rowList.size(); i++) {
			Map<String, String> valueMap=  new  LinkedHashMap<String, String>();
			for (int j = 0; j < rowList.get(0).size(); j++) {
				if (j < rowList.get(i).size()) {
					valueMap.put(rowList.get(0).get(j), rowList.get(i).get(j));
				}
			}
			mapList.add(valueMap);
		}
		
		return(mapList);
	}
	
	/*
	 * selectColumns is a list of column identifiers; the output columns follow the order of that list.
	 * Column identifiers can be column numbers (starting at 1) or names 
	 */
	public static List<List<String>> selectColumns(List<List<String>> rows, String selectColumns, CliClient parentClient, final boolean append, final boolean dataIsQuoted) throws ClientException {
		// A column list cached on parentClient is reused, so later calls ignore selectColumns and
		// the new header row.
		List<Integer> columnList = parentClient != null ? parentClient.getColumnSelectionList() : null;
		
		// Select columns
		if (columnList == null) {
			columnList = CsvUtilities.getColumnIndexList(selectColumns, rows, append, dataIsQuoted);
			
			if (parentClient != null) {
				parentClient.setColumnSelectionList(columnList);
			}
		}

		List<List<String>> newRows = new ArrayList<List<String>>();
		
		if (columnList.size() > 0) {
			for (List<String> row : rows) {
				List<String> newRow = new ArrayList<String>();
				
				for (Integer column : columnList) {
					// Stops at the first column past the end of a short row, so any later selected
					// columns are dropped from that row as well.
					if (column >= row.size()) {
						break;
					}
					newRow.add(row.get(column));
				}
				
				newRows.add(newRow);
			}
		}
		
		return(newRows);
	}
	
	public static List<List<String>> filterRows(List<List<String>> rows, final boolean append, String columns, String regex, boolean literal, boolean exact, boolean negative)  throws ClientException {
		// No filter result. Return original
		if (columns == null || regex == null) {
			return(rows);
		}
		
		// Compile once, outside of the row loop
		Pattern pattern;
		if (literal) {
			pattern = Pattern.compile(regex, Pattern.LITERAL);
		}
		else {
			pattern = Pattern.compile(regex);
		}
		
		List<Integer> columnList = CsvUtilities.getColumnIndexList(columns, rows, append, true);
		
		if (columnList.size() > 0) {
			List<List<String>> newRows = new ArrayList<List<String>>();
			// When appending, rows has no header, so every row is filtered. Otherwise the first
			// row always passes unfiltered.
			boolean isHeader = !append;
			
			for (List<String> row : rows) {
				boolean addRow = true;
				for (Integer column : columnList) {
					if ((!isHeader) && (column < row.size())) {
						Matcher matcher = pattern.matcher(CliUtils.stripQuotes(row.get(column), Constants.DOUBLE_QUOTE_CHAR));
						// exact requires the whole value to match; otherwise any substring match
						// counts. negative inverts the result, and all selected columns must
						// agree.
						boolean columnMatched = (exact && matcher.matches()) || (!exact && matcher.find()); 

						if (columnMatched) {
							if (negative) {
								addRow = false;
							}
						}
						else {
							if (!negative) {
								addRow = false;
							}
						}
					}
				}
				isHeader = false;
				
				if (addRow) {
					newRows.add(row);
				}
			}
			
			return(newRows);
		}
		else {
			return(rows);
		}
	}
	
	public static String rowsToString(List<List<String>> rows) {
		StringBuilder result = new StringBuilder();
		
		for (List<String> row : rows) {
			boolean first = true;
			for (String value : row) {
				if (!first) {
					result.append(Constants.COMMA_CHAR);
				}
				first = false;
				result.append(value);
			}
			result.append(Constants.EOL_CHAR);
		}
		
		return(result.toString());
	}
	
	public static List<Integer> getColumnIndexList(String selectColumns, List<List<String>> rows, final boolean append, final boolean dataIsQuoted) throws ClientException {
		List<Integer> columnList = new ArrayList<Integer>();
		if (rows.size() > 0) {
			// Column names may use single quotes, e.g. "'a,b',3". Numbers are 1-based: "3" selects
			// index 2.
			List<String> columns = CsvUtilities.csvDataAsListWithSingleQuote(selectColumns);
			List<String> headerRow = rows.get(0);
			
			for (int i = 0; i < columns.size(); i++) {
				int index = -1;
				
				if (!CliUtils.isNumeric(columns.get(i))) {
					if (append) {
						throw new ClientException("Columns must be specified by number when append is also specified. ACLI-185 has more details on this permanent restriction.");
					}
					else {
						// Quote the column name the same way as the header when the data is quoted
						String compareColumn = dataIsQuoted ? CliUtils.quoteString(columns.get(i), Constants.DOUBLE_QUOTE_CHAR, Constants.DOUBLE_QUOTE_CHAR) : columns.get(i);
						for (int column = 0; column < headerRow.size(); column++) {
							if (headerRow.get(column).equalsIgnoreCase(compareColumn)) {
								index = column;
								break;
							}
						}
						
						if (index < 0) {
							for (int column = 0; column < headerRow.size(); column++) {
								String headerString = headerRow.get(column).replaceAll("(\\r\\n)+", " ").replaceAll("[" + Constants.EOL + "\r\t]+", " ");
								if (headerString.equalsIgnoreCase(compareColumn)) {
									index = column;
									break;
								}
							}
						}
					}
				}
				else {
					index = Integer.parseInt(columns.get(i)) - 1;
				}

				// Columns that are unknown or out of range are silently skipped.
				if ((index >= 0) && (index < headerRow.size())) {
					columnList.add(index);
				}
			}
		}
		
		return(columnList);
	}
	
	public static JSONArray csvDataAsJsonArray(String data) {
		JSONArray jsonArray = new JSONArray();
		List<String> list = csvDataAsListWithSingleQuote(data);
		
		for (String entry : list) {
			jsonArray.add(entry);
		}
		
		return(jsonArray);
	}
	
	/*
	 * Check if string ends with a specific character
	 */
	public static boolean endsWithChar(String text, char character) {
		return((text != null) && (text.length() > 0) && (text.charAt(text.length() - 1) == character));
	}
}
