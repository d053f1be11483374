package org.ellaria.common.cli;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class DateFormatHelper {
	
	protected final boolean				useDefault1;					// true if date formatting must use default
	protected final boolean				useDefault2;					// true if date formatting must use default
	protected final boolean 			format2Available;				// true if dateFormat2 is available
	protected final SimpleDateFormat	dateFormat1;					// normal date format (must be provided)
	protected final SimpleDateFormat	dateFormat2;					// short date format (optional)
	protected       SimpleDateFormat	jsonDateFormat;					// JSON date format
	protected       SimpleDateFormat	defaultDateFormat;				// default date format
	protected       SimpleDateFormat	defaultShortDateFormat;			// default date format that does not require time, exists only if needed
	protected		DateFormat			systemShortDateFormat;			// system default short date format (this format varies by locale so must be used as is as shipped in JDK)
	protected 		PrintStream			verboseOut;						// PrintStream for verbose messages (null if verbose == false)
	protected 		boolean				verbose;						// true for verbose messages, else false
	protected	    boolean				debug;							// true for debug messages, else false
	
	/**
	 * Initialize the helper utility object using the provided date formats.
	 * If the date format strings are null or blank, appropriate default format objects will be used.
	 * 
	 * @param dateFormat1String is a string that represents the primary date format. If this parameter is blank, the
	 * default SimpleDateFormat pattern is used.
	 * 
	 * @param dateFormat2String applies when two date formats are possible. If provided, it must be a properly formatted
	 * SimpleDateFormat pattern. If it is blank, the default short date format is used when dateFormat1String is also
	 * blank, else no second date format is available.
	 * 
	 * @throws IllegalArgumentException if an error occurs related to the format string(s).
	 */
	public DateFormatHelper(final String dateFormat1String, final String dateFormat2String) throws IllegalArgumentException {
		// A blank first pattern falls back to the locale-dependent pattern of the no-argument
		// SimpleDateFormat, and isDate1 then passes useDefault1 to getDateFromValue, so that
		// blank-pattern case cascades through the other formats.
		useDefault1 = StringUtils.isBlank(dateFormat1String);
		// An invalid non-blank pattern makes the SimpleDateFormat constructor throw
		// IllegalArgumentException, which is what the constructor declares.
		dateFormat1 = useDefault1 ? new SimpleDateFormat() : new SimpleDateFormat(dateFormat1String);
		// Leniency lets out-of-range fields roll over, so "2021-02-30" parses as a date in March
		// rather than failing.
		dateFormat1.setLenient(true);
		useDefault2 = StringUtils.isBlank(dateFormat2String);
		// The second format is the shared default short format only when both patterns are blank;
		// a blank second pattern alongside an explicit first leaves it null, so format2Available
		// is false.
		dateFormat2 = useDefault2
					  ? (useDefault1 ? getDefaultShortDateFormat() : null)
					  : (StringUtils.isBlank(dateFormat2String) ? null : new SimpleDateFormat(dateFormat2String));
		// Leniency is set on the default short format too, because in the both-blank case
		// dateFormat2 is the very object getDefaultShortDateFormat caches.
		if (dateFormat2 != null) dateFormat2.setLenient(true);
		format2Available = dateFormat2 != null;
	}
	
	/**
	 * Construct/initialize a DateFormatHelper using the default date formats (yyyy-MM-dd HH:mm:ss and yyyy-MM-dd).
	 */
	public DateFormatHelper() {
		this(Constants.DEFAULT_DATE_FORMAT, Constants.DEFAULT_SHORT_DATE_FORMAT);
	}
	
	/**
	 * Get the first (and required) date format that was provided at construction time.
	 * 
	 * @return the first date format that was provided at construction time or the default SimpleDateFormat if no first
	 * date format was provided at construction time.
	 */
	public SimpleDateFormat getDateFormat1() {
		return dateFormat1;
	}
	
	/**
	 * Return the second (optional) date format if provided at construction time.
	 * 
	 * @return the optionally configured second date format that was provided at construction time, or the default short
	 * date format if no date formats are available. The default short date format currently is: yyyy-MM-dd.
	 * This may be null if a single date format was provided at construction time.
	 */
	public SimpleDateFormat getDateFormat2() {
		return dateFormat2;
	}
	
	/**
	 * Return the system default short date format that is used/valid in this environment.
	 * 
	 * @return the system default short date format that is used/valid in this environment.
	 */
	public DateFormat getSystemShortDateFormat() {
		// Created on first use and reused; the pattern depends on the default locale at that
		// moment, so parsing results can differ between environments.
		if (systemShortDateFormat == null) systemShortDateFormat = DateFormat.getDateInstance(SimpleDateFormat.SHORT);
		return systemShortDateFormat;
	}
	
	/**
	 * Return a reference to the default short date format (yyyy-MM-dd), created on first use.
	 * 
	 * @return the default short date format: yyyy-MM-dd
	 */
	public SimpleDateFormat getDefaultShortDateFormat() {
		// Lazily created and cached; the same instance may also be dateFormat2, so changes to it
		// show through both.
		if (defaultShortDateFormat == null) defaultShortDateFormat = new SimpleDateFormat(Constants.DEFAULT_SHORT_DATE_FORMAT);
		return defaultShortDateFormat;
	}
	
	/**
	 * Return a reference to the default formatting.
	 * 
	 * @return a reference to a SimpleDateFormat object with yyyy-MM-dd HH:mm:ss defined.
	 */
	public SimpleDateFormat getDefaultDateFormat() {
		if (defaultDateFormat == null) defaultDateFormat = new SimpleDateFormat(Constants.DEFAULT_DATE_FORMAT);
		return defaultDateFormat;
	}
	
	/**
	 * Return a reference to a SimpleDateFormat with the default pattern for JSON date values preset ("yyyy-MM-dd'T'HH:mm:ss.SSSZ").
	 * Leniency is set to true for this format.
	 * 
	 * @return a SimpleDateFormat object for formatting/parsing JSON date values.
	 */
	public SimpleDateFormat getJsonDateFormat() {
		if (jsonDateFormat == null) {
			// Z in this pattern expects an offset such as +0000; getModifiedJsonDate rewrites the
			// other JSON spellings into this shape before it is used.
			jsonDateFormat = new SimpleDateFormat(Constants.JSON_DATE_FORMAT);
			jsonDateFormat.setLenient(true);
		}
		return jsonDateFormat;
	}
	
	/**
	 * Determine if the provided value is a valid date based on date format 1. Specifically a date value parsed with
	 * date format 1 results in a non-null return value.
	 *
	 * @param value represents the value to use for evaluation.
	 *
	 * @return true if the provided value is a date based on format 1, else false.
	 */
	public boolean isDate1(final String value) {
		// The cascade flag is useDefault1, so only a helper built with a blank first pattern
		// accepts values in the JSON or other fallback formats here.
		return getDateFromValue(value, dateFormat1, useDefault1, isDebug()) != null;
	}

	/**
	 * Determine if the provided value is a valid date based on date format 2. Specifically a date value parsed with
	 * date format 2 results in a non-null return value. Only values with the length of yyyy-MM-dd are considered, and
	 * false is returned if date format 2 was not explicitly provided.
	 *
	 * @param value represents the value to use for evaluation.
	 *
	 * @return true if the provided value is a date based on format 2, else false.
	 */
	public boolean isDate2(final String value) {
		// The length check admits only 10-character values, for example "2021-03-04", and the
		// useDefault2 check rejects the implicit default, so only an explicitly configured second
		// pattern counts.
		if (format2Available && !useDefault2 && (value != null) && (value.length() == Constants.DEFAULT_SHORT_DATE_FORMAT.length()))
			return getDateFromValue(value, dateFormat2, false, isDebug()) != null;
		return false;
	}
	
	/**
	 * Get a Date object from the provided string value using the first required date format, verbose logging if needed.
	 * If the value can not be parsed with the first date format, the additional default formats (JSON and others) are
	 * tried.
	 * 
	 * @param value represents the date value as a string.
	 * 
	 * @return the Date object represented by the provided value, else null if the date could not be parsed.
	 */
	public Date getDateFromValue(final String value) {
		// This always cascades and logs verbosely on failure, but never throws.
		return getDateFromValue(value, getDateFormat1(), true);
	}

	/**
	 * Get a Date object from the provided string value using the first required date format.
	 * This is the same as the getDateFromValue(String value) method except that that method handles a null or blank
	 * value while this method throws an exception indicating the date specified is not a valid date.
	 * 
	 * @param value represents the date value as a string.
	 * 
	 * @return the Date object represented by the provided value.
	 * 
	 * @throws CliClient.ClientException if the value parameter is null, or is not a properly formatted date value.
	 */
	public Date getDateFromValueNotNull(final String value) throws CliClient.ClientException {
		// Verbose logging is off and throwError is on, so a blank value returns null from the core
		// method and then hits the exception below.
		final Date date = getDateFromValue(value, getDateFormat1(), true, false, true);
		if (date == null) throw new CliClient.ClientException("Value '" + value + "' is not a valid date.");
		return date;
	}
	
	/**
	 * Get a Date object from the provided string value using the provided date format. If the date can not be parsed
	 * and if cascadeJsonDefault is true then the JSON date format and then the other default date formats are
	 * used to parse the string value. If input value is blank, return null.
	 * 
	 * @param value represents the date value as a string.
	 * 
	 * @param format indicates the DateFormat object to use for initial parsing of the date.
	 * 
	 * @param cascadeJsonDefault is true if the additional cascade to the JSON default and also to the user provided
	 * (2nd) default should be attempted, else no additional attempts should be made.
	 * 
	 * @return the Date object represented by the provided value, else null if the date could not be parsed.
	 */
	public Date getDateFromValue(final String value, final DateFormat format, final boolean cascadeJsonDefault) {
		return getDateFromValue(value, format, cascadeJsonDefault, true);
	}
	
	/**
	 * Get a Date object from the provided string value using the provided date format. If the date can not be parsed
	 * and if cascadeJsonDefault is true then the JSON date format and then the other default date formats are
	 * used to parse the string value. If input value is blank, return null. If all parsing attempts fail
	 * then optionally log a verbose message.
	 * 
	 * @param value represents the date value as a string.
	 * 
	 * @param format indicates the DateFormat object to use for initial parsing of the date.
	 * 
	 * @param cascadeJsonDefault is true if the additional cascade to the JSON default and also to the user provided
	 * (2nd) default should be attempted, else no additional attempts should be made.
	 * 
	 * @param verboseLogError if true perform verbose logging for the error that is generated, else if false turn off
	 * verbose logging for the error message that is generated.
	 * 
	 * @return the Date object represented by the provided value, else null if the date could not be parsed.
	 */
	public Date getDateFromValue(final String value, final DateFormat format, final boolean cascadeJsonDefault, final boolean verboseLogError) {
		try {
			// With throwError false the core method never throws, so the catch is present only to
			// satisfy the checked signature.
			return getDateFromValue(value, format, cascadeJsonDefault, verboseLogError, false);
		} catch (CliClient.ClientException ignore) {}
		return null;
	}
	
	/**
	 * Get a Date object from the provided string value using the provided date format. If the date can not be parsed
	 * and if cascadeJsonDefault is true then the JSON date format and then the other default date formats are
	 * used to parse the string value. If input value is blank, return null. If all parsing attempts fail
	 * then optionally log a verbose message or throw a ClientException, if the parsing error should result in a throw.
	 * The message contains the parsing error of the provided date format.
	 * 
	 * @param value represents the date value as a string.
	 * 
	 * @param format indicates the DateFormat object to use for initial parsing of the date.
	 * 
	 * @param cascadeJsonDefault is true if the additional cascade to the JSON default and also to the user provided
	 * (2nd) default should be attempted, else no additional attempts should be made.
	 * 
	 * @param verboseLogError if true perform verbose logging for the error that is generated, else if false turn off
	 * verbose logging for the error message that is generated.
	 *
	 * @param throwError if true and all attempts to parse the date fail, throw a CliClient.ClientException based on
	 * the parsing exception, else do not throw, leaving it up to the caller to handle the return of a null value.
	 *
	 * @return the Date object represented by the provided value, else null if the date could not be parsed.
	 *
	 * @throws org.ellaria.common.cli.CliClient.ClientException if the value can not be converted to a Java Date object
	 * (and the throwError flag is true).
	 */
	public Date getDateFromValue(final String value, final DateFormat format, final boolean cascadeJsonDefault,
								 final boolean verboseLogError, final boolean throwError) throws CliClient.ClientException {
		// This keeps the first format's error for the message, because the cascade swallows every
		// later parse error.
		ParseException firstException = null;
		Date date = null;
		// A blank or null value skips all parsing and returns null, never throwing, even when
		// throwError is set.
		if (StringUtils.isNotBlank(value)) {
			try {
				// DateFormat.parse(String) reads a prefix and ignores trailing text, so
				// "2021-03-04 junk" can still succeed with a matching pattern.
				date = format.parse(value);
			} catch (ParseException exception) {
				firstException = exception;
			}
			// The order below matters: the first format that succeeds wins, so an ambiguous value
			// takes the earliest interpretation that accepts it.
			if (date == null) {
				// Cascade to additional date formats when the provided format fails.
				if (cascadeJsonDefault) {
					// try other formats, ignoring their parsing errors
					
					// first cascade to try the JSON default format
					try {
						// try to parse the date as JSON
						date = getJsonDateFormat().parse(value);
					} catch (ParseException jsonException) {
						// cascade to try the default date format
						try {
							// Default pattern yyyy-MM-dd HH:mm:ss, for example "2021-03-04
							// 05:06:07".
							date = getDefaultDateFormat().parse(value);
						} catch (ParseException defaultException) {
							// cascade to try to parse the date as a normalized JSON date
							date = getJsonDateAsDate(value);
							if (date == null) {
								// cascade to parse the date with the second date format
								if (dateFormat2 != null) {
									try {
										date = getDateFormat2().parse(value);
									} catch (ParseException ignore) {}
								}
								if (date == null) {
									// cascade to parse the date with the system short date format
									try {
										// The locale short format comes before the plain
										// yyyy-MM-dd form, so in a locale where both accept a
										// value, the locale reading is used.
										date = getSystemShortDateFormat().parse(value);
									} catch (ParseException shortSystemException) {
										// cascade to parse the date as a simple yyyy-MM-dd string
										try {
											date = getDefaultShortDateFormat().parse(value);
										} catch (ParseException ignore) {}
									}
								}
							}
						}
					}
				}
				// Reaching here with date null means the first parse threw, so firstException is
				// set.
				if ((date == null) && (throwError || verboseLogError)) {
					// Non-simple formats such as the system short format have no pattern to
					// report, so the message then omits the format text.
					final String formatString = getFormatAsString(format);
					final String formatMessage = StringUtils.isNotBlank(formatString) ? " with format '" + formatString + "'" : "";
					final String message = "Error parsing date string '" + value + "'" + formatMessage + ". Error was: " + firstException.getMessage();
					if (throwError) {
						throw new CliClient.ClientException(message);
					} else {
						verboseLog(message);
					}
				}
			}
		}
		return date;
	}
	
	/**
	 * Static convenience wrapper to parse a date value with the provided date format.
	 * 
	 * @param value represents the date value as a string.
	 * 
	 * @param dateFormat represents a SimpleDateFormat as a pattern string. If null or empty the default format is used.
	 * 
	 * @return the Date object represented by the provided value, else null if the date could not be parsed.
	 * 
	 * @throws org.ellaria.common.cli.CliClient.ClientException declared for callers; parsing failures return null.
	 */
	public static Date getDateFromValue(final String value, final String dateFormat) throws CliClient.ClientException {
		// The JSON pattern serves as the second format; a blank dateFormat falls back to the
		// no-argument SimpleDateFormat pattern.
		final DateFormatHelper dateFormatHelper = new DateFormatHelper(dateFormat, Constants.JSON_DATE_FORMAT);
		// This always cascades and returns null on failure, so the declared exception is never
		// thrown from here.
		return dateFormatHelper.getDateFromValue(value);
	}

	protected String getFormatAsString(final DateFormat format) {
		// Only SimpleDateFormat exposes its pattern; other formats yield an empty string.
		return format instanceof SimpleDateFormat ? ((SimpleDateFormat)format).toPattern() : "";
	}
	
	/**
	 * Static method to return the date as a string, formatted to the specified dateFormat.
	 * 
	 * @param date represents the (Java) Date object to be represented as a string.
	 * 
	 * @param dateFormat represents the SimpleDateFormat pattern to apply to the date. If blank, the default
	 * SimpleDateFormat pattern is used.
	 * 
	 * @return the provided date as a string, formatted using the provided format, or an empty string if the date is null.
	 */
	public static String getDateAsString(final Date date, final String dateFormat) {
		// A fresh format is built on each call, so nothing is shared between callers.
		return date == null ? "" : getDateFormat(dateFormat).format(date);
	}
	
	/**
	 * Convert the provided date to a string using the dateFormat1 date format, whether configured for default or for
	 * the user specified format string.
	 * 
	 * @param date represents the (Java) Date object to be represented as a string.
	 * 
	 * @return the provided date as a string, formatted using the first date format.
	 */
	public String getDateAsString(final Date date) {
		// A null date is passed straight to format; only the static overload maps null to an empty
		// string.
		return getDateFormat1().format(date);
	}
	
	/**
	 * Convert the provided date to a string. The dateFormat2 date format is used if available, else the dateFormat1
	 * date format is used, whether configured for default or for the user specified format string.
	 * 
	 * @param date represents the (Java) Date object to be represented as a string.
	 * 
	 * @return the provided date as a string, formatted using the second date format if available, else the first.
	 */
	public String getDateAlternateAsString(final Date date) {
		// Falls back to the first format when no second format exists.
		return (getDateFormat2() != null) ? getDateFormat2().format(date) : getDateFormat1().format(date);
	}

	/**
	 * Convert the provided calendar to a string using the dateFormat1 date format, and return the date string. The
	 * returned value is not filtered as JSON either.
	 * 
	 * @param calendar represents the (Java) Calendar from which the date is to be represented as a string.
	 * 
	 * @return the provided calendar, formatted using the basic format as a string, or an empty string if the calendar
	 * is null or its time is not after the epoch.
	 */
	public String getCalendarAsString(final Calendar calendar) {
		return getCalendarAsString(calendar, getDateFormat1());
	}
	
	/**
	 * Convert the provided calendar to a string and return the date based on the provided DateFormat. The returned
	 * value is not filtered as JSON either.
	 * 
	 * @param calendar represents the (Java) Calendar from which the date is to be represented as a string.
	 * 
	 * @param dateFormat indicates the date format to be used.
	 * 
	 * @return the provided calendar, formatted using the provided format, or an empty string if the calendar
	 * is null or its time is not after the epoch.
	 */
	public static String getCalendarAsString(final Calendar calendar, final DateFormat dateFormat) {
		// Times at or before the epoch, including 0 and negative values, format as an empty string
		// and not as a date.
		return ((calendar != null) && (calendar.getTimeInMillis() > 0)) ? dateFormat.format(calendar.getTime()) : "";
	}
	
	/**
	 * Build a formatted date string from the provided long using the first required date format.
	 * 
	 * @param date represents the (Java) Long from which the date is to be represented as a string.
	 * 
	 * @return date as a formatted date string.
	 */
	public String getLongDateAsString(final Long date) {
		// Unboxing means a null Long is not turned into an empty string.
		return getCalendarAsString(getCalendar(date.longValue()), getDateFormat1());
	}
	
	/**
	 * Build a Calendar object set to the provide time value.
	 * 
	 * @param date represents the Java long time value from which the Calendar is to be built.
	 * 
	 * @return Calendar object set to the specified time.
	 */
	public static Calendar getCalendar(final long date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		return calendar;
	}

	/**
	 * Build a Calendar object set to the date time specified by the provided value string parameter, parsed with the
	 * required date format and the default formats as fallback.
	 * 
	 * @param value represents the string (Java) time value from which the Calendar is to be built.
	 * 
	 * @return Calendar object set to the specified time.
	 * 
	 * @throws CliClient.ClientException if the provided date string is not a valid date.
	 */
	public Calendar getCalendar(final String value) throws CliClient.ClientException {
		final Calendar calendar = Calendar.getInstance();
		final Date date = getDateFromValue(value, getDateFormat1(), true);
		// The value is quoted in the message, so a blank input still shows up in it.
		if (date == null) throw new CliClient.ClientException("Invalid date provided: " + CliUtils.quoteString(value));
		calendar.setTime(date);
		return calendar;
	}
	
	/**
	 * Build a Calendar object in the provided format and use it to create a Calendar from the specified date string.
	 * 
	 * @param value represents the string value from which the Calendar is to be built.
	 * 
	 * @param format represents formatter to use to parse the date.
	 * 
	 * @return Calendar object set to the specified time.
	 * 
	 * @throws java.text.ParseException if the provided date string is not a valid date.
	 */
	public static Calendar getCalendar(final String value, final DateFormat format) throws ParseException {
		final Calendar calendar = Calendar.getInstance();
		// No fallback formats here, and a ParseException goes straight to the caller.
		calendar.setTime(format.parse(value));
		return calendar;
	}

	/**
	 * Return the String value of the requested date, formatted as requested, or as appropriate for this client.
	 * The value returned is not filtered as JSON.
	 * 
	 * @param jsonDate represents the JSON date string.
	 * 
	 * @param usePrimaryDateFormat specify if the format desired is the primary format or the secondary date format.
	 * A value of true indicates to use the primary date format, or false indicates to use the alternate/secondary format.
	 * 
	 * @return jsonDate as a formatted date string, if jsonDate is parsable using the JSON date format, else it returns
	 * the original string value.
	 */
	public String getJsonDateAsString(final String jsonDate, final boolean usePrimaryDateFormat) {
		final Date date = getJsonDateAsDate(jsonDate);
		// If the value is not JSON-parsable it comes back unchanged, so callers cannot tell a
		// conversion from a passthrough by type.
		return (date != null) ? ((!usePrimaryDateFormat && format2Available) ? getDateFormat2().format(date) : getDateFormat1().format(date)) : jsonDate;
	}
	
	/**
	 * Return the String value of the requested date, formatted for the indicated timezone, or as appropriate for this
	 * client. The value returned is not filtered as JSON.
	 * 
	 * @param jsonDate represents the JSON date string.
	 * 
	 * @param usePrimaryDateFormat specify if the format desired is the primary format or the secondary date format.
	 * A value of true indicates to use the primary date format, or false indicates to use the alternate/secondary format.
	 * 
	 * @param timeZone indicates the TimeZone to display the date.
	 * 
	 * @return jsonDate as a formatted date string, if jsonDate is parsable using the JSON date format, else it returns
	 * the original string value.
	 */
	public String getJsonDateAsString(final String jsonDate, final boolean usePrimaryDateFormat, final TimeZone timeZone) {
		final Date date = getJsonDateAsDate(jsonDate);
		final String formattedDate;
		if (date != null) {
			final DateFormat dateFormat = (DateFormat) ((!usePrimaryDateFormat && format2Available) ? getDateFormat2() : getDateFormat1()).clone();
			// The zone is set on a copy, so the shared dateFormat1 and dateFormat2 keep theirs.
			dateFormat.setTimeZone(timeZone);
			formattedDate = dateFormat.format(date);
		} else formattedDate = jsonDate;
		return formattedDate;
	}
	
	/**
	 * Attempt to parse the provided string value to a Date. The value must start with 4 digits. After normalizing the
	 * value, a 10 character value is parsed with the default short date format (yyyy-MM-dd), anything else with the
	 * JSON date format.
	 * 
	 * @param jsonDate is a string value that is to be converted to a Date object.
	 * 
	 * @return a valid Date object that represents the JSON date string, else null if the date was not parsed
	 * successfully.
	 */
	public Date getJsonDateAsDate(final String jsonDate) {
		Date date = null;
		// The four-digit prefix check rejects values that do not start with a year before any
		// normalization is tried, for example "03/04/2021".
		if (StringUtils.isNotBlank(jsonDate) && (jsonDate.length() >= 4) && NumberUtils.isDigits(jsonDate.substring(0, 4))) {
			final String value = getModifiedJsonDate(jsonDate);
			// After normalization, 10 characters means a bare date such as "2021-03-04"; anything
			// else goes to the full JSON pattern.
			date = getDateFromValue(value, (value.length() == 10) ? getDefaultShortDateFormat() : getJsonDateFormat(), false);
		}
		return date;
	}
	
	/**
	 * Normalize JSON date variants so that they can be parsed with the JSON date format (yyyy-MM-dd'T'HH:mm:ss.SSSZ):
	 * a missing timezone or a trailing 'Z' becomes '+0000', a colon in the timezone offset is removed, missing
	 * milliseconds are inserted as '.000' and extra fraction digits are dropped.
	 * 
	 * @param jsonDate is a string that represents the JSON date value.
	 * 
	 * @return the normalized date value, or the unchanged input value if its length is not one of the handled variants
	 * or it can not be normalized.
	 */
	protected String getModifiedJsonDate(String jsonDate) {
		try {
			// Lengths are counted from the shape "2021-03-04T05:06:07", which is 19 characters;
			// the cases below add milliseconds and offset variants to that.
			switch (jsonDate.length()) {
				case 23:  // JSON date '...ss.SSS' without timezone
					// 23 characters, for example "2021-03-04T05:06:07.123", becomes
					// "2021-03-04T05:06:07.123+0000", treating the value as UTC.
					jsonDate = jsonDate + "+0000";
					return jsonDate;
				case 24:  // JSON date '...ss.SSSZ' or '...ss+HHmm'
					if (jsonDate.endsWith("Z")) {
						// input ends with 'Z', replace it with '+0000'
						jsonDate = jsonDate.substring(0, 23) + "+0000";
						return jsonDate;
					}
					// '...ss+HHmm' becomes '...ss+HH:mm' (and likewise for '-'), milliseconds are inserted below
					if ((jsonDate.charAt(19) == '+') || (jsonDate.charAt(19) == '-')) jsonDate = jsonDate.substring(0, 22) + ':' + jsonDate.substring(22,24);
					break;
				case 25:  // JSON date '...ss+HH:mm', milliseconds are inserted below
					break;
				case 29:  // JSON date '...ss.SSS+HH:mm'
					// "2021-03-04T05:06:07.123+01:00" becomes "2021-03-04T05:06:07.123+0100".
					jsonDate = jsonDate.substring(0, 23) + jsonDate.substring(23,26) + jsonDate.substring(27,29);
					return jsonDate;
				case 32:  // JSON date '...ss.SSSSSS+HH:mm'
					// Microseconds are truncated: "2021-03-04T05:06:07.123456+01:00" becomes
					// "2021-03-04T05:06:07.123+0100". A negative offset has '-' at index 26, which
					// this slicing drops.
					jsonDate = jsonDate.substring(0, 23) + jsonDate.substring(26,29) + jsonDate.substring(30,32);
					return jsonDate;
				default:
					return jsonDate;
			}
			// insert milliseconds and remove the colon from the timezone offset
			jsonDate = jsonDate.substring(0, 19) + ".000" + jsonDate.substring(19,22) + jsonDate.substring(23,25);
		} catch (Exception exception) {
			// Out-of-range substrings end up here; the value is returned as it was, partially
			// rewritten in the 24-character case.
			verboseLog("Ignore date conversion request since '" + jsonDate + "' does not appear to be a valid JSON date. Exception: " + exception.getMessage());
		}
		return jsonDate;
	}

	/**
	 * Compare two dates.
	 *
	 * @param date1String represents the first date string that is to participate in the comparison.
	 *
	 * @param date2String represents the second date string that is to participate in the comparison.
	 *
	 * @param date1Format indicates the date format pattern to use for parsing of date 1. If blank, the
	 * dateFormat1 format is used.
	 *
	 * @param date2Format indicates the date format pattern to use for parsing of date 2. If blank, the
	 * dateFormat1 format is used.
	 *
	 * @return
	 *     0 if they both if the dates are not parsable or are equal, and
	 *    -1 if date1 is not parsable or has a value that is less than that of date2 and
	 *     1 if date2 is not parsable or has a value that is less than that of date1.
	 */
	public int compare(final String date1String, final String date2String, final String date1Format, final String date2Format) throws ParseException {
		// Each call builds a new SimpleDateFormat; a null format makes the overload below use
		// dateFormat1.
		return compare(date1String, date2String, StringUtils.isBlank(date1Format) ? null : getDateFormat(date1Format), StringUtils.isBlank(date2Format) ? null : getDateFormat(date2Format));
	}

	/**
	 * Compare two date strings, using the specified DateFormat objects, respectively, or the dateFormat1 date format
	 * if the provided date format parameter is null.
	 *
	 * @param date1String represents the first date string that is to participate in the comparison.
	 *
	 * @param date2String represents the second date string that is to participate in the comparison.
	 *
	 * @param date1Format indicates the DateFormat object to use for parsing of date 1. If null, the
	 * dateFormat1 format is used.
	 *
	 * @param date2Format indicates the DateFormat object to use for parsing of date 2. If null, the
	 * dateFormat1 format is used.
	 *
	 * @return the comparison result, 0 if they are equal, -1 if date1 is less than date2, and 1 if date2 is less than date1.
	 */
	public int compare(final String date1String, final String date2String, final DateFormat date1Format, final DateFormat date2Format) {
		// Both values also go through the fallback formats, so unparsable values rank lowest,
		// below every parsable date.
		final Date date1 = getDateFromValue(date1String, (date1Format == null) ? getDateFormat1() : date1Format, true);
		final Date date2 = getDateFromValue(date2String, (date2Format == null) ? getDateFormat1() : date2Format, true);
		if (isVerbose()) verboseLog("date1: " + date1 + ", date2: " + date2 + (((date1 != null) && (date2 != null)) ? ", compare: " + date1.compareTo(date2) : ""));
		// Date.compareTo returns -1, 0 or 1, so every result stays in that range.
		return date1 == null ? date2 == null ? 0 : -1 : date2 == null ? 1 : date1.compareTo(date2);
	}

	/**
	 * Compare two date strings, using the dateFormat1 format.
	 *
	 * @param date1String represents the first date string that is to participate in the comparison.
	 *
	 * @param date2String represents the second date string that is to participate in the comparison.
	 *
	 * @return the comparison result, 0 if they are equal, -1 if date1 is less than date2, and 1 if date2 is less than date1.
	 */
	public int compare(final String date1String, final String date2String) {
		return compare(getDateFromValue(date1String, getDateFormat1(), true), getDateFromValue(date2String, getDateFormat1(), true));
	}

	/**
	 * Compare two date's based on their millisecond times, i.e., the date.getTime() representation.
	 *
	 * @param date1 represents the first (Java) Date value that is to participate in the comparison.
	 *
	 * @param date2 represents the second (Java) Date value that is to participate in the comparison.
	 *
	 * @return the comparison result, 0 if they are equal, -1 if date1 is less than date2, and 1 if date2 is less than date1.
	 */
	public int compare(final Date date1, final Date date2) {
		if (isVerbose()) verboseLog("date1: " + date1 + ", date2: " + date2 + (((date1 != null) && (date2 != null)) ? ", compare: " + date1.compareTo(date2) : ""));
		return date1 == null ? date2 == null ? 0 : -1 : date2 == null ? 1 : date1.compareTo(date2);
	}

	/**
	 * Format the provided date string to a JSON date based on the (assumed valid) format provided in the format
	 * parameter.
	 *
	 * @param dateString represents the date string that is to be reformatted to a JSON date string.
	 *
	 * @param format represents the format of the dateString.
	 *
	 * @return value as a JSON date string if it can be parsed as a date using the provided date format.
	 *
	 * @throws org.ellaria.common.cli.CliClient.ClientException if the provided date string does not represent a valid date value.
	 */
	public String getStringAsJsonDate(final String dateString, final DateFormat format) throws CliClient.ClientException {
		// With a null format, parsing follows the dateFormat1 and dateFormat2 path; with a format,
		// it cascades from that format. Either way an unparsable value throws.
		return (format == null) ? convertDateStringWithException(dateString, getJsonDateFormat())
		                        : getJsonDateFormat().format(getDateFromValue(dateString, format, true, true, true));
	}

	/**
	 * Convert the provided date string to another date string. The value is parsed using the fromDateFormat (and the
	 * default formats as fallback) and formatted using the toDateFormat.
	 *
	 * @param value represents the date value to be converted using the provided data format.
	 *
	 * @param fromDateFormat the format of the value parameter.
	 *
	 * @param toDateFormat represents the created date string format to be used to return the date value.
	 *
	 * @return the converted date string, the provided value if it is blank, or an empty string if the value can not be
	 * parsed.
	 */
	public String convertDateString(final String value, final String fromDateFormat, final String toDateFormat) {
		// A blank value is returned as it is, and an unparsable one becomes an empty string
		// through getDateAsString.
		return StringUtils.isBlank(value) ? value
		                                  : getDateAsString(getDateFromValue(value, getDateFormat(fromDateFormat), true),
		                                                    toDateFormat);
	}

	/**
	 * Convert the provided date string to another date string.
	 * If the value represents a date based on the first date format: dateFormat1 or dateFormat(n), then use that date
	 * format, else if format2Available and the value represents a date based on the second date format: dateFormat2 or
	 * dateFormat(n+1), then use that date format, else return the parameter value unchanged (without throwing an exception).
	 *
	 * @param value represents the date value to be converted using the provided data format.
	 *
	 * @param toDateFormat represents the created date string format to be used to return the date value.
	 *
	 * @return value after it is converted from the source format to the destination format, else the provided value.
	 */
	public String convertDateString(final String value, final String toDateFormat) {
		return convertDateString(value, getDateFormat(toDateFormat));
	}
	
	/**
	 * Convert the provided date string to another date string.
	 * If the value represents a date based on the first date format: dateFormat1 or dateFormat(n), then use that date
	 * format, else if format2Available and the value represents a date based on the optionally provided second date
	 * format: dateFormat2 or dateFormat(n+1), then use that date format, else return the parameter value unchanged
	 * (without throwing an exception).
	 *
	 * @param value represents the date value to be converted using the provided data format.
	 *
	 * @param toDateFormat represents the created date string format to be used to return the date value.
	 *
	 * @return value after it is converted from the source format to the destination format, else the provided value.
	 */
	public String convertDateString(final String value, final DateFormat toDateFormat) {
		final Date date = convertDateStringToDate(value);
		return (date == null) ? value : toDateFormat.format(date);
	}

	/**
	 * Get the date object that represents the string date value. If the date can not be converted, return null (without
	 * throwing an exception to the caller).
	 *
	 * @param value represents the date value to be converted to a date object.
	 *
	 * @return a Date object that represents the string based on the dateFormat1, and if necessary dateFormat2, else
	 * return null. An error is not thrown in the absence of these date values.
	 */
	public Date convertDateStringToDate(final String value) {
		// When a second format exists, the first is tried without the cascade, so the second
		// format gets its chance before the fallback formats.
		Date date = getDateFromValue(value, dateFormat1, !format2Available);
		if ((date == null) && format2Available) date = getDateFromValue(value, dateFormat2, true);
		return date;
	}

	/**
	 * Get the date object that represents the string date value. If the date can not be converted, try additional
	 * possible data formats, and after that if it still can not be converted, throw an exception that let's the caller
	 * know what happened.
	 *
	 * @param value represents the date value to be converted to a date object.
	 *
	 * @return a Date object that represents the string based on the dateFormat1, and if necessary dateFormat2, else
	 * throw an exception indicating the date could not be parsed.
	 *
	 * @throws CliClient.ClientException if an error occurs based on either of these date values.
	 */
	public Date convertDateStringToDateWithException(final String value) throws CliClient.ClientException {
		Date date = convertDateStringToDate(value);
		if (date == null) {
			try {
				// Parsing again with dateFormat1 alone brings back its ParseException text for the
				// error message; a blank value is also handed to parse here.
				date = dateFormat1.parse(value);
			} catch (ParseException exception) {
					// This call always throws, so date stays unassigned only in a path that never
					// returns.
					convertParsingErrorToClientException(value, exception);
			}
		}
		return date;
	}

	/**
	 * Convert the provided date string to another date string.
	 * If the value represents a date based on: the first date format: dateFormat1 or dateFormat(n), then use that date
	 * format, else if format2Available and the value represents a date based on: the second date format: dateFormat2 or
	 * dateFormat(n+1), then use that date format, else use dateFormat1 to parse the date and throw an exception
	 * describing the problem if that fails.
	 *
	 * @param value represents the date value to be converted using the provided data format.
	 *
	 * @param toDateFormat represents the created date string format to be used to return the date value.
	 *
	 * @return value after it is converted from the source format to the destination format.
	 *
	 * @throws org.ellaria.common.cli.CliClient.ClientException if the value can not be parsed as a date.
	 */
	public String convertDateStringWithException(final String value, final String toDateFormat) throws CliClient.ClientException {
		return convertDateStringWithException(value, getDateFormat(toDateFormat));
	}

	/**
	 * Convert the provided date string to another date string using the provided DateFormat. The value is parsed as
	 * described for convertDateStringWithException(String, String).
	 *
	 * @param value represents the date value to be converted using the provided data format.
	 *
	 * @param toDateFormat represents the date format to be used to return the date value.
	 *
	 * @return value after it is converted from the source format to the destination format.
	 *
	 * @throws org.ellaria.common.cli.CliClient.ClientException if the value can not be parsed as a date.
	 */
	public String convertDateStringWithException(final String value, final DateFormat toDateFormat) throws CliClient.ClientException {
		Date date = getDateFromValue(value, dateFormat1, !format2Available);
		if ((date == null) && format2Available) date = getDateFromValue(value, dateFormat2, true);
		if (date == null) {
			try {
				date = dateFormat1.parse(value);
			} catch (ParseException exception) {
				convertParsingErrorToClientException(value, exception);
			}
		}
		// A null date cannot reach this line, because the path that leaves it null ends in the
		// throw above.
		return toDateFormat.format(date);
	}

	/**
	 * Helper method to generate a ClientException for a parse error based on a provided exception.
	 *
	 * @param value represents the date value in error and may be null.
	 * @param exception represents the exception that had occurred and is to be logged.
	 *
	 * @throws CliClient.ClientException that is constructed properly based on the provided parameters.
	 */
	public void convertParsingErrorToClientException(final String value, final Exception exception) throws CliClient.ClientException {
		// The method always throws; callers rely on that to avoid using a null date.
		throw new CliClient.ClientException("Error parsing date value." + ((value == null) ? "" : " Value is '" + value + "'.") + " Exception: " + exception.getMessage());
	}
	
	/**
	 * Static convenience method that creates and returns a reference to a SimpleDateFormat object using the provided
	 * string format.
	 * 
	 * @param dateFormat represents the SimpleDateFormat pattern to use. If empty or null then the default pattern used
	 * with the default constructor is used.
	 * 
	 * @return a reference to a SimpleDateFormat object that has been initialized to the provided date format pattern, or
	 * which has been initialized to using the default constructor.
	 */
	public static SimpleDateFormat getDateFormat(final String dateFormat) {
		return StringUtils.isBlank(dateFormat) ? new SimpleDateFormat() : new SimpleDateFormat(dateFormat);
	}
	
	/**
	 * Return the current state of the verbose flag.
	 * 
	 * @return true for verbose logging, else false indicating no verbose logging.
	 */
	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * Return the current state of the debug flag.
	 *
	 * @return whether or not debug output is enabled.
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * Set the debug flag. Debug logging only occurs if the verbose flag has been turned on also.
	 *
	 * @param debug indicates whether or not debug mode is to be enabled or disabled.
	 */
	public void setDebug(final boolean debug) {
		this.debug = debug;
	}

	/**
	 * Perform verbose logging to the configured PrintStream.
	 * 
	 * @param message represents the message to be logged.
	 */
	public void verboseLog(final String message) {
		// verbose is set only together with a non-null verboseOut in setVerboseOut, which keeps
		// the println safe.
		if (verbose) verboseOut.println(message);
	}

	/**
	 * Perform verbose logging to the configured PrintStream if debug mode is set.
	 *
	 * @param message represents the message to be logged.
	 */
	public void debugLog(final String message) {
		if (debug && verbose) verboseOut.println(message);
	}

	/**
	 * Set the PrintStream that will be used when logging messages.
	 * 
	 * @param verboseOut represents the PrintStream to use for logging. If null, logging is turned off.
	 */
	public void setVerboseOut(final PrintStream verboseOut) {
		this.verboseOut = verboseOut;
		// Verbose logging is tied to the stream, so passing null turns it off and nothing else
		// toggles it.
		verbose = verboseOut != null;
	}
}
