/*
 * Moves one customer from a source license server to a destination server over admin channels and
 * reports the outcome as a Result, whose code indexes static tables of side-specific names and
 * message templates. executeCommand reads nine positional options and validates the redirection
 * string. It then builds two Admin helpers, each holding a channel, a connect message and a
 * transfer message, and links the two transfer messages to each other. Both sides are connected
 * and checked for transfer ability, cloud mode, full access and equal generation date before a
 * fixed series of numbered transfer operations runs. Both channels are disconnected in a finally
 * block.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.admin.interfaces.ITransferCustomer;
import com.lanvebex.licensing.admin.util.AuthenticationCertificate;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.AuthenticationException;
import com.lanvebex.licensing.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Script action whose execute passes its options straight to executeCommand and returns the
 * resulting Result.
 */
public class TransferCustomerAction extends AdminOnlyScriptAction {

    // result codes
    static private final int NoError = 0;
    /**
     * Codes 1 and 6 each have a From and a To constant with the same value; the side that failed
     * is kept in Result.from, not in the code.
     */
    static private final int FromNotOperational = 1;
    static private final int ToNotOperational = 1;
    static private final int FromUnknownCustomer = 2;
    static private final int ToKnownCustomer = 3;
    static private final int FromSharedLicenseId = 4;
    static private final int FromContainsOldProcesses = 5;
    static private final int FromInternalError = 6;
    static private final int ToInternalError = 6;
    static private final int FromConnectionLost = 7;
    static private final int FromConnectError = 8;
    static private final int FromNotCloud = 9;
    static private final int FromNotFull = 10;
    static private final int FromIgnoreTransfer = 11;
    static private final int NotSameBuild = 12;
    static private final int RootCertificate = 13;
    static private final int InvalidRedirection = 14;

    /**
     * Aliases sharing values 7 to 14 with the From-prefixed codes above; the static tables and
     * Admin methods index by these names.
     */
    static private final int CONNECTIONLOST = 7;
    static private final int CONNECTIONERROR = 8;
    static private final int NOTINCLOUD = 9;
    static private final int READONLY = 10;
    static private final int NOTSUPPORTED = 11;
    static private final int NOTSAMEVERSION = 12;
    static private final int ROOTCERTIFICATE = 13;
    static private final int INVALIDREDIRECTION = 14;

    /**
     * Size of every lookup table, covering codes 0 to 14; Result treats any code outside
     * 0..NumberOfErrors-1 as unexpected.
     */
    static private final int NumberOfErrors = 15;

    static private final int NoDisplay = 0; // message has no parameters

    /**
     * Bit flags telling Result.toString which values to pass to a template, checked in this order:
     * side-dependent host, source host, destination host, side-dependent port, customer.
     */
    static private final int M_HOST = 0x0001;
    static private final int M_PORT = 0x0002;
    static private final int M_CUSTOMER = 0x0004;
    static private final int M_FROM_HOST = 0x0008;
    static private final int M_TO_HOST = 0x0010;

