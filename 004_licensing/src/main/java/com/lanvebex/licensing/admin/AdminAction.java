package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.util.AuthenticationCertificate;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.exceptions.OperationNotSupported;
import com.lanvebex.licensing.exceptions.ServerInternalErrorException;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of console commands: subclasses parse arguments in execute(Fragment[]) and talk to the
 * server in executeCommand, which executeAction wraps with the connection check and exception
 * reporting.
 */
public abstract class AdminAction {
    // Errors (in setError)
    protected final static int NOCONNECTION                = 1;
    protected final static int LOSTCONNECTION            = 2;
    protected final static int INVALIDPASSWORD            = 3;
    protected final static int NOREMOTEADMIN            = 4;
    protected final static int ADMINALREADYCONNECTED    = 5;
    protected final static int CONNECTIONFAILED            = 6;
    protected final static int INVALIDREENTERED            = 7;
    protected final static int INVALIDDIRECTORY            = 8;
    protected final static int EMPTYDIRECTORY            = 9;
    protected final static int INVALIDLICENSEFILE        = 10;
    protected final static int INVALIDLICENSEPATTERN    = 11;
    protected final static int NOLICENSETOENROLL        = 12;
    protected final static int INVALIDCONFIG            = 13;
    protected final static int INVALIDNAME                = 14;
    protected final static int INVALIDPARAMETER=15;
    protected final static int INVALIDDATA=16;
    protected final static int CLUSTERDOWN=17;
    protected final static int OPERATIONNOTPERMITTED=18;
    protected final static int SERVERSOFTWARELEVEL=19;
    protected final static int OPERATIONNOTSUPPORTED=20;
    protected final static int WRITEERROR=21;
    protected final static int SERVEREXCEPTION=22;

    protected final static boolean OK=true;
    protected final static boolean KO=false;


    /**
     * Resolved once, when the class is loaded.
     */
    public final static String yesText=AdminConsole.getNls("Yes.Text");
    public final static String noText=AdminConsole.getNls("No.Text");


    protected final static String shortDateFormatPattern="yyyy'/'MM'/'dd";
    protected final static String fullDateFormatPattern="yyyy'/'MM'/'dd' 'HH':'mm':'ss";

    /**
     * Pairs of display name and editor id, searched case-insensitively in both directions by
     * getWellKnownEditorId and getWellKnownEditorName.
     */
    protected static final String[][] knownEditors= {
            {"Dassault Systemes","5E756A80-1C80-478D-B83A-1D5913677621"},
            {"Dassault Systemes V4","C74F93C4-0FD3-4B52-ACE8-A6B77936AD68"},
            {"Dassault Systemes V5","B42B3C3E-8CA2-422F-8B69-89556C54D4FC"},
            {"Dassault Systemes for tests","E0A71DBA-13CB-7037-99C5-F848F51B97C0"}
    };

    public final static OptionDesc[] defaultOptionDescs = new OptionDesc[]{ OptionDesc.NOCOMMANDPARAMETER };



    protected AdminConsole master;
    protected String nlsPrefix;
    /** Reports the certificate files that could not be read while retrieving them. */
    protected AuthenticationCertificate.ExceptionHandler certifMsg = (e, s) -> {
        AdminConsole.out.println("Certificate exception " + e + " path " + s);
    };

    public AdminAction(AdminConsole master, String nlsPrefix) {
        super();
        this.master=master;
        this.nlsPrefix=nlsPrefix;
    }

    protected final String getSimpleName() {
        return getClass().getSimpleName();
    }

    public abstract boolean execute(CommandLineParser.Fragment[] args);



    public OptionDesc[] getOptionDescriptions() {
        return defaultOptionDescs;
    }

    /** Indices of the options of which at most one may be given; null when there are none. */
    public int[] getMutuallyEclusiveOptions() {
        return null;
    }

    /** Indices of the options of which at least one must be given; null when there are none. */
    public int[] getRequiredOneOfOptions() {
        return null;
    }

    // Outils

    public ServerConnection getConnection() {
        return master.getServerConnection();
    }

    public void printHelp() {
        AdminConsole.out.println(tabulate(getNls("Help")));
    }

    public boolean isVisible() {
        return true;
    }

    /** Commands of a cloud server are visible only while connected to one. */
    boolean cloudVisible() {
        return master.getTransport().isConnected() && master.getTransport().isInCloud();
    }

    public boolean isOfficial() {
        return true;
    }

    /**
     * A value wrapped in '!' is treated as having no aliases, so the class simple name is the only
     * one; otherwise aliases are separated by '|'.
     */
    public String[] getCommandAliases() {
        String l=getNls("Aliases");
        if (l.startsWith("!")&&l.endsWith("!")) return new String[] { getClass().getSimpleName(), };
        return l.split("\\|");
    }

