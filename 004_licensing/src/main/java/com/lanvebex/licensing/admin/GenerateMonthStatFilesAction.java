/*
 * Generates monthly statistics files in two transport round trips. The first message, with a
 * StatisticDigest as helper, asks which months up to the start of the current month still need
 * files. Each such month is encoded through the digest into a byte block, and all blocks go to the
 * server in one IGenerateMonthStats message. The list of written files and any error text in the
 * reply become the success string. The digest is cleared at the end.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGenerateMonthStats;
import com.lanvebex.licensing.admin.interfaces.IGetLicensesUsageStats;
import com.lanvebex.licensing.admin.stats.Period;
import com.lanvebex.licensing.admin.stats.StatisticDigest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class GenerateMonthStatFilesAction extends AdminAction {

	public GenerateMonthStatFilesAction(AdminConsole anAdminConsole) {
		super(anAdminConsole, "GenerateMonthStatFilesCommand");
	}

	@Override
	public boolean isOfficial() {
		/*
		 * Not an official action.
		 */
		return false;
	}

	@Override
	public boolean execute(CommandLineParser.Fragment[] fragments) {
		return executeActionAndReturn(IAdminTransport.Abilities.GenerateMonthStats);
	}

	@Override
	protected Object execute(Object[] argv) {
		return executeAction(IAdminTransport.Abilities.GenerateMonthStats);
	}

	@Override
	protected Object executeCommand(Object[] argv) throws IOException {
		// The current month start, less one, is the end of the requested range, so the current
		// month is left out.
		long aToday = Period.MONTH.adjustBeginPeriod(System.currentTimeMillis());
		
		final StatisticDigest aDigest = new StatisticDigest(0, aToday - 1);
		final IGetLicensesUsageStats die = master.getMessageFactory().createGetLicensesUsageStatsMessage();
		die.setDay(0);
		die.setEndDay(aToday - 1);
		
		/*
		 * Ask for the months whose files still have to be generated, using the digest as helper.
		 */
		die.obtainMonthFilesToGenerate();
		die.setHelper(aDigest);
		final IGetLicensesUsageStats d2 = master.getTransport().executeMessage(die);
		
		final long[] someMonthStamps = d2.getMonthDates();
		final IGenerateMonthStats msg = master.getMessageFactory().createGenerateMonthStatsMessage();
		Object[] anArray = new Object[0];
		
		final ByteArrayOutputStream aBOS = new ByteArrayOutputStream();
		
		for (long aMonth : someMonthStamps) {
			DataOutputStream aDOS = msg.getDataOut(aBOS);
			
			// An index of -1 means the month yields nothing to send, and the month is skipped.
			long anIndex = aDigest.encode(aMonth, aDOS);
			
			// Closing before aBOS is read flushes any buffered bytes into it.
			aDOS.close();
			
			if (anIndex != -1) {
				/* Pairs of month index and encoded data */
				anArray = Arrays.copyOf(anArray, anArray.length + 2);
				anArray[anArray.length - 2] = anIndex;
				anArray[anArray.length - 1] = aBOS.toByteArray();
			}	
			
			// Resets the buffer so that each month's encoding starts empty.
			aBOS.reset();
		}
		
		// When no month was encoded, no generate message is sent.
		if (anArray.length == 0) {
			setSuccessString(getNls("NoFile.Text"));
		} else {
			msg.setData(anArray);
			final IGenerateMonthStats m2 = master.getTransport().executeMessage(msg);
			
			final List<String> someNewMFiles = m2.getWrittenFiles();
			final String prob = m2.getStackTrace();
			final StringBuilder sb = new StringBuilder();
			
			if (someNewMFiles.isEmpty()) {
				sb.append(getNls("NoGeneratedFile.Text"));
			} else {
				sb.append(getNls("Result.Text"));
				
				for (int anItr = 0; anItr < someNewMFiles.size(); anItr++) {
					if (anItr > 0) sb.append(lineSeparator);
					sb.append(someNewMFiles.get(anItr));
				}
			}
			
			// A non-empty stack trace from the reply is appended as an error line. The action
			// still returns true.
			if (!prob.isEmpty())
				sb.append(lineSeparator).append(getNls("Error.Text", prob));
			
			setSuccessString(sb.toString());
		}
		
		aDigest.clear();
		
		return true;
	}
}