    // text of messages shown in console
    static final String[] fromNames = new String[NumberOfErrors];
    static final String[] toNames = new String[NumberOfErrors];
    /**
     * Templates use %s and %d placeholders that are filled by String.format in Result.toString.
     */
    static final String[] messageTexts = new String[NumberOfErrors];
    /**
     * Per-code combination of M_ flags, or NoDisplay when the text is printed without formatting.
     */
    static final int[] messageParameters = new int[NumberOfErrors];
    static {
        fromNames[NoError] = "NoError";
        toNames[NoError] = "NoError";
        messageTexts[NoError] = "Successful transfer";
        messageParameters[NoError] = NoDisplay;

        fromNames[FromNotOperational] = "FromNotOperational";
        toNames[ToNotOperational] = "ToNotOperational";
        messageTexts[FromNotOperational] = "Failover server %s not operational";
        messageParameters[FromNotOperational] = M_HOST;

        fromNames[FromUnknownCustomer] = "FromUnknownCustomer";
        // Codes that only one side can produce get an empty name for the other side.
        toNames[FromUnknownCustomer] = "";
        fromNames[ToKnownCustomer] = "";
        toNames[ToKnownCustomer] = "ToKnownCustomer";
        messageTexts[FromUnknownCustomer] = "Server %s does not lodge customer %s";
        messageParameters[FromUnknownCustomer] = M_FROM_HOST | M_CUSTOMER;
        messageTexts[ToKnownCustomer] = "Server %s does already lodge customer %s";
        messageParameters[ToKnownCustomer] = M_TO_HOST | M_CUSTOMER;

        fromNames[FromSharedLicenseId] = "FromSharedLicenseId";
        toNames[FromSharedLicenseId] = "";
        messageTexts[FromSharedLicenseId] = "On server %s some license ids are shared among several customers";
        messageParameters[FromSharedLicenseId] = M_HOST;

        fromNames[FromContainsOldProcesses] = "FromContainsOldProcesses";
        toNames[FromContainsOldProcesses] = "";
        messageTexts[FromContainsOldProcesses] = "Some clients are running on server %s with old software protocol";
        messageParameters[FromContainsOldProcesses] = M_HOST;

        fromNames[FromInternalError] = "FromInternalError";
        toNames[ToInternalError] = "ToInternalError";
        messageTexts[FromInternalError] = "An internal error occurred on server %s during transfer";
        messageParameters[FromInternalError] = M_HOST;

        fromNames[CONNECTIONLOST] = "FromConnectionLost";
        toNames[CONNECTIONLOST] = "ToConnectionLost";
        messageTexts[CONNECTIONLOST] = "Connection to server %s has been lost";
        messageParameters[CONNECTIONLOST] = M_HOST;

        fromNames[CONNECTIONERROR] = "FromConnectError";
        toNames[CONNECTIONERROR] = "ToConnectError";
        // Example: a failed connect on source host h, port 7000, adds fromHost then fromPort and
        // prints "Cannot connect server h on port 7000".
        messageTexts[CONNECTIONERROR] = "Cannot connect server %s on port %d";
        messageParameters[CONNECTIONERROR] = M_HOST | M_PORT;

        fromNames[NOTINCLOUD] = "FromNotCloud";
        toNames[NOTINCLOUD] = "ToNotCloud";
        messageTexts[NOTINCLOUD] = "Server %s is not cloud";
        messageParameters[NOTINCLOUD] = M_HOST | M_PORT;

        fromNames[READONLY] = "FromNotFull";
        toNames[READONLY] = "ToNotFull";
        messageTexts[READONLY] = "Full access not granted on server %s";
        messageParameters[READONLY] = M_HOST;

        fromNames[NOTSUPPORTED] = "FromIgnoreTransfer";
        toNames[NOTSUPPORTED] = "ToIgnoreTransfer";
        messageTexts[NOTSUPPORTED] = "Server %s does not support customer transfer";
        messageParameters[NOTSUPPORTED] = M_HOST;

        fromNames[NOTSAMEVERSION] = "NotSameBuild";
        toNames[NOTSAMEVERSION] = "NotSameBuild";
        messageTexts[NOTSAMEVERSION] = "Server %s does not run the same software version as server %s";
        // Both hosts are added in fixed order, source then destination, whichever side reported
        // the code.
        messageParameters[NOTSAMEVERSION] = M_FROM_HOST | M_TO_HOST;

        // Chained assignment gives both sides the same name.
        fromNames[ROOTCERTIFICATE] = toNames[ROOTCERTIFICATE] = "RootCertificate";
        messageTexts[ROOTCERTIFICATE] = "Root certificate is invalid";
        messageParameters[ROOTCERTIFICATE] = NoDisplay;

        fromNames[INVALIDREDIRECTION] = toNames[INVALIDREDIRECTION] = "InvalidRedirectInfo";
        messageTexts[INVALIDREDIRECTION] = "Invalid redirection info";
        messageParameters[INVALIDREDIRECTION] = NoDisplay;
    }

    /**
     * Outcome of a transfer: the endpoints given at construction, plus the last code and the side
     * it belongs to, which together pick the name and message.
     */
    static public class Result {
        String fromHost;
        int fromPort;
        String customer;
        String toHost;
        int toPort;

