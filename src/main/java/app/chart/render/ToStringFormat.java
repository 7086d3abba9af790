/*
 * Formats any object by appending its toString() to the buffer; parsing always returns null.
 */
package app.chart.render;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

class ToStringFormat extends Format {

	public ToStringFormat() {}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// A null obj throws NullPointerException here.
		final String s = obj.toString();
		toAppendTo.append(s);
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		return null;
	}

}
