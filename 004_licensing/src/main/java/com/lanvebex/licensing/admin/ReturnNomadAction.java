/*
 * Returns nomad licenses to a server. execute collects the server file, the all flag and the
 * license IDs from the parsed options. executeCommand checks that exactly one of all or a license
 * list was chosen, then sends a return-nomad message built from the server definitions and
 * licenses. The reply's rows are rendered through Result, which turns each row into a localized
 * line.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IReturnNomad;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;

/**
 * Returns nomad licenses to a server
 * 
 * 
 */
public class ReturnNomadAction extends NomadAction
{
	private final OptionDesc[] availableOptions = new OptionDesc[]{
			OptionDesc.NOCOMMANDPARAMETER,
			new OptionDesc(getOptionAliases("serverFile"), false, 1, OptionDesc.ValueType.OptReadFile),
			new OptionDesc(getOptionAliases("all"), false, 0),
			new OptionDesc(getOptionAliases("licenseId"), false, 1, Integer.MAX_VALUE, OptionDesc.ValueType.OptLicenseId)};

	/**
	 * Base constructor
	 * @param master main console object
	 */
	public ReturnNomadAction(AdminConsole master)
	{
		super(master, "ReturnNomadCommand");
	}

	/**
	 * Parses the option fragments for the command and passes on, in order:
	 * <ul>
	 * <li>the file name
	 * <li>whether return should be for all nomad licenses
	 * <li>an array of licenses
	 * </ul> 
	 * @param fragments 
	 */
	@Override
	public boolean execute(CommandLineParser.Fragment[] fragments)
	{
		String serverFile = null;
		boolean all = false;
		UID[] licenses = null;

		// Option indices follow availableOptions, where index 0 is the no-command-parameter entry.
		// Options that are not given leave serverFile null, all false and licenses null.
		for(CommandLineParser.Fragment frag : fragments)
		{
			switch(frag.getOptionIndex())

			{
			case 1:
				serverFile = frag.getStringValue();
				break;
			case 2:
				all = true;
				break;
			case 3:
				// Copies the fragment's values into a UID array so that the argument can be cast
				// to UID[] in executeCommand.
				licenses = new UID[frag.getValues().length];
				System.arraycopy(frag.getValues(), 0, licenses, 0 , licenses.length);
				break;
			}
		}
		return executeActionAndReturn(null, serverFile, all, licenses);
	}

	@Override
	protected Object executeCommand(Object[] args) throws IOException
	{
		String serverFile = (String)args[0];
		boolean all = (Boolean)args[1];
		UID[] licenses = (UID[])args[2];
		String[] servers = getServerDefinitions(serverFile);
		// the error is already set (not a nomad server, no or empty definitions file)
		if (servers == null)
			return null;

		// Exactly one selection is allowed: giving all together with a license list, or giving
		// neither, is rejected as an invalid parameter.
		if(all)
		{
			if(licenses!=null)
				return resultError(INVALIDPARAMETER, getNls("Error.InvalidParameterChoice.Text"));
		}
		else
		{
			if(licenses==null)
				return resultError(INVALIDPARAMETER, getNls("Error.MissingParameterChoice.Text"));
		}

		IReturnNomad getReturn = master.getMessageFactory().createReturnNomadMessage();
		getReturn.setServerDefinitions(servers);
		getReturn.setLicenses(licenses);

		Result result = new Result((IReturnNomad) this.master.getTransport().executeMessage(getReturn));
		this.setSuccessString(result.toString());
		return result;
	}

	@Override
	public void printHelp()
	{
	}

	@Override
	public OptionDesc[] getOptionDescriptions()
	{
		return this.availableOptions;
	}

	public class Result
	{
		private IReturnNomad response;

		public Result(IReturnNomad response)
		{
			this.response = response;
		}

		@Override
		public String toString()
		{
			StringBuilder out = new StringBuilder();
			String sep = "\t";

			// Each row holds a message key part followed by its parameters. A row {"K","a","b"} is
			// formatted with the key NomadCommand.Result.K.Text and the parameters a and b; empty
			// rows are skipped.
			for(String[] result : response.getResult())
			{
				if(result.length>0)
				{
					String base = "NomadCommand.Result." + result[0] + ".Text";
					Object[] parms = new Object[result.length-1];
					for(int i = 0; i < parms.length; i++)
						parms[i] = result[i+1];
					out.append(sep).append(AdminConsole.getNls(base, parms));
					// The first line gets only a tab prefix, and each later line is preceded by a
					// line separator and a tab.
					sep = AdminAction.lineSeparator + "\t";
				}
			}
			return out.toString();
		}
	}
}