        boolean from;
        int rc;

        public Result(String fromHost, int fromPort, String customer, String toHost, int toPort) {
            this.fromHost = fromHost;
            this.fromPort = fromPort;
            this.customer = customer;
            this.toHost = toHost;
            this.toPort = toPort;
        }

        /**
         * Records which side produced rc and returns rc, so executeCommand can test it inline in
         * its chained conditions.
         */
        public int setParams(boolean from, int rc) {
            this.from = from;
            return this.rc = rc;
        }

        /**
         * Picks the side-specific name from the tables; negative codes or codes of 15 and above
         * give UnexpectedError.
         */
        public String name() {
            String name = "UnexpectedError";
            if (rc >= 0 && rc < NumberOfErrors) {
                name = from ? fromNames[rc] : toNames[rc];
            }
            return name;
        }

        @Override
        public String toString() {
            // Fallback for codes outside the tables, for example "unexpected error 42".
            String message = "unexpected error " + rc;
            if (rc >= 0 && rc < NumberOfErrors) {
                String text = messageTexts[rc];
                int parameters = messageParameters[rc];
                if (parameters == NoDisplay) {
                    message = text;
                } else {
                    // Arguments are appended in flag-check order, which must match the placeholder
                    // order: FromUnknownCustomer with source host a and customer c gives "Server a
                    // does not lodge customer c".
                    List<Object> arguments = new ArrayList<>();
                    if ((parameters & M_HOST) != 0) {
                        arguments.add(from ? fromHost : toHost);
                    }
                    if ((parameters & M_FROM_HOST) != 0) {
                        arguments.add(fromHost);
                    }
                    if ((parameters & M_TO_HOST) != 0) {
                        arguments.add(toHost);
                    }
                    if ((parameters & M_PORT) != 0) {
                        // The port is autoboxed to Integer so that it can fill a %d placeholder.
                        arguments.add(from ? fromPort : toPort);
                    }
                    if ((parameters & M_CUSTOMER) != 0) {
                        arguments.add(customer);
                    }
                    message = String.format(text, arguments.toArray());
                }
            }
            return message;
        }
    }

    /**
     * One side of the transfer, built with from true for the source and false for the destination.
     * As an inner class it reaches master and certifMsg of the enclosing action. rcTransfer holds
     * the code of the last transfer operation and is written by transfer() on the caller thread or
     * on a background thread.
     */
    class Admin {
        final boolean from;
        final IConnect connectMessage;
        final ITransferCustomer transferMessage;
        final IAdminChannel connection;
        Thread thread;
        int rcTransfer;

        Admin(boolean from, String host, int port, String password, String customer, String redirection) {
            this.from = from;
            connectMessage = master.getMessageFactory().createMessage(IConnect.class);
            transferMessage = master.getMessageFactory().createMessage(ITransferCustomer.class);
            transferMessage.setCustomer(customer);
            transferMessage.setRedirectionInfo(redirection);
            connection = master.transportFactory.createAdminTransport();
            connection.setServerMachine(host);
            connection.setAdminPort(port);
            // Each channel gets a freshly generated admin id.
            connection.setAdminId(UID.generateUID());
            connection.setAdminMode("script");
            // A password is set only when it is non-null and non-empty; otherwise no password is
            // passed to the channel.
            if (!StringUtils.isNullOrEmpty(password)) {
                connection.setConnectionPassword(password.toCharArray());
            }
        }

