/*
 * Base table model for license usage views. It flattens per-server lists of usages into rows,
 * decides which optional columns to hide, and keeps row striping consistent when sorting.
 * setUsages must run before the table reads cells, because subclasses resolve every row through
 * the usages list it fills. The monolineView flag, set by setSorting, is read by subclass
 * getValueAt and by isOdd. When it is false, the rows of one usage form a block with one stripe;
 * when it is true, every row stands alone.
 */
package com.lanvebex.licensing.adminui.licenseusage;

import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.TableSorter;
import com.lanvebex.licensing.adminui.table.AdminUIModel;
import com.lanvebex.licensing.adminui.table.ColumnInfo;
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
import javax.swing.table.TableColumnModel;

abstract class UsagePerTableModel extends AdminUIModel<UsageRow> {
    UsagePerTableModel(AdminUITab owner, String helpId, String[] columnIdentifiers, Class<?>[] columnClasses) {
        super(owner, helpId, columnIdentifiers, null, null);
        this.columnClasses = columnClasses;
    }

    /**
     * Example: one server with usage A (no processes) and usage B (two processes) gives rows
     * (0,0,-1) with main row 0, and (0,1,0) and (0,1,1) with main row 1. mrow counts usages across
     * all servers, and the stripe flag flips once per usage, not once per row.
     */
    public void setUsages(List<NamedList<ClientInfoUsage>> newModelData) {
        usages.clear();
        usages.addAll(newModelData);
        // Old rows are dropped before the new list is built and then installed by setModelData.
        clear();
        List<UsageRow> newData = new ArrayList<UsageRow>();
        boolean alternate = false;
        for (int srv = 0, mrow = 0; srv < usages.size(); srv++) {
            final NamedList<ClientInfoUsage> server = usages.get(srv);
            for (int usg = 0; usg < server.size(); usg++) {
                ClientInfoUsage usage = server.get(usg);
                if (usage.getProcs().isEmpty()) {
                    newData.add(new UsageRow(srv, usg, -1, mrow, alternate));
                } else
                    for (int prc = 0; prc < usage.getProcs().size(); prc++) {
                        ClientInfoUsage.Proc proc = usage.getProcs().get(prc);
                        // Offline process names are rewritten in place on the shared client info.
                        // The new name is the license type, a dash, and the expiration date in
                        // short date, medium time form for the default locale.
                        if (OfflineInfo.isOfflineInfo(proc.getClientInfo().getProcessName())) {
                            OfflineInfo offlineInfo = OfflineInfo.fromString(proc.getClientInfo().getProcessName());
                            proc.getClientInfo().setProcessName(offlineInfo.getLicenseType().name() + " - "
                                    + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
                                    .format(new Date(offlineInfo.getExpirationDate())));
                        }
                        newData.add(new UsageRow(srv, usg, prc, mrow, alternate));
                    }
                alternate = !alternate;
                mrow++;
            }
        }
        setModelData(newData);
    }

    abstract boolean perProc(int column);

    @Override
    protected void fixColumns(TableColumnModel columns) {
        boolean hideTokens = true;
        boolean hideCasual = true;
        boolean hideCustomerId = true;
        boolean hideLastUsed = true;
        boolean hideCommercialType = true;
        for (NamedList<ClientInfoUsage> l : usages) {
            for (ClientInfoUsage usage : l) {
                if (usage.getLicense().getModelType() == ModelType.Token
                        || usage.getLicense().getModelType() == ModelType.Credit) {
                    hideTokens = false;
                }
                // Integer.MIN_VALUE is the casual-time value this code reads as absent.
                if (usage.getCasualTime() != Integer.MIN_VALUE) {
                    hideCasual = false;
                }
                if (!usage.getLicense().getCustomerId().isEmpty()) {
                    hideCustomerId = false;
                }
                if (usage.getLastUsed() > 0) {
                    hideLastUsed = false;
                }
                // A standard commercial type counts as nothing to show, the same as null.
                if (usage.getLicense().getCommercialType() != null && usage.getLicense().getCommercialType() != CommercialType.STD) {
                    hideCommercialType = false;
                }
            }
        }
        if (hideTokens)
            hideColumn(columns, "Tokens");
        if (hideCasual)
            hideColumn(columns, "CasualUsage");
        if (hideCustomerId)
            hideColumn(columns, "CustomerId");
        if (hideLastUsed)
            hideColumn(columns, "LastUsedDate");
        if (hideCommercialType)
            hideColumn(columns, "CommercialType");

    }

    /**
     * getColumnIndex finds the column by its ColumnInfo identifier, and Swing throws
     * IllegalArgumentException if the column is no longer in the model. Each column should
     * therefore be hidden at most once per column model.
     */
    private final void hideColumn(TableColumnModel columns, String identifier) {
        ColumnInfo c = getColumnInfo(identifier);
        if (c != null) {
            columns.removeColumn(columns.getColumn(columns.getColumnIndex(c)));
        }
    }

    private final Class<?> columnClasses[];

    public Class<?> getColumnClass(int column) {
        return columnClasses[column];
    }

    final List<NamedList<ClientInfoUsage>> usages = new ArrayList<NamedList<ClientInfoUsage>>();

    /**
     * Four zero bytes; a client address equal to this counts as absent.
     */
    static final byte[] nullIP = new byte[4];

    /**
     * Returns the host name, followed by a slash and the Misc.toIPFormat text of the address when
     * a non-zero address is known.
     */
    static String getComposedHostName(ClientInfo clientInfo) {
        String rc = clientInfo.getHostName();
        byte[] ip = clientInfo.getClientIP();
        if (ip != null && !Arrays.equals(ip, nullIP)) {
            rc = rc.concat("/").concat(Misc.toIPFormat(ip));
        }
        return rc;
    }

    static Date getDate(long l) {
        return (l == 0) ? null : new Date(l);
    }

    boolean monolineView;

    @Override
    public void setSorting(TableSorter sorter) {
        monolineView = true;
        int prevMrow = -1;
        boolean alternate = true;
        for (int row = 0; row < modelData.size(); row++) {
            UsageRow ur = modelData.get(sorter.viewToModel(row));
            if (prevMrow != ur.pMainRow) {
                prevMrow = ur.pMainRow;
                alternate = !alternate;
            }
            ur.odd = alternate;
        }
        monolineView = false;
        for (RowSorter.SortKey key : sorter.getSortingStatus()) {
            if (key.getSortOrder() != SortOrder.UNSORTED && perProc(key.getColumn())) {
                monolineView = true;
                break;
            }
        }
    }

    @Override
    protected boolean isOdd(int row, int modelIndex) {
        // Split rows alternate by view row position, while block rows use the flag stored by
        // setSorting or setUsages.
        return monolineView ? (row % 2 == 1) : modelData.get(modelIndex).odd;
    }
}
