/*
 * Builds the set of licenses to report on, keyed by each license's extended key, from every
 * connected and selected license server. The constructor resets the given Filters and loads active
 * licenses. When everything is to be shown, it then adds expired licenses and licenses known only
 * from usage statistics between startDate and endDate. Finally it fills the filters from the
 * collected entries. Each source registers its editors in the filters as it goes, and the two
 * later sources add only keys not yet present, so entries from active licenses keep their counts.
 */
package com.lanvebex.licensing.adminui.stat;

import com.lanvebex.licensing.admin.interfaces.IGetActiveLicenses;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsage;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsageHelper;
import com.lanvebex.licensing.admin.interfaces.IGetLicenses;
import com.lanvebex.licensing.admin.stats.LicenseForStats;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.licenseusage.Editor;
import com.lanvebex.licensing.adminui.licenseusage.Product;
import com.lanvebex.licensing.adminui.licenseusage.Server;
import com.lanvebex.licensing.data.ActiveLicense;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.EditorAdminView;
import com.lanvebex.licensing.data.LicenseDataReport;
import com.lanvebex.licensing.data.ProductAdminView;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * dataSet class contain Map of LicenseInfos
 * and procedures to request them from the servers.
 */
public class DataSet {

	/**
	 * Display names for editor ids met in usage statistics, which give no editor name. Any other
	 * id is shown as its UID string.
	 */
	private static final Map<UID, String> defaultEditors = new HashMap<>();
	static {
		defaultEditors.put(CATLicenseData.EditorV6UID, "Sample Vendor");
		defaultEditors.put(CATLicenseData.EditorV5UID, "Sample Vendor V5");
		defaultEditors.put(UID.fromString("C74F93C4-0FD3-4B52-ACE8-A6B77936AD68"), "Sample Vendor V4");
	}
	
	final AdminMain adminMain;
	final Filters parameters;
    /**
     * Sorted by extended key, so getLicenseInfos returns the entries in key order.
     */
    final SortedMap<String, LicenseInfos> licenceMap;
	final long startDate;
	final long endDate;

	public DataSet(AdminMain adminMain, Filters parameters, long startDate, long endDate) {
		licenceMap = new TreeMap<>();
		this.adminMain = adminMain;
		this.parameters = parameters;
		this.startDate = startDate;
		this.endDate = endDate;
		// Extended attributes start switched on. Querying an old server in requestLicenses
		// switches them off, which changes how addGhostLicenses builds its keys.
		parameters.clear();
		parameters.setExtendedAttributes(true);
        requestLicenses();
        // Expired licenses are added before statistics-only ones, so a license found in both is
        // keyed from its license data.
        if (parameters.displayAll()) {
        	addExpiredLicenses();
        	addGhostLicenses();
        }
        parameters.fill(licenceMap.values());
	}

	/**
	 * Copies only the identifying fields of the license data into a stats key; usage counts are
	 * added by the caller.
	 */
	private static final LicenseForStats from(CATLicenseData catLicenseData) {
		return new LicenseForStats(catLicenseData.getEditorId(),
				catLicenseData.getModelType(),
				catLicenseData.getFeature(),
				catLicenseData.getLicenseId(),
				catLicenseData.getCustomerId(),
				catLicenseData.getCustomerSite(),
				catLicenseData.getCustomerCountry());
	}
	
    /**
     * For every active licenses create a LicenseInfos
     */
    private void requestLicenses() {
		// Connections that are null, disconnected or not selected are skipped.
		for (final ServerConnection connection : adminMain.getServerCollection().getConnections()) {
			if (connection != null && connection.isConnected()) {
				if (connection.isSelected()) {
	                // Servers offering IGetActiveLicenses return a license list. Other servers
	                // answer through a callback helper instead.
	                if (connection.hasAbility(IGetActiveLicenses.class)) {

		                connection.executeTask(() -> {
				            ActiveLicense al;
			                IGetActiveLicenses igal = (IGetActiveLicenses) connection.executeMessage(
									adminMain.getMessageFactory()
										.createMessage(IGetActiveLicenses.class));
				            for (final Object iterator: (List<?>) igal.getLicenses()) {
				                al = (ActiveLicense) iterator;
				                parameters.addEditor(al.getEditorName(), al.getEditorId());
				                LicenseForStats key = from(al);
				                // Entries with the same key from several servers are summed, e.g.
				                // 3 used of 10 on one server and 2 of 5 on another give 5 used of
				                // 15.
				                LicenseInfos old = licenceMap.get(key.getExtendedKey());
				                LicenseInfos newLine;
				                if (old == null) {
				                	newLine = new LicenseInfos(key, al.getInuse(), al.getQuantity());
				                } else {
					                newLine = new LicenseInfos(key,
											old.getUsed() + al.getInuse(),
											old.getCount() + al.getQuantity());
				                }
				                licenceMap.put(key.getExtendedKey(), newLine);
				            }
		                });
	                } else { /* Old server */
		                connection.executeTask(() -> {
				            IGetLicenseUsage igal = (IGetLicenseUsage) adminMain.getMessageFactory()
				            		.createMessage(IGetLicenseUsage.class);
				            igal.setPartialFeaturesMode(Boolean.FALSE);
			                
				            // An helper is needed for analyze
				            Server serverHelper = new Server(connection);
				        	igal.setHelper(
				        			new IGetLicenseUsageHelper() {
								        EditorAdminView editor;
				
								        @Override
				                        public void put(byte callbackType, Object data) {
				                            switch (callbackType) {
				                                // Each product is tied to the last editor received,
				                                // so an editor callback must come before its
				                                // products.
				                                case 69: // editor callback
				                                	editor = (EditorAdminView) data;
				    								parameters.addEditor(editor.getEditorName(), editor.getEditorId());
				                                    break;
				                                case 70: // product callback
				                					Product product = new Product((ProductAdminView) data, new Editor(editor, serverHelper));
				                					// Old servers give no license id or customer data,
				                					// so the key uses UID.nullUID and empty strings.
				                					// Products with the same editor, model type and name
				                					// from several servers therefore share one entry,
				                					// combined with any entry already stored.
				                					LicenseForStats key = new LicenseForStats(
				                								product.getEditor().getEditorId(),
				                								product.getModelType(),
				                								product.getProductName(),
				                								UID.nullUID,
				                								"", "", "");
				        							long newCount = 0L;
				        							long newUsed = 0L;
				                					LicenseInfos old = licenceMap.get(key.getExtendedKey());
				                					if (old != null) {
				                						newCount = old.getUsed();
				                						newUsed = old.getCount();
				                					}
				                					licenceMap.put(key.getExtendedKey(),
				                							new LicenseInfos(key,
				                			    					newCount + product.getInuse(),
				                									newUsed + product.getCount()));
				                                default:
				                                    break;
				                            }
				                		}
				                        public void stop() {}
				                        public void start() {}
				        		});
				        	connection.executeMessage(igal);
				            // After any old server has been queried, extended attributes stay off
				            // for the rest of the data set.
				            parameters.setExtendedAttributes(false);
		                });
	                }
				}
			}
		}
		
    }

