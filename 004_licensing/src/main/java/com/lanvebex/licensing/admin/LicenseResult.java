/*
 * Formats either an array of license data reports or an array of nomad licenses as a table, either
 * space-aligned text or comma-separated, with a title row followed by one row per license. The
 * static block loads localized status labels and column titles through AdminConsole.getNls and
 * prepares two UTC date formats. toString builds an insertion-ordered map from column key to a
 * list of cells, where index 0 is the title and index n is the value for the n-th license. It
 * fills the shared license fields first, then report-only or nomad-only fields, drops optional
 * columns that stayed empty, pads cells in text mode and joins the rows.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.LicenseDataReport;
import com.lanvebex.licensing.data.LicenseType;
import com.lanvebex.licensing.data.NomadLicense;
import com.lanvebex.licensing.util.Misc;
import com.lanvebex.licensing.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

/*
 * 
 * This class will write licenseDataReport[] in different format: ASCII or CSV.
 * 
 */

public class LicenseResult {

    /**
     * Keys whose localized titles are loaded into titles; it spans both the report and nomad
     * column sets, provider columns included.
     */
    private static final String[] nlsKeys = {
            "Status",
            "Editor",
            "Model",
            "Feature",
            "Quantity",
            "StartDate",
            "EndDate",
            "Release",
            "MaxReleaseDate",
            "MaxUsageDuration",
            "MaxUsagePeriod",
            "LicenseType",
            "CommercialType",
            "LicenseId",
            "RepGroupIndex",
            "RepFileIndex",
            "RepFileQuantity",
            "ComputerId",
            "ComputerName",
            "CustomerSite",
            "CustomerCountry",
            "CustomerId",
            "GenerationDate",
            "EnrollDate",
            "GenCompany",
            "GeneratorId",
            "EditorId",
            "PricingStruct",
            "InitUser",
            "Recyclable",
            "AdditionalInfo",
            "ProviderServer",
            "ProviderPort"
    };

    /**
     * Column order for report mode; since dataOutputs is a LinkedHashMap, this order is the
     * printed column order, and "AdditionalInfo" is replaced by numbered columns in toString.
     */
    private static final String[] reportKeys = {
            "Status",
            "Editor",
            "Model",
            "Feature",
            "Quantity",
            "StartDate",
            "EndDate",
            "Release",
            "MaxReleaseDate",
            "MaxUsageDuration",
            "MaxUsagePeriod",
            "LicenseType",
            "CommercialType",
            "LicenseId",
            "RepGroupIndex",
            "RepFileIndex",
            "RepFileQuantity",
            "ComputerId",
            "ComputerName",
            "CustomerSite",
            "CustomerCountry",
            "CustomerId",
            "GenerationDate",
            "EnrollDate",
            "GenCompany",
            "GeneratorId",
            "EditorId",
            "PricingStruct",
            "InitUser",
            "Recyclable",
            "AdditionalInfo"
    };

    /**
     * Column order for nomad mode, led by the provider server and port and without Status or
     * EnrollDate.
     */
    private static final String[] nomadKeys = {
            "ProviderServer",
            "ProviderPort",
            "LicenseId",
            "Editor",
            "Feature",
            "Quantity",
            "StartDate",
            "EndDate",
            "Model",
            "PricingStruct",
            "CommercialType",
            "Release",
            "MaxReleaseDate",
            "MaxUsageDuration",
            "MaxUsagePeriod",
            "LicenseType",
            "RepGroupIndex",
            "RepFileIndex",
            "RepFileQuantity",
            "ComputerId",
            "ComputerName",
            "CustomerSite",
            "CustomerCountry",
            "CustomerId",
            "GenerationDate",
            "GenCompany",
            "GeneratorId",
            "EditorId",
            "InitUser",
            "Recyclable",
            "AdditionalInfo"
    };
    
    /**
     * Indexed by LicenseDataReport.getStatus(), so status 0 maps to the Expired label, 1 to
     * Available, 2 to ForFuture, 3 to Invalid and 4 to Active, following the list order in the
     * static block.
     */
    private static final String[] licenseStatuses;
    private static final Map<String, String> titles;
    /**
     * csvdf prints year-month-day hours:minutes:seconds, and dsdf prints
     * year-month-day.hours:minutes followed by a literal .UTC; both are set to UTC below.
     */
    private static final DateFormat csvdf, dsdf;

    private final LicenseDataReport[] licenseDataReports;
    /**
     * Non-null only when built from the nomad constructor; toString checks its nullness to choose
     * the nomad or report columns and fill logic.
     */
    private final NomadLicense[] nomadLicenses;
    private final boolean csvFormat;

