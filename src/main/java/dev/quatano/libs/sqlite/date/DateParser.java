/*
 * Declares a contract for reading a Date from text and for reporting the pattern, time zone and
 * locale used.
 */
package dev.quatano.libs.sqlite.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DateParser
{

	public Date parse( String source ) throws ParseException;

	/**
	 * Position-based variant: reading starts at pos, and no checked exception is declared.
	 */
	public Date parse( String source, ParsePosition pos );

	public String getPattern();

	public TimeZone getTimeZone();

	public Locale getLocale();

	public Object parseObject( String source ) throws ParseException;

	public Object parseObject( String source, ParsePosition pos );
}
