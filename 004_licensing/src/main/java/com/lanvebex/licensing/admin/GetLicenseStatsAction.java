/*
 * Runs an admin command that gathers license usage statistics over a time window and reports them
 * per period, filtered by editor, model type, feature, license id and customer fields. Two entry
 * points fill the same filter fields: the command-line execute parses option fragments, and the
 * script execute reads a positional argument array that may end with a script callback. Both then
 * go through the base class to executeCommand. That method either streams raw data to the callback
 * Helper, or fills a StatisticDigest that is reused while its isValid check accepts the requested
 * window and is dropped when the connection closes. This action is handed to the digest as its
 * filter, and each usage becomes one formatted line, compact or full.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminDisconnectListener;
import com.lanvebex.licensing.admin.interfaces.IGetLicensesUsageStats;
import com.lanvebex.licensing.admin.interfaces.ILicenseUsageHelperAdvanced;
import com.lanvebex.licensing.admin.interfaces.ILicenseUsageHelperBase;
import com.lanvebex.licensing.admin.interfaces.ILicenseUsageHelperFilter;
import com.lanvebex.licensing.admin.stats.LicenseUsage;
import com.lanvebex.licensing.admin.stats.LicenseUsagePerPeriod;
import com.lanvebex.licensing.admin.stats.LicenseUsagePerPeriodList;
import com.lanvebex.licensing.admin.stats.Period;
import com.lanvebex.licensing.admin.stats.StatisticDigest;
import com.lanvebex.licensing.data.LicenseForStats;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Class handling the GetLicenseStats command.
 */
public class GetLicenseStatsAction extends AdminAction implements ILicenseUsageHelperFilter, IAdminDisconnectListener {

   /**
    * The array position of each entry is the option index read by the switch in the command-line
    * execute: 0 is the bare command, 1 the editor, and so on up to 11 for expand. Inserting or
    * reordering entries shifts those indexes, so the switch cases must be changed to match.
    */
   private final OptionDesc[] availableOptions = new OptionDesc[] {
      OptionDesc.NOCOMMANDPARAMETER,
      new OptionDesc(getOptionAliases("editor"),          false, 1, OptionDesc.ValueType.OptEditorId),
      new OptionDesc(getOptionAliases("modelType"),       false,    ModelType.values(), OptionDesc.ValueType.OptChoice),
      new OptionDesc(getOptionAliases("feature"),         false, 1, Integer.MAX_VALUE - 1),
      new OptionDesc(getOptionAliases("licenseId"),       false, 1, Integer.MAX_VALUE - 1,
         OptionDesc.ValueType.OptLicenseId),
      new OptionDesc(getOptionAliases("customerId"),      false, 1, Integer.MAX_VALUE - 1),
      new OptionDesc(getOptionAliases("customerSite"),    false, 1, Integer.MAX_VALUE - 1),
      new OptionDesc(getOptionAliases("customerCountry"), false, 1, Integer.MAX_VALUE - 1),
      new OptionDesc(getOptionAliases("from"),            false, 1, OptionDesc.ValueType.OptDate0000),
      new OptionDesc(getOptionAliases("to"),              false, 1, OptionDesc.ValueType.OptDate2359),
      new OptionDesc(getOptionAliases("report"),          false, 1),
      new OptionDesc(getOptionAliases("expand"),          false, 0)
   };

   /**
    * Creates the action for the given console.
    */
   public GetLicenseStatsAction(AdminConsole console) {
      super(console, "GetLicenseStatsCommand");
   }

