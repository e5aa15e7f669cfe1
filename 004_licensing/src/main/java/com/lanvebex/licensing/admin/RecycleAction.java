/*
 * Sends a recycle request for the named-user licenses of one editor, user and customer, but only
 * when the connection is to a cloud transport. It turns the server's reply into a Result whose
 * text lists the recycled and not recycled licenses. The parsed command line supplies the three
 * values, which pass through executeAction to executeCommand in that fixed order.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IRecycle;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class RecycleAction extends AdminAction {
	
	/*-------------------------------------------------------------------*/
	/* Service interface
	/*-------------------------------------------------------------------*/

	public RecycleAction(AdminConsole c) {
		super(c,"RecycleCommand");
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] params) {
		UID 							editorId		= null;
		String	 						user	= null;
		String	 						cloudId = null;
		
		// The single option has no aliases and takes exactly three values, so all arguments arrive
		// in the first fragment: editor id, then user, then customer id.
		editorId = params[0].getUID();
		user     = params[0].getStringValue(1); 
		cloudId  = params[0].getStringValue(2); 

		return executeActionAndReturn(null,editorId,user,cloudId);
	}

	@Override
	public Object execute(Object[] params) {
		Object things = executeAction(null,params[0],params[1],params[2]);
		return things;
	}

	
	/*-------------------------------------------------------------------*/
	/* Action implementation
	/*-------------------------------------------------------------------*/

	@Override
	public String[] getCommandAliases() {
		return Command_Aliases;
	}

	@Override
	protected Object executeCommand(Object[] params) throws IOException {
		Object r = null;
		// Without a cloud connection the command records an error and returns Boolean false
		// instead of a Result.
		if (!isVisible()) {
			setError(INVALIDDATA,AdminConsole.getNls(S_RECYCLE_CLOUD_LEVEL,"recycle"));
			r = false;
		} else {
			int		 idx=0;
			UID      editorId		= (UID)params[idx++];
			String	 user	= (String)params[idx++];
			// The user goes into the consolidation field and the customer id into the tenant
			// field, and the product list is sent empty.
			String	 customer = (String)params[idx++]; 

			IRecycle c = master.getMessageFactory().createRecycleMessage();
			c.setEditorId(editorId);
			c.setConsolidation(user);
			c.setTenantId(customer);
			c.setProducts(new String[]{});

			c = (IRecycle)master.getTransport().executeMessage(c);
			Result result = new Result(c);
			setSuccessString(result.toString());
			r = result;
		}
		return r;
	}
	
	/**
	 * Wraps the reply message and reads each array from it on demand.
	 */
	public class Result {
		private IRecycle c;
		public Result(IRecycle c) {
			this.c = c;
		}
		public String[] getRecycledLicenses() { return c.getRecycledLicenses(); }
		public String[] getRecycledTenantIds() { return c.getRecycledTenantIds(); }
		public String[] getNotRecycledLicenses() { return c.getNotRecycledLicenses(); }
		public String[] getNotRecycledTenantIds() { return c.getNotRecycledTenantIds(); }
		public int[] getNotRecycledReasons() { return c.getNotRecycledReasons(); }
		public long[] getRecycleDates() { return c.getRecycleDates(); }
		@Override
		public String toString() {
			String[] recycled =  getRecycledLicenses();
			String[] recycledTenantIds = getRecycledTenantIds();
			String[] not = getNotRecycledLicenses();
			String[] notTenantIds = getNotRecycledTenantIds();
			long[] dates = getRecycleDates();
			int[] reasons = getNotRecycledReasons();
			StringBuilder sb = new StringBuilder();
			// A null recycled list prints no opening line. An empty one prints only the no-license
			// line, and the not-recycled lines then follow without their own heading.
			if (recycled != null) {
				if (recycled.length == 0) {
					sb.append("No license has been recycled").append(lineSeparator);
				} else {
					sb.append("Following licenses have been recycled : ").append(lineSeparator);
					for (int i=0;i<recycled.length;++i) {
						String id = getExtraString(recycledTenantIds,i);
						sb.append("\t").append(recycled[i]).append(id).append(lineSeparator);
					}
					// A blank line separates the two lists only when both have entries.
					if (not.length > 0) {
						sb.append(lineSeparator);
					}
				}
			}
			if (((recycled == null) || (recycled.length > 0)) && (not.length > 0)) {
				sb.append("Some licenses were not recycled : ").append(lineSeparator);
			}
			// The not-recycled, tenant, reason and date arrays are read in parallel by the same
			// index. Only reason 7 uses the date, formatted with the default date format.
			for (int i=0;i<not.length;++i) {
				sb.append("\t");
				String id = getExtraString(notTenantIds,i);
				sb.append(not[i]).append(id);
				switch(reasons[i]) {
				case 5:
					sb.append(" is locked by an offline license");
					break;
				case 6:
					sb.append(" is locked by a running process");
					break;
				case 7:
					sb.append(" is locked until ").append(DateFormat.getInstance().format(new Date(dates[i])));
					break;
				case 8:
					sb.append(" is not recyclable");
					break;
				default:
					// Unknown codes are shown by number: code 3 prints " not recycled (code 3)".
					sb.append(" not recycled (code ").append(String.valueOf(reasons[i])).append(")");
				}
				sb.append(lineSeparator);
			}
			return sb.toString();
		}

	}

	private static final String getExtraString(String[] ids,int idx) {
		// Returns "(T1)" for ids {"T1"} at index 0, but an empty string for index 1, a null array,
		// a null entry or an empty id. A line then reads, for example, a tab followed by
		// LIC-1(T1).
		return ids != null && idx < ids.length && ids[idx] != null && ids[idx].length() > 0 
					? '(' + ids[idx] + ')' 
					: "";			
	}
	
	@Override
	public OptionDesc[] getOptionDescriptions() {
		return availableOptions;
	}

	@Override
	public void printHelp() {
		// The help text, like the command itself, appears only when isVisible holds.
		if (isVisible()) { 
			AdminConsole.out.println("\tRecycle NamedUser licenses :");
			AdminConsole.out.println("\t\trecycle editorId user customerId");
		}
	}

	@Override
	public boolean isVisible() {
		return (getConnection().isConnected() && getConnection().getTransport().isInCloud());
	}
	
	/*-------------------------------------------------------------------*/
	/* Definitions
	/*-------------------------------------------------------------------*/

	private final OptionDesc[]  availableOptions = new OptionDesc[] {
			new OptionDesc(3,OptionDesc.ValueType.OptEditorId,OptionDesc.ValueType.OptNotEmptyString,OptionDesc.ValueType.OptNotEmptyString) 	// Recycle command
	};

	/**
	 * This is the word that invokes the command.
	 */
	private static final String[] Command_Aliases = new String[] { "recycle" };
	private static final String S_RECYCLE_CLOUD_LEVEL = "HelpCommand.Error.Text";
}
