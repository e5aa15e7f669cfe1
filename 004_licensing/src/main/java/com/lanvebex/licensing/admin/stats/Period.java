/*
 * Names the statistics period granularities, each with a one-letter code, and snaps a millisecond
 * time to the start or end of its period. Each constant holds its own Calendar, and the methods
 * are synchronized because they change that shared Calendar.
 */
package com.lanvebex.licensing.admin.stats;

import java.util.Calendar;

public enum Period 
{
    HOUR('h'), DAY('d'), WEEK('w'), MONTH('m'), YEAR('y'), GLOBAL('g');
    
    public char format;
    Period(char fmt) { format = fmt; }
    
    public static final Period fromChar (char c) 
    {
        for (Period result : values())
            if (result.format == c)
                return result;
        // An unknown code falls back to GLOBAL rather than failing.
        return GLOBAL;
    }
    
    private final Calendar cal = Calendar.getInstance();
    
    public synchronized long adjustBeginPeriod(long ms)
    {
        cal.setTimeInMillis(ms);
        switch (this) {
        // Cases fall through: YEAR also runs the MONTH, DAY and HOUR steps, so every period,
        // GLOBAL included, is at least truncated to the start of its hour.
        case YEAR:
            cal.set(Calendar.MONTH, Calendar.JANUARY);
        case MONTH:
        case WEEK:
            if (this == WEEK)
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            else
                cal.set(Calendar.DAY_OF_MONTH, 1);
        case DAY:
            cal.set(Calendar.HOUR_OF_DAY, 0);
        case HOUR:
        case GLOBAL:
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);            
        }
        ms = cal.getTimeInMillis();
        return ms;
    }
    
    public synchronized long adjustEndPeriod(long ms)
    {
        cal.setTimeInMillis(ms);
        switch (this) {
        case YEAR:
            cal.set(Calendar.MONTH, Calendar.DECEMBER);
        case MONTH:
        case WEEK:
            // With Sunday as first day (1), the week end becomes day 7, Saturday.
            if (this == WEEK)
                cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() + 6);
            else
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        case DAY:
            cal.set(Calendar.HOUR_OF_DAY, 23);
        case HOUR:
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            ms = cal.getTimeInMillis();
            return ms;
        case GLOBAL:
            // For GLOBAL the given time is ignored and the end is open.
            return Long.MAX_VALUE;
        }
        return ms;
    }
}
