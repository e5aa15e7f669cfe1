/*
 * Fetches every license report from the server over the admin transport and prints them as a
 * fixed-width table, with a title line and then one line per license. The constructor fills two
 * static arrays with localized texts, the status names and the column titles. Result reads these
 * arrays when formatting, so an action must be built before any Result is printed. The
 * command-line path turns the superseded option into a boolean that executeCommand passes to
 * Result in args[0]. Result drops or relabels reports of older replication groups before toString
 * lays out the table.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IGetLicenses;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.LicenseDataReport;
import com.lanvebex.licensing.data.LicenseType;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.Misc;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class GetLicensesAction extends AdminAction {
    /**
     * Indexed directly by the report status byte: 0 expired, 1 available, 2 for future, 3 invalid,
     * 4 active. Result relies on 4 meaning active and on 1 for relabelled older groups. The array
     * is static, so each new action replaces the texts for all Results.
     */
    protected static String[] licenseStatus;
    /**
     * Column titles in the exact order toString fills them. All but the last title are fixed
     * columns, and the last is reused as the title of every AdditionalInfo column.
     */
    protected static String[] keywords;
    /**
     * A fragment's option index is a position in this array: 0 is the bare command and 1 is the
     * superseded option.
     */
    private final OptionDesc[] availableOptions = { OptionDesc.NOCOMMANDPARAMETER, 
                                                    new OptionDesc(getOptionAliases("superseded"),false,0) };

    public GetLicensesAction(AdminConsole master) {
        super(master, "GetLicensesCommand");
        licenseStatus =  new String[]{ getNls("Status.Expired.Text"), 
                                       getNls("Status.Available.Text"), 
                                       getNls("Status.ForFuture.Text"), 
                                       getNls("Status.Invalid.Text"),
                                       getNls("Status.Active.Text") };
        keywords = new String[] {  getNls("Output.Status.Title"),
                                   getNls("Output.Editor.Title"),
                                   getNls("Output.Model.Title"),
                                   getNls("Output.Feature.Title"),
                                   getNls("Output.Quantity.Title"),
                                   getNls("Output.StartDate.Title"),
                                   getNls("Output.EndDate.Title"),
                                   getNls("Output.Release.Title"),
                                   getNls("Output.MaxReleaseDate.Title"),
                                   getNls("Output.MaxUsageDuration.Title"),
                                   getNls("Output.MaxUsagePeriod.Title"),
                                   getNls("Output.LicenseType.Title"),
                                   getNls("Output.CommercialType.Title"),
                                   getNls("Output.LicenseId.Title"),
                                   getNls("Output.RepGroupIndex.Title"),
                                   getNls("Output.RepFileIndex.Title"),
                                   getNls("Output.RepFileQuantity.Title"),
                                   getNls("Output.ComputerId.Title"),
                                   getNls("Output.ComputerName.Title"),
                                   getNls("Output.CustomerSite.Title"),
                                   getNls("Output.CustomerCountry.Title"),
                                   getNls("Output.CustomerId.Title"),
                                   getNls("Output.GenerationDate.Title"),
                                   getNls("Output.GenCompany.Title"),
                                   getNls("Output.GeneratorId.Title"),
                                   getNls("Output.EditorId.Title"),
                                   getNls("Output.AdditionalInfo.Title") } ;
    }

    @Override
    public boolean execute(CommandLineParser.Fragment[] fragments) {
        // Without the superseded option, reports of older replication groups are removed from the
        // output. With it they stay and are shown as available.
        boolean keepAllRepGroups = false;
        for (CommandLineParser.Fragment fragment : fragments) {
            switch (fragment.getOptionIndex()) {
            case 1:
                keepAllRepGroups = true;
                break;
            default:
                break;
            }
        }
        return executeActionAndReturn(null, keepAllRepGroups);
    }
    
    @Override
    public Object execute(Object[] args) {
        // Script callers pass their arguments through unchanged. Result only reads args[0] and
        // treats anything other than a Boolean, including null, as false.
        return executeAction(null, args);
    }
    
    @Override
    protected Object executeCommand(Object[] args) throws IOException {
        IGetLicenses message = super.master.getMessageFactory().createGetLicensesMessage();
        Result result = new Result(this,
                                   (IGetLicenses) super.master.getTransport().executeMessage(message),
                                   args[0]);
        setSuccessString(result.toString());
        return result;
    }

    /**
     * class containing the list of LicenseDataReport records and their final display methods
     */
    public static class Result {
        /** records containing all the information needed to display a license */
        private LicenseDataReport[] licenseDataReports;
        /** the action result used to get the nls keys */
        private GetLicensesAction action;

        /**
         * Default constructor for a Result
         * 
         * @param getLicensesAction
         * @param getLicensesMessage
         * @param arg
         */
        public Result(GetLicensesAction getLicensesAction,
                      IGetLicenses getLicensesMessage,
                      Object arg) {
            action  = getLicensesAction;
            boolean keepAllRepGroups = false;
            if (arg instanceof Boolean) {
                keepAllRepGroups = ((Boolean) arg).booleanValue();
            }
            List<LicenseDataReport> list = getLicensesMessage.getLicenses();
            Map<UID, Integer> licenseRepGroup = new HashMap<UID, Integer>();
            // build the map of Uids with the repgroup to keep (status 4 = active)
            for (LicenseDataReport element : list) {
                // Maps each license id to the replication group index of the first active report
                // seen for it, and later active reports with the same id do not replace it. Ids
                // with no active report get no entry, and none of their reports are touched below.
                if (element.getStatus() == 4) {
                     UID licenseId = element.getLicenseData().getLicenseId();
                     if (!licenseRepGroup.containsKey(licenseId)) {
                        licenseRepGroup.put(licenseId, element.getLicenseData().getRepGroupIndex());
                     }
                }
            }
            // in case of replication licenses don't keep the old data which has been replicated, but not the last one 
            Iterator<LicenseDataReport> it = list.iterator();
            // A report whose id has an active group and whose own group index is lower counts as
            // superseded. For example, with groups 0, 1 and 2 of one id and group 2 active, groups
            // 0 and 1 are removed, or kept with status 1 when keepAllRepGroups is true. Groups
            // above the active one are kept.
            while (it.hasNext()) {
                LicenseDataReport e = it.next();
                UID licenseId = e.getLicenseData().getLicenseId();
                if (licenseRepGroup.containsKey(licenseId)) {
                   int repGroup = licenseRepGroup.get(licenseId).intValue();
                   if (e.getLicenseData().getRepGroupIndex() < repGroup) {
                       if (keepAllRepGroups) {
                           e.setStatus((byte) 1);
                       }
                       else {
                           // Removing through the iterator lets the list change while it is being
                           // walked; this alters the list obtained from the message.
                           it.remove();
                       }
                   }
                }
            }
            licenseDataReports = new LicenseDataReport[list.size()];
            list.toArray(licenseDataReports);
        }
        
        /**
         * Returns the license information corresponding to each license.
         * 
         * @return the list of license information
         */
        public final LicenseDataReport[] getLicenses() {
            return licenseDataReports;
        }

        @Override
        public String toString() {
            // Dates are printed in UTC as year-month-day, then hours and minutes, followed by the
            // literal text .UTC.
            DateFormat df = new SimpleDateFormat("yyyy'-'MM'-'dd'.'HH':'mm'.UTC'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Each map entry is one printed column: its list holds the title at index 0 and then
            // one cell per license. Insertion order fixes the left-to-right order of the columns.
            Map<String,List<String>> table = new LinkedHashMap<String, List<String>>();
            // create the first column, the regular keywords
            for (int i=0;i<keywords.length-1;i++) {
                List<String> l = new ArrayList<String>();
                l.add(keywords[i]);
                table.put(keywords[i], l);
            }
            // create all other columns found in the key/value data and the additional infos
            int additionalInfoCount = 0;
            LicenseDataReport[] licenses = getLicenses();
            // This pass only discovers columns. The longest additional-info array sets how many
            // AdditionalInfo columns exist. Each key/value key that is not yet a column gets one,
            // placed after the fixed columns in order of first appearance.
            for (LicenseDataReport ldr : licenses) {
                CATLicenseData cldata = ldr.getLicenseData();
                if (cldata.getAdditionalInfos() != null) {
                    additionalInfoCount = Math.max(additionalInfoCount, cldata.getAdditionalInfos().length);
                }
                Map<String, String> keyValueMap = cldata.getKeyValueMap();
                if (keyValueMap != null) {
                    for (String key : keyValueMap.keySet()) {
                        if (table.get(key) == null) {
                            // A title looked up under Output.<key>.Title that starts with '!' is
                            // treated as a missing translation, and the raw key is shown instead.
                            String nlsKey = action.getNls("Output." + key + ".Title");
                            if (nlsKey.startsWith("!")) {
                                nlsKey = key;
                            }
                            List<String> l = new ArrayList<String>();
                            l.add(nlsKey);
                            table.put(key, l);
                        }
                    }
                }
            }
            if (additionalInfoCount > 0) {
                // Columns are keyed AdditionalInfo0, AdditionalInfo1 and so on, all with the same
                // title, so a license's i-th info lands in column AdditionalInfo<i>.
                for (int i=0;i<additionalInfoCount;i++) {
                    List<String> l = new ArrayList<String>();
                    l.add(keywords[keywords.length-1]);
                    table.put("AdditionalInfo" + i, l);
                }
            }
            // el counts the filled rows including the title row, so it starts at 1 and ends as the
            // number of licenses plus one.
            int el=1;
            for (LicenseDataReport ldr : licenseDataReports) {
                CATLicenseData cldata = ldr.getLicenseData();
                // k walks the keywords in order, so the adds below must follow the keyword array
                // exactly; they fill the 26 fixed columns.
                int k=0;
                table.get(keywords[k++]).add(licenseStatus[ldr.getStatus()]);
                table.get(keywords[k++]).add(cldata.getEditorName());
                table.get(keywords[k++]).add(String.valueOf(cldata.getModelType()));
                table.get(keywords[k++]).add(cldata.getFeature());
                table.get(keywords[k++]).add(String.valueOf(cldata.getQuantity()));
                table.get(keywords[k++]).add(df.format(new Date(cldata.getStartDate())));
                table.get(keywords[k++]).add(df.format(new Date(cldata.getEndDate())));
                table.get(keywords[k++]).add(String.valueOf(cldata.getRelease()));
                table.get(keywords[k++]).add(df.format(new Date(cldata.getMaxReleaseDate())));
                table.get(keywords[k++]).add(String.valueOf(cldata.getMaxUsageDuration()));
                table.get(keywords[k++]).add(String.valueOf(cldata.getMaxUsagePeriod()));
                table.get(keywords[k++]).add(cldata.getLicenseType() == null ? null
                                                                             : String.valueOf(cldata.getLicenseType()));
                table.get(keywords[k++]).add(cldata.getCommercialType() == null ? null
                                                                                : String.valueOf(cldata.getCommercialType()));
                table.get(keywords[k++]).add(cldata.getLicenseId().toProductId());
                table.get(keywords[k++]).add(String.valueOf(cldata.getRepGroupIndex()));
                table.get(keywords[k++]).add(String.valueOf(cldata.getRepFileIndex()));
                table.get(keywords[k++]).add(String.valueOf(cldata.getRepFileQuantity()));
                String thisIsThat = null;
                // Failover licenses show their three computer ids separated by spaces. Other typed
                // licenses show only the first id, and a license with no type gets a null cell.
                if (cldata.getLicenseType() == LicenseType.Failover) {
                    thisIsThat = Misc.formatTargetId(cldata.getComputerId()) + " " +
                          Misc.formatTargetId(cldata.getComputerId2()) + " " +
                          Misc.formatTargetId(cldata.getComputerId3());
                } else if (cldata.getLicenseType() != null) {
                    thisIsThat = Misc.formatTargetId(cldata.getComputerId());
                }
                table.get(keywords[k++]).add(thisIsThat);
                table.get(keywords[k++]).add(cldata.getComputerName());
                table.get(keywords[k++]).add(cldata.getCustomerSite());
                table.get(keywords[k++]).add(cldata.getCustomerCountry());
                table.get(keywords[k++]).add(cldata.getCustomerId());
                // A zero generation date or generator id gives a null cell instead of a formatted
                // epoch or a zero hex value.
                table.get(keywords[k++]).add(cldata.getGenerationDate() == 0 ? null
                                                                             : df.format(new Date(cldata.getGenerationDate())));
                table.get(keywords[k++]).add(cldata.getGenCompany());
                table.get(keywords[k++]).add(cldata.getGeneratorId() == 0 ? null
                                                                          : Misc.longToHexString(cldata.getGeneratorId()));
                table.get(keywords[k++]).add(String.valueOf(cldata.getEditorId()));
                Map<String, String> keyValueMap = cldata.getKeyValueMap();
                if (keyValueMap != null && !keyValueMap.isEmpty()) {
                    for (String key : keyValueMap.keySet()) {
                        table.get(key).add(keyValueMap.get(key));
                    }
                }
                String[] cldataAdditionalInfos = cldata.getAdditionalInfos();
                if (cldataAdditionalInfos != null && cldataAdditionalInfos.length > 0) {
                    for (int i=0;i<cldataAdditionalInfos.length;i++) {
                        table.get("AdditionalInfo" + i).add(cldataAdditionalInfos[i]);
                    }
                }
                // After each license, every column is padded with nulls up to el entries, so
                // columns this license did not fill stay aligned with the rows. For example, if
                // only the second license has key X, column X reads title, null, value.
                el++;
                Collection<List<String>> lcls = table.values();
                Iterator<List<String>> it = lcls.iterator();
                while (it.hasNext()) {
                    List<String> l = it.next();
                    while (l.size() < el) {
                        l.add(null);
                    }
                }
            } 
            // Each column's longest cell sets its width, with null counted as length 0. Every cell
            // and that length are passed to AdminAction.resize.
            for (List<String> l : table.values()) {
                int max = 0;
                for (String s : l) {
                    max = Math.max(max, s == null ? 0 : s.length());
                }
                for (int i=0;i<l.size();i++) {
                    l.set(i, AdminAction.resize(l.get(i),max));
                }
            }
            StringBuilder res = new StringBuilder();
            // Row j takes entry j of every column, and each cell is followed by two spaces. A line
            // separator goes between rows but not after the last. With no licenses, only the title
            // row is printed.
            for (int j=0;j<el;j++) {
                for (List<String> v : table.values()) {
                    res.append(v.get(j)).append("  ");
                }
                if (j != el-1) {
                    res.append(AdminAction.lineSeparator);
                }
            }
            return res.toString();
        }
    }

    @Override
    public OptionDesc[] getOptionDescriptions() {
        return availableOptions;
    }
}