    static {
        List<String> tmpLicenseStatuses = new ArrayList<>();
        for (String s : Arrays.asList("Expired", "Available", "ForFuture", "Invalid", "Active"))
            tmpLicenseStatuses.add(AdminConsole.getNls("License.Status." + s + ".Text"));
        licenseStatuses = tmpLicenseStatuses.toArray(new String[tmpLicenseStatuses.size()]);
        titles = new HashMap<>();
        for (String k : nlsKeys)
            titles.put(k, AdminConsole.getNls("License.Output." + k + ".Title"));

        // The quoted separators are literal text, so only the letter fields are interpreted.
        csvdf = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss");
        dsdf = new SimpleDateFormat("yyyy'-'MM'-'dd'.'HH':'mm'.UTC'");
        csvdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        dsdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public LicenseResult(LicenseDataReport[] licenseDataReports, boolean csvFormat) {
        this(licenseDataReports, null, csvFormat);
    }
    
    public LicenseResult(NomadLicense[] nomadLicenses, boolean csvFormat) {
        this(null, nomadLicenses, csvFormat);
    }

    /**
     * Exactly one of the two arrays is non-null, depending on which public constructor delegated
     * here.
     */
    private LicenseResult(LicenseDataReport[] licenseDataReports, NomadLicense[] nomadLicenses, boolean csvFormat) {
        this.csvFormat = csvFormat;
        this.licenseDataReports = licenseDataReports;
        this.nomadLicenses = nomadLicenses;
    }

    public final LicenseDataReport[] getLicenses() {
        return licenseDataReports;
    }

    public final NomadLicense[] getNomadLicenses() {
        return nomadLicenses;
    }
    
    
    /**
     * Treats a null additional-info array as zero entries so the maximum below never dereferences
     * null.
     */
    private static int numberOfAdditionalInfos(CATLicenseData data) {
        String[] additionalInfos = data.getAdditionalInfos();
        return additionalInfos == null ? 0 : additionalInfos.length;
    }

    @Override
    public String toString() {
        DateFormat df = csvFormat ? csvdf:dsdf;
        Map<String, List<String>> dataOutputs = new LinkedHashMap<>();
        for (String k : (nomadLicenses == null ? reportKeys : nomadKeys)) {
            if (! "AdditionalInfo".equals(k))
                dataOutputs.put(k, new ArrayList<>(Arrays.asList(titles.get(k))));
        }

        CATLicenseData[] licenses =
                nomadLicenses == null ?
                        Arrays.stream(licenseDataReports).map(LicenseDataReport::getLicenseData).toArray(CATLicenseData[]::new) : nomadLicenses;

        // Keys of optional columns, which are removed at the end if no license gave them a value;
        // PricingStruct, InitUser and Recyclable are only filled through getKeys/getValues below.
        List<String> additionalInfos = new ArrayList<>(Arrays.asList("PricingStruct", "InitUser", "Recyclable"));
        // Widest additional-info array across all licenses, or 0 when there are no licenses.
        int maxAdditionalInfosCount =
                Arrays.stream(licenses)
                .mapToInt(LicenseResult::numberOfAdditionalInfos)
                .reduce(Math::max)
                .orElse(0);
        // Creates AdditionalInfo0 through AdditionalInfo(n-1), all sharing one title; licenses
        // with 2 and 3 infos yield three columns.
        for (int i = 0; i < maxAdditionalInfosCount; i++) {
            String key = "AdditionalInfo"+i;
            additionalInfos.add(key);
            dataOutputs.put(key, new ArrayList<>(Arrays.asList(titles.get("AdditionalInfo"))));
        }

        // Any extra key not already a column becomes an optional column; when the localized lookup
        // begins with "!", the raw key is used as its title.
        for (CATLicenseData license : licenses) {
            String[] keys = license.getKeys();
            if (keys != null) {
                for (String key : keys) {
                    if (! dataOutputs.containsKey(key)) {
                        additionalInfos.add(key);

                        String nlsKey = "License.Output." + key + ".Title";
                        String nls = AdminConsole.getNls(nlsKey);
                        if (nls.startsWith("!"))
                            nls = key;
                        dataOutputs.put(key, new ArrayList<>(Arrays.asList(nls)));
                    }
                }
            }
        }

        // Row 0 holds the titles, so the first license lands at row 1.
        int i = 0;
        for (CATLicenseData license : licenses) {
          // Appending a null to every column before incrementing keeps each list at i+1 cells, so
          // set(i, ...) is in range even for columns this license leaves empty.
          for (List<String> lst : dataOutputs.values())
            lst.add(null);
            i++;

            dataOutputs.get("Editor").set(i, license.getEditorName());
            dataOutputs.get("Model").set(i, license.getExtendedModelType().toString());
            dataOutputs.get("Feature").set(i, license.getFeature());
            dataOutputs.get("Quantity").set(i, Integer.toString(license.getQuantity()));
            dataOutputs.get("StartDate").set(i, df.format(license.getStartDate()));
            dataOutputs.get("EndDate").set(i, df.format(license.getEndDate()));
            dataOutputs.get("Release").set(i, Integer.toString(license.getRelease()));
            dataOutputs.get("MaxReleaseDate").set(i, df.format(license.getMaxReleaseDate()));
            dataOutputs.get("MaxUsageDuration").set(i, Integer.toString(license.getMaxUsageDuration()));
            dataOutputs.get("MaxUsagePeriod").set(i, Integer.toString(license.getMaxUsagePeriod()));
            // A null type leaves the cell null, which prints as empty.
            if (license.getLicenseType() != null)
                dataOutputs.get("LicenseType").set(i, license.getLicenseType().name());
            if (license.getCommercialType() != null)
                dataOutputs.get("CommercialType").set(i, license.getCommercialType().name());
            dataOutputs.get("LicenseId").set(i, license.getLicenseId().toProductId());
            dataOutputs.get("RepGroupIndex").set(i, Integer.toString(license.getRepGroupIndex()));
            dataOutputs.get("RepFileIndex").set(i, Integer.toString(license.getRepFileIndex()));
            dataOutputs.get("RepFileQuantity").set(i, Integer.toString(license.getRepFileQuantity()));
            // Failover licenses show three computer ids separated by spaces; other types show one.
            if (license.getLicenseType() != null) {
                List<Long> computerIds = (license.getLicenseType() == LicenseType.Failover) ?
                        Arrays.asList(license.getComputerId(), license.getComputerId2(), license.getComputerId3()) :
                        Arrays.asList(license.getComputerId());

                String computerIdsStr = computerIds.stream().map(Misc::formatTargetId).collect(Collectors.joining(" "));

                dataOutputs.get("ComputerId").set(i, computerIdsStr);
            }
            dataOutputs.get("ComputerName").set(i, license.getComputerName());
            dataOutputs.get("CustomerSite").set(i, license.getCustomerSite());
            dataOutputs.get("CustomerCountry").set(i, license.getCustomerCountry());
            dataOutputs.get("CustomerId").set(i, license.getCustomerId());
            // A generation date of 0 is treated as unset and left empty.
            if (license.getGenerationDate() != 0)
                dataOutputs.get("GenerationDate").set(i, df.format(license.getGenerationDate()));
            dataOutputs.get("GenCompany").set(i, license.getGenCompany());

            if (license.getGeneratorId() != 0)
                dataOutputs.get("GeneratorId").set(i, Misc.formatTargetId(license.getGeneratorId()).substring(4));
            dataOutputs.get("EditorId").set(i, license.getEditorId().toString());

            // The AdditionalInfo columns for these indexes exist because their count was taken
            // from the widest array.
            String[] addInfos = license.getAdditionalInfos();
            if (addInfos != null) {
                for (int j = 0; j < addInfos.length; j++)
                    dataOutputs.get("AdditionalInfo" + j).set(i, addInfos[j]);
            }

            // keys and values are read as parallel arrays; every key already got a column in the
            // earlier pass.
            String[] keys = license.getKeys();
            String[] values = license.getValues();
            if (keys != null) {
                for (int k = 0; k < keys.length; k++)
                    dataOutputs.get(keys[k]).set(i, values[k]);
            }
        }

        // This second pass visits the source array in the same order as licenses, so restarting at
        // row 1 matches each row.
        if (nomadLicenses == null) {
            i = 1;
            for (LicenseDataReport licenseDataReport : licenseDataReports) {
                dataOutputs.get("Status").set(i, licenseStatuses[licenseDataReport.getStatus()]);
                // A non-positive enroll date stays empty.
                long enrollDate = licenseDataReport.getEnrollDate();
                if (enrollDate > 0)
                    dataOutputs.get("EnrollDate").set(i, df.format(enrollDate));

                i++;
            }
        } else {
            i = 1;
            for (NomadLicense nomadLicense : nomadLicenses) {
                // The provider is split on ":"; "host:27000" gives ProviderServer "host" and
                // ProviderPort "27000".
                String[] split = nomadLicense.getProvider().split(":");
                dataOutputs.get("ProviderServer").set(i, split[0]);
                dataOutputs.get("ProviderPort").set(i, split[1]);
                i++;
            }
        }

        // Removing through the iterator avoids a ConcurrentModificationException on the map.
        Iterator<String> iterator = dataOutputs.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();

            // An optional column whose only non-null cell is its title at row 0 carries no data
            // and is dropped.
            if (additionalInfos.contains(key) && dataOutputs.get(key).stream().filter(Objects::nonNull).count() == 1)
                iterator.remove();  // remove key having just nls title
        }

        // In text mode, each column is padded by GetLicensesAction.resize to the length of its
        // longest non-null cell, title included, so the columns line up.
        if (! csvFormat) {
            for (List<String> lst : dataOutputs.values()) {
                int max = lst.stream().filter(Objects::nonNull).mapToInt(String::length).reduce(Math::max).getAsInt();
                for (i = 0; i < lst.size(); i++)
                    lst.set(i, GetLicensesAction.resize(lst.get(i), max));
            }
        }

        StringBuilder sb = new StringBuilder();
        // One title row plus one row per license; every column list has exactly this many cells.
        int prjCount = licenses.length + 1;    // first line used for titles
        // A separator follows every cell, including the last in a row, so each row ends with it.
        char sep = csvFormat ? ',':' ';
        for (i = 0; i < prjCount; i++) {
            for (List<String> lst : dataOutputs.values())
                sb.append(StringUtils.emptyForNull(lst.get(i))).append(sep);
            // Rows are joined by the line separator, and no separator follows the final row.
            if (i != prjCount - 1)
                sb.append(AdminAction.lineSeparator);     // write an item per line
        }

        return sb.toString();
    }

}
