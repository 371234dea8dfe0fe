package dev.quatano.libs.sqlite.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parsing contract; each parse and parseObject method has both a throwing form and a ParsePosition
 * form.
 */
public abstract interface DateParser
{

	public abstract Date parse( String source ) throws ParseException;

	public abstract Date parse( String source, ParsePosition pos );

	public abstract String getPattern();

	public abstract TimeZone getTimeZone();

	public abstract Locale getLocale();

	public abstract Object parseObject( String source ) throws ParseException;

	public abstract Object parseObject( String source, ParsePosition pos );
}
