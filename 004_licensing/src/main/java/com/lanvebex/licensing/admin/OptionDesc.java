package com.lanvebex.licensing.admin;

import java.util.Arrays;

/**
 * This is a description of options for admin commands.
 * All usable options are specified in a list and parsed by {@link CommandLineParser}.
 */

public class OptionDesc {
	/*-------------------------------------------------------------------*/
	/* Types definitions
	/*-------------------------------------------------------------------*/

	private static final String[] emptyAliases = new String[0];

	/**
	 * This enum specifies what kind of input is expected for the option value.
	 * It also determines the type of the Java object returned by the command line parser. 
	 */
	public enum ValueType {
		OptString
		,OptNotEmptyString
		,OptBoolean
		,OptPositiveNumber
		,OptPortNumber
		,OptDate0000
		,OptDate2359
		,OptChoice
		,OptEditorId
		,OptLicenseId
		,OptWriteDirectory
		,OptWriteFile
		,OptReadDirectory
		,OptReadFile
	}

	/*-------------------------------------------------------------------*/
	/* Constants definition
	/*-------------------------------------------------------------------*/

	public static final boolean OPTIONAL = false;

	/**
	 * Both markers sit at the top of the int range, so they never clash with a real count and
	 * differ from each other.
	 */
	public static final int UNDEFINED = Integer.MAX_VALUE;
	public static final int MULTIPLE = UNDEFINED - 1;
	/**
	 * option for commands which don't use "-an-option" like syntax
	 */
	public static final OptionDesc NOCOMMANDPARAMETER = new OptionDesc();

	/*-------------------------------------------------------------------*/
	/* Data
	/*-------------------------------------------------------------------*/

	/** The possible options : "-optA" or "--optB"  */
	private String[] optionAliases;
	/** does the option must be specified on command line ? */
	private boolean  mandatory;
	/** is there minimal/maximal number of values to specify for this option or multiple values */
	private int minValues;
	private int maxValues;
	/** What kind of value is expected : string, writable directory, ... */
	private ValueType[] valueTypes;
	/**
	 * For the case valueTypes[0] == OptChoice, this array gives the possible values.
	 * The values of the array are of type Strings,
	 * or Labels (which are visible strings) or binary values (numeric which is not a String).
	 */
	private Object[] choiceValues;

	/**
	 * constructor OptionDesc .
	 * dedicated to NOCOMMANDPARAMETER
	 */
	private OptionDesc() {
		// No aliases, mandatory, exactly zero values and no types.
		this(0);
	}

	/**
	 * constructor OptionDesc (non optional version).
	 * @param minArgs   exact number of arguments parsed
	 * @param types     type used in management of arguments
	 */
	public OptionDesc(int minArgs,ValueType... types) {
		// Passing one count makes min equal max, so exactly that many values are required.
		this(minArgs,minArgs,types);
	}
	/**
	 * constructor OptionDesc (non optional version).
	 * @param min       min number of arguments parsed
	 * @param max       max number of arguments parsed
	 * @param types     type used in management of arguments
	 */
	public OptionDesc(int min,int max,ValueType... types) {
		// Options without aliases share the one empty alias array and are always mandatory.
		this(emptyAliases,true,min,max,types);
	}


	/**
	 * constructor OptionDesc .
	 * @param aliases    possible alternatives
	 * @param mandatory  optional or mandatory
	 * @param minArgs   exact number of arguments parsed
	 * @param types     type used in management of arguments
	 */
	public OptionDesc(String[] aliases,boolean mandatory,int minArgs,ValueType... types) {
		this(aliases,mandatory,minArgs,minArgs,types);
	}

	/**
	 * constructor OptionDesc (non optional version).
	 * @param aliases   possible alternatives
	 * @param minArgs   exact number of arguments parsed
	 * @param types     type used in management of arguments
	 */
	public OptionDesc(String[] aliases,int minArgs,ValueType... types) {
		this(aliases,true,minArgs,minArgs,types);
	}

	/**
	 * constructor OptionDesc (non optional version).
	 * @param aliases   possible alternatives
	 * @param choice    choice possible
	 * @param types     associated types
	 */
	public OptionDesc(String[] aliases,Object[] choice,ValueType... types) {
		this(aliases,true,choice,types);
	}

	/**
	 * constructor OptionDesc .
	 * @param aliases    possible alternatives
	 * @param mandatory  optional or mandatory
	 * @param choice     choice possible
	 * @param types      associated types
	 */
	public OptionDesc(String[] aliases,boolean mandatory,Object[] choice,ValueType... types) {
		// A choice option always takes exactly one value.
		this(aliases,mandatory,1,1,types);
		this.choiceValues = choice;
	}

	/**
	 * constructor OptionDesc (non optional version).
	 * @param aliases    possible alternatives
	 * @param min       min number of arguments parsed
	 * @param max       max number of arguments parsed
	 * @param types     type used in management of arguments
	 */
	public OptionDesc(String[] aliases,int min,int max,ValueType... types) {
		this(aliases,true,min,max,types);
	}

	/**
	 * constructor OptionDesc .
	 * @param aliases    possible alternatives
	 * @param mandatory  optional or mandatory
	 * @param min       min number of arguments parsed
	 * @param max       max number of arguments parsed
	 * @param types     type used in management of arguments
	 */
	public OptionDesc(String[] aliases,boolean mandatory,int min,int max,ValueType... types) {
		// The arrays are stored as given, and the getters return these same arrays.
		this.optionAliases = aliases;
		this.mandatory = mandatory;
		this.minValues = min;
		this.maxValues = max;
		this.valueTypes = types;
	}
	public final String[] getOptionAliases() {
		return optionAliases;
	}

	public final boolean isMandatory() {
		return mandatory;
	}

	public final int getMaxValues() {
		return maxValues;
	}

	public final int getMinValues() {
		return minValues;
	}

	public final ValueType[] getValueTypes() {
		return valueTypes;
	}
	public final Object[] getChoiceValues() {
		return choiceValues;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("OptionDesc[");
		sb.append("optionAliases").append(' ').append(Arrays.toString(optionAliases));
		sb.append(", ").append("mandatory").append(' ').append(mandatory);
		// Choice options show their choices instead of min and max.
		if (choiceValues == null) {
			sb.append(", ").append("min").append(' ').append(minValues);
			sb.append(", ").append("max").append(' ').append(maxValues);
		} else {
			sb.append(", ").append("choice").append(' ').append(Arrays.toString(choiceValues));			
		}
		sb.append(", ").append("types").append(' ').append(Arrays.toString(valueTypes));
		sb.append(']');
		return sb.toString();
	}
}
