package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.admin.interfaces.IGetLicensesUsageStats;
import com.lanvebex.licensing.admin.interfaces.ILicenseUsageHelper;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.SwingWorker;

/**
 * description : Compute server log in background<BR>
 */
public class DataWorker extends SwingWorker<Void, Void> implements ILicenseUsageHelper {

	private SortedMap<Long, LicenseInfos>[] _maps;
	private List<String> _servers;
	private String _name;
	private ModelType _modelType;
	private UID _editorId;
	private long _fromDay, _toDay;
	private AdminMain _admin;
	private PeriodInfo _pinfo;
	private long _nbdays;
	private long _currentdays;				//keep track of number of days computed for progress bar
	private int  _index_server;
	private long _laststop;
	private long _laststart;
	
	private static final long onehour = 1 * 3600 * 1000L;
	
	/**
	 * Constructor<BR>
	 * @param Admin : instance of AdminMain
	 * @param PInfo : instance of PeriodInfo
	 * @param Feature : String (license nickname)
	 * @param modType : Enum ModelType
	 * @param Editor : editor UID 
	 */
	public DataWorker(AdminMain Admin, PeriodInfo PInfo, String Feature, ModelType modType, UID Editor) {
		_name      = Feature;
		_modelType = modType;
		_editorId      = Editor;
		_pinfo 	   = PInfo;
		_fromDay   = _pinfo.getStartTime();
		_toDay 	   = _pinfo.getStopTime();
		_admin 	   = Admin;
		_nbdays    = (_toDay - _fromDay) / (1 * 24 * 3600 * 1000L); 
	}
 
    public Void doInBackground() {
        setProgress(0);
        computeLog();
        return null;
    }
     
    public void done() {
        setProgress(100);
    }
     
    private void computeLog() {
        if ((_admin != null) && (_pinfo != null)) {
            ServerConnection[] scs = _admin.getServerCollection().getConnections();  //get all servers
            long startTS = _pinfo.getStartTime();									//get timestamp from and to
            long stopTS  = _pinfo.getStopTime();
            Calendar calFrom = Calendar.getInstance();
            calFrom.setTimeInMillis(startTS);
            Calendar calTo = Calendar.getInstance();
            calTo.setTimeInMillis(stopTS);

            //get number of server
            int nbServers = 0;	
            
            for(int i=0; i< scs.length; i++) {
            	if (scs[i].isConnected() && scs[i].isSelected())
            		nbServers++;
            }

            if (nbServers > 0) { //if servers are selected
            	//Initialize client data array with:
            	//- nbServers
            	//server[0]
            	//  - empty map (containing LicenseInfos)
            	//server[1]
            	//  - empty map (containing LicenseInfos)
            	_maps = new SortedMap[nbServers];
            	_servers = new ArrayList<String>();
            	for(int i=0; i< nbServers; i++) {
            		_maps[i] = new TreeMap<Long, LicenseInfos>();
            	}
            }

            IGetLicensesUsageStats getlogs = _admin.getMessageFactory().createGetLicensesUsageStatsMessage();
            getlogs.setDay(startTS);
            getlogs.setEndDay(stopTS);
            getlogs.setHelper(this);
            _index_server = 0;
            for(int i=0; i< scs.length; i++) {
            	if (scs[i].isConnected() && scs[i].isSelected()) {
            		setProgress(0);
                    _servers.add(scs[i].getComputerName());
                    try {
                        // ask the server, results come back through this helper's callbacks
                        scs[i].executeMessage(getlogs);
                    } catch (IOException e) {
                        error(e);
                    }
                    _index_server++;
            	}
            }
        }
    }
    
	public void start() {
	}

	public void startRecording(long ts) {
		Calendar _ts = Calendar.getInstance();
		_ts.setTimeInMillis(ts);
		
		//get hour of ts
		long hourTs = ts - (_ts.get(Calendar.MINUTE) * 60 * 1000) - 
				(_ts.get(Calendar.SECOND) * 1000) - 
				_ts.get(Calendar.MILLISECOND);
		
		if (_laststart == 0)
			_laststart = hourTs;

		LicenseInfos old = null;							//declare old
		//old data shift for select
		if (_maps[_index_server].size() != 0) {
			long olddate = _maps[_index_server].lastKey();			//get old date
			_ts.setTimeInMillis(olddate);											//get timestamp
			old = _maps[_index_server].get(olddate);			//get old event
			try {
				int maxcount = old.getMaxCount();
				//more than one hour since last record (unrounded timestamp)
				if (ts > (olddate + onehour))
					maxcount = 0;
				if (!(_maps[_index_server].containsKey(hourTs))) {												//does not have key
					LicenseInfos nl = new LicenseInfos(0,0,0,maxcount, old.getModelType(),old.getEditorId());
					_maps[_index_server].put(hourTs, nl);				//put event into map (at new date)
				}
				else {
					LicenseInfos nl = new LicenseInfos(0,old.getMaxUsed(),0,maxcount,old.getModelType(),old.getEditorId());
					_maps[_index_server].remove(hourTs);											//remove old data
					_maps[_index_server].put(hourTs, nl);										//replace with new data
				}
			}
			catch (LicUsedAvailException e) {}
		}
	}