    public final String[] getOptionAliases(String optionName) {
        return AdminConsole.getOptionAliases(nlsPrefix+'.',optionName);
    }

    /**
     * Equivalent of AdminConsole.getNls(nlsPrefix+"."+key), see AdminConsole.getNls
     * (nlsPrefix is the translation prefix linked to this command)
     */
    public String getNls(String key, Object ...args) {
        return AdminConsole.getNls(nlsPrefix+"."+key,args);
    }

    // Affichage

    protected static final String lineSeparator=System.getProperty("line.separator");

    /**
     * Null prints a dash centred in the field: size 5 gives two spaces, '-', two spaces. Other
     * values are left-aligned and padded, never truncated.
     */
    protected static String resize(Object s, int size) {
        StringBuilder result=new StringBuilder();
        if (s==null) {
            int i=0;
            for (;i<(size-1)/2;++i)
                result.append(' ');
            result.append('-');
            ++i;
            for (;i<size;++i)
                result.append(' ');
        } else {
            result.append(s);
            for (int i=result.length();i<size;++i)
                result.append(' ');
        }
        return result.toString();
    }

    /**
     * Right-aligned padding; values longer than size are kept whole, and null falls back to the
     * centred dash.
     */
    protected static String resizeRightAlign(Object s, int size) {
        if (s==null) return resize(s,size);
        StringBuilder result=new StringBuilder();
        String ss=String.valueOf(s);
        for (int i=0;i<size-ss.length();++i)
            result.append(' ');
        result.append(s);
        return result.toString();
    }

    /**
     * Right-aligns the number, e.g. resize(42, 5) gives "   42".
     */
    protected static String resize(int s, int size) {
        String is=String.valueOf(s);
        StringBuilder result=new StringBuilder();
        for (int i=0;i<size-is.length();++i)
            result.append(' ');
        result.append(is);
        return result.toString();
    }


    // Common code

    /**
     * Default implementation that returns null. You must either override this method,
     * or override the varargs version.
     * @param args the command parameters
     * @return the command result
     */
    protected Object execute(Object[] args) {
        return null;
    }

    /**
     * Default implementation that forwards to execute(Object[]).
     * You must either override this method, or override the non-varags version.
     * It is useful to override this version when the number of parameters is variable.
     * @param args the command parameters
     * @return the command result
     */
    protected Object executeVar(Object ...args) {
        // The varargs array is passed on as one Object[].
        return execute(args);
    }

    /**
     * Default implementation that returns null. You should not call this method
     * directly but instead use {@link #executeAction(com.lanvebex.licensing.admin.interfaces.IAdminTransport.Abilities, Object...)}
     * or {@link #executeActionAndReturn(com.lanvebex.licensing.admin.interfaces.IAdminTransport.Abilities, Object...)},
     * which handle common processing
     * @param args (optional) the command parameters
     * @return the command result
     * @throws IOException
     */
    protected Object executeCommand(Object[] args) throws IOException {
        return null;
    }

    /**
     * Checks the ability provided, then executes the action through
     * {@link #executeCommand(Object[])}, and sends an error message if any.
     * {@link #executeActionAndReturn(IAdminTransport.Abilities, Object ...)} differs only by the returned value.
     * @param ability the ability required to execute the action. If null is passed, no ability
     * is required
     * @param args (optional) the command parameters
     * @return the command result. May be null if the implementation of
     * {@link #executeCommand(Object[])} returns null in the first place, or if the
     * execution fails.
     */
    protected Object executeAction(IAdminTransport.Abilities ability, Object... args) {
        try {
            // OperationNotSupported thrown by checkConnection is an IOException, so it is caught
            // here and reported by consumeException. Null is returned both after noConnection and
            // after an exception.
            if (checkConnection(ability)) return executeCommand(args);
        } catch (IOException e) {
            consumeException(e);
        }
        return null;
    }

    /**
     * Checks the ability provided, then executes the action through
     * {@link #executeCommand(Object[])}, and sends an error message if any.
     * {@link #executeAction(IAdminTransport.Abilities, Object ...)} differs only by the returned value.
     * @param ability the ability required to execute the action. If null is passed, no ability
     * is required
     * @param args (optional) the command parameters
     * @return true if the command succeeds , false otherwise
     */
    protected boolean executeActionAndReturn(IAdminTransport.Abilities ability, Object... args) {
        // A command whose executeCommand returns null counts as failed even if it ran.
        return executeAction(ability, args)!=null;
    }

