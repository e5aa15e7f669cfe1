package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.data.ModelType;

import java.rmi.NotBoundException;
import java.util.Calendar;

/**
 * Holds one statistics period for a feature and model type: start and stop in milliseconds, plus a
 * frequency code taken from the LAST_24H, LAST_MONTH, LAST_YEAR and CHOSEN_DATE constants.
 */
public class PeriodInfo 
{
	/**
	 * Member variables
	 */
	private long _stopTime;
    private long _startTime;	
	private int _freq;
	private String _featName = null;
	private ModelType _model;
	

	/**
   * Period constants
	 */
	public static final long ONEDAY = 1000*60*60*24;
  /**
   * The period codes are 0 to 3 and are stored in _freq as plain ints.
   */
  public static final short CHOSEN_DATE = 3;
	public static final short LAST_24H 	= 0;
  public static final short LAST_MONTH = 1;
  public static final short LAST_YEAR 	= 2;
	
	/**
   * Copy constructor.
   * @param info the PeriodInfo to copy.
	 */
	public PeriodInfo (PeriodInfo info)
	{
		_freq =  info.getFrequence();
		_featName = info.getFeatureName();
		_model = info.getModelType();
    _startTime = info.getStartTime();
		_stopTime =  info.getStopTime();
	}
	
	
	/**
	 * Standard constructor with start date & end date 
   * @param featName
   * @param model
   * @param startTime
   * @param stopTime
	 */
	public PeriodInfo (String featName, ModelType model, long startTime, long stopTime)
	{
		// We consider that by default the period is a year.
    _freq = LAST_YEAR;
    _featName = featName;
    _model = model;
    // Obtain real stop time
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(stopTime);
    // Get last month
    int aLastMonth = cal.get(Calendar.MONTH);
    // Get year
    int aYear = cal.get(Calendar.YEAR);
    // Move to the last day of the last month
    cal.set(aYear, aLastMonth, getNbDaysInMonth(aLastMonth, aYear),0,0,0);
    // The stop time becomes the last day of the stop date's month, at 00:00:00.
    _stopTime = cal.getTimeInMillis();
        
    _startTime = startTime;
		
    // If the period spans at least one year, use the chosen date frequence
    Calendar calStart = Calendar.getInstance();
    calStart.setTimeInMillis(_startTime);
    int aStartMonth = calStart.get(Calendar.MONTH);
    int aStartYear = calStart.get(Calendar.YEAR);
    // This counts month steps from the start month to the stop month. It only ends if the start
    // falls in or before the stop month.
    int i = 0;
    while ((aStartMonth != cal.get(Calendar.MONTH)) || (aStartYear != cal.get(Calendar.YEAR))) 
    {
      i++;
      // More one month (11 => January)
      aStartMonth = (aStartMonth + 1)%12;
      if (aStartMonth == 0) { // January
        aStartYear += 1;
      }
    } // End while
    // A start in March with a stop in March of the next year gives 12, which means CHOSEN_DATE. A
    // stop in February of that next year gives 11 and keeps LAST_YEAR.
    if (i >= 12) {
      _freq = CHOSEN_DATE;
    }
	}
	
  /**
   * Obtain frequence
   * @return frequence
   */
  public int getFrequence() { return _freq; }
  
  /**
   * Change frequence
   * @param i new value
   */
  public void setFrequence(int i) { _freq = i;}
  
  /**
   * Obtain stop time
   * @return stop time
   */
  public long getStopTime() { return _stopTime; }
  
  /**
   * Obtain start time
   * @return start time
   */
  public long getStartTime() { return _startTime; }
  
  /**
   * Change start time
   * @param l new value
   */
  public void setStartTime(long l) { _startTime = l;}
  
  /**
   * Change stop time
   * @param l new value
   */
  public void setStopTime(long l) { _stopTime = l; }
    
  /**
   * Obtain feature name
   * @return _featName
   */
  public String getFeatureName() { return _featName; }
    
