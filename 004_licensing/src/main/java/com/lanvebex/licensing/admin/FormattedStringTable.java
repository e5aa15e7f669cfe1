/*
 * Collects strings in a sparse, jagged grid of rows and columns and renders chosen rows as
 * aligned, space-padded text. The set overloads turn values into strings and grow the grid as
 * needed. Each set drops the cached column widths. appendTo recomputes those widths from every row
 * before writing the requested range, so ranges rendered in separate calls still line up.
 */
package com.lanvebex.licensing.admin;

import java.text.DateFormat;
import java.util.Date;

/**
 * Helper methods to easily format strings
 * 
 *
 */
public class FormattedStringTable {
	// The field separator.
	//
	private final static String fieldSeparator = "    ";

	// The line termination depending on the current system.
	//
	private final static String lineTermination = System.getProperty("line.separator");

	// The literal representation of boolean values.
	// FIXME This is not internationalized yet.
	//
	private final static String[] booleanValues = new String[]{"Yes", "No"};

	// The formatter used to display a time.
	//
	private final static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

	// The (line, column) table.
	//
	public String[][] values;

	// The computed field size.
	//
	private int[] fieldSize;
	
	public FormattedStringTable() {
	}

	/**
	 * true renders as Yes, false as No.
	 */
	public final FormattedStringTable set(int aLine, int aColumn, boolean aValue) {
		return set(aLine, aColumn, booleanValues[aValue ? 0 : 1]);
	}
	
	public final FormattedStringTable set(int aLine, int aColumn, int aValue) {
		return set(aLine, aColumn, Integer.toString(aValue));
	}

	public final FormattedStringTable set(int aLine, int aColumn, Date aValue) {
		return set(aLine, aColumn, dateFormat.format(aValue));
	}
	
	public final FormattedStringTable set(int aLine, int aColumn, Object aValue) {
		// Any change invalidates the cached widths, so the next appendTo recomputes them.
		fieldSize = null;
		
		// Growing to aLine + 1 rows keeps the existing rows. For example, setting row 4 in a 2-row
		// table gives 5 rows, with rows 2 and 3 left null.
		if (values == null || values.length < aLine + 1) {
			String[][] aResized = values;
			values = new String[aLine + 1][];
			
			if (aResized != null)
				System.arraycopy(aResized, 0, values, 0, aResized.length);
		}
		
		if (values[aLine] == null || values[aLine].length < aColumn + 1) {
			String[] aResized = values[aLine];
			values[aLine] = new String[aColumn + 1];
		
			if (aResized != null)
				System.arraycopy(aResized, 0, values[aLine], 0, aResized.length);
		}
		
		// A null value stays null and renders as blank padding.
		values[aLine][aColumn] = aValue == null ? null : String.valueOf(aValue);
		
		return this;
	}
	
	public final int getRowCount() {
		return values == null ? 0 : values.length;
	}
	
	public void appendTo(StringBuilder aBuilder, String aLinePrefix) {
		appendTo(aBuilder, aLinePrefix, 0, Integer.MAX_VALUE);
	}
	
	public void appendTo(StringBuilder aBuilder, String aLinePrefix, int aFirst, int aLast) {
		if (values == null)
			return;
		
		// Correct range to be sure it is inside the table.
		//
		aLast = Math.min(aLast, values.length);
	
		// aLast is exclusive and was clamped to the row count. A negative start or an empty range
		// writes nothing.
		if (aFirst < 0 || aLast <= aFirst) {
			return;
		}
		
		// The maximum number of fields.
		//
		int aMaxFieldCount = 0;

		// Compute field sizes for future formatting.
		//
		if (fieldSize == null) {
			for (int i = 0 ; i < values.length ; ++i) {
				if (values[i] == null)
					continue;
				aMaxFieldCount  = Math.max(aMaxFieldCount, values[i].length);
			}

			// Widths are taken over all rows, not only the requested range.
			fieldSize = new int[aMaxFieldCount];

			for (int i = 0 ; i < fieldSize.length ; ++i) {
				for (int aLine = 0 ; aLine < values.length ; ++aLine) {
					if (values[aLine] == null || values[aLine].length < i + 1 || values[aLine][i] == null)
						continue;
					fieldSize[i] = Math.max(fieldSize[i], values[aLine][i].length());
				}
			}
		}

		aMaxFieldCount = fieldSize.length;

		for (int aLine = aFirst ; aLine < aLast; ++aLine) {
			// A null row becomes an empty line, without the prefix.
			if (values[aLine] == null) {
				aBuilder.append(lineTermination);
				continue;
			}
			
			aBuilder.append(aLinePrefix);

			// A row with fewer cells stops early, adding no padding for the columns it lacks.
			for (int i = 0 ; i < aMaxFieldCount && values[aLine].length >= i + 1 ; ++i) {
				if (i != 0) {
					aBuilder.append(fieldSeparator);
				}

				if (values[aLine][i] == null) {
					for (int j = 0 ; j < fieldSize[i] ; ++j)
						aBuilder.append(' ');
				} else {
					String aString = values[aLine][i];
					aBuilder.append(aString);

					// Pads to the column width; for width 6, "abc" gets 3 spaces.
					for (int j = 0 ; j < fieldSize[i] - aString.length() ; ++j)
						aBuilder.append(' ');
				}
			}
			aBuilder.append(lineTermination);
		}
	}
}