    /**
     * Add to the current dataSet the licenses only known from the usage statistics
     */
    private void addGhostLicenses() {
        LicenseUsageStatsAdapter licenseUsageStatsAdapter = new LicenseUsageStatsAdapter(adminMain, startDate, endDate);
        for (LicenseInfos licenseInfos: licenseUsageStatsAdapter.getAllLicenses(null)) {
        	LicenseForStats licenseForStats = licenseInfos.getLicense();
        	if (! licenceMap.containsKey(licenseForStats.getExtendedKey())) {
	    		// Without extended attributes the license id is dropped. With them, the usage
	    		// record's key is kept as it is only when it has a country; otherwise it is
	    		// rebuilt with its license id and empty customer fields.
	    		UID licenseId = (parameters.hasExtendedAttributes())
	    				? licenseForStats.getLicenseId() : UID.nullUID;
				LicenseForStats newLicenseForStats;
				if (parameters.hasExtendedAttributes() && (! StringUtils.isNullOrEmpty(licenseForStats.getCustomerCountry()))) {
					newLicenseForStats = licenseForStats;
				} else {
					newLicenseForStats = new LicenseForStats(licenseForStats.getEditorId(),
						licenseForStats.getModelType(),
						licenseForStats.getFeature(), licenseId, "", "", "");
				}
				String editorName;
				UID editorId = licenseForStats.getEditorId();
				if ((editorName = defaultEditors.get(editorId)) == null) {
					editorName = editorId.toString();
				}
				parameters.addEditor(editorName, editorId);
        		// Stored under the usage record's own key with counts of 0, since nothing of it is
        		// active.
        		licenceMap.put(licenseForStats.getExtendedKey(), new LicenseInfos(newLicenseForStats, 0, 0));
        	}
        }
    }

    /**
     * Add to the current dataSet the expired licenses
     */
    private void addExpiredLicenses() {
        ServerConnection[] serverConnections = adminMain.getServerCollection().getConnections();
        
        List<LicenseDataReport> licenseDataReportsList = new ArrayList<>();

		for (ServerConnection connection: serverConnections) {
	        if (connection.isConnected() && connection.isSelected()) {
			    connection.executeTask(() -> {
			    	IGetLicenses igl = (IGetLicenses) adminMain.getMessageFactory().createMessage(IGetLicenses.class);
					List<LicenseDataReport> newLicenseDataReportList = (List<LicenseDataReport>) (List) connection.executeMessage(igl).getLicenses();
					for (LicenseDataReport licenseDataReport: newLicenseDataReportList) {
						licenseDataReport.setServer(connection);
					}
					licenseDataReportsList.addAll(newLicenseDataReportList);
					for (LicenseDataReport licenseDataReport: newLicenseDataReportList) {
						// Only licenses whose end date is already past are added, each with counts
						// of 0 and only when its key is not already present from active licenses.
						if (licenseDataReport.getLicenseData().getEndDate() < System.currentTimeMillis()) {
							CATLicenseData catLicenseData = licenseDataReport.getLicenseData();
			                parameters.addEditor(catLicenseData.getEditorName(), catLicenseData.getEditorId());
							LicenseForStats key = from(catLicenseData);
			                if (! licenceMap.containsKey(key.getExtendedKey())) {
								licenceMap.put(key.getExtendedKey(), new LicenseInfos(key, 0, 0));
			                }
						}
					}
			    });
			}
		}
    }

    /**
     * Return the license infos of the dataSet.
     * 
     * @return the collection of LicenseInfos containing the data
     */
    public Collection<LicenseInfos> getLicenseInfos() {
    	// The map's values in ascending key order.
    	return licenceMap.values();
    }
}
