/*
 * Reads authorization tokens from an XML file and passes them to AuthorizationHelper.setTokenList.
 * The command-line path asks the user to confirm when tokens already exist. The programmatic path
 * never asks.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.authorization.schema.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.bind.JAXBException;

public class ImportAuthorizationsAction extends AdminAction
{

	public ImportAuthorizationsAction(AdminConsole master)
	{
		super(master, "ImportAuthorizationsCommand");
	}
	@Override
	public boolean execute(CommandLineParser.Fragment[] fragments)
	{
		return executeActionAndReturn(null,fragments[1].getStringValue(),true);
	}
	@Override
	protected Object execute(Object[] arguments)
	{
		// Unlike the command-line path, confirmation is never requested here; arguments[0] must be
		// the file name as a String.
		return executeAction(null,arguments[0],false);
	}
	@Override
	protected Object executeCommand(Object[] arguments) throws IOException
	{
		// Stays null after any read or validation failure. Only a successful import returns "OK",
		// and a declined confirmation returns "Cancelled" early.
		String result=null;
		final String fileName=(String) arguments[0];
		final boolean requestConfirmation= (Boolean) arguments[1];
		if( requestConfirmation)
		{
			final List<?> currentTokens = AuthorizationHelper.getTokenList();
			// Check if shall ask confirmation
			if ( ! currentTokens.isEmpty() )
			{
	            final String message = getNls("Request.Confirm.Text");
	            // Check with the application user that shall continue.
	            final boolean answer = master.isConfirmed(message);
	            if ( answer ==false)
	            {
	                return "Cancelled";
	            }
			}
		}
		List tokenList = null;
		try
		{
			tokenList= XMLUtil.readXML(new File(fileName));
		}
		catch ( Exception cause)
		{
			// The message comes from the JAXB linked exception if there is one, else from the
			// wrapped cause's message, else from the exception's own message.
			String message=null;
			if ( cause instanceof JAXBException )
			{
				final Throwable diagnosticCause=((JAXBException) cause).getLinkedException();
				if (diagnosticCause !=null) message=diagnosticCause.toString();
			}
			if ( message == null ) message= (cause.getCause()!=null ? cause.getCause().getMessage() : cause.getMessage());
			setError(INVALIDDATA, getNls("Error.Text",message));
		}
		if ( tokenList != null)
		{
			final int statusCode= AuthorizationHelper.setTokenList(tokenList);
			// A nonzero status means setTokenList rejected the tokens; the number is shown to the
			// user inside the error text.
			if ( statusCode !=0)
			{
			    setError(INVALIDDATA, getNls("Error.Text","invalid data " + statusCode));
			}
			else
			{
				result="OK";
			}
		}
		return result;
	}
	private final OptionDesc availableOptions[]=
	{	OptionDesc.NOCOMMANDPARAMETER,
		new OptionDesc(getOptionAliases("file"), 1,new OptionDesc.ValueType[]{OptionDesc.ValueType.OptReadFile})
	};
	@Override
	public OptionDesc[] getOptionDescriptions()
	{
		return availableOptions;
	}
}
