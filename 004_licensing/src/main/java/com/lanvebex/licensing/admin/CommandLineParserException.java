package com.lanvebex.licensing.admin;

/**
 * Says why a command line was rejected. option holds the option, or the command name for
 * UNKNOWNCOMMAND; value holds the offending value; choiceValues is set only for NOTBOOLEAN and
 * INVALIDCHOICE, and holds the options for EXCLUSIVEOPTIONS and MISSINGONEOFOPTIONS.
 */
public class CommandLineParserException extends Exception
{
	public static enum Reason
	{
		EOF,
		EMPTY,
		UNKNOWNCOMMAND,
		EMPTYOPTION,
		UNKNOWNOPTION,
		DUPLICATEOPTION,
		MISSINGOPTION,
		INVALIDNUMBEROFPARAMS,
		NOPARAM,
		EMPTYSTRING,
		NOTPOSITIVEINTEGER,
		NOTPORTNUMBER,
		NOTBOOLEAN,
		INVALIDDATE,
		INVALIDCHOICE,
		NOTEDITORID,
		NOTLICENSEID,
		DIRECTORYNOTFOUND,
		READONLYDIRECTORY,
		READONLYFILE,
		FILENOTFOUND,
		INVALIDFILE,
		INVALIDDIRECTORY,
		EXCLUSIVEOPTIONS,
		MISSINGONEOFOPTIONS,
	}
	public CommandLineParserException(CommandLineParserException.Reason reason)
	{
		this(reason, null, null);
	}
	public CommandLineParserException(CommandLineParserException.Reason reason,
			String option)
	{
		this(reason, option, null);
	}
	public CommandLineParserException(CommandLineParserException.Reason reason,
			String option,
			String value)
	{
		this(reason, option, value, null);
	}
	public CommandLineParserException(CommandLineParserException.Reason reason,
			String option,
			String value,
			Object[] choiceValues)
	{
		super();
		this.reason = reason;
		this.option = option;
		this.value = value;
		this.choiceValues = choiceValues;
	}
	public final CommandLineParserException.Reason getReason()
	{
		return reason;
	}
	public final String getOption()
	{
		return option;
	}
	/**
	 * Reads the same field as getOption and is meaningful for UNKNOWNCOMMAND.
	 */
	public final String getCommand()
	{
		return option;
	}
	public final String getValue()
	{
		return value;
	}
	public final Object[] getChoiceValues()
	{
		return choiceValues;
	}
	private CommandLineParserException.Reason	reason;
	private String								option;
	private String								value;
	private Object[]							choiceValues;
}
