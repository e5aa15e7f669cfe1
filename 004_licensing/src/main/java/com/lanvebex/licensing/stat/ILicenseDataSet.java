package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * description : license usage dataset<BR>
 * This class holds a map of LicenseInfos
 */
public abstract class ILicenseDataSet {

	/** hold the map of license informations */
	protected SortedMap<Object, LicenseInfos> _listLic = new TreeMap<Object, LicenseInfos> ();

	/** abstract method, must be overriden : sort in order */
	public abstract List<Object> sortBy(byte sort);

	/** abstract method, must be overriden : choose editor
	 * @param uid : UID
	 */
	public abstract void chooseEditor(UID uid);

	/** abstract method, must be overriden : choose country 
	 * @param name : country name
	 */
	public abstract void chooseCountry(String name);

	/** abstract method, must be overriden : choose licence ID
	 * @param id : licence ID
	 */
	public abstract void chooseLicenseID(String id);

	/** abstract method, must be overriden : apply filter 
	 * @param type : model type
	 */
	public abstract void applyFilter(ModelType type);

	/**
	 * @return Collection with keys
	 */
	public Collection<Object> getCollectionKey() {
		return _listLic.keySet();
	}

	/** 
	 * @param name : country name
	 * @return true if it contains given country's key
	 */
	public boolean containsKey(String name) {
		return _listLic.containsKey(name);
	}

	/** 
	 * @return Collection containing values
	 */
	public Collection<LicenseInfos> getCollectionValue() {
		return _listLic.values();
	}

	/** 
	 * @param key : key
	 * @param lic : LicenseInfos
	 */ 
	public void add(Object key, LicenseInfos lic) {
		_listLic.put(key, lic);
	}

	/** 
	 * @param key : key
	 */
	public void rem(Object key) {
		_listLic.remove(key);
	}

	/**
	 * @return size of map
	 */
	public int getSize() {
		return _listLic.size();
	}

	/**
	 * @return max license available in dataset
	 */
	public int getMaxLicAvailable() {
		int max = -1;
		Iterator<LicenseInfos> ilist = _listLic.values().iterator();
		LicenseInfos linfo;
		int respmax;
		while(ilist.hasNext()) {
			linfo = ilist.next();
			respmax = linfo.getCount();
			if (respmax > max)
				max = respmax;
		}
		return max;
	}

	/** Get used licence value.
	 * @param key : key
	 * @return used licence value for a couple key/licence
	 */
	public int getUsedLicValue(Object key) {
		if (!_listLic.containsKey(key))
			return -1;
		return _listLic.get(key).getUsed();
	}

	/** Get available license value.
	 * @param key : key
	 * @return available license value for a couple key/licence
	 */
	public int getAvailLicValue(Object key) {
		if (!_listLic.containsKey(key))
			return -1;
		return _listLic.get(key).getCount();
	}

	/** Test if the map contains the given key. 
	 * @param key : key
	 * @return true if the map contains a value for key
	 */
	public boolean containsKey(Object key) {
		return _listLic.containsKey(key);
	}

	/** Get value relative to key.
	 * @param key : key
	 * @return the value relative to the key
	 */
	public LicenseInfos getValue(Object key) { 
		if (!_listLic.containsKey(key))
			return null;
		return _listLic.get(key);
	}
}