   /**
    * All filter fields are reset first because this object keeps its fields between runs, so
    * filters from an earlier command would otherwise leak into this one.
    */
   @Override
   public boolean execute(CommandLineParser.Fragment[] fragments) {
      // Set default values for all parameters.
      editorIds = Collections.emptyList();
      modelTypes = Collections.emptyList();
      features = Collections.emptyList();
      licenseIds = Collections.emptyList();
      customerIds = Collections.emptyList();
      customerSites = Collections.emptyList();
      customerCountries = Collections.emptyList();
      expand = false;

      Calendar c = Calendar.getInstance();
      // From midnight today to the start of the current hour.
      c.set(Calendar.MILLISECOND, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MINUTE, 0);
      // toDate is taken before the hour is cleared, so it keeps the current hour. At 14:37 the
      // window is 00:00 to 14:00 today, and at 00:20 both ends are 00:00.
      toDate = new Date(c.getTimeInMillis());
      c.set(Calendar.HOUR_OF_DAY, 0);
      fromDate = new Date(c.getTimeInMillis());
      // 'g' is the default report letter when no report option is given.
      reportFormat = 'g';

      // Crawl parameters and options.
      for (CommandLineParser.Fragment f : fragments) {
         switch (f.getOptionIndex()) {
            case 1 :
               editorIds = Arrays.asList(f.getUID());
               break;

            case 2 :
               modelTypes = Arrays.asList(ModelType.values()[f.getChoiceIndex()]);
               break;

            case 3 :
               features = Arrays.asList(f.getStringValues());
               break;

            case 4 :
               // The option values are copied into a UID array, so the list holds UIDs that can be
               // compared with getLicenseId in filter().
               licenseIds = Arrays.asList(Arrays.asList(f.getValues()).toArray(new UID[f.getValues().length]));
               break;

            case 5 :
               customerIds = Arrays.asList(f.getStringValues());
               break;

            case 6 :
               customerSites = Arrays.asList(f.getStringValues());
               break;

            case 7 :
               customerCountries = Arrays.asList(f.getStringValues());
               break;

            case 8 :
               fromDate = f.getDate();
               break;

            case 9 :
               toDate = f.getDate();
               break;

            case 10 :
               String r = f.getStringValue();
               // Only a single letter among g, y, m, w, d and h is accepted, in either case: "M"
               // becomes 'm', while "mm" fails the length test and records an INVALIDDATA error.
               char form = Character.toLowerCase(r.charAt(0));
               if (r.length() != 1 || (form != 'y' && form != 'm' && form != 'w' && form != 'd' && form != 'h' && form != 'g')) {
                  setError(INVALIDDATA,
                        getNls("Error.Format.Text", f.getOption(), "g, y, m, w, d or h"));
                  return false;
               } else {
                  reportFormat = form;
               }
               break;

            case 11 :
               expand = true;
               break;

            default :
               break;
         }
      }
      // Command-line runs never return the data itself, so executeCommand validates the filters
      // against the data and returns only a status.
      expectedData = false;
      return executeActionAndReturn(null);
   }

   /**
    * Arguments are positional, in this order: from, to, editor UID, model type, feature strings,
    * license UIDs, customer ids, sites, countries, report letter, expand flag and callback. A null
    * date or filter keeps its default. Here toDate is the current time with only its milliseconds
    * cleared, unlike the command-line default.
    */
   @Override
   public Object execute(Object[] arguments) {

      // Set default values for all parameters.
      Calendar c = Calendar.getInstance();
      // From midnight today to now.
      c.set(Calendar.MILLISECOND, 0);
      toDate = new Date(c.getTimeInMillis());
      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MINUTE, 0);
      fromDate = new Date(c.getTimeInMillis());
      reportFormat = 'g';

