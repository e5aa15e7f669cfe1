/*
 * Requests the server log for a date range and streams the returned bytes straight to the console
 * output. The command-line path fills in default dates and any dates given as options.
 * executeCommand puts the two dates in order and attaches a helper that receives the log in
 * chunks.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IGetLogs;
import com.lanvebex.licensing.admin.interfaces.IGetLogsHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class GetLogsAction extends AdminAction {
    private final OptionDesc[] availableOptions = { OptionDesc.NOCOMMANDPARAMETER, 
            new OptionDesc(getOptionAliases("from"),false,1, OptionDesc.ValueType.OptDate0000), 
            new OptionDesc(getOptionAliases("to"),false,1,   OptionDesc.ValueType.OptDate2359), 
           };

    public GetLogsAction(AdminConsole master) {
        super(master, "GetLogsCommand");
    }

    @Override
    public boolean execute(CommandLineParser.Fragment[] fragments) {
        // By default the range covers today, from local midnight of the current day to the current
        // moment.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date from =  new Date(cal.getTimeInMillis());
        Date to = new Date();
        for (CommandLineParser.Fragment fragment : fragments) {
            // Option indexes 1 and 2 are the from and to entries of availableOptions.
            switch (fragment.getOptionIndex()) {
            case 1:
                from = fragment.getDate();
                break;  
            case 2:
                to = fragment.getDate();
                break;  
            default:
                break;
            }
        }
        return executeActionAndReturn(null, from, to);
    }

    @Override
    protected Object execute(Object[] args) {
        return executeAction(null, args[0], args[1]);
    }

    @Override
    protected Object executeCommand(Object[] args) throws IOException {
        Date d1 = (Date) args[0];
        Date d2 = (Date) args[1];
        IGetLogs message = super.master.getMessageFactory().createGetLogsMessage();
        // make sure the early date is put first
        message.setBeginDate(Math.min(d1.getTime(), d2.getTime()));
        message.setEndDate(Math.max(d1.getTime(), d2.getTime()));
        // The helper's put writes each received chunk to AdminConsole.out; start and stop do
        // nothing.
        message.setHelper(new DownLoader());
        super.master.getTransport().executeMessage(message);
        // true is returned once executeMessage returns; the log text has already gone to the
        // console rather than into a result.
        return true;
    }

    @Override
    public OptionDesc[] getOptionDescriptions() {
      return availableOptions;
    }

    private static class DownLoader implements IGetLogsHelper {
        
        public void start(String fileName, long size) {
        }

        public void put(byte[] b, int base, int len) {
            AdminConsole.out.write(b, base, len);
        }

        public void stop() {
        }
        
    }

}