	public void stopRecording(long ts) {
		Calendar _ts = Calendar.getInstance();
		_ts.setTimeInMillis(ts);
		//get hour of ts
		ts = ts - (_ts.get(Calendar.MINUTE) * 60 * 1000) - 
				(_ts.get(Calendar.SECOND) * 1000) - 
				_ts.get(Calendar.MILLISECOND);
		_laststop = ts;
		
		_laststart = 0;

		LicenseInfos old = null;							//declare old
		//old data shift for select
		if (_maps[_index_server].size() != 0) {
			long olddate = _maps[_index_server].lastKey();			//get old date
			old = _maps[_index_server].get(olddate);			//get old event
			try {
				_ts.setTimeInMillis(olddate);											//get timestamp

				//feed Bar shift for select
				LicenseInfos nl2 = new LicenseInfos(old.getUsed(),old.getUsed(),
						old.getMaxCount(), old.getMaxCount(),
						old.getModelType(), old.getEditorId());	//sets free/used to used
				long newdate = olddate;
				while (newdate <= ts) {															//event loop until next data time
					if (!(_maps[_index_server].containsKey(newdate))) {									//does not have key
						_ts.setTimeInMillis(newdate);
						_maps[_index_server].put(newdate, nl2);				//put event into map (at new date)
					}
					newdate += onehour;												//hour right shift for select
				}
			}
			catch (LicUsedAvailException e) {}
			if (_maps[_index_server].containsKey(ts)) {					//remove max summited value at limit date
				LicenseInfos nl3 = _maps[_index_server].get(ts);									//get entry
				try {
					LicenseInfos nl4 = new LicenseInfos(0,nl3.getMaxUsed(),0,
							nl3.getMaxCount(), nl3.getModelType(), nl3.getEditorId());	//sets max to used
					_ts.setTimeInMillis(ts);																//get timestamp
					_maps[_index_server].remove(ts);																//remove old data
					_maps[_index_server].put(ts, nl4);																//replace with new data
				}
				catch (LicUsedAvailException e) {}
			}
		}
	}

	public void put(long ts, UID user, String product, ModelType modType, UID loginUser, String loginName, String compName,
			String computerIP, int count, int nbUsers) {
	}

