/*
 * Runs the admin console's license-usage query against the license server and renders the answer
 * as an indented text report. Both execute overloads hand their flags to the base class, which
 * calls executeCommand with them. executeCommand fills a Result tree (Result, Editor, Product,
 * Consumer, then Process or Offline) in one of two ways: a two-step per-user query whose rows go
 * through Result.extract, or a single usage message that streams objects into Result's
 * start/put/stop callbacks. Output takes two passes over the tree. prepareToString records the
 * widest value of each column in the array held by the root, and displayResult then pads every
 * field to those widths, so the first pass must run before the second.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsage;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsageHelper;
import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsagePerUser;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ClientInfo;
import com.lanvebex.licensing.data.ClientInfoUsage;
import com.lanvebex.licensing.data.EditorAdminView;
import com.lanvebex.licensing.data.LoanAdminView;
import com.lanvebex.licensing.data.OfflineInfo;
import com.lanvebex.licensing.data.ProcessAdminView;
import com.lanvebex.licensing.data.ProductAdminView;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.Misc;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GetLicenseUsageAction extends AdminAction {
    /**
     * Array positions are the option indexes that execute switches on: 0 takes no parameter, then
     * 1 all, 2 short, 3 feature, 4 user. The last constructor argument is 0 for the two flags and
     * 1 for the two options that are read with getStringValue.
     */
    private final OptionDesc[] availableOptions;
    {
        availableOptions = new OptionDesc[] {
            OptionDesc.NOCOMMANDPARAMETER,
            new OptionDesc(getOptionAliases("all"), false, 0),
            new OptionDesc(getOptionAliases("short"), false, 0),
            new OptionDesc(getOptionAliases("feature"), false, 1),
            new OptionDesc(getOptionAliases("user"), false, 1),
        };
    }
    /**
     * Every tree level uses this one static format (short date, medium time, default locale) when
     * it measures and prints dates. Measuring and printing must give the same text, or the padding
     * would be wrong.
     */
    private static final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    /**
     * executeCommand sets this from the transport's last-used ability before any formatting.
     * Consumer.prepareToString reads it to choose between the message formats with a last-used
     * column and the V0 formats without one. Because the field is static, the most recent
     * command's value applies to every Result.
     */
    private static boolean showLastUsed;

    public GetLicenseUsageAction(AdminConsole console) {
        // The key passed to the base class names this command.
        super(console, "GetLicenseUsageCommand"); //$NON-NLS-1$
    }

    // executed when called from the console. Prints the result.
    @Override
    public boolean execute(CommandLineParser.Fragment[] args) {
        // Each flag keeps its default when its option is absent, so no options means a full,
        // unfiltered usage listing without processes.
        boolean all = false;
        boolean shortOutput = false;
        String feature = null;
        String user = null;
        for (CommandLineParser.Fragment arg : args) {
            // The indexes match the positions in availableOptions. Unknown indexes, including 0,
            // are ignored, and a repeated feature or user option keeps only its last value.
            switch(arg.getOptionIndex()) { 
                case 1: // all
                    all = true;
                    break;
                case 2: // short
                    shortOutput = true;
                    break;
                case 3: // feature
                    feature = arg.getStringValue();
                    break;
                case 4: // user
                    user = arg.getStringValue();
                    break;
                default:
                    break;
            }
        }
        // The "all" flag goes in the position that the programmatic entry uses for withProcesses,
        // so "all" makes the report include the process and offline lines under each consumer.
        return executeActionAndReturn(null, shortOutput, all, feature, user);
    }

    // programmatic entry point. Returns the result element tree.
    @Override
    public Object execute(Object[] arguments) {
        // The caller must pass a Boolean and a String at positions 0 and 1. A null at position 0
        // throws when it is unboxed.
        boolean withProcesses = (Boolean) arguments[0];
        String  user          = (String)  arguments[1];
        // Programmatic callers always get the long output and no feature filter, so only the
        // process and user choices are exposed.
        return executeAction(null, false, withProcesses, null, user);
    }

    /**
     * Reads the arguments in the order execute passes them, after the base class's leading
     * argument: short output, with processes, feature, user name.
     */
    @Override
    protected Object executeCommand(Object[] arguments) throws IOException {
        boolean shortOutput         = (Boolean) arguments[0];
        boolean withProcesses       = (Boolean) arguments[1];
        String  feature             = (String)  arguments[2];
        String  userName            = (String)  arguments[3];

        // Set here on every run, before any formatting, so prepareToString sees the current
        // server's ability.
        showLastUsed = getConnection().getTransport().hasAbility(IAdminTransport.Abilities.LicenseUsage_lastUsed);
        Result result = new Result(this, shortOutput, withProcesses, feature, userName);
        // The per-user query runs only when a user is given and the transport supports it.
        // Otherwise the general query runs and the user filter is applied afterwards in
        // Result.stop.
        if (userName != null && getConnection().getTransport().hasAbility(IAdminTransport.Abilities.LicenseUsagePerUser)) {
            // query clients for this user
            IGetLicenseUsagePerUser req = master.getMessageFactory().createGetLicenseUsagePerUserMessage();
            // The first round trip asks only for authorizations and for the server's map from user
            // names to client infos.
            req.requestAuthorizations();
            IGetLicenseUsagePerUser reply = master.getTransport().executeMessage(req);
            // set authorizations
            result.authorizations = new HashMap<UID, TokenAdminView>();
            // The raw list is cast twice to get a typed view. The map is keyed by authorization id
            // so that Consumer and Process can look up token names while printing.
            for (TokenAdminView authorization : (List<TokenAdminView>) (List) reply.getAuthorizations()) {
                result.authorizations.put(authorization.getId(), authorization);
            }
            // get usage for the clients of this user
            List<ClientInfo> clientInfos = (List<ClientInfo>) reply.getClientInfos().get(userName);
            // A user name missing from the reply map leaves the result with no editors but with
            // authorizations filled in, so the report prints nothing.
            if (clientInfos != null) {
                // The second round trip sends back that user's client infos and gets one usage row
                // per license they hold. extract turns the rows into the tree and applies the
                // feature filter itself.
                req = master.getMessageFactory().createGetLicenseUsagePerUserMessage();
                req.requestAuthorizations();
                req.setClientInfos(clientInfos);
                reply = master.getTransport().executeMessage(req);
                result.extract(reply.getClientInfoUsages());
            }
        } else {
            // request usage to server
            IGetLicenseUsage req = master.getMessageFactory().createGetLicenseUsageMessage();
            // Short output asks for partial features. A feature name forces partial mode as well,
            // but only when the server can filter by feature; Result.put still filters by product
            // name in both cases.
            req.setPartialFeaturesMode(shortOutput);
            req.setWithProcessesMode(withProcesses);
            if (feature != null && getConnection().getTransport().hasAbility(IAdminTransport.Abilities.GetLicenseUsagePerFeature)) {
                req.setPartialFeaturesMode(true);
                req.setFeatureName(feature);
            }
            // Authorizations are always requested, so put fills the map that token names are
            // printed from.
            req.setWithAuthorizationsMode(true);
            req.setHelper(result); // the result receives the data through the helper callbacks
            master.getTransport().executeMessage(req);
        }

        // pretty print the result
        result.prepareToString();
        // A null stream means nothing is printed, but the filled Result is still returned to the
        // caller.
        PrintStream resultPrintStream = getResultPrintStream();
        if (resultPrintStream != null) {
            PrintWriter pw = new PrintWriter(resultPrintStream);
            result.displayResult(pw);
            pw.flush();
        }
        return result;
    }

    @Override
    public OptionDesc[] getOptionDescriptions() {
        return availableOptions;
    }

    // ---- result element tree ----

    public static abstract class ResultElement<T extends ResultElement<?>> extends ArrayList<T> {
        /**
         * Every node is a list of its children and keeps a link to its parent. The four accessor
         * methods below climb these links to the root Result, which overrides all four. That makes
         * the root's width array and authorization map shared by the whole tree.
         */
        protected ResultElement<?> parent;

        public ResultElement(ResultElement<?> parent) {
            this.parent = parent;
        }

        public String getNls(String key, Object... arguments) {
            // Message lookup always ends at the action that owns the root Result.
            return parent.getNls(key, arguments);
        }

        public Map<UID, TokenAdminView> getAuthorizations() {
            return parent.getAuthorizations();
        }

        public void setMaxLength(int fieldId, String value) {
            // Widths are stored only at the root, so sibling nodes of the same kind measure into
            // one column and line up.
            parent.setMaxLength(fieldId, value);
        }
        public int getMaxLength(int fieldId) {
            return parent.getMaxLength(fieldId);
        }

        // Recursively compute the display format for all entries and fields
        public void prepareToString() {
            // The default pass only recurses. Subclasses record their own widths and then call
            // this to reach their children.
            for (ResultElement<?> e : this) {
                e.prepareToString();
            }
        }

        // Recursively display all entries and fields with a common format
        public void displayResult(PrintWriter pw) {
            for (ResultElement<?> e : this) {
                e.displayResult(pw);
            }
        }

        // replaces the list's default toString()
        @Override
        public final String toString() {
            // format the result, in order to be able to get a string representation.
            prepareToString();
            // Both passes run here because toString may be called with no earlier prepare.
            // setMaxLength only ever raises a width, so running prepare again does not narrow any
            // column.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            displayResult(pw);
            pw.flush();
            return sw.toString();
        }
    }

    public static class Result extends ResultElement<Editor> implements IGetLicenseUsageHelper {
        // during query processing, needed to recreate objects hierarchy
        private Editor      currentEditor;
        /**
         * The current* fields hold the most recently created node at each level. The callback
         * stream is flat, so put depends on each object arriving after its parent and attaches it
         * to whichever node is current.
         */
        private Product     currentProduct;
        private Consumer    currentConsumer;
        private Process     currentProcess;
        // when formatting output
        private final int[]  maxLengths;
        // other query parameters, needed to query processing
        private final AdminAction action;
        /**
         * These are the query parameters; put, extract and stop use them as filters while the tree
         * is built.
         */
        private final boolean shortOutput;
        private final boolean withProcesses;
        private final String  specificFeature;
        private final String  specificUser;

        /**
         * Stays null until start() or the per-user branch of executeCommand creates it. Consumer
         * and Process displays read it, so one of those must run before printing.
         */
        private Map<UID, TokenAdminView> authorizations;

        public Result(AdminAction action, boolean shortOutput, boolean withProcesses, String specificFeature, String specificUser) {
            super(null);
            this.action          = action;
            this.shortOutput     = shortOutput;
            this.withProcesses   = withProcesses;
            this.specificFeature = specificFeature;
            this.specificUser    = specificUser;
            // One slot per column id, from EditorLength (0) through ConsumerOutputLength (17),
            // which makes 18 slots. All start at 0.
            this.maxLengths      = new int[ConsumerOutputLength+1];
        }

        public List<Editor> getEditors() {
            // The root is itself the list of editors, so this returns the live list rather than a
            // copy.
            return this;
        }

        @Override
        public String getNls(String key, Object... arguments) {
            return this.action.getNls(key, arguments);
        }
        @Override
        public Map<UID, TokenAdminView> getAuthorizations() {
            return this.authorizations;
        }
        @Override
        public void setMaxLength(int fieldId, String value) {
            // A slot only grows. For example, a slot at 5 that sees "EditorA" (7 characters)
            // becomes 7, and a later "X" leaves it at 7. A null value throws here.
            final int length = value.length();
            maxLengths[fieldId] = Math.max(maxLengths[fieldId], length);
        }
        @Override
        public int getMaxLength(int fieldId) {
            return maxLengths[fieldId];
        }

        //------------
        // method to create each element type
        // (used during processing)
        //------------
        private static final byte[] nullIP = new byte[4];
        /**
         * Appends "/" and the formatted client address to the host name. An address whose four
         * bytes are all zero, or a null one, is left off and only the host name remains. Arrays of
         * any other length never equal the four-byte array, so they are always appended.
         */
        private String getComposedHostName(ClientInfo ci) {
            String composedHostNameIP = ci.getHostName();
            byte[] ip = ci.getClientIP();
            if (ip != null && !Arrays.equals(ip, nullIP)) {
                composedHostNameIP = composedHostNameIP.concat("/").concat(Misc.toIPFormat(ip)); //$NON-NLS-1$
            }
            return composedHostNameIP;
        }

        // convert server response (CATLicenseData / ClientInfoUsage) and build the resulting object hierarchy.
        public void extract(List<ClientInfoUsage> clientInfoUsages) {
            // Tracks the license of the last row that was kept, to decide when a new Product is
            // needed. Rows skipped by the feature filter leave it unchanged.
            CATLicenseData lastLicenseData = null;
            for (ClientInfoUsage clientInfoUsage : clientInfoUsages) {
                CATLicenseData currrentLicenseData = clientInfoUsage.getLicense();
                // filter by feature
                if (specificFeature != null && !specificFeature.equals(currrentLicenseData.getFeature())) {
                    continue;
                }
                // new editor detection
                currentEditor = null;
                // Editors are matched by name with a linear search over the root. Rows from the
                // same editor join one Editor node even when they are not next to each other.
                for (Editor e : this) {
                    if (e.getEditorName().equals(currrentLicenseData.getEditorName())) {
                        currentEditor = e;
                        break;
                    }
                }
                if (currentEditor == null) {
                    final EditorAdminView editor = new EditorAdminView(currrentLicenseData.getEditorName(), currrentLicenseData.getEditorId());
                    currentEditor = new Editor(editor, this);
                    add(currentEditor);
                }
                // new product detection
                if (lastLicenseData != null && !(lastLicenseData.getLicenseId().equals(currrentLicenseData.getLicenseId()) && lastLicenseData.getRepGroupIndex() == currrentLicenseData.getRepGroupIndex() && lastLicenseData.getRepFileIndex() == currrentLicenseData.getRepFileIndex())) {
                    // another product, a new ProductAdminView is needed.
                    lastLicenseData = null;
                }
                if (lastLicenseData == null) {
                    lastLicenseData = currrentLicenseData;
                    // The product's count and in-use values come from the first row of its group;
                    // later rows in the group do not update them.
                    final ProductAdminView prod = new ProductAdminView(currrentLicenseData, currrentLicenseData.getQuantity(), clientInfoUsage.getInUse());
                    currentProduct = new Product(prod, currentEditor);
                    currentEditor.add(currentProduct);
                }
                // Each usage row becomes one Consumer under the current product, with its fields
                // copied from the row and its client info.
                final LoanAdminView loan = new LoanAdminView();
                loan.setCasualUsageTime(clientInfoUsage.getCasualTime());
                loan.setConsolidation(clientInfoUsage.getClientInfo().getInternalId());
                loan.setGrantedDate(clientInfoUsage.getGrantedSince());
                loan.setInExcess(clientInfoUsage.isCasualInExcess());
                loan.setLastHost(getComposedHostName(clientInfoUsage.getClientInfo()));
                loan.setLastUsed(clientInfoUsage.getLastUsed());
                loan.setLastUser(clientInfoUsage.getClientInfo().getUserName());
                loan.setQuantity(clientInfoUsage.getQuantity());
                loan.setRetentionTime(clientInfoUsage.getRetentionTime());
                currentConsumer = new Consumer(loan, currentProduct);
                currentProduct.add(currentConsumer);

                // The token id is attached only when it is present and is not UID.nullUID, so
                // Consumer can print the token name later.
                if (clientInfoUsage.getAuthorizationId() != null && !UID.nullUID.equals(clientInfoUsage.getAuthorizationId())) {
                    currentConsumer.setTokenUID(clientInfoUsage.getAuthorizationId());
                }

                // get processes
                if (withProcesses) {
                    // A process whose name is recognized as offline information is parsed, its
                    // offline details are copied onto this consumer's loan, and it is added as an
                    // Offline child. Any other process becomes a plain Process child.
                    for (ClientInfoUsage.Proc proc : (List<ClientInfoUsage.Proc>) (List) clientInfoUsage.getProcs()) {
                        if (OfflineInfo.isOfflineInfo(proc.getClientInfo().getProcessName())) {
                            OfflineInfo oi = OfflineInfo.fromString(proc.getClientInfo().getProcessName());
                            loan.setHasOffline(true);
                            loan.setOfflineHostName(getComposedHostName(proc.getClientInfo()));
                            loan.setOfflineUserName(proc.getClientInfo().getUserName());
                            loan.setOfflineTargetId(oi.getTargetId());
                            loan.setOfflineLicenseId(oi.getLicenseId());
                            loan.setOfflineGrantedDate(proc.getGrantedAt());
                            loan.setOfflineExpirationDate(oi.getExpirationDate());
                            loan.setLicenseType(oi.getLicenseType());
                            Offline process = new Offline(loan, currentConsumer);
                            currentConsumer.add(process);
                        } else {
                            ProcessAdminView pav;
                            pav = new ProcessAdminView(getComposedHostName(proc.getClientInfo()), proc.getClientInfo().getUserName(), proc.getClientInfo().getProcessName(), proc.getGrantedAt());
                            Process process = new Process(pav, currentConsumer);
                            currentConsumer.add(process);
                        }
                    }
                }
            }
        }

        // Populate the hierarchy. Remove any branch that doesn't match a filter.
        // (used during processing)
        @Override
        public void start() {
            // Each callback stream begins with an empty authorization map, so tokens from an
            // earlier run do not carry over.
            this.authorizations = new HashMap<UID, TokenAdminView>();
        }

        /**
         * The type byte is ignored; dispatch is by the object's runtime class. Objects of any
         * other class are dropped without a trace.
         */
        @Override
        public void put(byte type, Object obj) {
            if (obj instanceof TokenAdminView) {
                final TokenAdminView authorization = (TokenAdminView) obj;
                this.authorizations.put(authorization.getId(), authorization);
            } else if (obj instanceof EditorAdminView) {
                currentEditor = new Editor((EditorAdminView) obj, this);
                add(currentEditor);
            } else if (obj instanceof ProductAdminView) {
                currentProduct = new Product((ProductAdminView) obj, currentEditor);
                // The check uses getProduct(), which adds a commercial-type suffix unless the type
                // is null or "STD". Feature "design" matches product "Design", but not "Design
                // (EDU)". A product that is filtered out still becomes currentProduct, so its
                // consumers hang off a node that is never printed.
                boolean filteredFeatures = (specificFeature) != null && !specificFeature.equalsIgnoreCase(currentProduct.getProduct());
                if (currentEditor != null && !filteredFeatures) {
                    currentEditor.add(currentProduct);
                }
            } else if (obj instanceof LoanAdminView) {
                final LoanAdminView consumerView = (LoanAdminView) obj;
                currentConsumer = new Consumer(consumerView, currentProduct);
                // With short output, consumers are created but never attached, so only editor and
                // product lines are printed. Their process and token callbacks still go to that
                // unattached consumer.
                if (currentProduct != null && !shortOutput) {
                    currentProduct.add(currentConsumer);
                }
                // The offline entry is built from the loan view itself, and only when processes
                // were requested.
                if (withProcesses && consumerView.hasOffline()) {
                    Offline process = new Offline(consumerView, currentConsumer);
                    currentConsumer.add(process);
                }
            } else if (obj instanceof UID) {
                // A UID arriving before any loan is ignored. Otherwise it marks the token of the
                // most recent consumer.
                if (currentConsumer != null) {
                    currentConsumer.setTokenUID((UID) obj);
                }
            } else if (obj instanceof ProcessAdminView) {
                // The process is created even when it is not attached, which keeps currentProcess
                // current.
                currentProcess = new Process((ProcessAdminView) obj,currentConsumer);
                if (withProcesses && currentConsumer != null) {
                    currentConsumer.add(currentProcess);
                }
            }
        }
        /**
         * The user filter runs only after the whole stream has arrived, because getKnownUser can
         * depend on process children that come after the loan. Removal uses the iterators so the
         * lists can shrink while they are walked. Emptied products and editors are removed too, so
         * with short output and a user given, every product is empty and removed.
         */
        @Override
        public void stop() {
            if (specificUser != null) {
                // filter, keep only specific user.
                Iterator<Editor> editorsItr = this.iterator();
                while (editorsItr.hasNext()) {
                    Editor editor = editorsItr.next();
                    Iterator<Product> productsItr = editor.iterator();
                    while (productsItr.hasNext()) {
                        Product product = productsItr.next();
                        Iterator<Consumer> consumersItr = product.iterator();
                        while (consumersItr.hasNext()) {
                            Consumer consumer = consumersItr.next();
                            if (!specificUser.equals(consumer.getKnownUser())) {
                                consumersItr.remove();
                            }
                        }
                        if (product.isEmpty()) {
                            productsItr.remove();
                        }
                    }
                    if (editor.isEmpty()) {
                        editorsItr.remove();
                    }
                }
            }
        }
    }

    /**
     * The top level of the report: one line per editor, then its products.
     */
    public static class Editor extends ResultElement<Product> { //name and id
        private final EditorAdminView editorAdminView;

        public Editor(EditorAdminView editorName, Result parent) {
            super(parent);
            this.editorAdminView = editorName;
        }

        public List<Product> getProducts() {
            return this;
        }

        @Override
        public void prepareToString() {
            // Only the editor name sets a width; the editor id is printed as is.
            setMaxLength(EditorLength, editorAdminView.getEditorName());
            for (Product usage : this) {
                usage.prepareToString();
            }
        }

        @Override
        public void displayResult(PrintWriter pw) {
            // The width is the longest editor name in the tree, so all editor lines are padded the
            // same.
            final String editorName = resize(getEditorName(), getMaxLength(EditorLength));
            final String editorId = getEditorId();
            pw.println(getNls("Output.Editor.Text", new Object[] { editorName, editorId })); //$NON-NLS-1$
            for (Product product : this) {
                product.displayResult(pw);
            }
        }

        public String getEditorName() {
            return editorAdminView.getEditorName();
        }

        public String getEditorId() {
            return String.valueOf(editorAdminView.getEditorId());
        }
    }

    /**
     * One line per license grant, with the consumers of that license beneath it.
     */
    public static class Product extends ResultElement<Consumer> {
        private final ProductAdminView productAdminView;

        public Product(ProductAdminView productName, Editor parent) {
            super(parent);
            this.productAdminView  = productName;
        }

        public List<Consumer> getConsumers() {
            return this;
        }

        @Override
        public void prepareToString() {
            // A date of 0 counts as an empty string, so products without a release or expiration
            // date add nothing to that column's width.
            setMaxLength(ProductLength, getProduct());
            setMaxLength(CustomerIdLength, productAdminView.getCustomerId());
            setMaxLength(ReleaseLength, String.valueOf(productAdminView.getRelease()));
            setMaxLength(ReleaseDateLength, (getMaxReleaseDate() == 0 ? "" : df.format(new Date(getMaxReleaseDate()))));
            setMaxLength(ExpirationLength, getExpirationDate() == 0 ? "" : df.format(new Date(getExpirationDate())));
            setMaxLength(LicenceTypeLength, getLicenseModel());
            setMaxLength(CountLength, String.valueOf(productAdminView.getCount()));
            setMaxLength(InuseLength, String.valueOf(productAdminView.getInuse()));
            super.prepareToString();
        }

        @Override
        public void displayResult(PrintWriter pw) {
            final String productName = resize(getProduct(),getMaxLength(ProductLength));
            final String release = resize(getRelease(), getMaxLength(ReleaseLength));
            final long maxReleaseDate = getMaxReleaseDate();
            final String releaseDate = resize((maxReleaseDate == 0 ? "" : df.format(new Date(maxReleaseDate))), getMaxLength(ReleaseDateLength));
            final long expDate = getExpirationDate();
            final String expirationDate = resize((expDate == 0 ? "" : df.format(new Date(expDate))), getMaxLength(ExpirationLength));
            final String licenceModel = resize(getLicenseModel(), getMaxLength(LicenceTypeLength));
            final String count = resize(getCount(), getMaxLength(CountLength));
            final String inuse = resize(getInuse(), getMaxLength(InuseLength));
            final String customerId = resize(productAdminView.getCustomerId(),getMaxLength(CustomerIdLength));
            // An expiration of 0 gives an all-blank padded field. That product then uses the
            // message without an expiration column, while the others use Output.Product1.Text.
            if (expirationDate.trim().isEmpty()) {
                pw.print(getNls("Output.Product.Text", productName, release, releaseDate, licenceModel, count, inuse));
            } else {
               pw.print(getNls("Output.Product1.Text", productName, release, releaseDate, expirationDate, licenceModel, count, inuse));
            }
            // The customer-id suffix is added only when the id is non-empty. Its width is still
            // recorded for every product.
            if (productAdminView.getCustomerId().length() > 0) {
                pw.print(getNls("Output.ProductExtra.Text", customerId));
            }
            pw.println();
            // Consumers print after the product line is finished, so they appear on the lines
            // below it.
            super.displayResult(pw);
        }

        /**
         * Example: product "Design" with commercial type "EDU" gives "Design (EDU)". A null type
         * or "STD" gives "Design".
         */
        public String getProduct() {
            String prod = productAdminView.getProduct();
            String ctype = productAdminView.getCommercialType();
            if (ctype != null) {
                if (!"STD".equals(ctype)) {
                    prod = prod + " (" + ctype + ")";
                }
            }
            return prod;
        }

        public int getRelease() {
            return productAdminView.getRelease();
        }

        /**
         * The text form of the license model is what gets compared with "NamedUser", "Token" and
         * "Credit" in Consumer and Process.
         */
        public String getLicenseModel() {
            return String.valueOf(productAdminView.getLicenseModel());
        }

        public int getCount() {
            return productAdminView.getCount();
        }

        public int getInuse() {
            return productAdminView.getInuse();
        }

        public long getMaxReleaseDate() {
            return productAdminView.getMaxReleaseDate();
        }

        public long getExpirationDate() {
            return productAdminView.getExpirationDate();
        }
    }

    /**
     * One holder of a license. Its children are Process nodes and Offline nodes in arrival order,
     * which the two getters below separate.
     */
    public static class Consumer extends ResultElement<Process> {
        private final LoanAdminView  consumerAdminView;
        private UID                   tokenUID;

        // strings for output
        private String sCasualTime;
        /**
         * Both strings are built in prepareToString and read in displayResult. The consumer line
         * is built in the first pass because its full length sets the width that lines up the
         * token-name text.
         */
        private String consumerOutput;

        public Consumer(LoanAdminView  consumer,
                        Product parent) {
            super(parent);
            this.consumerAdminView = consumer;
        }

        /**
         * Returns a new list with the Offline children left out; changing it does not change the
         * tree.
         */
        public List<Process> getProcesses() {
            List<Process> procs = new ArrayList<Process>();
            for (Process p : this) {
                if (!(p instanceof Offline) ) {
                    procs.add(p);
                }
            }
            return procs;
        }

        public List<Offline> getOfflines() {
            List<Offline> procs = new ArrayList<Offline>();
            for (Process p : this) {
                if (p instanceof Offline) {
                    procs.add((Offline) p);
                }
            }
            return procs;
        }

        /**
         * The constructor only accepts a Product parent, so this cast holds.
         */
        public Product getProduct() {
            return (Product) parent;
        }

        public final void setTokenUID(UID tokenUID) {
            this.tokenUID = tokenUID;
        }

        /**
         * The granted and last-used dates share DateLength so both date columns have one width. A
         * zero time prints as empty, and an empty user or host prints as "?".
         */
        @Override
        public void prepareToString() {
            final Product parentProduct = getProduct();
            setMaxLength(ConsolidationLength, consumerAdminView.getConsolidation());
            Date grantedDate = getGrantedDate();
            String sGrantedDate = (grantedDate.getTime() == 0 ? "" : df.format(grantedDate));
            setMaxLength(DateLength, sGrantedDate);
            Date lastUsedDate = getLastUsedDate();
            String sLastUsedDate = (lastUsedDate.getTime() == 0 ? "" : df.format(lastUsedDate));
            setMaxLength(DateLength, sLastUsedDate);
            String sLastUser = (getLastUser().isEmpty() ? "?" : getLastUser());
            setMaxLength(LastUserLength, sLastUser);
            String sLastHost = (getLastHost().isEmpty() ? "?" : getLastHost());
            setMaxLength(LastHostLength, sLastHost);

            // Casual time is shown only for NamedUser licenses with a positive casual usage time.
            // Otherwise sCasualTime stays null and CasualTimeLength is not touched.
            if ("NamedUser".equals(parentProduct.getLicenseModel()) && consumerAdminView.getCasualUsageTime() > 0) {
                sCasualTime = String.valueOf(consumerAdminView.getCasualUsageTime());
                setMaxLength(CasualTimeLength, sCasualTime);
            }

            final String parentProductLicenseModel = parentProduct.getLicenseModel();
            // Token and Credit licenses get no consumer line. Their quantity and token name are
            // printed on each process line instead, so consumerOutput stays null for them.
            final boolean isTokenLicense = parentProductLicenseModel.equals("Token");
            final boolean isCreditLicense = parentProductLicenseModel.equals("Credit");
            if (!isTokenLicense && !isCreditLicense) {
                // calculate consumer line (token and credit licenses don't have consumer lines)
                final String consolidation = resize(getConsolidation(), getMaxLength(ConsolidationLength));
                final String paddedGrantedDate = resizeRightAlign(sGrantedDate, getMaxLength(DateLength));
                // With the last-used ability the line has both dates. Without it the V0 messages
                // drop the last-used column, and in both cases a casual-time variant is chosen
                // when it applies.
                if (showLastUsed) {
                    final String paddedLastUsedDate = resizeRightAlign(sLastUsedDate, getMaxLength(DateLength));
                    final String lastUser = resize(sLastUser, getMaxLength(LastUserLength));
                    final String lastHost = resize(sLastHost, getMaxLength(LastHostLength));
                    if ("NamedUser".equals(parentProduct.getLicenseModel()) && consumerAdminView.getCasualUsageTime() > 0) {
                        final String casualTime = resizeRightAlign(sCasualTime, getMaxLength(CasualTimeLength));
                        consumerOutput = getNls("Output.ConsumerCasual.Text", consolidation, paddedGrantedDate, paddedLastUsedDate, lastUser, lastHost, casualTime);
                    } else {
                        consumerOutput = getNls("Output.Consumer.Text", consolidation, paddedGrantedDate, paddedLastUsedDate, lastUser, lastHost);
                    }
                } else {
                    final String lastUser = resize(sLastUser, getMaxLength(LastUserLength));
                    final String lastHost = resize(sLastHost, getMaxLength(LastHostLength));
                    if ("NamedUser".equals(parentProduct.getLicenseModel()) && consumerAdminView.getCasualUsageTime() > 0) {
                        final String casualTime = resizeRightAlign(sCasualTime, getMaxLength(CasualTimeLength));
                        consumerOutput = getNls("Output.ConsumerCasualV0.Text", consolidation, paddedGrantedDate, lastUser, lastHost, casualTime);
                    } else {
                        consumerOutput = getNls("Output.ConsumerV0.Text",  consolidation, paddedGrantedDate, lastUser, lastHost);
                    }
                }
                // The longest finished consumer line sets the padding that displayResult applies
                // before the token name.
                setMaxLength(ConsumerOutputLength, consumerOutput);
            }
            super.prepareToString();
        }

        @Override
        public void displayResult(PrintWriter pw) {
            final String parentProductLicenseModel = getProduct().getLicenseModel();
            final boolean isTokenLicense = parentProductLicenseModel.equals("Token");
            final boolean isCreditLicense = parentProductLicenseModel.equals("Credit");
            // The consumer line is padded to the longest consumer line, so any token-name text
            // that follows starts in the same column.
            if (!isTokenLicense && !isCreditLicense) {
                // display consumer line (token and credit licenses don't have consumer lines)
                pw.print(resize(consumerOutput, getMaxLength(ConsumerOutputLength)));

                // display the token name, if available
                if (tokenUID != null) {
                    // The token name is printed only when the id is found in the authorization
                    // map. An unknown id prints nothing extra.
                    final TokenAdminView authorization = getAuthorizations().get(tokenUID);
                    if (authorization != null) {
                        pw.print(' ');
                        pw.print(getNls("Output.ConsumerAuth.Text", authorization.getName()));
                    }
                }
                pw.println();
            }
            super.displayResult(pw);
        }

        public String getConsolidation() {
            return consumerAdminView.getConsolidation();
        }

        public Date getGrantedDate() {
            return new Date(consumerAdminView.getGrantedDate());
        }

        public Date getLastUsedDate() {
            return new Date(consumerAdminView.getLastUsed());
        }

        public String getLastUser() {
            return consumerAdminView.getLastUser();
        }

        /**
         * @return the username if non-empty, else the first userName in the Processes list, else the consolidation.
         */
        String getKnownUser() {
            // The first child may be an Offline node, in which case the offline user name is used.
            // The user filter in Result.stop compares against this value.
            if (!getLastUser().isEmpty()) {
                return getLastUser();
            }
            Iterator<Process> itr = this.iterator();
            if (itr.hasNext()) {
                return itr.next().getUserName();
            }
            return getConsolidation();
        }

        public String getLastHost() {
            return consumerAdminView.getLastHost();
        }

        public int getQuantity() {
            return consumerAdminView.getQuantity();
        }
    }

    /**
     * A leaf node: it never gets children, and neither pass recurses past it.
     */
    public static class Process extends ResultElement<Process> {
        private final ProcessAdminView processAdminView;

        public Process(ProcessAdminView processAdminView, Consumer parent) {
            super(parent);
            this.processAdminView = processAdminView;
        }

        /**
         * Only host, user and process name set widths. The granted date is printed without
         * padding.
         */
        @Override
        public void prepareToString() {
            setMaxLength(HostNameLength, processAdminView.getHostName());
            setMaxLength(UserNameLength, processAdminView.getUserName());
            setMaxLength(ProcessNameLength, processAdminView.getProcessName());
            // no recursion
        }

        @Override
        public void displayResult(PrintWriter pw) {
            // The parent is always the Consumer passed to the constructor.
            final Consumer parentConsumer = (Consumer) parent;
            final String hostName    = resize(getHostName(), getMaxLength(HostNameLength));
            final String userName    = resize(getUserName(), getMaxLength(UserNameLength));
            final String processName = resize(getProcessName(), getMaxLength(ProcessNameLength));
            final String grantedDate = df.format(getGrantedDate());
            final boolean isTokenLicense = parentConsumer.getProduct().getLicenseModel().equals("Token");
            final boolean isCreditLicense = parentConsumer.getProduct().getLicenseModel().equals("Credit");
            // For normal licenses the process line has no quantity. For Token and Credit it
            // carries the consumer's quantity and token name, because their consumer line is
            // suppressed.
            if (!isTokenLicense && !isCreditLicense) {
                pw.println(getNls("Output.Process.Text", hostName, userName, processName, grantedDate));
            } else {
                final String sQuantity = String.valueOf(parentConsumer.getQuantity());
                // The message key is built from the model, giving either
                // "Output.ProcessWithTokens.Text" or "Output.ProcessWithCredits.Text".
                pw.print(getNls("Output." + (isTokenLicense?"ProcessWithTokens":"ProcessWithCredits")+".Text", hostName, userName, processName, grantedDate, sQuantity));
                // display the token name, if available
                if (parentConsumer.tokenUID != null) {
                    // Reads the parent's token id directly and looks it up in the same map that
                    // Consumer.displayResult uses.
                    final TokenAdminView authorization = getAuthorizations().get(parentConsumer.tokenUID);
                    if (authorization != null) {
                        pw.print(' ');
                        pw.print(getNls("Output.ConsumerAuth.Text", authorization.getName()));
                    }
                }
                pw.println();
            }
            // no recursion
        }

        public String getHostName() {
            return processAdminView.getHostName();
        }

        public String getUserName() {
            return processAdminView.getUserName();
        }

        public String getProcessName() {
            return processAdminView.getProcessName();
        }

        public Date getGrantedDate() {
            return new Date(processAdminView.getGrantedDate());
        }
    }

    /**
     * Shows one offline grant. Its data lives in the consumer's loan view rather than a process
     * view.
     */
    public static class Offline extends Process {
        private final LoanAdminView offlineAdminView;

        public Offline(LoanAdminView offlineAdminView, Consumer parent) {
            // Passes a null process view. The overridden getters below read the loan view instead,
            // and getProcessName, which is not overridden, would read the null view.
            super(null, parent);
            this.offlineAdminView = offlineAdminView;
        }

        /**
         * Offline lines share the host and user columns with process lines, so both kinds are
         * aligned the same.
         */
        @Override
        public void prepareToString() {
            setMaxLength(HostNameLength, offlineAdminView.getOfflineHostName());
            setMaxLength(UserNameLength, offlineAdminView.getOfflineUserName());
            // no recursion
        }

        @Override
        public void displayResult(PrintWriter pw) {
            final String hostName    = resize(getHostName(), getMaxLength(HostNameLength));
            final String userName    = resize(getUserName(), getMaxLength(UserNameLength));
            final String targetId    = getTargetId();
            final String ofl_licId   = getOfflineLicenseId();
            final String grantedDate = df.format(getGrantedDate());
            // The expiration date is formatted as is; unlike product dates, it has no zero check.
            final String expiration  = df.format(new Date(offlineAdminView.getOfflineExpirationDate()));
            pw.println(getNls("Output.Offline.Text", hostName, userName, targetId, ofl_licId, grantedDate, expiration));
            // no recursion
        }

        @Override
        public String getHostName() {
            return offlineAdminView.getOfflineHostName();
        }

        @Override
        public String getUserName() {
            return offlineAdminView.getOfflineUserName();
        }

        @Override
        public Date getGrantedDate() {
            return new Date(offlineAdminView.getOfflineGrantedDate());
        }

        /**
         * Returns the same offline expiration date that displayResult prints.
         */
        public Date getRetentionDate() {
            return new Date(offlineAdminView.getOfflineExpirationDate());
        }

        public String getTargetId() {
            // The raw target id is printed through Misc.formatTargetId rather than as stored.
            return Misc.formatTargetId(offlineAdminView.getOfflineTargetId());
        }

        public String getOfflineLicenseId() {
            return offlineAdminView.getOfflineLicenseId().toProductId();
        }
    }

    // ---- internal constants ----
    private static final int EditorLength       = 0;
    /**
     * Column ids index Result.maxLengths. The array is sized ConsumerOutputLength+1, so
     * ConsumerOutputLength must stay the largest id, and a new column needs an id below it or a
     * larger array.
     */
    private static final int ProductLength      = 1;
    private static final int CustomerIdLength   = 2;
    private static final int ReleaseLength      = 3;
    private static final int ReleaseDateLength  = 4;
    private static final int ExpirationLength   = 5;
    private static final int LicenceTypeLength  = 6;
    private static final int CountLength        = 7;
    private static final int InuseLength        = 8;
    private static final int ConsolidationLength= 9;
    private static final int HostNameLength     = 10;
    private static final int UserNameLength     = 11;
    private static final int ProcessNameLength  = 12;
    private static final int DateLength         = 13;
    private static final int LastUserLength     = 14;
    private static final int LastHostLength     = 15;
    private static final int CasualTimeLength   = 16;
    private static final int ConsumerOutputLength=17;
}