      // Crawl parameters and options.
      int index = -1;
      Date fromDateParam = (Date)arguments[++index];
      if (fromDateParam != null) {
         fromDate = fromDateParam;
      }
      Date toDateParam = (Date)arguments[++index];
      if (toDateParam != null) {
         toDate = toDateParam;
      }
      editorIds = Collections.emptyList();
      modelTypes = Collections.emptyList();
      features = Collections.emptyList();
      licenseIds = Collections.emptyList();
      customerIds = Collections.emptyList();
      customerSites = Collections.emptyList();
      customerCountries = Collections.emptyList();
      if (arguments[++index] != null) {
         editorIds = Arrays.asList(new UID[] { (UID)arguments[index] });
      }
      if (arguments[++index] != null) {
         modelTypes = Arrays.asList(new ModelType[] { (ModelType)arguments[index] });
      }
      if (arguments[++index] != null) {
         features = Arrays.asList((String[])arguments[index]);
      }
      if (arguments[++index] != null) {
         licenseIds = Arrays.asList((UID[])arguments[index]);
      }
      if (arguments[++index] != null) {
         customerIds = Arrays.asList((String[])arguments[index]);
      }
      if (arguments[++index] != null) {
         customerSites = Arrays.asList((String[])arguments[index]);
      }
      if (arguments[++index] != null) {
         customerCountries = Arrays.asList((String[])arguments[index]);
      }
      // An unknown letter falls back to 'g' instead of failing, unlike the command-line path,
      // which rejects it.
      char form = Character.toLowerCase((Character) arguments[++index]);
      switch (form) {
         case 'y' :
         case 'm' :
         case 'w' :
         case 'd' :
         case 'h' :
            reportFormat = form;
            break;

         default :
            reportFormat = 'g';
            break;
      }
      expand = (Boolean) arguments[++index];


      Object helperPar = arguments[++index];
      // expectedData is true only when there is no callback. In that case executeCommand returns
      // the statistics list and skips the check that each filter value occurs in the data.
      expectedData = false;
      helper = null;
      if (helperPar == null) {
         // No callback: the statistics are returned as the result.
         expectedData = true;
      } else {
         // The script callback receives the data as they arrive.
         helper = new Helper((ScriptObjectMirror) helperPar);
      }

