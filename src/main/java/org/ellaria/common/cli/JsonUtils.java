/*
 * Wraps json-simple parsing and lookup so that callers get default values instead of exceptions.
 * Text is parsed with a fresh JSONParser. A nested lookup reads an element as its trimmed string
 * form, reparses that string as a JSON object, then reads the next key. Missing keys, null objects
 * and unparsable text become "", 0, null or an empty JSONObject or JSONArray, depending on the
 * method family; the OrNull variants keep null so callers can tell absence apart. Number getters
 * parse the trimmed string form, and the builders wrap one value in a one-key object or a
 * one-element array.
 */
package org.ellaria.common.cli;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonUtils {
	
	/**
	 * True for any text the parser accepts, which includes bare numbers, booleans and quoted
	 * strings as well as objects and arrays.
	 */
	public static boolean isJson(final String string) {
		return getJsonObjectOrNullAsObject(string) != null;
	}
	
	/**
	 * The text is parsed once to decide, and the brackets are cut from the trimmed text, so
	 * surrounding whitespace is dropped only when brackets are removed.
	 */
	public static String stripJsonBrackets(final String string) {
		// This removes the brackets of a JSON object or array, for example "{"a":1}" becomes
		// ""a":1"; any other text, a JSON number or boolean among them, is returned as it is.
		return (getJsonObjectOrNullAsObject(string) instanceof JSONAware) ? string.trim().substring(1, string.trim().length() - 1) : string;
	}
	
	/**
	 * Blank or unparsable text, or text that parses to something other than an object, gives a new
	 * empty object; for example "[1]" gives {}.
	 */
	public static JSONObject	getJson	          (final String string) { final JSONObject json = getJsonOrNull(string);          return json == null ? new JSONObject() : json; }
	public static JSONArray 	getJsonArray      (final String string) { final JSONArray  json = getJsonArrayOrNull(string);     return json == null ? new JSONArray()  : json; }

	/**
	 * Returns null in those same cases, which lets callers tell "no object" apart from an empty
	 * "{}".
	 */
	public static JSONObject	getJsonOrNull     (final String string) { final Object     json = getJsonObjectOrNullAsObject(string); return json instanceof JSONObject ? (JSONObject)json : null; }
	public static JSONArray 	getJsonArrayOrNull(final String string) { final Object     json = getJsonObjectOrNullAsObject(string); return json instanceof JSONArray  ? (JSONArray)json  : null; }

	/**
	 * Blank text skips parsing and gives null, and a parse error is swallowed and also gives null.
	 * A new parser is created on each call, so no parser state is shared between calls.
	 */
	public  static Object   getJsonObjectOrNullAsObject(final String string) {
		Object object = null;
		if (StringUtils.isNotBlank(string)) {
			try {
				object = new JSONParser().parse(string);
			} catch (ParseException ignore) {}
		}
		return object;
	}

	/**
	 * The parsed value is discarded; only success ("") or the parser's error text is reported.
	 */
	public static String debugJsonString(final String json) { try { new JSONParser().parse(json); return ""; } catch(ParseException parseException) { return "Error parsing json data. " + parseException.toString(); } }
	
	// get a string from json
	public static String getString(final JSONObject json, final String element) {
		// A null object, a missing key and a stored JSON null all give "". Nested objects come
		// back as their JSON text, which the nested getters then reparse.
		final Object object = json == null ? null : json.get(element);
		return object == null ? "" : object.toString().trim(); // remove any/all whitespace from beginning and end
	}
	
	// get a string from json
	public static String getString(final JSONObject json, final String element, final String subElement) {
		// For example, {"a":{"b":" x "}} with "a" and "b" gives "x"; if "a" is missing or is not
		// an object, getJson yields {} and the result is "".
		final JSONObject jsonElement = getJson(getString(json, element));
		return getString(jsonElement, subElement);
	}

	// get an integer from json
	public static Integer getInteger(final JSONObject json, final String element, final String subElement) {
		// The two-argument getInteger returns int 0 for a missing value, so this overload never
		// returns null.
		final JSONObject jsonElement = getJson(getString(json, element));
		return getInteger(jsonElement, subElement);
	}

	// get a string from json
	public static String getString(final JSONObject json, final String element, final String subElement, final String subSubElement) {
		// The middle level uses the OrNull chain; a null object at any level still reaches
		// getString, which turns it into "".
		final JSONObject jsonElement = getJsonOrNull(getStringOrNull(json, element, subElement));
		return getString(jsonElement, subSubElement);
	}

	// get an integer from json
	public static Integer getInteger(final JSONObject json, final String element, final String subElement, final String subSubElement) {
		final JSONObject jsonElement = getJson(getString(json, element, subElement));
		return getInteger(jsonElement, subSubElement);
	}

	// get a string from json
	public static String getStringOrNull(final JSONObject json, final String element, final String subElement) {
		// Null at any level passes through to the caller as null.
		final JSONObject jsonElement = getJsonOrNull(getStringOrNull(json, element));
		return getStringOrNull(jsonElement, subElement);
	}

	// get an integer from json
	public static Integer getIntegerOrNull(final JSONObject json, final String element, final String subElement) {
		final JSONObject jsonElement = getJsonOrNull(getStringOrNull(json, element));
		return getIntegerOrNull(jsonElement, subElement);
	}

	// get a string from json
	public static String getStringOrNull(final JSONObject json, final String element) {
		final Object object = json == null ? null : json.get(element);
		return object == null ? null : object.toString().trim(); // remove any/all whitespace from beginning and end
	}

	// get an integer from json
	public static Integer getIntegerOrNull(final JSONObject json, final String element, final String subElement, final String subSubElement) {
		final JSONObject jsonElement = getJsonOrNull(getStringOrNull(json, element, subElement));
		return getIntegerOrNull(jsonElement, subSubElement);
	}
	
	/**
	 * Only a value already stored as a JSONObject is returned; unlike the nested getters, string
	 * values are not reparsed. A blank key gives null.
	 */
	public static JSONObject getJson(final JSONObject json, final String element) {
		final Object object = (json != null) && !StringUtils.isBlank(element) ? json.get(element) : null;
		return object instanceof JSONObject ? (JSONObject)object : null;
	}
	
	public static JSONObject getJson(final JSONObject json, final String element, final String subElement) {
		// The first level reparses the string form, but the second level needs a real JSONObject
		// at subElement.
		final JSONObject jsonElement = getJson(getString(json, element));
		return getJson(jsonElement, subElement);
	}
	
	/**
	 * A null array counts as empty.
	 */
	public static boolean isEmpty   (final JSONArray json) { return json == null ||  json.isEmpty(); }
	public static boolean isNotEmpty(final JSONArray json) { return json != null && !json.isEmpty(); }
	
	public static JSONArray getJsonArray(final JSONObject json, final String element) {
		final Object object = (json != null) && !StringUtils.isBlank(element) ? json.get(element) : null;
		return object instanceof JSONArray ? (JSONArray)object : null;
	}
	
	public static JSONArray getJsonArray(final JSONObject json, final String element, final String subElement) {
		final JSONObject jsonElement = getJson(getString(json, element));
		return getJsonArray(jsonElement, subElement);
	}
	
	/**
	 * Only the exact trimmed text "true" counts; "TRUE", "1" or a missing key give false.
	 */
	public static boolean getBoolean(final JSONObject json, final String element) {
		return (getString(json, element)).equals("true");
	}
	
	/**
	 * Null appears only when the key is absent; any present value other than "true" gives false.
	 */
	public static Boolean getBooleanOrNull(final JSONObject json, final String element) {
		final String value = getStringOrNull(json, element);
		return value == null ? null : value.equals("true");
	}
	
	public static int getInteger(final JSONObject json, final String element) {
		final Integer value = getIntegerOrNull(json, element);
		return value == null ? 0 : value.intValue();
	}
	
	public static Integer getIntegerOrNull(final JSONObject json, final String element) {
		final String value = getString(json, element);
		// Integer.valueOf parses the trimmed text, so a stored 2.0 ("2.0") or a non-numeric string
		// throws NumberFormatException.
		return value.equals("") ? null : Integer.valueOf(value);
	}
	
	public static long getLong(final JSONObject json, final String element) {
		final Long value = getLongOrNull(json, element);
		return value == null ? 0 : value.longValue();
	}
	
	public static Long getLongOrNull(final JSONObject json, final String element) {
		final String value = getString(json, element);
		// A value past the long range throws NumberFormatException rather than wrapping.
		return value.equals("") ? null : Long.valueOf(value);
	}

	public static double getDouble(final JSONObject json, final String element) {
		final Double value = getDoubleOrNull(json, element);
		// Gives 0 when the key is absent; otherwise the trimmed string is parsed again to produce
		// the double.
		return value == null ? 0 : Double.valueOf(getString(json, element)).doubleValue();
	}
	
	public static Double getDoubleOrNull(final JSONObject json, final String element) {
		final String value = getString(json, element);
		return value.equals("") ? null : Double.valueOf(value);
	}
	
	public static Calendar getCalendar(final JSONObject json, final String element) {
		final String value = getString(json, element);
		try {
			// Parsing uses the JSON date pattern; a ClientException is caught and yields null,
			// just as a missing key does.
			return value.equals("") ? null : CliUtils.getCalendar(value, Constants.JSON_DATE_FORMAT);
		} catch (CliClient.ClientException clientException) {
			// ignore
		}
		return null;
	}

	public static JSONObject getElementJson(final String element, final String value) {
		JSONObject jsonElement = new JSONObject();
		jsonElement.put(element, value);
		return jsonElement;
	}
	
	public static JSONObject getElementJson(final String element, final int value) {
		JSONObject jsonElement = new JSONObject();
		jsonElement.put(element, Integer.valueOf(value));
		return jsonElement;
	}
	
	public static JSONObject getElementJson(final String element, final long value) {
		JSONObject jsonElement = new JSONObject();
		jsonElement.put(element, Long.valueOf(value));
		return jsonElement;
	}

	public static JSONObject getElementJson(final String element, final JSONObject jsonObject) {
		JSONObject jsonElement = new JSONObject();
		jsonElement.put(element, jsonObject);
		return jsonElement;
	}

	public static JSONObject getElementJson(final String element, final JSONArray jsonArray) {
		JSONObject jsonElement = new JSONObject();
		jsonElement.put(element, jsonArray);
		return jsonElement;
	}

	public static JSONObject getElementJson(final String element, final String subElement, final String value) {
		JSONObject jsonElement = new JSONObject();
		// For example, ("a", "b", "x") yields {"a":{"b":"x"}}.
		jsonElement.put(element, getElementJson(subElement, value));
		return jsonElement;
	}

	public static JSONObject getElementJson(final String element, final String subElement, final int value) {
		JSONObject jsonElement = new JSONObject();
		jsonElement.put(element, getElementJson(subElement, value));
		return jsonElement;
	}
	
	public static JSONArray getElementJsonArray(final JSONObject jsonObject) {
		JSONArray jsonArray = new JSONArray();
		jsonArray.add(jsonObject);
		return jsonArray;
	}

	public static JSONArray getElementJsonArray(final String value) {
		JSONArray jsonArray = new JSONArray();
		jsonArray.add(value);
		return jsonArray;
	}

	/**
	 * Output the string elements of the provided array as a separated list. Elements that are not strings are skipped.
	 *
	 * @param json represents the JSONArray data to be converted to the separated list string.
	 *
	 * @param separator represents the separator to use between string elements. If null, defaults to ", ". If the
	 * separator is neither empty nor a single blank, elements that contain the first character of the separator are
	 * quoted.
	 *
	 * @return a separated string of the values in the provided json array that are of type string.
	 */
	public static String listToSeparatedString(final JSONArray json, final String separator) {
		// A null separator falls back to ", ".
		final String sep = separator == null ? ", " : separator;
		// With an empty or single-blank separator no quoting is done, since there is no useful
		// character to test for.
		final boolean testForSeparator = sep.length() > 0 && !sep.equals(" ");
		final String  separatorCharacter = testForSeparator ? sep.substring(0, 1) : "";
		final StringBuilder valueString = new StringBuilder();
		if (json != null) {
			for (Object o : json) {
				if (o instanceof String) {
					final String value = (String)o;
					// Each kept value is preceded by the separator, so only the leading copy has
					// to be cut off at the end.
					valueString.append(sep).append((testForSeparator && value.contains(separatorCharacter))
					                               ? CliUtils.quoteString(value)
					                               : value);
				}
			}
		}
		// ["a","b"] with ", " builds ", a, b" (6 chars), and cutting 2 gives "a, b". An array of
		// only non-strings, or a single empty string, leaves the length at or below the
		// separator's, so "" is returned.
		return valueString.length() > sep.length() ? valueString.substring(sep.length()) : "";
	}
}
