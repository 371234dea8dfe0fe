/*
 * Declares a contract for writing an instant, Date or Calendar as text, returned as a String or
 * appended to a caller's buffer.
 */
package dev.quatano.libs.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DatePrinter
{
	public String format( long millis );

	public String format( Date date );

	public String format( Calendar calendar );

	public StringBuffer format( long millis, StringBuffer buffer );

	public StringBuffer format( Date date, StringBuffer buffer );

	public StringBuffer format( Calendar calendar, StringBuffer buffer );

	public String getPattern();

	public TimeZone getTimeZone();

	public Locale getLocale();

	/**
	 * Object-typed variant with a FieldPosition, matching the java.text.Format signature.
	 */
	public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos );
}
