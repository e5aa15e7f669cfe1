/*
 * Builds a map of license usage entries, keyed by composite strings, from the license servers that
 * the admin UI has connected and selected, then narrows and sorts it for reporting. The
 * constructor clears the shared lookup tables and fills _listLic. With country filtering on, it
 * reads active-license lists; otherwise it reads a tagged binary usage stream. When asked, it then
 * adds zero-usage entries for expired licenses and for features seen only in usage statistics.
 * Keys are the feature name, a model suffix (.n, .c, .t or .s) and the editor product id, with
 * country and license segments appended in country mode. The choose methods and applyFilter remove
 * entries in place, so each acts on what earlier calls left; sortBy and write_data only read the
 * result.
 */
package com.lanvebex.licensing.stat;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsage;
import com.lanvebex.licensing.admin.interfaces.IGetLicenses;
import com.lanvebex.licensing.admin.interfaces.IGetLicensesUsageStats;
import com.lanvebex.licensing.admin.interfaces.ILicenseUsageHelper;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.licenseusage.Editor;
import com.lanvebex.licensing.adminui.licenseusage.Product;
import com.lanvebex.licensing.adminui.licenseusage.Server;
import com.lanvebex.licensing.data.ActiveLicense;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.EditorAdminView;
import com.lanvebex.licensing.data.LicenseDataReport;
import com.lanvebex.licensing.data.LoanAdminView;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.ProcessAdminView;
import com.lanvebex.licensing.data.ProductAdminView;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Entries live in the inherited _listLic map and are managed with the inherited containsKey,
 * getValue, add and rem. The four lookup tables are static, so all DataSet instances share them
 * and each new DataSet clears them.
 */
public class DataSet extends ILicenseDataSet {
	/**
	 * The keys of this data set, which are always license (feature) names: a live view of the map's
	 * keys.
	 */
	@SuppressWarnings("unchecked")
	private Set<String> licenseNames() {
		return (Set<String>) (Set<?>) _listLic.keySet();
	}

	/**
	 * Sort selectors accepted by sortBy; NO_SORT, or any value not listed, returns the keys in the
	 * map's own order.
	 */
	public static final byte NO_SORT			= 0;
	public static final byte ALPHA_SORT			= 1;
	public static final byte USED_LIC_SORT		= 2;
	public static final byte AVAIL_LIC_SORT		= 3;
	public static final byte PERC_LIC_SORT		= 4;
	
	private AdminMain _adminMain;
	/**
	 * Editor name to editor UID, filled by every loading path; getEditorId and the list methods
	 * resolve a UI editor name through it.
	 */
	private static Hashtable<String,UID> _hashEditor;
	/**
	 * Model name to model, read back through getNbModel and getEnumModel.
	 */
	private static Hashtable<String,ModelType> _hashModel;
	/**
	 * Country values keyed by '#'-joined editor product id and country; the expired-license path
	 * also puts the model name between them.
	 */
	private static Hashtable<String,String> _hashCountry;
	/**
	 * License ids keyed by '#'-joined editor id, country, model and license id; getListLicenseID
	 * splits these keys on '#' to select from them.
	 */
	private static Hashtable<String,UID> _hashLicenseID;
	/**
	 * Null accepts every model; otherwise only products and expired licenses of this model are
	 * added.
	 */
	private ModelType _filterModel;
	/**
	 * True selects the active-license source and makes keys carry country and license segments.
	 */
	private boolean _filterCountry;
	/**
	 * Start of the usage-statistics range requested in addGhostLicenses; the range ends at the
	 * current time.
	 */
	private long _startDate;
	
	/**
	 * Usage-statistics callback whose only effect is creating zero-valued entries for features
	 * that have no entry yet; the lifecycle callbacks and the short put overload do nothing.
	 */
	class GhostLicenseHelper implements ILicenseUsageHelper {
		
		public void start() {}

		public void startRecording(long day) {}

		public void stopRecording(long day) {}

