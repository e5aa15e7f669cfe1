package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.admin.interfaces.IGetLicensesUsageStats;
import com.lanvebex.licensing.admin.interfaces.ILicenseUsageHelper;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;
import java.util.Calendar;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.SwingWorker;

/** This class is an implementation of the {@link ILicenseUsageHelper} interface. */
public class DataLicUsageHelper 
extends SwingWorker<Void, Void>
implements ILicenseUsageHelper{
	
	/**
	 * The data set.
	 */
	private SortedMap<Long,LicenseInfos> 	_map;
	/**
	 * The name used to filter the statistics.
	 */
	private String _name;
	/**
	 * The model type.
	 */
	private ModelType _modelType;
	/**
	 * The editor unique identifier.
	 */
	private UID _editorId;
	/**
	 * Start day.
	 */
	private long _fromDay;
	/**
	 * End day.
	 */
	private long _toDay;
	/**
	 * The administration class.
	 */
	private AdminMain _admin;
	/**
	 * The interval of time info component.
	 */
	private PeriodInfo 	_pinfo;
	/**
	 * 1 hour converted in milliseconds.
	 */
	private static final long onehour=3600000;
	/**
	 * Number of days (or number of cycles), needed for the progression counter.
	 */
	private long _nbdays;
	/**
	 * The current day (or cycle) index, used for the progression counter.
	 */
	private long _currentdays;
	/**
	 * Constructor.
	 * @param name the name used to filter the statistics.
	 * @param modelType The model type.
	 * @param editorId the editor unique identifier.
	 */
	public DataLicUsageHelper(String name, ModelType modelType, UID editorId) {
		_name = name;
		_modelType = modelType;
		_editorId = editorId;
		_pinfo = null;
		_admin = null;
		// This constructor leaves admin and period info null, so computeLog does nothing.
		_map = new TreeMap<Long, LicenseInfos>();
	}

	/**
	 * Constructor.
	 * @param name the name used to filter the statistics.
	 * @param modelType The model type.
	 * @param editorId the editor unique identifier.
	 * @param admin The administration class.
	 * @param pinfo The interval of time info component.
	 */
	public DataLicUsageHelper(String name, ModelType  modelType, UID editorId, 
			AdminMain admin, PeriodInfo 	pinfo) {
		_name = name;
		_modelType = modelType;
		_editorId = editorId;
		_pinfo = pinfo;
		
		// The period info must be non-null here.
		_fromDay=_pinfo.getStartTime();
		_toDay=_pinfo.getStopTime();
		_admin = admin;
		
		_map = new TreeMap<Long, LicenseInfos>();
		// Whole days in the interval, e.g. 3 days 12 hours gives 3; put uses it as the divisor for
		// progress.
		_nbdays=(_toDay-_fromDay)/(24*3600000);
	}
	/**The doInBackground method.
	 *@see SwingWorker#doInBackground()
	*/
	@Override
	public Void doInBackground() {
		
		setProgress(0);
		computeLog();	//Requesting the usage statistics from the servers.
		
		return null;
	}
	/**The done method.
	 * @see SwingWorker#done()
	 */
	@Override
	public void done() {
	        // Progress always ends at 100, even when computeLog requested nothing or stopped on an
	        // error.
	        setProgress(100);
	}
	/**
	 * launches the calculus for an interval of time.
	 */
	private void computeLog() {
		// Without admin and period info, nothing is requested and the map only fills from direct
		// calls.
		if (_admin==null) 
			return;
		if (_pinfo==null)
			return;
		
		ServerConnection[] connections = _admin.getServerCollection().getConnections();
		long daystart=_pinfo.getStartTime();
		long daystop=_pinfo.getStopTime();
			
		Calendar.getInstance().setTimeInMillis(daystart);
		Calendar.getInstance().setTimeInMillis(daystop);
		
		IGetLicensesUsageStats msg = _admin.getMessageFactory().createGetLicensesUsageStatsMessage();
		msg.setDay(daystart);
		msg.setEndDay(daystop);
		// The helper is passed along so results come back through its callbacks.
		msg.setHelper(this);
		// An IOException from one server stops the loop, so later servers are not queried.
		try {
			for (int i = 0; i < connections.length; i++) {
				// Only servers that are both connected and selected receive the request.
				if (connections[i].isConnected()&&connections[i].isSelected()) 
					connections[i].executeMessage(msg);
			}
		} catch (IOException e) {
			return;
		}
		
	}
	/** Unused. 
	 * @see com.lanvebex.licensing.admin.interfaces.ILicenseUsageHelper#start()
	 */
	public void start() {}

	/**
	 * Starting new session, for a license to use.
	 */
	public void startRecording(long time) {
		//Identifying the hour, due to the time parameter.
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(time);
		long minutes=cal.get(Calendar.MINUTE);
		long seconds=cal.get(Calendar.SECOND);
		long millis=cal.get(Calendar.MILLISECOND);
		// This is the offset into the hour in the default time zone; subtracting it gives the
		// hour's start, e.g. 10:27:13.500 minus 1,633,500 ms is 10:00:00.000.
		long hour=minutes*60*1000+seconds*1000+millis;
		long key=time-hour;
		
		// With an empty map a session start records nothing; only put creates the first entry.
		if (_map.size()!=0){
			//Identifying the last recorded hour.			
			Long lasttime=_map.lastKey();
			cal.setTimeInMillis((long)lasttime);
			LicenseInfos reference=_map.get(lasttime);
			LicenseInfos infos;	//Informations to put into the map.
			// If the LicenseInfos constructor rejects the values, the map is left unchanged.
			try {
				if (!_map.containsKey(key)) {	//If this hour is not in the map yet.
					// A new hour starts with zero usage but carries max count, model type and
					// editor from the latest hour.
					infos=new LicenseInfos(0, 0, 0, reference.getMaxCount(), reference.getModelType(), reference.getEditorId());
					_map.put(key, infos);
					cal.setTimeInMillis(key);
				}
				else{//Starting to add dates for recording this new session in the current hour.
					// An existing hour is replaced using maxUsed from the latest hour, not from
					// the entry being replaced.
					infos=new LicenseInfos(0, reference.getMaxUsed(), 0, reference.getMaxCount(), reference.getModelType(), reference.getEditorId());
					_map.remove(key);
					_map.put(key,infos);
				}
			} catch (LicUsedAvailException e) {}
		}	//End of startRecording
	}
	/**
	 * Stop the current session of a license to use.
	 * @see com.lanvebex.licensing.admin.interfaces.ILicenseUsageHelper#stopRecording(long)
	 */
	public void stopRecording(long time) {
		//Identifying the start hour of a session, from the time parameter.
		long i;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		long minutes = cal.get(Calendar.MINUTE);
		long seconds = cal.get(Calendar.SECOND);
		long millis = cal.get(Calendar.MILLISECOND);
		long hour = minutes * 60 * 1000 + seconds * 1000 + millis;
		long key = time - hour;
		
		if (_map.size()!=0) {
			//Identifying the previous,current hour in program time.
			Long lasttime = _map.lastKey();
			LicenseInfos reference=_map.get(lasttime);	//Getting the last reference informations.
			LicenseInfos infos;
			try {
				// One LicenseInfos instance is shared by every hour filled below, so changing one
				// of those entries changes all of them.
				infos = new LicenseInfos(reference.getUsed(), reference.getUsed(), reference.getMaxCount(), reference.getMaxCount(), reference.getModelType(), reference.getEditorId());
				// Fills each missing hour from the last key up to and including the stop hour with
				// the last known usage, e.g. last 08:00 and stop 11:00 adds 09:00, 10:00 and
				// 11:00. Existing hours are left as they are.
				for (i = lasttime.longValue() ; i <= key; i += onehour) {
					if (!_map.containsKey(i)) {
						cal.setTimeInMillis(i);
						_map.put(i, infos);
					}
				}
			} catch (LicUsedAvailException e) {}
			
			if (_map.containsKey(key)) {
				LicenseInfos currinfos = _map.get(key);
					try {
						// The stop hour then gets used reset to 0 while keeping its maxUsed and
						// maxCount.
						infos = new LicenseInfos(0, currinfos.getMaxUsed(), 0, currinfos.getMaxCount(), currinfos.getModelType(), currinfos.getEditorId());
						cal.setTimeInMillis(key);
						_map.remove(key);
						_map.put(key, infos);
					} catch (LicUsedAvailException e) {}
			}
		}	//End of stopRecording
	}
	/**
	 * Puts an usability interval to the map, from more historical informations.
	 */
	public void put(long time, UID serverid,String name1,ModelType modtype,UID editorid,String country,
			String serialnumber,String infoString,int count,int used) {
		//Unused.
	}
	/**
	 * Puts an usability interval to the map, from usability satistics collected on a server.
	 */
	public void put(long time, UID serverid,String name1,ModelType modtype, int count,
			int used) {
		Calendar.getInstance().setTimeInMillis(time);
		//Filtering datas according to the name, the model type and the editor.
		if (name1.compareTo(_name)!=0) return;
		
		// Model type is compared by identity. Together with the name check and the server id check
		// against the editor id, only matching samples reach the map.
		if(modtype != _modelType) return;
		
		if(!serverid.equals(_editorId)) return;
		//Progression management, if there is a specific time interval.
		if (_pinfo!=null){
			// Day index within the interval; progress is reported only when it changes, e.g. day 2
			// of 4 gives 50.
			long day=(time-_fromDay)/(24*3600000);
			if (day!=_currentdays){
				_currentdays=day;
				setProgress((int)(((double)_currentdays/_nbdays)*100));
			}
		}
		// Identifying the hour, according to the time parameter.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		long minutes = cal.get(Calendar.MINUTE);
		long seconds = cal.get(Calendar.SECOND);
		long millis = cal.get(Calendar.MILLISECOND);
		long hour = minutes * 60 * 1000 + seconds * 1000 + millis;
		long key = time - hour;
		
		if (_map.size()!=0) {	//Filling the hours since the last recorded one.
			Long lasttime = _map.lastKey(); //Identifying the last hour in program.
			Calendar.getInstance().setTimeInMillis((long)lasttime);
			LicenseInfos reference = _map.get(lasttime);	//Getting the last stored reference.
			LicenseInfos infos;	//Informations to put into the map.
			try {
				infos = new LicenseInfos(reference.getUsed(), reference.getUsed(), reference.getCount(), reference.getCount(), reference.getModelType(), reference.getEditorId());
				// Gaps are filled strictly before the sample's hour, since that hour is written
				// just below.
				for (long i=lasttime.longValue(); i < key; i+=onehour) {
					if (!_map.containsKey(i)) {
						Calendar.getInstance().setTimeInMillis(i);
						_map.put(i, infos);
					}
				}
			} catch (LicUsedAvailException e) {}
		}

		//Recording the current hour.
		cal.setTimeInMillis(key);
		LicenseInfos infos;
		if (!_map.containsKey(key)) {	//Case hour key not in the map.
			int lastused;
			try {
				if (_map.size()>0) {	//Case we found another hour.
					Long old = _map.lastKey();
					lastused = _map.get(old).getUsed();
					// A new hour keeps the previous hour's used value as its maximum unless this
					// sample is higher.
					if (used>lastused) {
						infos = new LicenseInfos(used, count,modtype, _editorId);
					}
					else
					infos = new LicenseInfos(used, lastused, count, count,modtype, _editorId);
					_map.put(key, infos);
				} else {	//Case the map is empty(first initialization).
					infos = new LicenseInfos(used, count,modtype, _editorId);
					_map.put(key, infos);
				}
			} catch (Exception e) {	//Should not come here, just in case(for debug).
			}
		} else {	//Case the hour is already in the map.
			infos = _map.get(key);	//Saving the current infos corresponding to hour key.
			
			int lastused = infos.getUsed();	//Usage of the current hour.
			int totalused=infos.getMaxUsed();

			int lastcount = infos.getCount();	//License count of the current hour.
			// Within an hour, used follows the latest sample while maxUsed only rises.
			if (used > lastused) {
				infos.setUsed(used);
				if (used>totalused) infos.setMaxUsed(used);
			} else if (lastused > used) {
				infos.setUsed(used);
			}

			// A higher count raises both count and maxCount.
			if (count > lastcount) {
				infos.setCount(count);
				infos.setMaxCount(count);
			} else if (lastcount < count) {
				infos.setCount(count);
				infos.setMaxCount(lastcount);
			}
			
			_map.remove(key);
			_map.put(key, infos);
		}
	}
	/**
	 * Closes the recording.
	 */
	public void stop() {
		//Hour recording after the last time in program(if there is).
		if (_map.size()!=0){
			long last=_map.lastKey();
			Calendar.getInstance().setTimeInMillis(last);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(last);
			
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// The fill target is 23:00 on the last hour's day, capped at the current time, e.g.
			// last 14:00 adds 15:00 through 23:00.
			cal.set(cal.get(Calendar.YEAR), month, day, 23,0, 0);
			long finish = cal.getTimeInMillis();
	 		LicenseInfos reference = _map.get(last);
			
	 		long actualTime = System.currentTimeMillis();
			if(finish > actualTime)
				finish = actualTime;
			
			try {
				// One instance is shared by all filled hours, each repeating the last hour's
				// values.
				LicenseInfos infos = new LicenseInfos(reference.getUsed(), reference.getUsed(), reference.getCount(), reference.getCount(), reference.getModelType(), reference.getEditorId());
				for (long i=last; i<=finish ; i+=onehour) {
					if (!_map.containsKey(i)) {
						Calendar.getInstance().setTimeInMillis(i);
						_map.put(i, infos);
					}
				}
			} catch (LicUsedAvailException e) {}
		}
	}
	/**
	 * Print errors
	 * @param t certain throwable unknown.
	 */
	public void error(Throwable t) {
		t.printStackTrace();
	}
	/**
	 * Gets the map containing datas.
	 * @return _map the map of datas.
	 */
	public SortedMap<Long,LicenseInfos> getMap() {
		// Returns the live map, so the caller sees entries added by later callbacks.
		return _map;
	} 
}
