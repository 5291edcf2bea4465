/*
 * Builds the bounds of reporting windows as strings in the form yyyy-MM-dd HH:mm:ss, using the
 * default calendar, time zone and locale at call time. Each method takes a fresh
 * Calendar.getInstance() and moves it by whole weeks, months or days. It then pins the clock to
 * 00:00:00 for a start or 23:59:59 for an end. Milliseconds are left as they were, but the pattern
 * drops them. The two 24-hour methods instead work back from a timestamp string passed in, and no
 * state is shared between calls.
 */
package milerix.discovery.reconciliation;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReconcileCalendarUtils {
	
	/**
	 * The result is yesterday at 00:00:00, and with the end method below the window is exactly one
	 * calendar day.
	 */
	public static String getDailyIntervalStartTimestamp() {
		Calendar aCalendar = Calendar.getInstance();
		// subtract one day to decrement from current. 
		aCalendar.add(Calendar.DAY_OF_MONTH, -1);
		// set the hour, minute and second to 00:00:00 for start timestamp
		aCalendar.set(Calendar.HOUR_OF_DAY, 0);
		aCalendar.set(Calendar.MINUTE, 0);
		aCalendar.set(Calendar.SECOND, 0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date  dayStartTimestamp =aCalendar.getTime();
		
		return sdf.format(dayStartTimestamp);
	}

	public static String getDailyIntervalEndTimestamp() {
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.add(Calendar.DAY_OF_MONTH, -1);
		aCalendar.set(Calendar.HOUR_OF_DAY, 23);
		aCalendar.set(Calendar.MINUTE, 59);
		aCalendar.set(Calendar.SECOND, 59);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date  dayEndTimestamp =aCalendar.getTime();
		return sdf.format(dayEndTimestamp);
	}

	public static String getWeeklyIntervalStartTimestamp() {
		Calendar aCalendar = Calendar.getInstance();
		// The date moves back seven days and keeps its weekday, and the zero-day add leaves it
		// there, so a Wednesday run starts on the previous Wednesday at midnight.
		aCalendar.add(Calendar.WEEK_OF_YEAR, -1);
		aCalendar.add(Calendar.DAY_OF_WEEK,0);
		
		aCalendar.set(Calendar.HOUR_OF_DAY, 0);
		aCalendar.set(Calendar.MINUTE, 0);
		aCalendar.set(Calendar.SECOND, 0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date  dayStartTimestamp =aCalendar.getTime();
		return sdf.format(dayStartTimestamp);
		
	}

	public static String getWeeklyIntervalEndTimestamp() {
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.add(Calendar.WEEK_OF_YEAR, -1);
		// Going back one week and then forward six days lands on yesterday, so with the start
		// method the window is the seven days ending yesterday at 23:59:59.
		aCalendar.add(Calendar.DAY_OF_WEEK,6);
		aCalendar.set(Calendar.HOUR_OF_DAY, 23);
		aCalendar.set(Calendar.MINUTE, 59);
		aCalendar.set(Calendar.SECOND, 59);
		aCalendar.set(Calendar.ERA, 1);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date  dayEndTimestamp =aCalendar.getTime();
		return sdf.format(dayEndTimestamp);
	}
	
	public static String getMonthlyIntervalStartTimestamp() {
		Calendar aCalendar = Calendar.getInstance();
		// Adding a month keeps the day of month, clamped to the last day of a shorter month, so a
		// run on the 31st after a 30-day month starts on the 30th.
		aCalendar.add(Calendar.MONTH,-1);
		aCalendar.add(Calendar.DAY_OF_MONTH,0);
		aCalendar.set(Calendar.HOUR_OF_DAY, 0);
		aCalendar.set(Calendar.MINUTE, 0);
		aCalendar.set(Calendar.SECOND, 0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date  dayStartTimestamp =aCalendar.getTime();
		return sdf.format(dayStartTimestamp);
	}
	
	public static String getMonthlyIntervalEndTimestamp() {
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.add(Calendar.MONTH,-1);
		// The end is 30 days after that start, so it depends on the month's length: a run on the
		// 15th after a 31-day month ends on the 14th, and after a 30-day month on the 15th.
		aCalendar.add(Calendar.DAY_OF_MONTH,30);
		aCalendar.set(Calendar.HOUR_OF_DAY, 23);
		aCalendar.set(Calendar.MINUTE, 59);
		aCalendar.set(Calendar.SECOND, 59);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date  dayEndTimestamp =aCalendar.getTime();
		return sdf.format(dayEndTimestamp);
	}
	
	public static String getStartTimestampOfLastMonth() {
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.add(Calendar.MONTH,-1);
		// Setting day 1 after stepping back a month gives the first day of the previous month,
		// whatever today's date is.
		aCalendar.set(Calendar.DAY_OF_MONTH,1);
		aCalendar.set(Calendar.HOUR_OF_DAY, 00);
		aCalendar.set(Calendar.MINUTE, 00);
		aCalendar.set(Calendar.SECOND, 00);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date  dayStartTimestamp =aCalendar.getTime();
		return sdf.format(dayStartTimestamp);
	}
	
	public static String getEndTimestampOfLastMonth() {
		Calendar aCalendar = Calendar.getInstance();
		// Setting day 1 before stepping back one day yields the last day of the previous month,
		// whether it has 28, 29, 30 or 31 days.
		aCalendar.set(Calendar.DAY_OF_MONTH,1);
		aCalendar.add(Calendar.DAY_OF_MONTH,-1);
		aCalendar.set(Calendar.HOUR_OF_DAY, 23);
		aCalendar.set(Calendar.MINUTE, 59);
		aCalendar.set(Calendar.SECOND, 59);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date  dayEndTimestamp =aCalendar.getTime();
		return sdf.format(dayEndTimestamp);
	}
	
	public static String getStartTimestampOfLastWeek() {
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.add(Calendar.WEEK_OF_YEAR, -1);
		// DAY_OF_WEEK 1 is Calendar.SUNDAY, and which Sunday it resolves to depends on the default
		// locale's first day of the week, so the window runs Sunday to Saturday only where weeks
		// start on Sunday.
		aCalendar.set(Calendar.DAY_OF_WEEK, 1);
		aCalendar.set(Calendar.HOUR_OF_DAY, 00);
		aCalendar.set(Calendar.MINUTE, 00);
		aCalendar.set(Calendar.SECOND, 00);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date  dayStartTimestamp =aCalendar.getTime();
		return sdf.format(dayStartTimestamp);
		
	}
	public static String getEndTimestampOfLastWeek() {
			Calendar aCalendar = Calendar.getInstance();
			aCalendar.add(Calendar.WEEK_OF_YEAR, -1);
			// DAY_OF_WEEK 7 is Calendar.SATURDAY, resolved within the same shifted week as the
			// start method's Sunday.
			aCalendar.set(Calendar.DAY_OF_WEEK, 7);
			aCalendar.set(Calendar.HOUR_OF_DAY, 23);
			aCalendar.set(Calendar.MINUTE, 59);
			aCalendar.set(Calendar.SECOND, 59);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date  dayEndTimestamp =aCalendar.getTime();
			return sdf.format(dayEndTimestamp);
			
		}

	public static String getStartTimestampOfThisWeek() {
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.set(Calendar.DAY_OF_WEEK, 1);
		aCalendar.set(Calendar.HOUR_OF_DAY, 00);
		aCalendar.set(Calendar.MINUTE, 00);
		aCalendar.set(Calendar.SECOND, 00);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date  dayStartTimestamp =aCalendar.getTime();
		return sdf.format(dayStartTimestamp);
	}
	
	public static String getEndTimestampOfThisWeek() {
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.set(Calendar.DAY_OF_WEEK, 1);
		// This is six days after the Sunday chosen above, which is that week's Saturday when the
		// locale's week starts on Sunday.
		aCalendar.add(Calendar.DAY_OF_MONTH, 6);
		aCalendar.set(Calendar.HOUR_OF_DAY, 23);
		aCalendar.set(Calendar.MINUTE, 59);
		aCalendar.set(Calendar.SECOND, 59);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date  dayEndTimestamp =aCalendar.getTime();
		return sdf.format(dayEndTimestamp);
	}
	
	public static String getStartTimestampOfThisMonth() {
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.set(Calendar.DAY_OF_MONTH, 1);
		aCalendar.set(Calendar.HOUR_OF_DAY, 00);
		aCalendar.set(Calendar.MINUTE, 00);
		aCalendar.set(Calendar.SECOND, 00);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date  dayStartTimestamp =aCalendar.getTime();
		return sdf.format(dayStartTimestamp);
	}

    public static String get24HourOldStartTimestamp(String endTimestamp) {
        // A date-only value has no colon, so midnight is appended to give Timestamp.valueOf a form
        // it accepts; a null passes through and Timestamp.valueOf rejects it with
        // IllegalArgumentException.
        if(endTimestamp != null && !endTimestamp.contains(":")) {
            endTimestamp = endTimestamp.trim() + " 00:00:00";
        }

        Timestamp ts = Timestamp.valueOf(endTimestamp);
        // The step back is a fixed 86,400,000 ms, and the clock is then pinned, so an input at
        // 20:20:20 gives the previous day at 00:00:00.
        Date previousDayTimestamp = new Date(ts.getTime() - 86400000l);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTime(previousDayTimestamp);
        aCalendar.set(Calendar.HOUR_OF_DAY, 0);
        aCalendar.set(Calendar.MINUTE, 0);
        aCalendar.set(Calendar.SECOND, 0);
        Date  dayStartTimestamp =aCalendar.getTime();
        return sdf.format(dayStartTimestamp);
    }

    public static String get24HourOldEndTimestamp(String endTimestamp) {
        if(endTimestamp != null && !endTimestamp.contains(":")) {
            endTimestamp = endTimestamp.trim() + " 00:00:00";
        }
        Timestamp ts = Timestamp.valueOf(endTimestamp);
        Date previousDayTimestamp = new Date(ts.getTime() - 86400000l);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTime(previousDayTimestamp);
        // The step back is the same as in the start method but pinned to 23:59:59, so the sample
        // in main prints the day before its input at 23:59:59.
        aCalendar.set(Calendar.HOUR_OF_DAY, 23);
        aCalendar.set(Calendar.MINUTE, 59);
        aCalendar.set(Calendar.SECOND, 59);
        Date  dayEndTimestamp =aCalendar.getTime();
        return sdf.format(dayEndTimestamp);
    }
    
    
    public static void main(String[] args) {
		System.out.println(get24HourOldEndTimestamp("2017-10-01 20:20:20"));
	}
}
