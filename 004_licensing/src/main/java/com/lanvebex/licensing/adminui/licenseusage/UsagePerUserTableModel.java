/*
 * Supplies the cells of a seventeen-column usage table that shows, per server, editor and feature
 * names together with host and process details for each usage. It passes its static identifier and
 * class arrays to the shared base model and resolves each row through the base usages list. Only
 * host, process name and current grant date are per-process here. Every other cell, tokens
 * included, is blank on the second and later process rows of a usage unless sorting has split the
 * blocks.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ClientInfo;
import com.lanvebex.licensing.data.ClientInfoUsage;

import java.util.Date;

class UsagePerUserTableModel extends UsagePerTableModel {
    public UsagePerUserTableModel(AdminUITab owner, String helpId) {
        // The static initializers fill both arrays before any instance exists, so the base class
        // receives complete arrays.
        super(owner, helpId, ColumnIdentifiers, ColumnClasses);
    }

    private static final int SERVERCOLUMN = 0;

    private static final int EDITORCOLUMN = 1;

    private static final int FEATURECOLUMN = 2;

    private static final int LICENSETYPECOLUMN = 3;

    private static final int HOSTCOLUMN = 4;

    private static final int FIRSTGRANTEDDATECOLUMN = 5;

    private static final int LASTUSEDDATECOLUMN = 6;

    private static final int PROCESSNAMECOLUMN = 7;

    private static final int TOKENSCOLUMN = 8;

    private static final int CURRENTGRANTEDDATECOLUMN = 9;

    private static final int MAXRELEASEDATECOLUMN = 10;

    private static final int EXPIRATIONDATECOLUMN = 11;

    private static final int RELEASECOLUMN = 12;

    private static final int CONSOLIDATIONCOLUMN = 13;

    private static final int CUSTOMERIDCOLUMN = 14;

    private static final int CASUALUSAGECOLUMN = 15;

    private static final int COMMERCIALTYPECOLUMN = 16;

    /**
     * Column count; every index above must stay below it and needs both an identifier and a class.
     */
    private static final int NBCOLS = 17;

    protected final static String[] ColumnIdentifiers = new String[NBCOLS];
    /**
     * Placeholder read once at class load, shown in the Process column for usages without
     * processes.
     */
    static final String NLSNONE = AdminMain.getNls("LicenseUsagePerUser.Column.None.Text");

    static {
        // Tokens, CasualUsage, CustomerId, LastUsedDate and CommercialType must keep these
        // spellings, because the base class hides columns by identifier.
        ColumnIdentifiers[SERVERCOLUMN] = "Server";
        ColumnIdentifiers[EDITORCOLUMN] = "Editor";
        ColumnIdentifiers[FEATURECOLUMN] = "Feature";
        ColumnIdentifiers[LICENSETYPECOLUMN] = "LicenseType";
        ColumnIdentifiers[HOSTCOLUMN] = "Host";
        ColumnIdentifiers[FIRSTGRANTEDDATECOLUMN] = "FirstGrantedDate";
        ColumnIdentifiers[LASTUSEDDATECOLUMN] = "LastUsedDate";
        ColumnIdentifiers[PROCESSNAMECOLUMN] = "Process";
        ColumnIdentifiers[TOKENSCOLUMN] = "Tokens";
        ColumnIdentifiers[CURRENTGRANTEDDATECOLUMN] = "CurrentGrantedDate";
        ColumnIdentifiers[MAXRELEASEDATECOLUMN] = "MaxReleaseDate";
        ColumnIdentifiers[EXPIRATIONDATECOLUMN] = "ExpirationDate";
        ColumnIdentifiers[RELEASECOLUMN] = "Release";
        // The identifier is InternalId, and the cell holds the client's internal id.
        ColumnIdentifiers[CONSOLIDATIONCOLUMN] = "InternalId";
        ColumnIdentifiers[CUSTOMERIDCOLUMN] = "CustomerId";
        ColumnIdentifiers[CASUALUSAGECOLUMN] = "CasualUsage";
        ColumnIdentifiers[COMMERCIALTYPECOLUMN] = "CommercialType";
    }

    private final static Class<?>[] ColumnClasses = new Class[NBCOLS];

    static {
        ColumnClasses[SERVERCOLUMN] = String.class;
        ColumnClasses[EDITORCOLUMN] = String.class;
        ColumnClasses[FEATURECOLUMN] = String.class;
        ColumnClasses[LICENSETYPECOLUMN] = String.class;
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
        // UsageCounter lets the casual column sort numerically while keeping its excess flag.
        ColumnClasses[CASUALUSAGECOLUMN] = UsageCounter.class;
        ColumnClasses[COMMERCIALTYPECOLUMN] = String.class;
    }

    @Override
    boolean perProc(int column) {
        // These are also the columns whose sort switches the base class into monoline view.
        return column == HOSTCOLUMN || column == PROCESSNAMECOLUMN || column == CURRENTGRANTEDDATECOLUMN;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // pProc is -1 when the usage has no processes; proc is then null and the usage-level
        // client info is used.
        UsageRow ur = modelData.get(row);
        final NamedList<ClientInfoUsage> server = usages.get(ur.pServer);
        ClientInfoUsage usage = server.get(ur.pUsage);
        ClientInfoUsage.Proc proc = usage.getProcs().isEmpty() ? null : usage.getProcs().get(ur.pProc);
        // Blanks the usage-level columns on later process rows, so each usage appears once per
        // block.
        if (!monolineView && !perProc(column) && proc != null && ur.pProc > 0)
            return null;
        ClientInfo clientInfo = (proc == null) ? usage.getClientInfo() : proc.getClientInfo();
        CATLicenseData catLicense = usage.getLicense();
        switch (column) {
            case SERVERCOLUMN:
                return server.getName();
            case EDITORCOLUMN:
                // Editor and feature come from the license data, so every row of a usage shows the
                // same values.
                return catLicense.getEditorName();
            case FEATURECOLUMN:
                return catLicense.getFeature();
            case LICENSETYPECOLUMN:
                return catLicense.getModelType().name();
            case HOSTCOLUMN:
                // Shows the host name, plus the formatted address when a non-zero address is
                // known.
                return getComposedHostName(clientInfo);
            case FIRSTGRANTEDDATECOLUMN:
                return getDate(usage.getGrantedSince());
            case LASTUSEDDATECOLUMN:
                return getDate(usage.getLastUsed());
            case PROCESSNAMECOLUMN:
                return (proc == null) ? NLSNONE : proc.getClientInfo().getProcessName();
            case TOKENSCOLUMN:
                // Quantity belongs to the usage, not the process, so it is blanked on later
                // process rows here.
                return usage.getQuantity();
            case CURRENTGRANTEDDATECOLUMN:
                // Passing 0 makes getDate return null, so usages without a process show no current
                // grant date.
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
                // A new counter per call, holding the casual time and its excess flag.
                return new UsageCounter(usage.getCasualTime(), usage.isCasualInExcess());
            case COMMERCIALTYPECOLUMN:
                // Empty cell when no commercial type is set.
                return (catLicense.getCommercialType() == null) ? null : catLicense.getCommercialType().name();
            default:
                return null;
        }
    }
}