  /**
   * Obtain model type
   * @return _model
   */
	public ModelType getModelType() { return _model; }
	
  /**
   * Obtain nb days in a month
   * @param month selected month
   * @param year selected year
   * @return nb days in a month
   */
  public static int getNbDaysInMonth(int month, int year) {
    // Number days
    int i[] = {31, 29 , 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    // All months are January or ... or Dec
    if ((month <0) || (month > 11)) {
      // Months are 0-based as in Calendar.MONTH. Anything outside 0 to 11 returns 0 instead of
      // throwing.
      return 0;
      // Special February
    } else if (month == 1) {
      // This is the Gregorian leap rule: 2000 gives 29, 1900 gives 28 and 2024 gives 29. February
      // never reads the table.
      if ((year % 4) == 0) {
        if ((year % 100) == 0) {
          if ((year % 400) == 0) {
            return 29;
          } //year can't be divided by 400
        } else { //year can't be divided by 100
          return 29;
        }
      } 
      
      return 28;
    } else { 
      return i[month];
    }
  }
	
  /**
   * Obtain indice table
   * @param dateStart start date period
   * @param dateEnd stop date period
   * @param date selected date
   * @return indice table
   */
  public static int getIndiceMonth(long dateStart, long dateEnd, long date) throws NotBoundException {
    //Return of index begin with 0
    int aRet = 0;
    
    // A date outside the inclusive range from dateStart to dateEnd returns -1 instead of throwing.
    if ((date < dateStart) || (date > dateEnd)) {
      aRet = -1;
    } else {
      // need date as Calendar for get Month & Year
      Calendar calStart = Calendar.getInstance();
      calStart.setTimeInMillis(dateStart);
      
      Calendar calEnd = Calendar.getInstance();
      calEnd.setTimeInMillis(dateEnd);
      
      Calendar calDate = Calendar.getInstance();
      calDate.setTimeInMillis(date);
      int aDateMonth = calDate.get(Calendar.MONTH);
      int aDateYear = calDate.get(Calendar.YEAR);
      
      int aMonth = calStart.get(Calendar.MONTH);
      int aYear = calStart.get(Calendar.YEAR);
      
      // The index is 0-based and counted from the start month. A start in November and a date in
      // February of the next year gives 3.
      while ((aMonth != aDateMonth) || (aYear != aDateYear)) {
        if (aMonth == 11) {
          aMonth = 0;
          aYear++;
        } else {
          aMonth++;
        }
        aRet++;
      } 
      
      //Verify indice bound of table Data
      int nbMonthForPeriod = getNbMonthForPeriod(dateStart, dateEnd);
      if ((aRet < 0) || (aRet > nbMonthForPeriod)) {
        throw(new NotBoundException("Cannot find indice of array for month: " + aDateMonth + " and year = " + aDateYear));
      } 
    }
      
    return aRet;
  }

  /**
   * Obtain month for a period.
   * @param dateStart start date period
   * @param dateEnd stop date period
   * @return month for a period
   */
  public static int getNbMonthForPeriod(long dateStart, long dateEnd) {
    int aRet = 0;
    // need date as Calendar for get Month & Year
    Calendar calStart = Calendar.getInstance();
    calStart.setTimeInMillis(dateStart);
    
    Calendar calEnd = Calendar.getInstance();
    calEnd.setTimeInMillis(dateEnd);
    
    int aYearStart = calStart.get(Calendar.YEAR);
    int aYearEnd = calEnd.get(Calendar.YEAR);
    
    int aMonthStart = calStart.get(Calendar.MONTH);
    // Compute first period (different of an entire year)
    while (aYearStart < aYearEnd) {
      for (int i = aMonthStart; i < 12; i++) {
        aRet++;
      }
      aYearStart++;
      aMonthStart = 0;
    } 
    
    // Compute period for aYearEnd
    int aMonthEnd = calEnd.get(Calendar.MONTH);
    for (int i = aMonthStart; i <= aMonthEnd; i++) {
      aRet++;
    }
    
    return aRet;
  }
}
