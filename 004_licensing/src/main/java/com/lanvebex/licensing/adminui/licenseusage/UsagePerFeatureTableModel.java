/*
 * Supplies the cells of a sixteen-column license usage table, where each row is a usage, or one of
 * its processes, from some server. The int constants fix the column positions. The two static
 * arrays map each position to the identifier and the value class that are handed to the base
 * model. getValueAt resolves a row through the base class's usages list and then picks the
 * process, client info and license data it needs. perProc names the columns that differ between
 * process rows of one usage, so those stay filled when the other columns are blanked.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ClientInfo;
import com.lanvebex.licensing.data.ClientInfoUsage;

import java.util.Date;

class UsagePerFeatureTableModel extends UsagePerTableModel {
    /**
     * Passes the static arrays, which the static initializers have filled before any instance can
     * be built.
     */
    public UsagePerFeatureTableModel(AdminUITab owner, String helpId) {
        super(owner, helpId, ColumnIdentifiers, ColumnClasses);
    }

    private static final int SERVERCOLUMN = 0;

    private static final int LICENSETYPECOLUMN = 1;

    private static final int USERCOLUMN = 2;

    private static final int HOSTCOLUMN = 3;

    private static final int FIRSTGRANTEDDATECOLUMN = 4;

    private static final int LASTUSEDDATECOLUMN = 5;

    private static final int PROCESSNAMECOLUMN = 6;

    private static final int TOKENSCOLUMN = 7;

    private static final int CURRENTGRANTEDDATECOLUMN = 8;

    private static final int MAXRELEASEDATECOLUMN = 9;

    private static final int EXPIRATIONDATECOLUMN = 10;

    private static final int RELEASECOLUMN = 11;

    private static final int CONSOLIDATIONCOLUMN = 12;

    private static final int CUSTOMERIDCOLUMN = 13;

    private static final int CASUALUSAGECOLUMN = 14;

    private static final int COMMERCIALTYPECOLUMN = 15;

    /**
     * Array size; a new column needs an index below it, plus an identifier and a class.
     */
    private static final int NBCOLS = 16;

    protected final static String[] ColumnIdentifiers = new String[NBCOLS];
    /**
     * Looked up once at class load and shown in the Process column when a usage has no process.
     */
    static final String NLSNONE = AdminMain.getNls("LicenseUsagePerFeature.Column.None.Text");
    
    static {
        // The identifiers Tokens, CasualUsage, CustomerId, LastUsedDate and CommercialType must
        // match the strings the base class uses to hide columns.
        ColumnIdentifiers[SERVERCOLUMN] = "Server";
        ColumnIdentifiers[LICENSETYPECOLUMN] = "LicenseType";
        ColumnIdentifiers[USERCOLUMN] = "User";
        ColumnIdentifiers[HOSTCOLUMN] = "Host";
        ColumnIdentifiers[FIRSTGRANTEDDATECOLUMN] = "FirstGrantedDate";
        ColumnIdentifiers[LASTUSEDDATECOLUMN] = "LastUsedDate";
        ColumnIdentifiers[PROCESSNAMECOLUMN] = "Process";
        ColumnIdentifiers[TOKENSCOLUMN] = "Tokens";
        ColumnIdentifiers[CURRENTGRANTEDDATECOLUMN] = "CurrentGrantedDate";
        ColumnIdentifiers[MAXRELEASEDATECOLUMN] = "MaxReleaseDate";
        ColumnIdentifiers[EXPIRATIONDATECOLUMN] = "ExpirationDate";
        ColumnIdentifiers[RELEASECOLUMN] = "Release";
        ColumnIdentifiers[CONSOLIDATIONCOLUMN] = "Consolidation";
        ColumnIdentifiers[CUSTOMERIDCOLUMN] = "CustomerId";
        ColumnIdentifiers[CASUALUSAGECOLUMN] = "CasualUsage";
        ColumnIdentifiers[COMMERCIALTYPECOLUMN] = "CommercialType";

    }

    private static final Class<?>[] ColumnClasses = new Class[NBCOLS];

    static {
        ColumnClasses[SERVERCOLUMN] = String.class;
        ColumnClasses[LICENSETYPECOLUMN] = String.class;
        ColumnClasses[USERCOLUMN] = String.class;
        ColumnClasses[HOSTCOLUMN] = String.class;
        ColumnClasses[FIRSTGRANTEDDATECOLUMN] = Date.class;
        ColumnClasses[LASTUSEDDATECOLUMN] = Date.class;
        ColumnClasses[PROCESSNAMECOLUMN] = String.class;
        ColumnClasses[TOKENSCOLUMN] = Integer.class;
        ColumnClasses[CURRENTGRANTEDDATECOLUMN] = Date.class;
        ColumnClasses[MAXRELEASEDATECOLUMN] = Date.class;
        ColumnClasses[EXPIRATIONDATECOLUMN] = Date.class;
        ColumnClasses[RELEASECOLUMN] = String.class;
        ColumnClasses[CONSOLIDATIONCOLUMN] = String.class;
        ColumnClasses[CUSTOMERIDCOLUMN] = String.class;
        // Casual usage cells are UsageCounter objects, so they sort numerically while still
        // carrying the excess flag.
        ColumnClasses[CASUALUSAGECOLUMN] = UsageCounter.class;
        ColumnClasses[COMMERCIALTYPECOLUMN] = String.class;
    }

    @Override
    boolean perProc(int column) {
        return column == HOSTCOLUMN || column == USERCOLUMN || column == PROCESSNAMECOLUMN
                || column == CURRENTGRANTEDDATECOLUMN || column == TOKENSCOLUMN;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Row r maps to server pServer, usage pUsage and process pProc. pProc is -1 when the usage
        // has no processes, and proc then stays null.
        UsageRow ur = modelData.get(row);
        final NamedList<ClientInfoUsage> server = usages.get(ur.pServer);
        ClientInfoUsage usage = server.get(ur.pUsage);
        ClientInfoUsage.Proc proc = usage.getProcs().isEmpty() ? null : usage.getProcs().get(ur.pProc);
        // Unless sorting has split usages apart, only the first process row shows the usage-level
        // columns. Rows with pProc 1, 2 and so on return null for those columns, so each usage
        // reads as one block.
        if (!monolineView && !perProc(column) && proc != null && ur.pProc > 0)
            return null;
        // Without a process, user, host and internal id come from the usage's own client info.
        ClientInfo clientInfo = (proc == null) ? usage.getClientInfo() : proc.getClientInfo();
        CATLicenseData catLicense = usage.getLicense();
        switch (column) {
            case SERVERCOLUMN:
                return server.getName();
            case LICENSETYPECOLUMN:
                return catLicense.getModelType().name();
            case USERCOLUMN:
                return clientInfo.getUserName();
            case HOSTCOLUMN:
                return getComposedHostName(clientInfo);
            case FIRSTGRANTEDDATECOLUMN:
                // getDate turns 0 into null, so an unset date shows as an empty cell.
                return getDate(usage.getGrantedSince());
            case LASTUSEDDATECOLUMN:
                return getDate(usage.getLastUsed());
            case PROCESSNAMECOLUMN:
                return (proc == null) ? NLSNONE : proc.getClientInfo().getProcessName();
            case TOKENSCOLUMN:
                return usage.getQuantity();
            case CURRENTGRANTEDDATECOLUMN:
                // No process means no current grant, so 0 is passed and the cell shows empty.
                return getDate((proc == null) ? 0 : proc.getGrantedAt());
            case MAXRELEASEDATECOLUMN:
                return getDate(catLicense.getMaxReleaseDate());
            case EXPIRATIONDATECOLUMN:
                return getDate(catLicense.getEndDate());
            case RELEASECOLUMN:
                return catLicense.getRelease();
            case CONSOLIDATIONCOLUMN:
                return clientInfo.getInternalId();
            case CUSTOMERIDCOLUMN:
                return catLicense.getCustomerId();
            case CASUALUSAGECOLUMN:
                // A new counter is built on each call from getCasualTime, which the base class
                // treats as unset when it equals Integer.MIN_VALUE.
                return new UsageCounter(usage.getCasualTime(), usage.isCasualInExcess());
            case COMMERCIALTYPECOLUMN:
                // A null commercial type gives an empty cell instead of a NullPointerException.
                return (catLicense.getCommercialType() == null) ? null : catLicense.getCommercialType().name();
            default:
                return null;
        }
    }
}