	public void put(long ts, UID user, String product, ModelType modType, int count, int nbUsers) {
		LicenseInfos old = null;							//declare old
		Calendar _ts = Calendar.getInstance();
		_ts.setTimeInMillis(ts);

		if (!(product.compareTo(_name) == 0))	//filter on license name
			return;
		if (!(modType == _modelType))
			return;
		if (!(user.equals(_editorId)))
			return;
		if (_pinfo != null) {												
			long iterations = ((ts - _fromDay) / (1 * 24 * 3600 * 1000L));
			if (iterations != _currentdays) {
				_currentdays = iterations;
				setProgress((int)(((double)_currentdays / (double)_nbdays) * 100.));
			}
		}
		
		Calendar _cal = Calendar.getInstance();
		_cal.setTimeInMillis(ts);
		//get hour of ts
		long currentDayStart = ts - (_cal.get(Calendar.MINUTE) * 60 * 1000) - 
				(_cal.get(Calendar.SECOND) * 1000) - 
				_cal.get(Calendar.MILLISECOND);
		_cal.setTimeInMillis(currentDayStart);

		//old data shift for select
		if (_maps[_index_server].size() != 0) {	//eg. log1
			long olddate = _maps[_index_server].lastKey();			//get old date
			_ts.setTimeInMillis(olddate);											//get timestamp
			old = _maps[_index_server].get(olddate);			//get old event
			try {
				LicenseInfos nl = new LicenseInfos(old.getUsed(), old.getUsed(),
						old.getCount(), old.getCount(),
						old.getModelType(), old.getEditorId());			//get keep same data
				long newdate = olddate;								//next record
				while (newdate < currentDayStart) {	//event loop until next data time
					if (!(_maps[_index_server].containsKey(newdate))) {			//does not have key
						_ts.setTimeInMillis(newdate);								//get timestamp
						_maps[_index_server].put(newdate, nl);		//put event into map (at new date)
					}
					newdate += onehour;								//hour right shift for select
				}
			}
			catch (LicUsedAvailException e) {}

		}
		else {																		//first data : eg. log2, log3
			try {
				LicenseInfos first = new LicenseInfos(nbUsers, nbUsers, count, count, modType, user);
				_maps[_index_server].put(currentDayStart, first);
			}
			catch (LicUsedAvailException e) {}
		}

		_ts.setTimeInMillis(currentDayStart);
		//search if currentDayStart is already defined in map (eg. log3 appears twice)
		if (!(_maps[_index_server].containsKey(currentDayStart))) {
			LicenseInfos ni = null;
			try {
				if (_maps[_index_server].size() > 0) {
					long lastid = _maps[_index_server].lastKey();
					int lastu = (_maps[_index_server].get(lastid)).getUsed();
					//test if used is higher than old used
					if (nbUsers > lastu) {								//higher than last/max used
						ni = new LicenseInfos(nbUsers, count, modType, _editorId);		//max=used=nbsers,avail=count
					}
					else if (lastu > nbUsers) {
						ni = new LicenseInfos(nbUsers, lastu,
								count, count, modType, _editorId);		//used,maxuse,count
					}
					else {
						ni = new LicenseInfos(nbUsers, nbUsers, count, count,
								modType, _editorId);				//same used
					}
					_maps[_index_server].put(currentDayStart, ni);									//add for hour
				}
				else {
					_cal.setTimeInMillis(_laststart);
					long _start = _laststart;

					while(_start <= currentDayStart) {
						ni = new LicenseInfos(nbUsers, count, modType, _editorId);		//max=used=nbsers,avail=count
						_maps[_index_server].put(_start, ni);									//add for hour
						_start += onehour;
					}

				}
			}
			catch(Exception e) {}
		}
		else {
			LicenseInfos ni = _maps[_index_server].get(currentDayStart);					//get once
			int oldu     = ni.getUsed();									//get internal usage
			int oldm     = ni.getMaxUsed();									//get max reached usage
			int oldavail = ni.getCount();									//old avail
			if (nbUsers > oldu) {											//user value is higher
				ni.setUsed(nbUsers);										//update
				//and exceeds old maximum
				if (nbUsers > oldm)
					ni.setMaxUsed(nbUsers);
			}
			else if (oldu > nbUsers) {										//user value is lower (eg. reset) : keep old max
				ni.setUsed(nbUsers);
			}
			if (count > oldavail) {										//new count higher than old
				ni.setCount(count);										//update
				ni.setMaxCount(count);									//update
			}
			else if (count <= oldavail) {									//new count lower or equal
				ni.setCount(count);										//update
				ni.setMaxCount(oldavail);								//keep old max	
			}
			_maps[_index_server].remove(currentDayStart);										//remove entry
			_maps[_index_server].put(currentDayStart, ni);									//add updated entry
		}
	}

	public void stop() {

		//old data shift for select
		if (_maps[_index_server].size() != 0) {	//eg. log1
			long lastdate = _maps[_index_server].lastKey();			//get old date
			
			Calendar _ts = Calendar.getInstance();
			_ts.setTimeInMillis(lastdate);
			//end of the day of the last record
			int curMonth = _ts.get(Calendar.MONTH);
			int curDay   = _ts.get(Calendar.DAY_OF_MONTH);
			_ts.set(_ts.get(Calendar.YEAR), curMonth, curDay, 23, 0, 0);
			long currentDayEnd = _ts.getTimeInMillis();
			LicenseInfos last_info = _maps[_index_server].get(lastdate);

			//old data shift for select
			try {
				long now = System.currentTimeMillis();
				
				if (currentDayEnd > now)
					currentDayEnd = now;
				
				LicenseInfos nl = new LicenseInfos(last_info.getUsed(), last_info.getUsed(),
						last_info.getCount(), last_info.getCount(),
						last_info.getModelType(), last_info.getEditorId());			//get keep same data
				long newdate = lastdate;								//next record
				while (newdate <= currentDayEnd) {	//event loop until next data time
					if (!(_maps[_index_server].containsKey(newdate))) {			//does not have key
						_ts.setTimeInMillis(newdate);
						_maps[_index_server].put(newdate, nl);		//put event into map (at new date)
					}
					newdate += onehour;								//hour right shift for select
				}
			}
			catch (LicUsedAvailException e) {}
		}
		
		
	}

	public void error(Throwable exc) {
		exc.printStackTrace();
	}

	public SortedMap<Long, LicenseInfos>[] getMaps() { return _maps;};
}