        /**
         * Sends the connect message, then maps the reply to a code: NOTSUPPORTED without the
         * transfer ability, NOTINCLOUD when not in cloud, READONLY when in cloud but read-only,
         * else NoError. Any exception, including a rethrown authentication failure, is printed and
         * becomes CONNECTIONERROR.
         */
        int connect() {
            int rc;
            try {
                try {
                    connection.executeMessage(connectMessage);
                } catch (AuthenticationException f) {
                    // Only authentication reason 1 leads to a retry with a root certificate; any
                    // other reason is rethrown to the outer catch.
                    if (f.getReason() != 1) {
                        throw f;
                    } else {
                        // Fixed id, used both to look up certificates and as the customer id for
                        // the retry.
                        final String root_id = "5E756A80-1C80-478D-B83A-1D5913677621";
                        String errorMessage = "Cannot find root certificate for server " + connection.getServerMachine();
                        // Certificates come from certifMsg of the enclosing action; an empty list
                        // returns ROOTCERTIFICATE without a retry.
                        List<AuthenticationCertificate> certifs = AuthenticationCertificate.retrieve(certifMsg, root_id);
                        if (certifs.isEmpty()) {
                            AdminConsole.out.println(errorMessage);
                            return ROOTCERTIFICATE;
                        }

                        // The retry uses the first certificate's key; if it fails again, the outer
                        // handler maps the exception to CONNECTIONERROR.
                        connection.setCustomerParams(root_id, certifs.get(0).getKey());
                        connection.executeMessage(connectMessage);
                    }
                }
            } catch (Exception e) {
                return traceException(e, CONNECTIONERROR);
            }
            rc = NoError;
            if (connection.hasAbility(IAdminChannel.Abilities.TransferCustomer)) {
                if (connectMessage.isInCloud()) {
                    if (connectMessage.isReadOnlyMode()) {
                        rc = READONLY;
                    }
                } else {
                    rc = NOTINCLOUD;
                }
            } else {
                rc = NOTSUPPORTED;
            }

            return rc;
        }

        /**
         * Sets the operation code, then runs transfer inline or on a daemon thread; in the async
         * case the caller must call waitCompletion before reading rcTransfer.
         */
        void executeTransfer(int operation, boolean async) {
            transferMessage.setOperation(operation);
            if (async) {
                // Daemon thread, so a hung transfer does not keep the JVM alive.
                thread = new Thread(this::transfer);
                thread.setDaemon(true);
                thread.start();
            } else {
                transfer();
            }
        }

        /**
         * Waits at most 30 seconds. If the thread is still running, its code is set to
         * ToInternalError (6). Clearing the reference makes a later call do nothing.
         */
        void waitCompletion() {
            if (thread != null) {
                try {
                    thread.join(30_000L);
                } catch (InterruptedException e) {
                }
                if (thread.isAlive()) {
                    rcTransfer = ToInternalError;
                }
                thread = null;
            }
        }

        /**
         * rcTransfer becomes the error the server reported on the message, or FromConnectionLost
         * (7) when executing it throws.
         */
        private void transfer() {
            try {
                connection.executeMessage(transferMessage);
                rcTransfer = transferMessage.getError();
            } catch (Exception e) {
                rcTransfer = traceException(e, FromConnectionLost);
            }
        }

        /**
         * Prints the host and the exception, then returns the code it was given, so callers can
         * return it in one statement.
         */
        private int traceException(Exception e, int rc) {
            AdminConsole.out.println(connection.getServerMachine() + ": " + e);
            return rc;
        }
    }

    public TransferCustomerAction(AdminConsole master) {
        super(master);
    }

    @Override
    public Object execute(Object... options) {
        return executeCommand(options);
    }

