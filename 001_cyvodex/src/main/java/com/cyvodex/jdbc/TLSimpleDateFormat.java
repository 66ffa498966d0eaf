package com.cyvodex.jdbc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A SimpleDateFormat per thread for one pattern, so one instance can be shared by threads.
 */
public class TLSimpleDateFormat {
	private final String pattern;
	private volatile Calendar calendar;
	private final ThreadLocal<SimpleDateFormat> formats;

	public TLSimpleDateFormat(String pattern) {
		this.pattern = pattern;
		this.formats = ThreadLocal.withInitial(() -> new SimpleDateFormat(this.pattern));
	}

	/** The calendar (time zone) used by later format calls. */
	public void setCalendar(Calendar cal) {
		this.calendar = cal;
	}

	public String format(Date d) {
		SimpleDateFormat f = formats.get();
		Calendar cal = calendar;
		if (cal != null)
			f.setCalendar((Calendar) cal.clone());
		return f.format(d);
	}
}
