/*
 * Turns one console line into a chosen AdminAction plus typed, checked option values. split breaks
 * the text into words, honouring double quotes and a trailing > or >> output redirection.
 * parse(Map, String) looks up the first word as the action. parse(String[], OptionDesc[]) then
 * groups the remaining words into Fragments, one per option, converts each value by its declared
 * ValueType and checks counts and mandatory options. checkOptionSets applies the action's
 * exclusive and one-of rules to the stored fragments, and callers read the outcome through
 * getAction, getFragments, getOutputFileName and isAppend once parse returns without throwing.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.data.UID;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CommandLineParser
{
	/**
	 * Holds one option occurrence: the alias as typed (empty for the leading positional words),
	 * the index of its OptionDesc, and its values. The values start as the raw strings and are
	 * replaced in place by Integer, Boolean, Date or UID objects as they are converted. The typed
	 * getters only cast, so each must match the ValueType the option declares.
	 */
	public static class Fragment
	{
		public Fragment(String option,
				int optionIndex)
		{
			super();
			this.option = option;
			this.optionIndex = optionIndex;
		}
		/**
		 * values stays null until setValues is called; parse sets it for every fragment before
		 * handing the fragments out.
		 */
		public final Object[] getValues()
		{
			return values;
		}
		public final void setValues(Object[] values)
		{
			this.values = values;
		}
		public final int getOptionIndex()
		{
			return optionIndex;
		}
		public final String getOption()
		{
			return option;
		}
		/**
		 * Lets optional trailing values fall back: with values {8080}, getIntValue(1, 0) returns 0
		 * instead of indexing past the end.
		 */
		public final int getIntValue(int index,
				int defaultValue)
		{
			return (index < values.length
					? ((Integer)values[index]).intValue()
					: defaultValue);
		}
		public final int getIntValue(int index)
		{
			return ((Integer)values[index]).intValue();
		}
		public final int getIntValue()
		{
			return getIntValue(0);
		}
		public final String getStringValue(int index)
		{
			return (String)values[index];
		}
		public final String getStringValue()
		{
			return getStringValue(0);
		}
		public final UID getUID()
		{
			return (UID)values[0];
		}
		public final int getNumberOfParameters()
		{
			return values.length;
		}
		public final String[] getStringValues()
		{
			String ret[] = new String[values.length];

			for (int i = 0; i < ret.length; i++)
				ret[i] = (String)values[i];
			return ret;
		}
		public final boolean getBooleanValue()
		{
			return ((Boolean)values[0]).booleanValue();
		}
		public final boolean getBooleanValue(int index)
		{
			return ((Boolean)values[index]).booleanValue();
		}
		/**
		 * Gives the position of the matched entry in the option's choice list, as stored by the
		 * OptChoice conversion, not the text typed.
		 */
		public final int getChoiceIndex()
		{
			return ((Integer)values[0]).intValue();
		}
		public final Date getDate()
		{
			return (Date)values[0];
		}
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder("Fragment[");

			sb.append("option").append(' ').append(option);
			sb.append(", ").append("optionIndex").append(' ').append(optionIndex);
			sb.append(", ").append("values").append(' ').append(Arrays.toString(values));
			sb.append(']');
			return sb.toString();
		}
		private String option;
		private final int optionIndex;
		private Object[] values;
	}
	/**
	 * A null line yields EOF and a blank one EMPTY. A command missing from the map, or one that is
	 * not visible, is reported as UNKNOWNCOMMAND with the word typed.
	 */
	public void parse(Map<String, AdminAction> actions,
			String commandLine) throws CommandLineParserException
	{
		List<String> args = split(commandLine);

		if (args == null)
			throw new CommandLineParserException(CommandLineParserException.Reason.EOF);
		if (args.isEmpty())
			throw new CommandLineParserException(CommandLineParserException.Reason.EMPTY);

		String action = args.remove(0);
		this.action = actions.get(action);
		if (this.action == null || !this.action.isVisible())
			throw new CommandLineParserException(CommandLineParserException.Reason.UNKNOWNCOMMAND, action);
		parse(args.toArray(new String[args.size()]), this.action.getOptionDescriptions());
		// Must follow the parse above, because it reads this.action and the this.fragments array
		// that parse assigns only after all its checks pass.
		checkOptionSets(this.action.getOptionDescriptions());
	}
	/**
	 * Honours what the action declares: at most one of its mutually exclusive options, and at
	 * least one of its required-one-of options. The options are reported by their first alias.
	 */
	private void checkOptionSets(OptionDesc[] descriptions) throws CommandLineParserException
	{
		// Collects only the options actually given, so two or more from the exclusive set fail
		// with EXCLUSIVEOPTIONS listing each of them.
		List<String> given = optionNames(action.getMutuallyEclusiveOptions(), descriptions, true);

		if (given.size() > 1)
			throw new CommandLineParserException(CommandLineParserException.Reason.EXCLUSIVEOPTIONS, null, null, given.toArray());
		int[] required = action.getRequiredOneOfOptions();

		// When none of the required-one-of options appears, the error lists all of them (onlyGiven
		// false) so the user sees every choice.
		if (required != null && optionNames(required, descriptions, true).isEmpty())
			throw new CommandLineParserException(CommandLineParserException.Reason.MISSINGONEOFOPTIONS, null, null,
					optionNames(required, descriptions, false).toArray());
	}
	/**
	 * Maps description indices to "-" plus the first alias. With onlyGiven it keeps an index only
	 * if some fragment carries it; a null index array gives an empty list.
	 */
	private List<String> optionNames(int[] indices, OptionDesc[] descriptions, boolean onlyGiven)
	{
		List<String> names = new ArrayList<String>();

		if (indices != null)
			for (int i : indices)
			{
				boolean found = false;

				for (Fragment f : fragments)
					found |= f.getOptionIndex() == i;
				if (found || !onlyGiven)
					names.add("-" + descriptions[i].getOptionAliases()[0]);
			}
		return names;
	}
	/**
	 * Throws a bare RuntimeException, so a failed range check lands in the same catch as the
	 * NumberFormatException from Integer.parseInt.
	 */
	private static final void ensure(boolean condition)
	{
		if (!condition)
			throw new RuntimeException();
	}
	/**
	 * Words before the first dash option go to an implicit fragment with option "" and description
	 * index 0, so descriptions[0] always stands for the positional values. Index 0 is recorded as
	 * found twice up front, so an alias that resolves to description 0 is rejected as
	 * DUPLICATEOPTION.
	 */
	public void parse(String[] args,
			OptionDesc[] optionDescriptions) throws CommandLineParserException
	{
		final List<Fragment> fragments = new ArrayList<Fragment>();
		final List<String> values = new ArrayList<String>();
		final List<Integer> optionsFound = new ArrayList<Integer>();
		Fragment fragment = addFragment("", 0, optionsFound, fragments);

		optionsFound.add(0);
		for (String arg : args)
		{
			// split has already removed the quotes, so a quoted word such as "-5" is still taken
			// as an option name, and a quoted run of spaces trims to an empty value.
			arg = arg.trim();
			if (arg.startsWith("-"))
			{
				// A dash word closes the current fragment by handing it the values collected so
				// far.
				fragment.setValues(values.toArray(new Object[values.size()]));
				values.clear();
				String option = arg.substring(1);
				if (option.isEmpty())
					throw new CommandLineParserException(CommandLineParserException.Reason.EMPTYOPTION, arg);
				// Aliases are matched exactly and case-sensitively.
				int optionIndex = getOptionDesc(option, optionDescriptions);
				if (optionIndex == -1)
					throw new CommandLineParserException(CommandLineParserException.Reason.UNKNOWNOPTION, option);
				if (optionsFound.contains(optionIndex))
					throw new CommandLineParserException(CommandLineParserException.Reason.DUPLICATEOPTION,
							option);
				fragment = addFragment(option,
						optionIndex,
						optionsFound,
						fragments);
			}
			else
				values.add(arg);
		}
		// Flushes the words after the last option into its fragment.
		fragment.setValues(values.toArray(new Object[values.size()]));
		for (Fragment f : fragments)
		{
			OptionDesc desc = optionDescriptions[f.getOptionIndex()];
			Object[] optionValues = f.getValues();

			// An editor id may be typed as several words. They are joined with single spaces plus
			// one trailing space, and if getWellKnownEditorId recognises the text, the words
			// collapse into that one name before the count check.
			if (desc.getValueTypes().length == 1
					&& desc.getValueTypes()[0] == OptionDesc.ValueType.OptEditorId)
			{
				StringBuilder id = new StringBuilder();

				for (Object v : optionValues)
					id.append(String.valueOf(v)).append(' ');
				String name = AdminAction.getWellKnownEditorId(id.toString());
				if (name != null)
				{
					optionValues = new Object[1];
					optionValues[0] = name;
					f.setValues(optionValues);
				}
			}
			else if (desc.getValueTypes().length == 1
					&& (desc.getValueTypes()[0] == OptionDesc.ValueType.OptDate0000 || desc.getValueTypes()[0] == OptionDesc.ValueType.OptDate2359))
			{
				// A date and an optional time arrive as separate words. Joining and trimming makes
				// them one value "<date> <time>", which getDate reads with the date-time pattern
				// because it contains a colon.
				StringBuilder name = new StringBuilder();

				for (Object v : optionValues)
					name.append(String.valueOf(v)).append(' ');
				name.replace(0, name.length(), name.toString().trim());
				optionValues = new Object[1];
				optionValues[0] = name.toString();
				f.setValues(optionValues);
			}

			// Options whose minimum and maximum are both zero are flags, so any value gives
			// NOPARAM rather than a count error.
			if (desc.getMinValues() == 0 && desc.getMaxValues() == 0
					&& optionValues.length > 0)
				throw new CommandLineParserException(CommandLineParserException.Reason.NOPARAM,
						f.getOption());
			if (optionValues.length >= desc.getMinValues()
					&& optionValues.length <= desc.getMaxValues())
			{
				// A maximum of Integer.MAX_VALUE - 1 marks a repeating group, so the count must be
				// a multiple of the minimum: a minimum of 2 with 5 values leaves 5 % 2 = 1 and
				// fails.
				if (desc.getMaxValues() == Integer.MAX_VALUE - 1
						&& optionValues.length % desc.getMinValues() != 0)
					throw new CommandLineParserException(CommandLineParserException.Reason.INVALIDNUMBEROFPARAMS,
							f.getOption());
				OptionDesc.ValueType[] valuesType = desc.getValueTypes();

				for (int i = 0; i < optionValues.length; i++)
				{
					final String value = (String)optionValues[i];
					final String option = f.getOption();
					// With no declared types the values must be non-empty strings. Past the end of
					// the list the last type repeats, so types {OptNotEmptyString, OptPortNumber}
					// with four values checks the third and fourth as ports too.
					final OptionDesc.ValueType valueType = (valuesType.length == 0
							? OptionDesc.ValueType.OptNotEmptyString
							: (i < valuesType.length
									? valuesType[i]
									: valuesType[valuesType.length - 1]));

					switch (valueType)
					{
						case OptNotEmptyString:
						{
							if (value.isEmpty())
								throw new CommandLineParserException(CommandLineParserException.Reason.EMPTYSTRING,
										option);
							break;
						}
						case OptPositiveNumber:
							{
								int number;

								try
								{
									number = Integer.parseInt(value);
									// Zero is accepted here. A negative number and a non-number
									// both become NOTPOSITIVEINTEGER.
									ensure(number >= 0);
									optionValues[i] = Integer.valueOf(number);
								}
								catch (RuntimeException ex)
								{
									throw new CommandLineParserException(CommandLineParserException.Reason.NOTPOSITIVEINTEGER,
											option,
											value);
								}
								break;
							}
						case OptPortNumber:
							{
								int port;

								try
								{
									port = Integer.parseInt(value);
									// Accepts 0 to 65535 inclusive; anything else, or a
									// non-number, is NOTPORTNUMBER.
									ensure(port >= 0 && port <= 65535);
									optionValues[i] = Integer.valueOf(port);
								}
								catch (RuntimeException ex)
								{
									throw new CommandLineParserException(CommandLineParserException.Reason.NOTPORTNUMBER,
											option,
											value);
								}
								break;
							}
						case OptBoolean:
							{
								// Matches the yes and no texts without regard to case; index 0,
								// the yes text, gives true.
								int index = getChoiceIndex(value, booleanStrings);

								if (index == -1)
									throw new CommandLineParserException(CommandLineParserException.Reason.NOTBOOLEAN,
											option,
											value,
											booleanStrings);
								optionValues[i] = Boolean.valueOf(index == 0);
								break;
							}
						case OptChoice:
							{
								int index = getChoiceIndex(value, desc.getChoiceValues());

								if (index == -1)
									throw new CommandLineParserException(CommandLineParserException.Reason.INVALIDCHOICE,
											option,
											value,
											desc.getChoiceValues());
								optionValues[i] = Integer.valueOf(index);
								break;
							}
						case OptDate0000:
							try
							{
								// Date-only input gets 00:00:00.000, the start of that day; input
								// with a time keeps the time typed.
								optionValues[i] = getDate(value, 0, 0, 0, 0);
							}
							catch (ParseException e)
							{
								throw new CommandLineParserException(CommandLineParserException.Reason.INVALIDDATE,
										option,
										value);
							}
							break;
						case OptDate2359:
							try
							{
								// Date-only input gets 23:59:59.999, the last millisecond of that
								// day, so the date can serve as an inclusive end.
								optionValues[i] = getDate(value, 23, 59, 59, 999);
							}
							catch (ParseException e)
							{
								throw new CommandLineParserException(CommandLineParserException.Reason.INVALIDDATE,
										option,
										value);
							}
							break;
						case OptEditorId:
						{
							// A well-known name is mapped first. The resulting text must be
							// exactly 36 characters before UID.fromString is tried, and the error
							// reports that mapped text.
							String name = AdminAction.getWellKnownEditorId(value);
							String id = (name != null
									? name
									: value);

							try
							{
								ensure(id.length() == 36);
								optionValues[i] = UID.fromString(id);
							}
							catch (RuntimeException ex)
							{
								throw new CommandLineParserException(CommandLineParserException.Reason.NOTEDITORID,
										option,
										id);
							}
							break;
						}
						case OptLicenseId:
							try
							{
								// The text must be exactly 29 characters before UID.fromString is
								// tried; any failure becomes NOTLICENSEID.
								ensure(value.length() == 29);
								optionValues[i] = UID.fromString(value);
							}
							catch (RuntimeException ex)
							{
								throw new CommandLineParserException(CommandLineParserException.Reason.NOTLICENSEID,
										option,
										value);
							}
							break;
						case OptWriteDirectory:
						case OptReadDirectory:
						{
							// Both directory kinds must exist and be directories, and only the
							// write kind is tested for writability. The value stays a String.
							boolean write = (valueType == OptionDesc.ValueType.OptWriteDirectory);
							File path = new File(value);

							if (!path.exists())
								throw new CommandLineParserException(CommandLineParserException.Reason.DIRECTORYNOTFOUND,
										option,
										value);
							if (!path.isDirectory())
								throw new CommandLineParserException(CommandLineParserException.Reason.INVALIDDIRECTORY,
										option,
										value);
							if (write && !path.canWrite())
								throw new CommandLineParserException(CommandLineParserException.Reason.READONLYDIRECTORY,
										option,
										value);
							break;
						}
						case OptWriteFile:
						{
							File path = new File(value);
							CommandLineParserException.Reason error = null;
							String badPath = value;

							try
							{
								// Relative paths are resolved through getCanonicalFile, whose
								// IOException is reported as INVALIDFILE.
								if (!path.isAbsolute())
									path = path.getCanonicalFile();
								if (path.exists())
								{
									if (!path.isFile())
										error = CommandLineParserException.Reason.INVALIDFILE;
									else if (!path.canWrite())
										error = CommandLineParserException.Reason.READONLYFILE;
								}
								else
								{
									// A path with no parent is rejected. When the parent directory
									// is missing or read-only, the error names that directory
									// rather than the file.
									File directory = path.getParentFile();

									if (directory == null)
										error = CommandLineParserException.Reason.INVALIDFILE;
									else
									{
										badPath = directory.getAbsolutePath();
										if (!directory.isDirectory())
											error = CommandLineParserException.Reason.DIRECTORYNOTFOUND;
										else if (!directory.canWrite())
											error = CommandLineParserException.Reason.READONLYDIRECTORY;
										else
										{
											badPath = value;
											// Creates and then deletes the file to prove it can be
											// written; a failure surfaces as IOException and so
											// INVALIDFILE.
											path.createNewFile();
											path.delete();
										}
									}
								}
							}
							catch (IOException ex)
							{
								error = CommandLineParserException.Reason.INVALIDFILE;
							}
							if (error != null)
								throw new CommandLineParserException(error,
										option,
										badPath);
							break;
						}
						case OptReadFile:
						{
							File path = new File(value);

							// A missing path, a directory or an unreadable file all give
							// FILENOTFOUND.
							if (!path.isFile() || !path.canRead())
								throw new CommandLineParserException(CommandLineParserException.Reason.FILENOTFOUND,
										option,
										value);
							break;
						}
						default:
							break;
					}
				}
			}
			else
				throw new CommandLineParserException(CommandLineParserException.Reason.INVALIDNUMBEROFPARAMS,
						f.getOption());
		}
		// Runs after every value is converted, so conversion errors are reported before a missing
		// option. Description 0 always counts as found.
		for (int i = 0; i < optionDescriptions.length; i++)
		{
			OptionDesc desc = optionDescriptions[i];

			if (desc.isMandatory() && !optionsFound.contains(i))
				throw new CommandLineParserException(CommandLineParserException.Reason.MISSINGOPTION,
						desc.getOptionAliases()[0]);
		}
		// Assigned only after every check passes, so a failed call leaves the earlier fragments in
		// place.
		this.fragments = fragments.toArray(new Fragment[fragments.size()]);
		if (tracing)
			System.out.println(Arrays.toString(optionDescriptions) + AdminAction.lineSeparator
					+ Arrays.toString(this.fragments));
	}
	private static final Date getDate(String date,
			int h,
			int m,
			int s,
			int ms) throws ParseException
	{
		// Chooses the pattern by whether a colon appears. The identity test below works because
		// format holds one of the two constant references.
		String format = (date.indexOf(':') == -1
				? DateFormatDate
				: DateFormatDateTime);
		SimpleDateFormat parser = new SimpleDateFormat(format);

		Date dt = parser.parse(date);
		Calendar c = Calendar.getInstance();

		c.setTime(dt);
		if (format == DateFormatDate)
		{
			c.set(Calendar.HOUR_OF_DAY, h);
			c.set(Calendar.MINUTE, m);
			c.set(Calendar.SECOND, s);
			c.set(Calendar.MILLISECOND, ms);
		}
		return new Date(c.getTimeInMillis());
	}
	/**
	 * Compares against String.valueOf of each entry without regard to case. The first match wins,
	 * and no match gives -1.
	 */
	private static final int getChoiceIndex(String arg,
			Object[] choiceValues)
	{
		for (int i = 0; i < choiceValues.length; i++)
			if (arg.equalsIgnoreCase(String.valueOf(choiceValues[i])))
				return i;
		return -1;
	}
	/**
	 * The first description whose aliases include option exactly wins; null descriptions give -1.
	 */
	private static final int getOptionDesc(String option,
			OptionDesc[] descriptions)
	{
		if (descriptions != null)
		{
			for (int i = 0; i < descriptions.length; i++)
			{
				String[] aliases = descriptions[i].getOptionAliases();

				for (String s : aliases)
					if (s.equals(option))
						return i;
			}
		}
		return -1;
	}
	private static final Fragment addFragment(String option,
			int optionIndex,
			List<Integer> optionsFound,
			List<Fragment> fragments)
	{
		Fragment f = new Fragment(option, optionIndex);

		optionsFound.add(optionIndex);
		fragments.add(f);
		return f;
	}
	/**
	 * Returns null only for a null line and an empty list for a blank one. For example, connect
	 * "my host" 4000 > out.txt gives [connect, my host, 4000] and sets outputFileName to out.txt.
	 */
	private final List<String> split(String commandLine)
	{
		if (commandLine == null)
			return null;

		commandLine = commandLine.trim();
		List<String> ret = new ArrayList<String>();

		if (commandLine.isEmpty())
			return ret;

		char prevChar = 0;
		boolean insideQuotes = false;
		StringBuilder currentArg = new StringBuilder();
		int len = commandLine.length();

		for (int i = 0; i < len; i++)
		{
			char c = commandLine.charAt(i);

			if (insideQuotes)
			{
				if (c == '"')
				{
					// A backslash before a quote has already been appended, so it is overwritten
					// by the quote, and \" yields a literal quote.
					if (prevChar == '\\')
						currentArg.setCharAt(currentArg.length() - 1, c);
					else
					{
						// A closing quote ends the word at once, even when it is empty or followed
						// directly by other characters: "ab"cd gives ab and cd, and "" gives an
						// empty word.
						insideQuotes = false;
						ret.add(currentArg.toString());
						currentArg.setLength(0);
					}
				}
				else
					currentArg.append(c);
			}
			else if (c == '"')
			{
				if (prevChar == '\\')
					currentArg.setCharAt(currentArg.length() - 1, c);
				else
					insideQuotes = true;
			}
			else if (c <= ' ')
			{
				// Reached for any character up to space, control characters included. Runs of
				// separators produce no empty words.
				if (currentArg.length() > 0)
				{
					ret.add(currentArg.toString());
					currentArg.setLength(0);
				}
			}
			else if (c == '>')
			{
				// output redirection: "> file" or ">> file" to append
				String fileName = commandLine.substring(i);

				// After > or >>, the rest of the line, trimmed, is the file name, with any quotes
				// and spaces kept literally. >> sets append even if no name follows, and a lone >
				// at the end sets nothing.
				if (fileName.length() > 1)
				{
					fileName = fileName.substring(1);
					if (fileName.charAt(0) == '>')
					{
						append = true;
						fileName = fileName.substring(1);
					}
					fileName = fileName.trim();
					if (!fileName.isEmpty())
						outputFileName = fileName;
				}
				// Nothing after the redirection is split into words.
				break;
			}
			else
				currentArg.append(c);
			prevChar = c;
		}
		// Flushes the last word, which also keeps the text of an unterminated quote.
		if (currentArg.length() > 0)
			ret.add(currentArg.toString());
		return ret;
	}
	public AdminAction getAction()
	{
		return action;
	}
	public final Fragment[] getFragments()
	{
		return fragments;
	}
	public final String getOutputFileName()
	{
		return outputFileName;
	}
	public final boolean isAppend()
	{
		return append;
	}
	/**
	 * Order matters: OptBoolean maps index 0 to true.
	 */
	private static final String[]	booleanStrings			= { AdminAction.yesText, AdminAction.noText };
	private static final String		DateFormatDate			= "yyyy'/'MM'/'dd";
	private static final String		DateFormatDateTime		= "yyyy'/'MM'/'dd' 'HH':'mm':'ss";
	/**
	 * Read once when the class loads; when set, each successful parse prints the descriptions and
	 * fragments.
	 */
	public static final boolean		tracing					= "true".equalsIgnoreCase(System.getenv("DSLM_AdminParseTracing"));
	private Fragment[]				fragments;
	/**
	 * Set only by split, from a > or >> redirection.
	 */
	private String					outputFileName;
	private boolean					append;
	private AdminAction				action;
}