    /**
     * options must hold, in order: source host, source port (Integer), source password, customer,
     * destination host, destination port, destination password, redirection info and a Boolean
     * flag. A wrong type, a null port or flag, or too few entries throws before any Admin is
     * built.
     */
    @Override
    protected Object executeCommand(Object[] options) {
        int i = 0;
        final String fromServer = (String) options[i++];
        final int fromPort = (Integer) options[i++];
        final String fromPassword = (String) options[i++];
        final String customer = (String) options[i++];
        final String toServer = (String) options[i++];
        final int toPort = (Integer) options[i++];
        final String toPassword = (String) options[i++];
        final String redirectionInfo = (String) options[i++];
        final boolean ignoreUnknownCustomerInDestination = (Boolean) options[i++];
        
        Result result = new Result(fromServer, fromPort, customer, toServer, toPort);
        
        // Both Admins are built before the try, so their channels exist even when validation
        // returns early, and the finally block disconnects both.
        Admin from = new Admin(true, fromServer, fromPort, fromPassword, customer, redirectionInfo);
        Admin to = new Admin(false, toServer, toPort, toPassword, customer, redirectionInfo);
        try {
            // Each side's transfer message gets a reference to the other side's message.
            from.transferMessage.setImportExportMessage(to.transferMessage);
            to.transferMessage.setImportExportMessage(from.transferMessage);

            //Check whether redirect info are valid or not
            //first field: one to three comma-separated entries, second field: two comma-separated ports
            result.rc = InvalidRedirection;
            try {
                // Example: "a,b:8080,8443" passes with two non-blank entries and two ports within
                // 0..65535. "a:8080" fails on licenseSplit[1], "a" fails on redirectInfo[1], and
                // null fails on split; each exception is caught and returns InvalidRedirection.
                String[] redirectInfo = redirectionInfo.split(":");
                String[] httpSplit = redirectInfo[0].split(",");
                String[] licenseSplit = redirectInfo[1].split(",");
                int feServlet = Integer.parseInt(licenseSplit[0]);
                int beServlet = Integer.parseInt(licenseSplit[1]);
                // Rejects a port outside 0..65535, zero or more than three first-field entries, or
                // any entry that is blank after trimming.
                if (feServlet < 0 || feServlet > 65535 || beServlet < 0 || beServlet > 65535 || httpSplit.length == 0 || httpSplit.length > 3 || Arrays.stream(httpSplit).map(String::trim).anyMatch(String::isEmpty)) {
                    return result;
                }
            } catch (Exception exc) {
                return result;
            }

            // && short-circuits, so the destination is connected only after the source succeeded;
            // each setParams tags the code with its side.
            if (result.setParams(true, from.connect()) == NoError && result.setParams(false, to.connect()) == NoError) {
                if (from.connectMessage.getGenerationDate() != to.connectMessage.getGenerationDate()) {
                    // NotSameBuild (12) has the same name on both sides, so the side flag left
                    // from the destination connect does not change the report.
                    result.rc = NotSameBuild;
                } else {
                    // Operation numbers are passed to the server unchanged. Order: source 4,
                    // destination 5, then destination 2 or 3 in the background while the source
                    // runs 1, then source 6 or 7.
                    from.executeTransfer(4, false);
                    if (result.setParams(true, from.rcTransfer) == NoError) {
                        to.executeTransfer(5, false);
                        if (result.setParams(false, to.rcTransfer) == NoError) {
                            // The destination runs on its own thread so that it overlaps the
                            // source's operation 1; waitCompletion joins it before its code is
                            // read.
                            to.executeTransfer(ignoreUnknownCustomerInDestination ? 2 : 3, true);
                            from.executeTransfer(1, false);
                            to.waitCompletion();
                            // The destination's code is recorded only if the source's succeeded,
                            // so the source error is reported when both fail.
                            if (result.setParams(true, from.rcTransfer) == NoError) {
                                result.setParams(false, to.rcTransfer);
                            }
                            // Final operation is 6 only when all steps succeeded and the flag is
                            // false, otherwise 7; a destination failure, for example, gives 7. It
                            // runs even after a failure in the concurrent step.
                            int operation = result.rc == NoError && !ignoreUnknownCustomerInDestination ? 6 : 7;
                            // Reconnects the source if its channel dropped; the reconnect code
                            // replaces the result only when no earlier error is recorded, and the
                            // final operation is sent either way.
                            if (!from.connection.isConnected()) {
                                int rc = from.connect();
                                if (result.rc == NoError) {
                                    result.setParams(true, rc);
                                }
                            }
                            from.executeTransfer(operation, false);
                            // Earlier errors are kept; only a clean run takes the final
                            // operation's code.
                            if (result.rc == NoError) {
                                result.setParams(true, from.rcTransfer);
                            }
                        }
                    }
                }
            }

        } finally {
            // Both channels are disconnected on every path, including the early validation
            // returns.
            from.connection.disconnect();
            to.connection.disconnect();
        }
        return result;
    }
    
    /**
     * Holds the same id string as root_id in Admin.connect.
     */
    static private final String RootCustomer = "5E756A80-1C80-478D-B83A-1D5913677621";

}