      return executeAction(null);
   }

   /**
    * An empty parameter list means no restriction and passes. Otherwise the loop stops at the
    * first parameter value found in the data. For param [A, B] and stats [B], A misses, B hits and
    * the method returns true. If none is found, an INVALIDPARAMETER error listing the available
    * values is recorded and false is returned.
    */
   private <T> boolean statsContains(String parameter, List<T> param, List<T> stats, char wellKnownType) {
      if (param.isEmpty() == false) {
         // The parameter is not empty.
         // Check if there is at least one item that intersects between the stat and the parameter lists.
         boolean found = false;
         for (Iterator<T> i = param.iterator(); !(found = stats.contains(i.next())) && i.hasNext(););
         if (!found) {
            setError(INVALIDPARAMETER,
                  missing(parameter, stats, wellKnownType));
            return false;
         }
      }
      return true;
   }

   private <T> String missing(String parameter, List<T> stats, char wellKnownType) {
      if (stats.isEmpty()) {
         return getNls("Error." + parameter + ".Empty.Text");
      }

      List<Object> ids = new ArrayList<Object>();
      if (wellKnownType == 'e') {
         for (Object stat : stats) {
            String n = getWellKnownEditorName((UID) stat);
            ids.add(n == null ? String.valueOf(stat) : n);
         }
      } else if (wellKnownType == 'l') {
         for (UID stat : (List<UID>) stats) {
            ids.add(stat.toProductId());
         }
      } else {
         ids = new ArrayList<Object>(stats);
      }

      StringBuilder st = new StringBuilder(String.valueOf(ids.get(0)));
      for (int i = 1; i < ids.size(); ++i) {
         st.append(", ").append(ids.get(i));
      }

      return getNls("Error." + parameter + ".Values.Text",
            st.toString());
   }

   @Override
   protected Object executeCommand(Object[] arguments) throws IOException {

      long from = fromDate.getTime();
      long to = toDate.getTime();
      // In callback mode the request is sent with the script helper, and the method returns true
      // without caching anything or building report text.
      if (helper != null) {
         // Script callback: results are forwarded to the helper as they become available.
         IGetLicensesUsageStats getLicensesUsage = master.getMessageFactory().createGetLicensesUsageStatsMessage();
         getLicensesUsage.setDay(from);
         getLicensesUsage.setEndDay(to);
         getLicensesUsage.setHelper(helper);
         master.getTransport().executeMessage(getLicensesUsage);
         return true;
      }

      // Keep the received data in memory so that it can be mined several times.
      if (digest == null || !digest.isValid(from, to)) {
         digest = new StatisticDigest(from, to);
         master.getTransport().addDisconnectListener(this);
         IGetLicensesUsageStats getLicensesUsage = master.getMessageFactory().createGetLicensesUsageStatsMessage();
         getLicensesUsage.setDay(from);
         getLicensesUsage.setEndDay(to);
         getLicensesUsage.setHelper(digest);
         master.getTransport().executeMessage(getLicensesUsage);
         // finish is called once executeMessage has returned, after all data have been put into
         // the digest.
         digest.finish();
      }

      // Check that all editors, model types, features, licenses... given in the parameters are in the returned data.
      if (!expectedData) {
         // The checks run in this order and stop at the first failure, so only that parameter's
         // error is reported.
         if (   !statsContains("Editor", editorIds, digest.extractEditorIds(), 'e')
             || !statsContains("ModelType", modelTypes, digest.extractModelTypes(), 't')
             || !statsContains("Feature", features, digest.extractFeatures(), 's')
             || !statsContains("LicenseId", licenseIds, digest.extractLicenseIds(), 'l')
             || !statsContains("CustomerId", customerIds, digest.extractCustomerIds(), 's')
             || !statsContains("CustomerSite", customerSites, digest.extractCustomerSites(), 's')
             || !statsContains("CustomerCountry", customerCountries, digest.extractCustomerCountries(), 's')) {
            return false;
         }
      }
      StringBuilder sb = new StringBuilder();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss");
      // The compact form is used only when 'expand' is off and no license id, customer site
      // or customer country is given.
      boolean compact = !expand && licenseIds.isEmpty() && customerSites.isEmpty() && customerCountries.isEmpty();
      // The report letter selects the period used to group the usages.
      Period period = Period.fromChar(reportFormat);
      LicenseUsagePerPeriodList res = null;
      Iterator<LicenseUsagePerPeriod> ituple;
      // The status-only path walks an iterator. The data path builds a full list, which is
      // iterated here and also returned to the caller.
      if (!expectedData) {
         ituple = digest.getIterator(from, to, period, this, compact);
      } else {
         res = digest.getStats(from, to, period, this, compact);
         ituple = res.iterator();
      }
      if (!ituple.hasNext()) {
         sb.append(getNls("NoData.Text"));
      } else {
         while (ituple.hasNext()) {
            LicenseUsagePerPeriod tuple = ituple.next();
            for (LicenseUsage current : tuple) {
               // The separator goes before every line except the first, so the text never ends
               // with a separator.
               if (sb.length() > 0) {
                  sb.append(lineSeparator);
               }
               LicenseForStats license = current.getLicense();
               String start = sdf.format(tuple.getStartTime());
               String editorName = getWellKnownEditorName(license.getEditorId());
               if (editorName == null) {
                  editorName = String.valueOf(license.getEditorId());
               }
               ModelType modelType = license.getModelType();
               String feature = license.getFeature();
               // A license equal to UID.nullUID is printed as an empty license id.
               String licenseId = license.getLicenseId() == UID.nullUID ? "" : license.getLicenseId().toProductId();
               String customerId = license.getCustomerId();
               String customerSite = license.getCustomerSite();
               String customerCountry = license.getCustomerCountry();
               int used = current.getCount();
               int inuse = current.getInuse();
               if (compact) {
                  sb.append(getNls("Result.Text", start, editorName, modelType, feature,
                              used, inuse));
               } else {
                  sb.append(getNls("ResultFull.Text", start, editorName,
                              modelType, feature, licenseId, customerId,
                              customerSite, customerCountry, used, inuse));
               }
            }
         }
      }
      // The success string is set in both modes, and for script calls without a callback the list
      // is returned as well.
      setSuccessString(sb.toString());
      if (expectedData) {
         return res;
      }
      return true;
   }

   /**
    * Filter callback to filter data before putting it into StatisticDigest.
    * Implementation of this method is required by the ILicenseUsageHelperFilter interface.
    * When true is returned, the data are not taken into account.
    * @param stats licence concerned.
    * @return true if data is to be discarded.
    */
   @Override
   public boolean filter(LicenseForStats stats) {
      // Filter each space result.
      return (!editorIds.isEmpty() && !editorIds.contains(stats.getEditorId()))
         || (!modelTypes.isEmpty() && !modelTypes.contains(stats.getModelType()))
         || (!features.isEmpty() && !features.contains(stats.getFeature()))
         || (!licenseIds.isEmpty() && !licenseIds.contains(stats.getLicenseId()))
         || (!customerIds.isEmpty() && !customerIds.contains(stats.getCustomerId()))
         || (!customerSites.isEmpty() && !customerSites.contains(stats.getCustomerSite()))
         || (!customerCountries.isEmpty() && !customerCountries.contains(stats.getCustomerCountry()));
   }

   /**
    * Returns the descriptions of the options accepted by this command.
    * @return option descriptions.
    */
   @Override
   public OptionDesc[] getOptionDescriptions() {
      return availableOptions;
   }

   /**
    * Implementation of the ILicenseUsageHelper interface.
    * Sends data received asynchronously to the script as they come.
    */
   public static class Helper implements ILicenseUsageHelperAdvanced {

      /**
       * Each callback is forwarded to the script member with the same name, so the script object
       * must define error, put, startRecording, stopRecording, start and stop.
       */
      public Helper(ScriptObjectMirror helperPar) {
         this.scriptObjectMirror = helperPar;
      }

      /**
       * This call implies that the current execution has thrown an error.
       * @param error error.
       */
      @Override
      public void error(Throwable error) {
         scriptObjectMirror.callMember("error", error);
      }

      @Override
      public void put(long day, LicenseForStats license, int count, int inuse) {
         // The script receives the license fields in this order: day, editor, feature, model type,
         // license id, country, site, customer id, count, in use. This differs from the order used
         // in the report lines.
         scriptObjectMirror.callMember("put", day, license.getEditorId(), license.getFeature(), license.getModelType(), license.getLicenseId(), license.getCustomerCountry(), license.getCustomerSite(), license.getCustomerId(), count, inuse);
      }

      /**
       * This call marks the beginning of a series of data putting into the helper.
       * @param day day processed now.
       */
      @Override
      public void startRecording(long day) {
         scriptObjectMirror.callMember("startRecording", day);
      }

      /**
       * Tells the helper whenever a day has been processed.
       * @param day processed day.
       */
      @Override
      public void stopRecording(long day) {
         scriptObjectMirror.callMember("stopRecording", day);
      }

      /**
       * Notify the script callback that data processing is about to start.
       */
      @Override
      public void start() {
         scriptObjectMirror.callMember("start");
      }

      /**
       * Notify the script callback that data processing has finished.
       */
      @Override
      public void stop() {
         scriptObjectMirror.callMember("stop");
      }

      private ScriptObjectMirror scriptObjectMirror;
   }

   /**
    * Drops the cached digest once the connection has been lost.
    */
   @Override
   public void connectionClosed(String reason) {
      // Clearing and nulling the digest forces the next executeCommand to build a new one and
      // register the listener again.
      master.getTransport().removeDisconnectListener(this);
      // Once a connection is lost, it doesn't make sense anymore to have a digest.
      if (digest != null) {
         digest.clear();
      }
      digest = null;
   }

   // Data members.
   private List<UID> editorIds;
   private List<ModelType> modelTypes;
   private List<String> features;
   private List<UID> licenseIds;
   private List<String> customerIds;
   private List<String> customerSites;
   private List<String> customerCountries;
   private boolean expand;
   /**
    * Inclusive bounds of the requested window, converted to milliseconds in executeCommand.
    */
   private Date fromDate;
   private Date toDate;
   /**
    * One of y, m, w, d, h or g, turned into a Period by Period.fromChar.
    */
   private char reportFormat;
   /**
    * Cached statistics shared by successive runs on this object. It is null before the first run
    * without a callback and after a disconnect.
    */
   private StatisticDigest digest;
   /**
    * Set to a Helper only for script calls that pass a callback, and reset on every script call.
    */
   private ILicenseUsageHelperBase helper;
   private boolean expectedData;
}
