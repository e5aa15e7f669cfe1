package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.data.ModelType;

import java.util.Calendar;

/**
 * Store period of statistic filter.
 * <p/>
 * The period should be one of:
 * <ul>
 *  <li> last 24 hours
 *  <li> last month
 *  <li> period by range of time
 *  </ul>
 */
public class PeriodInfo {

    /**
     * Last 24 hours.
     */
    public static final int LAST_24H = 0;
    /**
     * Last month.
     */
    public static final int LAST_MONTH = 1;
    /**
     * By range of time. i.e. start date and stop date are required in this case.
     */
    public static final int BY_YEAR = 2;

    /**
     * period like last 24 hours, last month, or by year.
     */
    private int periodType;

    /**
     * feature name.
     */
    private String feature;
    /**
     * model type.
     */
    private final ModelType modelType;

    /**
     * start time.
     */
    private long startTime;

    /**
     * stop time.
     */
    private long stopTime;

    /**
     * Calendar use to compute time.
     */
    private final Calendar calendar;

    /**
     * Copy constructor.
     * 
     * @param info
     */
    public PeriodInfo(PeriodInfo info) {
        // Each copy gets its own calendar, so copies never share the mutable Calendar.
        calendar = Calendar.getInstance();
        periodType = info.periodType;
        feature = info.feature;
        modelType = info.modelType;
        startTime = info.startTime;
        stopTime = info.stopTime;
    }

    /**
     * Constructor for a range of period. The stop time is truncated to the hour.
     * 
     * @param feature
     * @param modelType
     * @param startTime
     * @param stopTime
     */
    public PeriodInfo(String feature, ModelType modelType, long startTime, long stopTime) {
        // Only stopTime is cut to the hour, in the default time zone. startTime is stored as
        // given, and setStopTime does no cutting.
        this.calendar = Calendar.getInstance();
        this.periodType = BY_YEAR;
        this.feature = feature;
        this.modelType = modelType;
        this.startTime = startTime;
        this.calendar.setTimeInMillis(stopTime);
        this.calendar.set(Calendar.MINUTE, 0);
        this.calendar.set(Calendar.SECOND, 0);
        this.calendar.set(Calendar.MILLISECOND, 0);
        this.stopTime = this.calendar.getTimeInMillis();

    }

    public int getPeriodType() {
        return periodType;
    }

    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    public long getStopTime() {
        return stopTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public String getFeatureName() {
        return feature;
    }

    public ModelType getModelType() {
        return modelType;
    }

    /**
     * Zero-based month offset of time from startTime's month, or -1 when time is outside
     * [startTime, stopTime]. Example: start in month 10 of year Y, time in month 1 of Y+1, gives
     * (1 - 10) + 12 = 3. It reuses the instance calendar, so calls on one instance must not
     * overlap.
     */
    public int getIndiceMonth(long time) {
        int installMonth = -1;
        if (time >= startTime && time <= stopTime) {
            calendar.setTimeInMillis(startTime);
            int yearForStart = calendar.get(Calendar.YEAR);
            int monthForStart = calendar.get(Calendar.MONTH);
            calendar.setTimeInMillis(time);
            int yearForTime = calendar.get(Calendar.YEAR);
            installMonth = (calendar.get(Calendar.MONTH) - monthForStart) + ((yearForTime - yearForStart) * 12);
        }
        return installMonth;
    }

    /**
     * Compute the number of month to display for this period.
     * 
     * @return the number of months between start and stop time, both included
     */
    public int getNbMonthForPeriod() {
        // Returns 0 when stopTime is before startTime, since getIndiceMonth then gives -1.
        return getIndiceMonth(stopTime) + 1;
    }
}
