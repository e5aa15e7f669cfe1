/*
 * Base table model for the license usage views. setUsages flattens per-server usage lists into
 * UsageRow entries, one per process or one for a usage with none, and getValueAt resolves each
 * cell back through the row's server, usage and process positions. fixColumns hides optional
 * columns that no usage needs and maps each model column to its full-layout constant in indices,
 * which every later column lookup depends on. setSorting restripes rows by usage in view order and
 * chooses whether shared usage cells appear once per usage (grouped) or on every row (monoline).
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.table.AdminUIModel;
import com.lanvebex.licensing.adminui.table.ColumnInfo;
import com.lanvebex.licensing.adminui.table.TableSorter;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ClientInfo;
import com.lanvebex.licensing.data.ClientInfoUsage;
import com.lanvebex.licensing.data.CommercialType;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.OfflineInfo;
import com.lanvebex.licensing.util.Misc;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

abstract class UsagePerTableModel extends AdminUIModel<UsageRow> {
	/**
	 * Column positions in the full layout, numbered consecutively from 0, so NBCOLS ends at 22;
	 * the three static arrays are indexed by these constants, and their order fixes the order of
	 * ColumnIdentifiers that subclasses copy.
	 */
	private final static int SERVERCOLUMN = 0;
	private final static int EDITORCOLUMN = SERVERCOLUMN + 1;
	private final static int FEATURECOLUMN = EDITORCOLUMN + 1;
	private final static int LICENSETYPECOLUMN = FEATURECOLUMN + 1;
	private final static int USERCOLUMN = LICENSETYPECOLUMN + 1;
	private final static int HOSTCOLUMN = USERCOLUMN + 1;
	private final static int FIRSTGRANTEDDATECOLUMN = HOSTCOLUMN + 1;
	private final static int LASTUSEDDATECOLUMN = FIRSTGRANTEDDATECOLUMN + 1;
	private final static int PROCESSNAMECOLUMN = LASTUSEDDATECOLUMN + 1;
	private final static int TOKENSCOLUMN = PROCESSNAMECOLUMN + 1;
	private final static int CURRENTGRANTEDDATECOLUMN = TOKENSCOLUMN + 1;
	private final static int MAXRELEASEDATECOLUMN = CURRENTGRANTEDDATECOLUMN + 1;
	private final static int EXPIRATIONDATECOLUMN = MAXRELEASEDATECOLUMN + 1;
	private final static int RELEASECOLUMN = EXPIRATIONDATECOLUMN + 1;
	private final static int CONSOLIDATIONCOLUMN = RELEASECOLUMN + 1;
	private final static int CUSTOMERIDCOLUMN = CONSOLIDATIONCOLUMN + 1;
	private final static int CASUALUSAGECOLUMN = CUSTOMERIDCOLUMN + 1;
	private final static int COMMERCIALTYPECOLUMN = CASUALUSAGECOLUMN + 1;
	private final static int PRICINGSTRUCTCOLUMN = COMMERCIALTYPECOLUMN + 1;
	private final static int QUEUEPOSITIONCOLUMN = PRICINGSTRUCTCOLUMN + 1;
	private final static int CLIENTVERSIONCOLUMN = QUEUEPOSITIONCOLUMN + 1;
	private final static int SESSIONIDCOLUMN = CLIENTVERSIONCOLUMN + 1; 
	private final static int NBCOLS = SESSIONIDCOLUMN + 1;

	/**
	 * Column names in full-layout order; subclasses drop entries by these exact strings and
	 * fixColumns hides columns by them too, so a rename has to be made in all those places.
	 */
	protected final static String[] ColumnIdentifiers = new String[UsagePerTableModel.NBCOLS];

	static {
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.SERVERCOLUMN] = "Server"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.EDITORCOLUMN] = "Editor"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.FEATURECOLUMN] = "Feature"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.LICENSETYPECOLUMN] = "LicenseType"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.USERCOLUMN] = "User"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.HOSTCOLUMN] = "Host"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.FIRSTGRANTEDDATECOLUMN] = "FirstGrantedDate"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.LASTUSEDDATECOLUMN] = "LastUsedDate"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.PROCESSNAMECOLUMN] = "Process"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.TOKENSCOLUMN] = "Tokens"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.CURRENTGRANTEDDATECOLUMN] = "CurrentGrantedDate"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.MAXRELEASEDATECOLUMN] = "MaxReleaseDate"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.EXPIRATIONDATECOLUMN] = "ExpirationDate"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.RELEASECOLUMN] = "Release"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.CONSOLIDATIONCOLUMN] = "InternalId" ; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.CUSTOMERIDCOLUMN] = "CustomerId"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.CASUALUSAGECOLUMN] = "CasualUsage"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.COMMERCIALTYPECOLUMN] = "CommercialType"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.PRICINGSTRUCTCOLUMN] = "PricingStruct"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.QUEUEPOSITIONCOLUMN] = "QueuePosition"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.CLIENTVERSIONCOLUMN] = "ClientVersion"; //$NON-NLS-1$
		UsagePerTableModel.ColumnIdentifiers[UsagePerTableModel.SESSIONIDCOLUMN] = "SessionId"; //$NON-NLS-1$
	}

	/**
	 * Value class of each column, reached through indices by getColumnClass and indexed by
	 * full-layout constant rather than by visible position; CasualUsage holds UsageCounter values,
	 * which compare by their counter.
	 */
	private static final Class<?>[] ColumnClasses = new Class<?>[UsagePerTableModel.NBCOLS];
	
	static {
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.SERVERCOLUMN] = String.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.EDITORCOLUMN] = String.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.FEATURECOLUMN] = String.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.LICENSETYPECOLUMN] = String.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.USERCOLUMN] = String.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.HOSTCOLUMN] = String.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.FIRSTGRANTEDDATECOLUMN] = Date.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.LASTUSEDDATECOLUMN] = Date.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.PROCESSNAMECOLUMN] = String.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.TOKENSCOLUMN] = Integer.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.CURRENTGRANTEDDATECOLUMN] = Date.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.MAXRELEASEDATECOLUMN] = Date.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.EXPIRATIONDATECOLUMN] = Date.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.RELEASECOLUMN] = String.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.CONSOLIDATIONCOLUMN] = String.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.CUSTOMERIDCOLUMN] = String.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.CASUALUSAGECOLUMN] = UsageCounter.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.COMMERCIALTYPECOLUMN] = String.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.PRICINGSTRUCTCOLUMN] = String.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.QUEUEPOSITIONCOLUMN] = Integer.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.CLIENTVERSIONCOLUMN] = String.class;
		UsagePerTableModel.ColumnClasses[UsagePerTableModel.SESSIONIDCOLUMN] = String.class;
	}
	
	/**
	 * Flags the columns filled from the process of a row: User, Host, Process, Tokens,
	 * CurrentGrantedDate, ClientVersion and SessionId. Every other entry keeps the default false.
	 */
	private static final boolean[] ColumnPerProc = new boolean[UsagePerTableModel.NBCOLS];
	
	static {
		UsagePerTableModel.ColumnPerProc[UsagePerTableModel.CLIENTVERSIONCOLUMN] = UsagePerTableModel.ColumnPerProc[UsagePerTableModel.SESSIONIDCOLUMN] = true;
		UsagePerTableModel.ColumnPerProc[UsagePerTableModel.CURRENTGRANTEDDATECOLUMN] = true;
		UsagePerTableModel.ColumnPerProc[UsagePerTableModel.TOKENSCOLUMN] = true;
		UsagePerTableModel.ColumnPerProc[UsagePerTableModel.PROCESSNAMECOLUMN] = true;
		UsagePerTableModel.ColumnPerProc[UsagePerTableModel.HOSTCOLUMN] = true;
		UsagePerTableModel.ColumnPerProc[UsagePerTableModel.USERCOLUMN] = true;
	}
	
	static final String NLSNONE = AdminMain.getNls("TableColumn.None.Text"); //$NON-NLS-1$

	/**
	 * One NamedList of usages per server, in the order passed to setUsages; UsageRow entries store
	 * positions into it, so it is replaced only together with the rows.
	 */
	final List<NamedList<ClientInfoUsage>> usages = new ArrayList<NamedList<ClientInfoUsage>>();

	/**
	 * When false (grouped view), later process rows of a usage leave usage-level cells empty and
	 * take their stripe from the row; when true, every cell is filled and striping comes from the
	 * superclass.
	 */
	boolean monolineView;
	/**
	 * Maps each model column position to its full-layout constant; it is built by fixColumns, so
	 * getColumnClass, getValueAt, getToolTipText and setSorting need that call first.
	 */
	private int[] indices;

	UsagePerTableModel(AdminUITab parentTab, String perModelName, String[] columnIdentifiers) {
		super(parentTab, perModelName, columnIdentifiers, true, null, null);
	}

	/**
	 * Replaces the usage lists and rebuilds every row. A usage with no process gets one row with
	 * process index -1; otherwise it gets one row per process, each also carrying the running
	 * usage number i and the stripe flag. For a first usage with processes p0 and p1 and a second
	 * with none, the rows are (0,0,0,0,false), (0,0,1,0,false) and (0,1,-1,1,true).
	 */
	public void setUsages(List<NamedList<ClientInfoUsage>> usages) {
		this.usages.clear();
		this.usages.addAll(usages);
		
		this.clear();
		
		int i = 0;
		boolean odd = false;
		List<UsageRow> pMaking = new ArrayList<UsageRow>();
		for (int pServer = 0; pServer < this.usages.size(); pServer++) {
			NamedList<ClientInfoUsage> server = this.usages.get(pServer);
			for (int pUsage = 0; pUsage < server.size(); pUsage++) {
				ClientInfoUsage clientInfoUsage = server.get(pUsage);
				if (clientInfoUsage.getProcs().isEmpty()) {
					pMaking.add(new UsageRow(pServer, pUsage, -1, i, odd));
				} else {
					for (int pProc = 0; pProc < clientInfoUsage.getProcs().size(); pProc++) {
						final ClientInfoUsage.Proc proc = clientInfoUsage.getProcs().get(pProc);
						// A process name holding encoded offline data is rewritten in place on the
						// shared ClientInfo to the license type name, a dash, and the expiration
						// as a short date with medium time, so every later read of that name gets
						// the readable form.
						if (OfflineInfo.isOfflineInfo(proc.getClientInfo().getProcessName())) {
							final OfflineInfo offlineInfo = OfflineInfo.fromString(proc.getClientInfo().getProcessName());
							proc.getClientInfo().setProcessName(offlineInfo.getLicenseType().name() + " - " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(offlineInfo.getExpirationDate()))); //$NON-NLS-1$
						}
						
						pMaking.add(new UsageRow(pServer, pUsage, pProc, i, odd));
					}
				}
				// Counters advance per usage, not per row, so every process row of one usage
				// shares i and the stripe.
				odd = !odd;
				i++;
			}
		}
		this.setModelData(pMaking);
	}

	@Override
	protected void fixColumns(TableColumnModel columnModel) {
		boolean hideTokens = true;
		boolean hideCasualUsage = true;
		boolean hideCustomerId = true;
		boolean hideLastUsed = true;
		boolean hideCommercialType = true;
		boolean hidePricingStruct = true;
		boolean hideQueuePosition = true;
		boolean hideClientVersion = true;
		boolean hideSessionId = true; 
		for (NamedList<ClientInfoUsage> server : this.usages) {
			for (ClientInfoUsage usage : server) {
				// Tokens shows for any usage whose model type is Token or Credit.
				if ((hideTokens && (usage.getLicense().getModelType() == ModelType.Token)) || usage.getLicense().getModelType() == ModelType.Credit) {
					hideTokens = false;
				}
				// Integer.MIN_VALUE marks a usage without casual time; any other value, even a
				// negative one, keeps the column.
				if (hideCasualUsage && usage.getCasualTime() != Integer.MIN_VALUE) {
					hideCasualUsage = false;
				}
				if (hideCustomerId && !usage.getLicense().getCustomerId().isEmpty()) {
					hideCustomerId = false;
				}
				if ((hidePricingStruct && usage.getLicense().getKeyValue("PricingStruct", null) != null)) { //$NON-NLS-1$
					hidePricingStruct = false;
				}
				if ((hideLastUsed && usage.getLastUsed() > 0)) { 
					hideLastUsed = false;
				}
				if ((hideCommercialType && usage.getLicense().getCommercialType() != null && usage.getLicense().getCommercialType() != CommercialType.STD)) {
					hideCommercialType = false;
				}
				if ((hideQueuePosition && usage.getQueuePosition() != 0)) {
					hideQueuePosition = false;
				}
				// Client version and session id are per process, so a usage counts if any one of
				// its processes has a non-empty value; a usage without processes never reveals
				// these columns.
				if (hideClientVersion) {
					// Any proc with a client version ?
					boolean discovered = false;
					for (ClientInfoUsage.Proc proc : usage.getProcs()) {
						if (!proc.getClientInfo().getClientVersion().isEmpty()) {
							discovered = true;
							break;
						}
					}
					if (discovered) {
						hideClientVersion = false;
					}
				}
				if (hideSessionId) {
					// Any proc with a session id ?
					boolean discovered = false;
					for (ClientInfoUsage.Proc proc : usage.getProcs()) {
						if (!proc.getClientInfo().getSessionId().isEmpty()) {
							discovered = true;
							break;
						}
					}
					if (discovered) {
						hideSessionId = false;
					}
				}
			}
		}
		
		if (hideTokens) {
			this.hideColumn(columnModel, "Tokens"); //$NON-NLS-1$
		}

		if (hideCasualUsage) {
			this.hideColumn(columnModel, "CasualUsage"); //$NON-NLS-1$
		}

		if (hideCustomerId) {
			this.hideColumn(columnModel, "CustomerId"); //$NON-NLS-1$
		}

		if (hideLastUsed) {
			this.hideColumn(columnModel, "LastUsedDate"); //$NON-NLS-1$
		}

		if (hideCommercialType) {
			this.hideColumn(columnModel, "CommercialType"); //$NON-NLS-1$
		}
		
		if (hidePricingStruct) {
			this.hideColumn(columnModel, "PricingStruct"); //$NON-NLS-1$
		}
		
		if (hideQueuePosition) {
			this.hideColumn(columnModel,"QueuePosition"); //$NON-NLS-1$
		}
		
		if (hideClientVersion) {
			this.hideColumn(columnModel,"ClientVersion"); //$NON-NLS-1$
		}
		
		if (hideSessionId) {
			this.hideColumn(columnModel,"SessionId");  //$NON-NLS-1$
		}
		
		// Each model column name is looked up in the full identifier list; in the per-user model
		// User is absent, so position 4 is Host and indices[4] becomes HOSTCOLUMN, which is 5.
		final List<String> idList = Arrays.asList(UsagePerTableModel.ColumnIdentifiers);
		this.indices = new int[idList.size()];
		for (int i=0; i < this.getColumnInfos().size(); i++) {
			this.indices[i] = idList.indexOf(this.getColumnInfos().get(i).getColumnName());
		}
	}

	/**
	 * Removes the view column whose identifier is the named column's ColumnInfo. Names the model
	 * lacks are skipped, but the column must still be in columnModel, since getColumnIndex throws
	 * IllegalArgumentException for an unknown identifier.
	 */
	final void hideColumn(TableColumnModel columnModel, String columnName) {
		final ColumnInfo columnInfo = getColumnInfo(columnName);
		if (columnInfo != null) {
			final TableColumn column = columnModel.getColumn(columnModel.getColumnIndex(columnInfo));
			columnModel.removeColumn(column);
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex){
		return UsagePerTableModel.ColumnClasses[this.indices[columnIndex]];
	}

	/**
	 * Returns the host name alone when the client IP is null or equal to nullIP; otherwise it
	 * returns the host name, a slash and the address formatted by Misc.toIPFormat.
	 */
	static String getComposedHostName(ClientInfo clientInfo) {	
		String hostName = clientInfo.getHostName();
		byte[] clientIP = clientInfo.getClientIP();
		if ((clientIP != null) && !Arrays.equals(clientIP, nullIP)) {
			hostName = hostName.concat("/").concat(Misc.toIPFormat(clientIP)); //$NON-NLS-1$
		}
		return hostName;
	}
	
	@Override
	public void setSorting(TableSorter tableSorter) {
		monolineView = true;
		boolean odd = true;
		int lastMainRow = -1;
		for (int row = 0; row < this.modelData.size(); row++) {
			final UsageRow usageRow = this.modelData.get(tableSorter.viewToModel(row));
			if (lastMainRow != usageRow.pMainRow) {
				lastMainRow = usageRow.pMainRow;
				odd = !odd;
			}
			usageRow.odd = odd;
		}
		monolineView = false;
		// Any active sort key on a per-process column switches to monoline view; such a sort can
		// separate rows of one usage, so every cell is then filled and superclass striping is
		// used.
		for (final RowSorter.SortKey sk : tableSorter.getSortingStatus()) {
			if (sk.getSortOrder() != SortOrder.UNSORTED && ColumnPerProc[this.indices[sk.getColumn()]]) {
				monolineView = true;
			}
		}
	}

	@Override
	protected boolean isOdd(int columnIndex, int rowIndex) {
		if (monolineView) {
			return super.isOdd(columnIndex, rowIndex);
		} else {
			return this.modelData.get(rowIndex).odd;
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Resolves the cell through indices and the row's server, usage and process positions;
		// proc is null only for a usage with no processes, whose row holds -1.
		final int pivotColumn = this.indices[columnIndex];
		final UsageRow row = this.modelData.get(rowIndex);
		final NamedList<ClientInfoUsage> server = this.usages.get(row.pServer);
		final ClientInfoUsage usage = server.get(row.pUsage);
		final ClientInfoUsage.Proc proc = usage.getProcs().isEmpty() ? null : usage.getProcs().get(row.pProc);

		// In grouped view a usage-level column returns null on the second and later process rows,
		// so shared values appear once per usage.
		if (!monolineView && !ColumnPerProc[pivotColumn] && proc != null && row.pProc > 0) {
			return null;
		}
		
		final ClientInfo usageClientInfo = proc == null ? usage.getClientInfo() : proc.getClientInfo();
		final CATLicenseData cld = usage.getLicense();
		// A queue position of 0 means unqueued. MaxReleaseDate, ExpirationDate, Release,
		// CustomerId, CommercialType and PricingStruct fill only then, and QueuePosition only
		// otherwise. Process-level text needs a process or a queued usage; without either, Process
		// shows NLSNONE and ClientVersion and SessionId show an empty string.
		boolean unqueued = (usage.getQueuePosition() == 0);
		boolean valueClientGranted = (proc != null) || !unqueued;

		Object value = null;
		switch (pivotColumn) {
		case SERVERCOLUMN:
			value = server.getName();
			break;
		case EDITORCOLUMN:
			value = cld.getEditorName();
			break;
		case FEATURECOLUMN:
			value = cld.getFeature();
			break;
		case LICENSETYPECOLUMN:
			value = cld.getExtendedModelType();
			break;
		case USERCOLUMN:
			value = usageClientInfo.getUserName();
			break;
		case HOSTCOLUMN:
			value = getComposedHostName(usageClientInfo);
			break;
		case FIRSTGRANTEDDATECOLUMN:
			value = new Date(usage.getGrantedSince());
			break;
		case LASTUSEDDATECOLUMN:
			value = new Date(usage.getLastUsed());
			break;
		case PROCESSNAMECOLUMN:
			value = valueClientGranted ? usageClientInfo.getProcessName() : NLSNONE;
			break;
		case TOKENSCOLUMN:
			value = usage.getQuantity();
			break;
		case CURRENTGRANTEDDATECOLUMN:
			if (proc != null) {
				value = new Date(proc.getGrantedAt());
			}
			break;
		case MAXRELEASEDATECOLUMN:
			if (unqueued) {
				value = new Date(cld.getMaxReleaseDate());
			}
			break;
		case EXPIRATIONDATECOLUMN:
			if (unqueued) {
				value = new Date(cld.getEndDate());
			}
			break;
		case RELEASECOLUMN:
			if (unqueued) {
				value = cld.getRelease();
			}
			break;
		case CONSOLIDATIONCOLUMN:
			value = usageClientInfo.getInternalId();
			break;
		case CUSTOMERIDCOLUMN:
			if (unqueued) {
				value = cld.getCustomerId();
			}
			break;
		case CASUALUSAGECOLUMN:
			// A new UsageCounter per call carries the casual time and excess flag, so a missing
			// time displays as not available.
			value = new UsageCounter(usage.getCasualTime(), usage.isCasualInExcess());
			break;
		case COMMERCIALTYPECOLUMN:
			if (unqueued && cld.getCommercialType() != null) {
				value = cld.getCommercialType().name();
			}
			break;
		case PRICINGSTRUCTCOLUMN:
			if (unqueued) {
				value = cld.getKeyValue("PricingStruct", null); //$NON-NLS-1$
			}
			break;
		case QUEUEPOSITIONCOLUMN:
			if (!unqueued) {
				value = usage.getQueuePosition();
			}
			break;
		case CLIENTVERSIONCOLUMN:
			value = valueClientGranted ? usageClientInfo.getClientVersion() : ""; //$NON-NLS-1$
			break;
		case SESSIONIDCOLUMN:
			value = valueClientGranted ? usageClientInfo.getSessionId() : ""; //$NON-NLS-1$
			break;
		default:
			break;
		}
		return value;
	}
	
	@Override
	public String getToolTipText(int row, int column) {
		// Only the CustomerId column has a tooltip: the customer site of the license for that
		// row's usage.
		if (this.indices[column] == UsagePerTableModel.CUSTOMERIDCOLUMN) {
			final UsageRow usageRow = this.modelData.get(row);
			return this.usages.get(usageRow.pServer).get(usageRow.pUsage).getLicense().getCustomerSite();
		}
		return null;
	}
	
	@Override
	public boolean showToolTip() { return showToolTip; }
	/**
	 * The flag is static, so setting it switches tooltips for every instance of every subclass at
	 * once.
	 */
	public static boolean showToolTip = false;

	static final byte [] nullIP = new byte [4];
}