		public void put(final long day, final UID editorId, final String featureName, final ModelType modelType, final UID network, final String customerCountry,
				final String customerId, final String customerSite, final int inUse, final int maxUse) {
			// Builds the same key shape as the live sources: feature FOO, concurrent model and
			// editor pid E1 give FOO.c.E1, and with country filtering, country FR and network pid
			// N7 give FOO.c.E1.FR.N7.
			String licName = new String(featureName);
			
			if (modelType == ModelType.NamedUser) {
				licName = licName.concat(".n");
			} else if (modelType == ModelType.ConcurrentUser){
				licName = licName.concat(".c");
			} else if (modelType == ModelType.Token) {
				licName = licName.concat(".t");
			} else if (modelType == ModelType.Site) {
				licName = licName.concat(".s");
			}
			
			licName = licName.concat(".").concat(editorId.toProductId());
			
			//--- Country filtering
			if (_filterCountry && customerCountry != null && customerCountry.compareTo("") != 0) {
				licName = licName.concat(".").concat(customerCountry);
				// Compared by reference with UID.nullUID, so only that exact instance counts as no
				// network.
				if (network != UID.nullUID) {
					licName = licName.concat(".").concat(network.toProductId());
				}
			}
			
			try {
				// Existing entries, which hold real counts from the live sources, are left
				// untouched; new entries get zero for both counts.
				if(!containsKey(licName)) {
					if (_filterCountry) {
						// In country mode a record with an empty country or a null network gets no
						// entry at all.
						if(customerCountry.compareTo("")!= 0 && network != UID.nullUID) {
							add(licName, new LicenseInfos(0, 0, modelType, editorId, customerCountry, customerId, customerSite, network));
						}
					} else {
						add(licName, new LicenseInfos(0, 0, modelType, editorId));
					}
				}
			} catch (LicUsedAvailException e) {
				
			}
		}

		public void put(final long day, final UID editorId, final String featureName, final ModelType modelType, final int inUse, final int maxUse) {	}
		
		public void stop() {}
		
