package net.jalnero.junos.pulse.android.backup;

import java.util.ArrayList;
import java.util.EnumSet;

final class ByDayFormatter
{
	/**
	 * Writes each weekday with its optional ordinal, for example ";BYDAY=2TH,-1FR". An empty or
	 * null list gives "".
	 */
	public static String formatWeekdays(ArrayList<WeekdayOrdinal> wdArr) {

		if (wdArr == null || wdArr.isEmpty()) {
			return "";
		}

		String[] res = null;
		int allSize = wdArr.size();
		String str = "";
		if (0 < allSize) {
			res = new String[allSize];
			for (int i=0; i<wdArr.size();i++) {
				WeekdayOrdinal wd = wdArr.get(i);
				String tmpStr = formatWeekdayOffset(wd);
				res[i] = tmpStr;
			}

			str = ValueCodec.joinWith(",", res);
			str = ";BYDAY=" + str;
		}

		return str;
	}


	/**
	 * The output always follows a Sunday-first order, whatever the set holds, for example
	 * ";BYDAY=SU,WE".
	 */
	public static String formatWeekdays(EnumSet<Weekday> sd) {
		String[] res = weekdayCodes(sd);

		if (res == null) {
			return "";
		}

		String str = ValueCodec.joinWith(",", res);
		return ";BYDAY=" + str;
	}
	
    
	private static String formatWeekdayOffset(WeekdayOrdinal weekdayOrdinal) {

		// BYDAY fields can take numbers preceding the weekday
		// to indicate "nth" occurrence (e.g. "2TH" means 2nd Thursday)

		String weekStr, ordStr;

		// Day of Week
		weekStr = weekdayCode(weekdayOrdinal.weekday);

		// Ordinal part
		// - 0 means null (and we treat 0 as null, because it doesn't mean anything)
		// - negative means "back from end"
		// - positive means "nth"
		if (weekdayOrdinal.ordinal == null) {
			// An ordinal of 0 is written the same way as no ordinal.
			ordStr = "";
		} else if (weekdayOrdinal.ordinal.shortValue() == 0) {
			ordStr = "";
		} else {
			ordStr = weekdayOrdinal.ordinal.toString();
		}

		// Example:  "-2TH"
		return ordStr+weekStr;
	}

	/**
	 * Returns null for a weekday outside the seven cases, and concatenating that yields the text
	 * "null".
	 */
	private static String weekdayCode(Weekday wd) {
		String weekStr = null; // Day of Week

		switch (wd) {
			case Sunday:		weekStr = "SU"; break;
			case Monday:		weekStr = "MO"; break;
			case Tuesday:		weekStr = "TU"; break;
			case Wednesday:		weekStr = "WE"; break;
			case Thursday:		weekStr = "TH"; break;
			case Friday:		weekStr = "FR"; break;
			case Saturday:		weekStr = "SA"; break;
			default:
				break;
		}

		return weekStr;
	}
	
	
	
	
	/**
	 * The compact form uses the same weekday codes, joined by spaces with a leading space, for
	 * example " 2+ TH 1- FR".
	 */
	public static String formatWeekdaysSpaced(ArrayList<WeekdayOrdinal> wdArr) {

		if (wdArr == null || wdArr.isEmpty())
			return "";

		String[] res = null;
		int allSize = wdArr.size();
		String str = "";
		if (0 < allSize) {
			res = new String[allSize];
			for (int i=0; i<wdArr.size();i++) {
				WeekdayOrdinal wd = wdArr.get(i);
				String tmpStr = formatWeekdayOffsetSpaced(wd);
				res[i] = tmpStr;
			}

			str = ValueCodec.joinWith(" ", res);
			// Spaces after BYDAY:
			str = " " + str;
		}

		return str;
	}


	public static String formatWeekdaysSpaced(EnumSet<Weekday> sd) {
		String[] res = weekdayCodes(sd);

		if (res == null)
			return "";

		String str = ValueCodec.joinWith(" ", res);
		// Spaces after BYDAY:
		return " " + str;
	}
	
	private static String formatWeekdayOffsetSpaced( WeekdayOrdinal weekdayOrdinal)
	{
		// BYDAY fields can take numbers preceding the weekday
		// to indicate "nth" occurrence (e.g. "2+ TH" means 2nd Thursday)

		String weekStr, ordStr;

		// Day of Week
		weekStr = weekdayCode(weekdayOrdinal.weekday);

		// Ordinal part
		// - 0 means null (and we treat 0 as null, because it doesn't mean anything)
		// - negative means "back from end"
		// - positive means "nth"
		if(weekdayOrdinal.ordinal == null)
		{
			ordStr = "";
		}
		else if( weekdayOrdinal.ordinal.shortValue() == 0 )
		{
			ordStr = "";
		}
		else if( weekdayOrdinal.ordinal.shortValue() > 0 )
		{
			// Plus sign
			ordStr = weekdayOrdinal.ordinal.toString() + "+ ";
		}
		else
		{
			// Magnitude followed by a minus sign
			ordStr = Short.valueOf( (short)( weekdayOrdinal.ordinal.shortValue() * -1 ) ).toString() + "- ";
		}

		// Example:  "2- TH"
		return ordStr+weekStr;
	}


	/**
	 * Returns null for an empty set, so callers print nothing. The array is sized by the set size,
	 * which matches because each of the seven days is written at most once.
	 */
	private static String[] weekdayCodes(EnumSet<Weekday> sd ) {
		String[] res = null;

		if (sd == null || sd.isEmpty())
			return null;

		int allSize = sd.size();
		if (0 < allSize) {
			res = new String[allSize];
			// Write SU first
			int ix = 0;
			if (sd.contains(Weekday.Sunday)) {
				res[ix]="SU";
				ix++;
			}

			if (sd.contains(Weekday.Monday)) {
				res[ix]="MO";
				ix++;
			}

			if (sd.contains(Weekday.Tuesday)) {
				res[ix]="TU";
				ix++;
			}

			if (sd.contains(Weekday.Wednesday)) {
				res[ix]="WE";
				ix++;
			}

			if (sd.contains(Weekday.Thursday)) {
				res[ix]="TH";
				ix++;
			}

			if (sd.contains(Weekday.Friday)) {
				res[ix]="FR";
				ix++;
			}

			if (sd.contains(Weekday.Saturday)) {
				res[ix]="SA";
			}
		} else {
			res = new String[0];
		}

		return res;
	}
}
