package dev.quatano.libs.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract interface DatePrinter
{
	/**
	 * Formats epoch milliseconds; the Date and Calendar overloads take the same time in other
	 * forms.
	 */
	public abstract String format( long millis );

	public abstract String format( Date date );

	public abstract String format( Calendar calendar );

	public abstract StringBuffer format( long millis, StringBuffer buffer );

	public abstract StringBuffer format( Date date, StringBuffer buffer );

	public abstract StringBuffer format( Calendar calendar, StringBuffer buffer );

	public abstract String getPattern();

	public abstract TimeZone getTimeZone();

	public abstract Locale getLocale();

	/**
	 * Same signature as java.text.Format.format(Object, StringBuffer, FieldPosition).
	 */
	public abstract StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos );
}
