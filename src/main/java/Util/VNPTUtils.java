package Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class VNPTUtils {

	/**
	 * Reads a date written as the format says, in its Oracle-like spelling (DD/MM/YYYY HH:MI:SS),
	 * in the named time zone (e.g. GMT+7).
	 */
	public static Calendar convertStringToDate(String value, String format, String timeZone) throws Exception {
		// Only these four tokens are rewritten: HH already means the 0-23 hour and MM months in
		// Java.
		String pattern = format.replace("DD", "dd").replace("YYYY", "yyyy").replace("MI", "mm").replace("SS", "ss");
		TimeZone zone = timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		// Strict: a day 32 or a minute 61 throws instead of rolling over.
		dateFormat.setLenient(false);
		dateFormat.setTimeZone(zone);
		Calendar calendar = Calendar.getInstance(zone);
		calendar.setTime(dateFormat.parse(value));
		return calendar;
	}
}
