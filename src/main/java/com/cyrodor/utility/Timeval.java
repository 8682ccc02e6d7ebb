/*
 * Wraps a time as fractional seconds since the Unix epoch. Values are ordered numerically and
 * formatted as date or clock text in the default time zone.
 */
package com.cyrodor.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Timeval implements Comparable<Timeval> {
	double seconds;

	public Timeval(double seconds) {
		this.seconds = seconds;
	}

	@Override
	public String toString() {
		return String.valueOf(seconds);
	}

	@Override
	public int compareTo(Timeval tv) {
		// A null argument sorts before this value.
		if (tv == null)
			return 1;

		if (seconds < tv.getSeconds())
			return -1;

		if (seconds > tv.getSeconds())
			return 1;

		return 0;
	}

	public Date getDate() {
		return new Date(getMilliseconds());
	}

	public double getSeconds() {
		return seconds;
	}

	public long getMilliseconds() {
		// Truncates toward zero, so 1.2345 s gives 1234 ms.
		return (long)(seconds * 1000.0);
	}

	/**
	 * One Date shared by all instances and reused by both formatting methods.
	 */
	static Date dateInstance = new Date();

	public String toDateString() {
		// Zero seconds yields an empty string instead of a formatted epoch.
		if (seconds == 0)
			return "";

		dateInstance.setTime(getMilliseconds());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		return dateFormat.format(dateInstance);
	}

	public String toTimeString() {
		if (seconds == 0)
			return "";

		dateInstance.setTime(getMilliseconds());
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
		return dateFormat.format(dateInstance);
	}
}
