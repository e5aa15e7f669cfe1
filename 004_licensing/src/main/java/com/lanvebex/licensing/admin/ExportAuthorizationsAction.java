/*
 * Refreshes the authorization token list and writes it as XML to the file named by the output
 * option. The command-line entry and execute both hand that file name to executeAction, which ends
 * in executeCommand. On success executeCommand returns the string OK. If writing fails it sets a
 * WRITEERROR and returns null.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.schema.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ExportAuthorizationsAction extends AdminAction {

	// The list of available options.
	//
	private final OptionDesc[] availableOptions =
	{
		// No command parameter.
		//
		OptionDesc.NOCOMMANDPARAMETER,

		// Available only if no command parameter: output file
		//
		new OptionDesc(getOptionAliases("output"),
				1,
				new OptionDesc.ValueType[]{OptionDesc.ValueType.OptWriteFile})
	};

	public ExportAuthorizationsAction(AdminConsole anAdminConsole) {
		super(anAdminConsole, "ExportAuthorizationsCommand");
	}
	@Override
	public boolean execute(CommandLineParser.Fragment[] fragments) {
		// Takes the output file name from the second fragment, so at least two fragments must be
		// present.
		return executeActionAndReturn(null, fragments[1].getStringValue());
	}

	@Override
	protected Object execute(Object[] argv) {
		return executeAction(null, argv[0]);
	}

	@Override
	protected Object executeCommand(Object[] argv) throws IOException {
		String aResultString = null;
		String aFileName = (String) argv[0];

		// refresh runs before getTokenList so that the written list is the one just reloaded.
		AuthorizationHelper.refresh();
		List aTokenList = AuthorizationHelper.getTokenList();

		try {
			XMLUtil.writeXML(aTokenList, new File(aFileName));
			aResultString = "OK";
		} catch (Exception aException) {
			// Uses the cause's message when one exists, else the exception's own message. The
			// result string stays null.
			setError(WRITEERROR, getNls("Error.Text", aException.getCause() != null ? aException.getCause().getMessage() : aException.getMessage()));
		}
		return aResultString;
	}

	@Override
	public OptionDesc[] getOptionDescriptions() {
		return availableOptions;
	}
}
