/*
 * Asks the server for statistics of a given request type and sums them up in one line.
 * executeCommand takes the type from args[0]. Result's toString reports the start time, the number
 * of measures, and the minimum-maximum range of the call counts, the average times and the maximum
 * times.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IGetStats;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class GetMonitoringDataAction extends AdminOnlyScriptAction {

    public GetMonitoringDataAction(AdminConsole master) {
        super(master);
    }
    
    @Override
    public Object execute(Object[] args) {
        return executeAction(null, args);
    }

    @Override
    protected Object executeCommand(Object[] args) throws IOException {
        IGetStats message = super.master.getMessageFactory().createGetStatsMessage();
        // args[0] must be an Integer; anything else fails the cast.
        message.setRequestType((Integer) args[0]);
        Result result = new Result((IGetStats) master.getTransport().executeMessage(message));
        setSuccessString(result.toString());
        return result;
    }

    public class Result {
        private final IGetStats response;
        
        public Result(IGetStats message) {
            response = message;
  
        }
        
        public long getStartTime() {
          return response.getStartTime();
        }

        public int[] getCountData() {
          return response.getCountData();
        }
        public long[] getTimeData() {
          return response.getTimeData();
        }
        public long[] getMaxTimeData() {
          return response.getMaxTimeData();
        }

        @Override
        public String toString() {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            // Each time value is divided by its own count, so 1000 over 4 calls prints 250, and a
            // measure with no calls counts as 0. With no measures, count prints
            // Integer.MAX_VALUE-Integer.MIN_VALUE.
            int len = getCountData().length;
            StringBuilder sb = new StringBuilder();
            // The start time uses the default locale's medium date and time format.
            sb.append("startTime=").append(df.format(new Date(getStartTime()))).append(" number of measures ").append(len);
            int cmin = Integer.MAX_VALUE;
            int cmax = Integer.MIN_VALUE;
            for (int i : getCountData()) {
              cmin = Math.min(cmin, i);
              cmax = Math.max(cmax, i);
            }

            long tmin = Long.MAX_VALUE;
            long tmax = Long.MIN_VALUE;
            long[] times = getTimeData();
            int[] counts = getCountData();
            // times and counts are read side by side, so the count array must be at least as long
            // as the time array.
            for (int k = 0; k < times.length; k++) {
              long avg = counts[k] == 0 ? 0 : times[k] / counts[k];
              tmin = Math.min(tmin, avg);
              tmax = Math.max(tmax, avg);
            }
            // Like the count range, the time and maxTime ranges print their MAX_VALUE-MIN_VALUE
            // starting values when their arrays are empty.
            long mmin = Long.MAX_VALUE;
            long mmax = Long.MIN_VALUE;
            for (long i : getMaxTimeData()) {
              mmin = Math.min(mmin, i);
              mmax = Math.max(mmax, i);
            }
            // Each range prints as min-max in brackets; for example, counts 3, 7 and 5 give count
            // [3-7].
            sb.append(" count [").append(cmin).append('-').append(cmax).append(']');
            sb.append(" time [").append(tmin).append('-').append(tmax).append(']');
            sb.append(" maxTime [").append(mmin).append('-').append(mmax).append(']');
            return sb.toString();
        }
    }


}