    protected boolean checkConnection(IAdminTransport.Abilities ability) throws OperationNotSupported {
        if (!getConnection().isConnected()) {
            master.noConnection();
            return false;
        }
        else {
            // A null ability skips the check entirely.
            if (ability!=null&&!getConnection().getTransport().hasAbility(ability))
                throw new OperationNotSupported();
            return true;
        }
    }

    protected void consumeException(IOException cause) {
        // Known exceptions are tested first; anything else is reported as a lost connection. The
        // stack trace is printed only when DSLM_AdminTraceException is "YES", in any case.
        if (cause instanceof OperationNotSupported) master.operationNotSupported();
        else if (cause instanceof OperationNotPermitted) master.operationNotPermitted();
        else if (cause instanceof ServerInternalErrorException) master.serverInternalError((ServerInternalErrorException) cause);
        else {
            // if the IOException is not clearly identified as a "known" exception, that might indicate a transport error
            if ("YES".equalsIgnoreCase(System.getenv("DSLM_AdminTraceException")))
                cause.printStackTrace();
            master.lostConnection();
        }
    }

    // Outils d'execution

    public void setSuccessString(String successString) {
        master.setSuccessString(successString);
    }

    public PrintStream getResultPrintStream() {
        return master.getResultPrintStream();
    }

    protected void setError(int error, String errorString) {
        master.setError(error, errorString);
    }

    /**
     * Returns null so callers can write "return resultError(...)" and executeAction then yields
     * null.
     */
    protected Object resultError(int error, String errorString) {
        setError(error,errorString);
        return null;
    }


    /**
     * Lays out help text as a table: tab ends a cell, newline ends a row, carriage returns are
     * dropped. Each column is padded to its widest cell plus 1, plus 1 more for odd-indexed
     * columns. For rows "ab<TAB>c" and "abcd<TAB>x", column 0 gets width 5 and column 1 width 3.
     */
    protected String tabulate(String s) {
        List<List<String>> tab=new ArrayList<List<String>>();
        List<String> row=null;
        StringBuilder cell=new StringBuilder();
        int col=0;
        for (char c:s.toCharArray()) {
            switch (c) {
                case '\r':
                    break;
                case '\t':
                    if (row==null) row=new ArrayList<String>();
                    row.add(cell.toString());
                    cell.setLength(0);
                    break;
                case '\n':
                    if (row==null) row=new ArrayList<String>();
                    row.add(cell.toString());
                    cell.setLength(0);
                    tab.add(row);
                    // col tracks the largest cell count of any row, so the padding loop covers
                    // every column.
                    if (row.size()>col) col=row.size();
                    row=null;
                    break;
                default:
                    cell.append(c);
                    break;
            }
        }
        // Text after the last newline becomes a row only if its last cell is non-empty.
        if (cell.length()>0) {
            if (row==null) row=new ArrayList<String>();
            row.add(cell.toString());
            tab.add(row);
            if (row.size()>col) col=row.size();
        }
        for (int c=0;c<col;++c) {
            int cs=0;
            for (int i=0;i<tab.size();++i) {
                List<String> r=tab.get(i);
                if (r.size()>=c+1) {
                    String rc=r.get(c);
                    if (rc.length()>cs) cs=rc.length();
                }
            }
            cs+=1;
            if (c%2==1) ++cs; 
            for (int i=0;i<tab.size();++i) {
                List<String> r=tab.get(i);
                if (r.size()>=c+1) {
                    String rc=r.get(c);
                    // Empty cells and cells ending in '>' are left unpadded; empty cells are
                    // written as four spaces below.
                    if ((!rc.isEmpty())&&(!rc.endsWith(">"))) {
                        String cl=rc;
                        for (int l=rc.length();l<cs;l++) cl=cl+" ";
                        r.set(c, cl);
                    }
                }
            }
        }
        StringBuilder result=new StringBuilder();
        for (List<String> r:tab) {
            // Rows are joined with '\n' and no trailing newline is added.
            if (result.length()>0) result.append('\n');
            for (String rc:r) {
                if (rc.isEmpty()) result.append("    ");
                else result.append(rc);
            }
        }
        return result.toString();
    }

    public static String getWellKnownEditorId(String s) {
        // A null name becomes "null" and so matches no entry; the name is matched trimmed and
        // ignoring case.
        s=String.valueOf(s).trim();
        for (String[] wke:knownEditors) {
            if (s.equalsIgnoreCase(wke[0])) return wke[1];
        }
        return null;
    }

    public static String getWellKnownEditorName(UID s) {
        // The id is compared through the UID's string form, ignoring case; null yields no match.
        String suid=String.valueOf(s);
        for (String[] wke:knownEditors) {
            if (suid.equalsIgnoreCase(wke[1])) return wke[0];
        }
        return null;
    }

 
}