		/**
		 * Errors are ignored; reading the message has no effect.
		 */
		public void error(Throwable t) {
			t.getMessage();
		}
	}

	
	/**
	 * Adds one entry per active license from one server, summing licenses that share a key.
	 * Servers that are disconnected, not selected or lack the ActiveLicenses ability are skipped.
	 * It also records editors, models, countries and license ids for the filter lists.
	 */
	private void requestActiveLicenses(ServerConnection conn) {
		if(!conn.isConnected())
			return;
		
		if(!conn.isSelected())
			return;
		
		if(conn.hasAbility(IAdminTransport.Abilities.ActiveLicenses)) {
			try {
				final List list = conn.executeMessage(_adminMain.getMessageFactory().createGetActiveLicensesMessage()).getLicenses();
				ActiveLicense license;
			
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						license = (ActiveLicense) list.get(i);
						String licName = new String(license.getFeature());
						final ModelType model = license.getModelType();
						final UID editorID = license.getEditorId();
						final String editor = license.getEditorName();
						final int nb_ll = license.getQuantity();
						final String country = license.getCustomerCountry();
						final String customerId = license.getCustomerId();
						final String customerSite = license.getCustomerSite();
						final UID licenseId = license.getLicenseId();
						
						// The first editor id seen for a name is kept.
						if (!_hashEditor.containsKey(editor)) {
							_hashEditor.put(editor, editorID);
						}
						
						if (!_hashModel.containsKey(model)) {
							_hashModel.put(model.name(), model);
						}
						
						// Country table key, e.g. E1#FR for editor pid E1 and country FR.
						String tmpString = new String(editorID.toProductId()).concat("#").concat(country);
						
						if (!_hashCountry.containsKey(tmpString)) {
							_hashCountry.put(tmpString, country);
						}
						
						// The license-id table key extends it, e.g. E1#FR#ConcurrentUser#L9.
						tmpString = new String(tmpString).concat("#").concat(model.name()).concat("#").concat(licenseId.toProductId());
						
						if (!_hashLicenseID.containsKey(tmpString)) {
							_hashLicenseID.put(tmpString, licenseId);
						}
						
						if (model == ModelType.ConcurrentUser) {
							licName = licName.concat(".c");
						} else if (model == ModelType.NamedUser) {
							licName = licName.concat(".n");
						} else if (model == ModelType.Token) {
							licName = licName.concat(".t");
						} else if (model == ModelType.Site) {
							licName = licName.concat(".s");
						}
						
						// Full key, e.g. FOO.c.E1.FR.L9, so licenses that differ only in license
						// id or country stay separate.
						licName = licName.concat(".").concat(editorID.toProductId());
						licName = licName.concat(".").concat(country);
						licName = licName.concat(".").concat(licenseId.toProductId());
						
						// When a key is seen again, in-use and quantity are summed: 2 of 5
						// followed by 1 of 3 gives 3 of 8. The old entry is removed before the
						// combined one is added.
						if (containsKey(licName)) {
							final int inUse = getValue(licName).getUsed();
							final int maxUse = getValue(licName).getCount();
							
							final LicenseInfos tmpLicenseInfos = new LicenseInfos(inUse + license.getInuse(), maxUse + nb_ll, model, license.getEditorId(), country, customerId, customerSite, licenseId);
							
							rem(licName);
							add(licName, tmpLicenseInfos);						
						} else {
							add(licName, new LicenseInfos(license.getInuse(), nb_ll, model, editorID, country, customerId, customerSite, licenseId));
						}
					}
				}
			} catch (LicUsedAvailException e) {
			} catch (IOException e) {
				// A transport failure is reported for this connection, and its remaining licenses
				// are dropped.
				_adminMain.lostConnection(conn);
			}
		}
	}
	
	/**
	 * Country mode reads active licenses; otherwise each server's usage stream is read. A null
	 * connection array adds nothing.
	 */
	private void requestLicenses() {
		final ServerConnection[] servers = _adminMain.getServerCollection().getConnections();
		if (servers == null) {
			return;
		}
		
		if (_filterCountry) {
			for (int i = 0; i < servers.length; i++) {
				requestActiveLicenses(servers[i]);
			}
		} else {
			for (int i = 0; i < servers.length; i++) {
				requestUsage(servers[i]);
			}
		}
	}
	
	/**
	 * Parses one server's usage answer and adds one entry per product that passes the model
	 * filter, summing products that share a key.
	 */
	private void requestUsage(final ServerConnection conn) {
		if(conn==null) {
			return;
		}
		
		if(!conn.isConnected() || !conn.isSelected()) {
			return;
		}
		
		try {
			final IGetLicenseUsage askLicenseUsage = _adminMain.getMessageFactory().createGetLicenseUsageMessage();
			askLicenseUsage.setPartialFeaturesMode(false);
			
			final IGetLicenseUsage answerLicenseUsage = (IGetLicenseUsage)conn.executeMessage(askLicenseUsage);
			
			final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(answerLicenseUsage.getUsageInfo()));
			
			// read data, each record starts with a one-byte tag
			boolean proceed = true;
			// Editor records come before their products: each product record is tied to the most
			// recent editor record read.
			EditorAdminView currentEditorAdminView = null;
			Editor currentEditor = null;
			Product currentProduct = null;
			final Server server = new Server(conn);
			
			while(proceed) {
				final int tag = dis.read();
				
				switch(tag) {
					case -1:
						// EOF
						proceed = false;
						
						break;
					case 69:
						final EditorAdminView editorAdminView = EditorAdminView.readFrom(dis);
						currentEditorAdminView = editorAdminView;
						if (!_hashEditor.containsKey(currentEditorAdminView.getEditorName())) {
							_hashEditor.put(currentEditorAdminView.getEditorName(), currentEditorAdminView.getEditorId());
						}
						
						break;
					case 80:
						// Process and loan records are parsed only to move the stream past them.
						ProcessAdminView.readFrom(dis);
						
						break;
					case 67:
						LoanAdminView.readFrom(dis);
						
						break;
					case 70:
						final ProductAdminView productAdminView = ProductAdminView.readFrom(dis);
						// The Editor built from the last editor record supplies the editor id used
						// in the key.
						currentProduct = new Product(productAdminView, new Editor(currentEditorAdminView, server));
					
						try {
							String licName = new String(currentProduct.getProductName());
							currentEditor = currentProduct.getEditor();
							final boolean nuLicense = currentProduct.isNamedUser();
							final boolean tokenLicense = currentProduct.isToken();
							final boolean shareLicense = currentProduct.isConcurrentUser();
							final boolean siteLicense = currentProduct.isSite();
							ModelType licModel = currentProduct.getModelType();
							
							if (!_hashModel.containsKey(licModel.name())) {
								_hashModel.put(licModel.name(), licModel);
							}
							
							boolean filteredModel = false;
							
							//--- Model filtering
							if(_filterModel!=null){
								if (_filterModel == ModelType.NamedUser) {
									filteredModel = nuLicense;
								} else if (_filterModel == ModelType.ConcurrentUser) {
									filteredModel = shareLicense;
								} else if (_filterModel == ModelType.Site) {
									filteredModel = siteLicense;
								} else if (_filterModel == ModelType.Token) {
									filteredModel = tokenLicense;
								}
							} else {
								filteredModel = true;
							}
							
							if (filteredModel) {
								ModelType nameModel = ModelType.NamedUser;
								// A suffix is appended for each flag that is set, in the order .n,
								// .t, .c, .s; a token product FOO of editor E1 becomes FOO.t.E1.
								if(nuLicense) {
									licName = licName.concat(".n");
								}
								
								if(tokenLicense) {
									licName = licName.concat(".t");
									nameModel = ModelType.Token;
								}
								
								if(shareLicense) {
									licName = licName.concat(".c");
									nameModel = ModelType.ConcurrentUser;
								}
								
								if(siteLicense) {
									licName = licName.concat(".s");
									nameModel = ModelType.Site;
								}
								
								licName = licName.concat(".").concat(currentEditor.getEditorId().toProductId());
								
								// Products with the same key, from this server or an earlier one,
								// are merged by summing in-use and count.
								if(containsKey(licName)) {
									final int inUse = getValue(licName).getUsed();
									final int maxUse = getValue(licName).getCount();
									final LicenseInfos tmpLicenseInfos = new LicenseInfos(inUse + currentProduct.getInuse(), maxUse + currentProduct.getCount(), licModel, currentEditor.getEditorId());
									rem(licName);
									add(licName, tmpLicenseInfos);
								} else {
									add(licName, new LicenseInfos(currentProduct.getInuse(), currentProduct.getCount(), licModel, currentEditor.getEditorId()));
								}
							}
						} catch (LicUsedAvailException e) {
						}
						break;
				}
			}
		} catch (IOException e) {
			// On a read or transport failure the connection is reported lost; entries added before
			// the failure stay.
			_adminMain.lostConnection(conn);
		}
	}
	
	/**
	 * Clears the shared tables, then loads live data. With expired set, it then adds expired and
	 * statistics-only entries; both add only missing keys, so live counts are not replaced.
	 */
	public DataSet(final AdminMain admin, final ModelType filterModel, final boolean expired, final long startDate, final boolean filterCountry) {
		_adminMain = admin;
		_filterModel = filterModel;
		_startDate = startDate;
		_filterCountry = filterCountry;
		_hashEditor = new Hashtable<String,UID>();
		_hashModel = new Hashtable<String, ModelType>();
		_hashCountry = new Hashtable<String, String>();
		_hashLicenseID = new Hashtable<String, UID>();
		
		requestLicenses();
		
		if(expired) {
			addExpiredLicenses();
			addGhostLicenses();
		}
	}
	
	/**
	 * Writes one line per entry, such as FOO => count=8,maxcount=...,used=3,..., using only the
	 * key text before the first dot. An IOException is swallowed, and the File is returned either
	 * way, possibly incomplete.
	 */
	private File write_data(String outFile) {
		File file = new File(outFile);
		String str = null;
		String sep = System.getProperty("line.separator");
		
		try {
			// createNewFile leaves an existing file in place; FileWriter then truncates it.
			file.createNewFile();
			BufferedWriter out = new BufferedWriter(new FileWriter(file));

			if(_listLic != null) {
				Iterator<String> i1 = licenseNames().iterator();
			
				while(i1.hasNext()) {
					str = i1.next();
					LicenseInfos li = _listLic.get(str);
				
					// Splits on a literal dot, so FOO.c.E1 yields FOO as its first part.
					String [] splited = str.split("\\.");
					if(splited != null) {
						if(splited.length > 0) {
							String tmp = new String(splited[0]);
							tmp = tmp.concat(" => count=").concat(new Integer(li.getCount()).toString());
							tmp = tmp.concat(",maxcount=").concat(new Integer(li.getMaxCount()).toString());
							tmp = tmp.concat(",used=").concat(new Integer(li.getUsed()).toString());
							tmp = tmp.concat(",maxused=").concat(new Integer(li.getMaxUsed()).toString());
							tmp = tmp.concat(",editor=").concat(li.getEditorId().toProductId());
							tmp = tmp.concat(",model=").concat(li.getModelType().name());
							// Country fields are written only in country mode, where the entries
							// carry them.
							if (_filterCountry) {
								tmp = tmp.concat(",country=").concat(li.getCustomerCountry());
								tmp = tmp.concat(",customerId=").concat(li.getCustomerId());
								tmp = tmp.concat(",customersite=").concat(li.getCustomerSite());
							}
							tmp = tmp.concat(sep);
		
							out.write(tmp);
						}
					}
				}
			}
			out.close();
		} catch(IOException e) {
			
		}
		
		return file;
	}
	
	/**
	 * Dumps the set only when ADL_ODT_TMP is set and exactly one of CATRECORDCAPTURE and
	 * CATRECORDREPLAY is set; ADL_ODT_SLASH is inserted between directory and file name.
	 */
	public void check_data() {
		String ADL_ODT_TMP = System.getenv("ADL_ODT_TMP");
		
		if(ADL_ODT_TMP == null) {
			return;
		}
		
		String rec_filename = new String("stat_rec_data.txt");
		String replay_filename = new String("stat_out_data.txt");
		
		String ADL_ODT_SLASH = System.getenv("ADL_ODT_SLASH");
		
		String CATRECORDCAPTURE	= System.getenv("CATRECORDCAPTURE");
		String CATRECORDREPLAY	= System.getenv("CATRECORDREPLAY");
		
		if(CATRECORDCAPTURE != null && CATRECORDREPLAY == null) {
			// Capture writes stat_rec_data.txt under the CATRECORDCAPTURE path; replay writes
			// stat_out_data.txt under ADL_ODT_TMP.
			rec_filename = new String(CATRECORDCAPTURE).concat(ADL_ODT_SLASH).concat(rec_filename);
			write_data(rec_filename);
		} else if(CATRECORDREPLAY != null && CATRECORDCAPTURE == null) {
			replay_filename = new String(ADL_ODT_TMP).concat(ADL_ODT_SLASH).concat(replay_filename);
			write_data(replay_filename);
		}
		
		return;
	}
	
	//--- Editor management
	public int getNbEditor() {
		// Counts and enumerations come from the static tables filled by the most recently
		// constructed DataSet.
		return _hashEditor.size();
	}
	
	public Enumeration<String> getEnumEditor() {
		return _hashEditor.keys();
	}
	
	public int getNbModel() {
		return _hashModel.size();
	}
	
	public Enumeration<String> getEnumModel() {
		return _hashModel.keys();
	}
	
	/**
	 * Returns the distinct country values of the whole country table, or null for a null or
	 * unknown editor name. A country is skipped when editor pid#country is itself a license-id
	 * table key. The order follows the Hashtable's enumeration.
	 */
	public List<String> getListCountry(String editor) {
		if(editor == null) { return null; }
		
		String tmpString = null;
		List<String> list = new ArrayList<String>();
		
		if(!_hashEditor.containsKey(editor)) {
			return null;
		}
		
		tmpString = _hashEditor.get(editor).toProductId();
		
		String tmpCountry = new String(tmpString);
		Enumeration<String> e = _hashCountry.elements();
		while(e.hasMoreElements()) {
			String tmp = e.nextElement();
			String tmp2 = tmpCountry.concat("#").concat(tmp);
			if(!_hashLicenseID.containsKey(tmp2)) {
				if (!list.contains(tmp)) {
					list.add(tmp);
				}
			}
			tmpCountry = tmpString;
		}
		
		return list;
	}
	
	public int getNbLicenseID() {
		return _hashLicenseID.size();
	}
	
	/**
	 * Returns the distinct license ids whose table key starts with the editor's pid and contains
	 * the model name (any key when filterModel is null). Unless country is empty, the key's second
	 * segment must also equal country; a null or unknown editor gives null. Editor E1,
	 * ConcurrentUser and FR match E1#FR#ConcurrentUser#L9 and yield L9.
	 */
	public List<String> getListLicenseID(ModelType filterModel, String editor, String country) {
		if(editor == null) { return null; }
		
		String tmpString = null;
		
		if(!_hashEditor.containsKey(editor)) {
			return null;
		}
		
		tmpString = _hashEditor.get(editor).toProductId();
		List<String> list = new ArrayList<String>();
		String tmpModel = "";
		if (filterModel != null) {
			tmpModel = new String(filterModel.name());
		}
		
		Enumeration<String> e = _hashLicenseID.keys();
		while(e.hasMoreElements()) {
			boolean add = false;
			String tmp = e.nextElement();
			String [] split = tmp.split("#");
			if (tmp.contains(tmpModel)) {
				if (split[0].compareTo(tmpString) == 0) {
					if (country.compareTo("") == 0) {
						add = true;
					} else if(split[1].compareTo(country) == 0) {
						add = true;
					}
					
					if (add) {
						String tmpID = _hashLicenseID.get(tmp).toProductId();
						if (!list.contains(tmpID)) {
							list.add(tmpID);
						}
					}
				}
			}
		}
		
		return list;
	}

	/**
	 * Unknown names, and a table not yet created, give UID.nullUID rather than null.
	 */
	public UID getEditorId(String editor) {
		if (_hashEditor == null) {
			return UID.nullUID;
		}
		
		if (_hashEditor.containsKey(editor)) {
			return _hashEditor.get(editor);
		}
		return UID.nullUID;
	}
	
	@Override
	public void chooseLicenseID(String wanted) {
		SortedMap<String, LicenseInfos> tmpMap = null;
		SortedMap<String, LicenseInfos> NotInsetedMap = null;
		
		tmpMap = new TreeMap<String, LicenseInfos>();
		NotInsetedMap = new TreeMap<String, LicenseInfos>();
		
		if(wanted == null) {
			return;
		}
		
		Iterator<String> i1 = licenseNames().iterator();
		
		if(wanted.compareTo(AdminMain.getString("Report.FilterList.No")) != 0) {
			while(i1.hasNext()) {
				String tmp = i1.next();
				if(tmp != null) {
					String licInfos = tmp;
					LicenseInfos li = _listLic.get(tmp);
				
					if(li.getLicenseId().toProductId().compareTo(wanted) == 0) {
						tmpMap.put(licInfos.replace(new String(".").concat(li.getLicenseId().toProductId()), ""), li);
					} else {
						NotInsetedMap.put(licInfos, li);
					}
				}
			}
			
			Set<String> s = NotInsetedMap.keySet();
			Iterator<String> i2 = s.iterator();
			while(i2.hasNext()) {
				_listLic.remove(i2.next());
			}
		} else {
			while(i1.hasNext()) {
				String tmp = i1.next();
				if(tmp != null) {
					String licInfos = tmp;
					LicenseInfos li = _listLic.get(tmp);
				
					tmpMap.put(licInfos, li);
				}
			}
		}
		
		return;
	}
	
	@Override
	public void chooseCountry(String wanted) {
		SortedMap<String, LicenseInfos> tmpMap = null;
		SortedMap<String, LicenseInfos> NotInsetedMap = null;
		
		tmpMap = new TreeMap<String, LicenseInfos>();
		NotInsetedMap = new TreeMap<String, LicenseInfos>();
		
		Iterator<String> i1 = licenseNames().iterator();
		
		if(wanted.compareTo(AdminMain.getString("Report.FilterList.No")) != 0) {
			while(i1.hasNext()) {
				String tmp = i1.next();
				if(tmp != null) {
					String licInfos = tmp;
					LicenseInfos li = _listLic.get(tmp);
				
					if(li.getCustomerCountry() != null) {
						if(li.getCustomerCountry().compareTo(wanted) == 0) {
							tmpMap.put(licInfos.replace(new String(".").concat(li.getCustomerCountry()), ""), li);
						} else {
							NotInsetedMap.put(licInfos, li);
						}
					}
				}
			}
			
			Set<String> s = NotInsetedMap.keySet();
			Iterator<String> i2 = s.iterator();
			while(i2.hasNext()) {
				_listLic.remove(i2.next());
			}
				
		} else {
			while(i1.hasNext()) {
				String tmp = i1.next();
				if(tmp != null) {
					String licInfos = tmp;
					LicenseInfos li = _listLic.get(tmp);
				
					tmpMap.put(licInfos, li);
				}
			}
		}
		
		return;
	}

	@Override
	public void chooseEditor(UID edID) {
		SortedMap<String, LicenseInfos> tmpMap = null;
		SortedMap<String, LicenseInfos> NotInsetedMap = null;
		
		tmpMap = new TreeMap<String, LicenseInfos>();
		NotInsetedMap = new TreeMap<String, LicenseInfos>();
		
		
		Set<String> s = licenseNames();
		Iterator<String> i1 = s.iterator();

		while(i1.hasNext()) {
			String tmp = i1.next();
			if(tmp != null) {
				String licInfos = tmp;
				LicenseInfos li = _listLic.get(tmp);
				
				if(li.getEditorId().equals(edID)) {
					tmpMap.put(licInfos.replace(new String(".").concat(li.getEditorId().toProductId()), ""), li);
				} else {
					NotInsetedMap.put(licInfos, li);
				}
			}
		}
			
		s = NotInsetedMap.keySet();
		Iterator<String> i2 = s.iterator();
		while(i2.hasNext()) {
			_listLic.remove(i2.next());
		}		
		return;
	}
	
	@Override
	public List<Object> sortBy(byte nVal) {
		List list = new ArrayList(_listLic.keySet());
		
		switch(nVal) {
			case ALPHA_SORT:
				Collections.sort(list, new LicAlphaComparator());
				break;
			
			case USED_LIC_SORT:
				Collections.sort(list, new LicUsedComparator(_listLic));
				break;
			
			case AVAIL_LIC_SORT:
				Collections.sort(list, new LicAvailComparator(_listLic));
				break;
			
			case PERC_LIC_SORT:
				Collections.sort(list, new LicPercentComparator(_listLic));
				break;
		}
		
		return list;
	}
	
	@Override
	public void applyFilter(ModelType _model) {
		String tmpModel = new String();
		boolean filter = false; 
		
		if(_model == ModelType.NamedUser) {
			tmpModel = tmpModel.concat(".n");
		} else if(_model == ModelType.ConcurrentUser) {
			tmpModel = tmpModel.concat(".c");
		} else if(_model == ModelType.Site) {
			tmpModel = tmpModel.concat(".s");
		} else if(_model == ModelType.Token) {
			tmpModel = tmpModel.concat(".t");
		} else {
			filter = true;
		}
		
		if (filter) {
			return;
		}
		
		String tmpLic = null;
		
		// Keys are gathered first and removed afterward, so the live key view is not changed
		// during iteration.
		SortedMap<String, LicenseInfos> tmpMapToRemove = new TreeMap<String, LicenseInfos>();
		Set<String> tmpKeys = licenseNames();
		
		for (Iterator<String> i = tmpKeys.iterator(); i.hasNext(); ) {
			tmpLic = i.next();
			if(!tmpLic.contains(tmpModel)) {
				   tmpMapToRemove.put(tmpLic, _listLic.get(tmpLic));
			}
		}
		
	
		Set<String> tmpList = tmpMapToRemove.keySet();
		
		if(tmpList != null) {
			for (Iterator<String> i3 = tmpList.iterator(); i3.hasNext(); ) {
				_listLic.remove(i3.next());
			}
		}
		
		return;
	}
	
	/**
	 * Asks each connected, selected server for usage statistics from _startDate to now. The
	 * attached GhostLicenseHelper turns the records it receives into entries for keys still
	 * missing.
	 */
	private void addGhostLicenses() {
		final ServerConnection[] servers = _adminMain.getServerCollection().getConnections();
		final IGetLicensesUsageStats getLicensesUsageStats = _adminMain.getMessageFactory().createGetLicensesUsageStatsMessage();
		getLicensesUsageStats.setDay(_startDate);
		getLicensesUsageStats.setEndDay(System.currentTimeMillis());
		getLicensesUsageStats.setHelper(new GhostLicenseHelper());
		
		for (int i = 0; i < servers.length; i++) {
			try {
				if(servers[i] != null && servers[i].isConnected() && servers[i].isSelected()) {
					servers[i].executeMessage(getLicensesUsageStats );
				}
			} catch (final OperationNotPermitted ope) {
				_adminMain.operationNotPermitted(servers[i].getHostConnection());
			} catch (IOException e) {
				_adminMain.lostConnection(servers[i].getHostConnection());
			}
		}
	}
	
	/**
	 * For each connected, selected server, adds a zero-usage entry for each license whose end date
	 * has passed, if it passes the model filter and its key is not yet present.
	 */
	private void addExpiredLicenses() {
		final ServerConnection[] servers = _adminMain.getServerCollection().getConnections();
		final List<LicenseDataReport> licenseDataList = new ArrayList<LicenseDataReport>();
		List<LicenseDataReport> tmpReport = null;
		LicenseDataReport report;
		CATLicenseData licenseData;
		
		for(int i = 0; i < servers.length; ++i){
			if(servers[i].isConnected() && servers[i].isSelected()) {
				try {
					final IGetLicenses returnedMessage = (IGetLicenses)servers[i].executeMessage(_adminMain.getMessageFactory().createGetLicensesMessage());
					tmpReport = (List<LicenseDataReport>) (List) returnedMessage.getLicenses();
					for(Iterator<LicenseDataReport> it = tmpReport.iterator(); it.hasNext();) {
						report = it.next();
						report.setServer(servers[i]);
					}
					tmpReport = (List<LicenseDataReport>) (List) returnedMessage.getLicenses();
					licenseDataList.addAll(tmpReport);
			
					for(Iterator<LicenseDataReport> it = tmpReport.iterator(); it.hasNext();) {
						report = it.next();
						final long end = report.getLicenseData().getEndDate();
						licenseData = report.getLicenseData();
						String licName = licenseData.getFeature();
						final Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(end);
						// Only licenses whose end date, in milliseconds, lies before the current
						// time are considered.
						if(end < System.currentTimeMillis()) {
							final ModelType licModel = licenseData.getModelType();
							final boolean nuLicense = licModel == ModelType.NamedUser;
							final boolean shareLicense = licModel == ModelType.ConcurrentUser;
							final boolean tokenLicense = licModel == ModelType.Token;
							final boolean siteLicense = licModel == ModelType.Site;
							final UID networkId = licenseData.getLicenseId();
							
							boolean filteredModel = false;
							
							if(nuLicense) {
								licName = licName.concat(".n");
							} else if(shareLicense) {
								licName = licName.concat(".c");
							} else if(tokenLicense) {
								licName = licName.concat(".t");
							} else if(siteLicense) {
								licName = licName.concat(".s");
							}
							
							// Gives e.g. FOO.n.E1, and in country mode FOO.n.E1.FR.L9 with the
							// license id pid appended.
							licName = licName.concat(".").concat(licenseData.getEditorId().toProductId());
							
							if (_filterCountry) {
								String country = licenseData.getCustomerCountry();
								String networkName = licenseData.getLicenseId().toProductId();
								
								// Here the country table key also holds the model name, e.g.
								// E1#NamedUser#FR, and the license-id key repeats it, e.g.
								// E1#NamedUser#FR#NamedUser#L9.
								String tmpString = new String(licenseData.getEditorId().toProductId()).concat("#").concat(licModel.name()).concat("#").concat(country);
								
								if (!_hashCountry.containsKey(tmpString)) {
									_hashCountry.put(tmpString, country);
								}
								
								tmpString = new String(tmpString).concat("#").concat(licModel.name()).concat("#").concat(networkName);
								if (!_hashLicenseID.containsKey(tmpString)) {
									_hashLicenseID.put(tmpString, networkId);
								}
								
								licName = licName.concat(".").concat(country);
								licName = licName.concat(".").concat(networkId.toProductId());
							}
							
							if (!_hashEditor.containsKey(licenseData.getEditorName())) {
								_hashEditor.put(licenseData.getEditorName(), licenseData.getEditorId());
							}
							
							//--- Model filtering
							if(_filterModel == null){
								filteredModel = true;
							} else if (_filterModel == ModelType.NamedUser) {
								filteredModel = nuLicense;
							} else if (_filterModel == ModelType.ConcurrentUser) {
								filteredModel = shareLicense;
							} else if (_filterModel == ModelType.Site) {
								filteredModel = siteLicense;
							} else if (_filterModel == ModelType.Token) {
								filteredModel = tokenLicense;
							}
								
							if(filteredModel) {
									
								if(!containsKey(licName)) {
									final LicenseInfos tmpLicenseInfos = new LicenseInfos(0, 0, licModel, licenseData.getEditorId(), licenseData.getCustomerCountry(), licenseData.getCustomerId(), licenseData.getCustomerSite(), networkId);
									
									_listLic.put(licName, tmpLicenseInfos);
									
									add(licName, tmpLicenseInfos);
								}
							}
						}
					}
				} catch (LicUsedAvailException e) {
				} catch (final OperationNotPermitted ope) {
					_adminMain.operationNotPermitted(servers[i].getHostConnection());
				} catch (IOException e) {
					_adminMain.lostConnection(servers[i]);
				}
			}
		}
	}
	
}
