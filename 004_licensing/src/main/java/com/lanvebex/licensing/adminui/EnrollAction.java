/*
 * Lets an administrator pick license files (.LIC, or zipped .LICZ), groups the licenses by the
 * computer ID in each one's clear-text properties, and sends each group to the matching licensing
 * server connection. actionPerformed opens the file chooser through showDialog. executeEnroll then
 * builds a modal console dialog, starts a daemon thread whose run calls enrollLicenses, and blocks
 * in setVisible until the dialog is disposed. enrollLicenses fills licenseData2File, keys each
 * license by type plus computer ID, resolves one ServerConnection per key and starts one
 * EnrollingThread per connected server. Every thread writes to the shared JTextPane through two
 * PrintWriters over TextWriter, black for progress and red for errors, locking on output.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IEnrollLicenses;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class EnrollAction extends AdminUIDialog implements ActionListener, Runnable
{
  /**
   * Values of the LicenseType property that enrollLicenses accepts; FLOATING_TYPE and
   * FAILOVER_TYPE also prefix the grouping keys, so Cloud licenses are grouped under the Floating
   * prefix.
   */
  private static final String CLOUD_TYPE   = "Cloud";
  private static final String FLOATING_TYPE= "Floating";
  private static final String FAILOVER_TYPE= "Failover";
  private static final String LICENSE_TYPE = "LicenseType";
  /**
   * ComputerId is read for every accepted type, while ComputerId1 and ComputerId2 are required
   * only for Failover licenses.
   */
  private static final String COMPUTERID   = "ComputerId";
  private static final String COMPUTERID1  = "ComputerId1";
  private static final String COMPUTERID2  = "ComputerId2";

  /**
   * Set by showDialog on the UI thread and read by enrollLicenses on the worker thread started
   * afterwards.
   */
  private File[] licenseFiles;
  /**
   * Maps each license's raw bytes to its display name, the file path or path/entry for a ZIP
   * entry. Arrays hash by identity, so identical contents from two files stay separate entries,
   * and lookups only succeed with the same array instance; that is why the byte arrays serve as
   * license handles everywhere below.
   */
  private Hashtable<byte[],String> licenseData2File;
  private JDialog enrollDialog;
  private JButton[] dialogButtons;
  private JPanel contentPanel;
  private JTextPane output;
  
  /**
   * Recreated for each enrollment; text written through errps is red, and TextWriter sets
   * wroteAnError when it sees that colour.
   */
  private PrintWriter outps, errps;
  private boolean wroteAnError;
  /**
   * Insertion point in the output document, equal to the number of characters written so far in
   * this run.
   */
  private int documentOffset = 0;

  public EnrollAction(AdminMain main)
  {
    super(main, "Enroll");
  }

  // ====================================================================================================
  // = ActionListener
  // ====================================================================================================
  public void actionPerformed(ActionEvent ev)
  {
    // dialogButtons stays null until the first console is built, so before that every event opens
    // the chooser. Afterwards the OK button closes the console and any other source starts a new
    // enrollment.
    if (dialogButtons != null && ev.getSource() == dialogButtons[0])
    {
      // Disposing the modal dialog makes setVisible return in executeEnroll, which then joins the
      // worker.
      enrollDialog.dispose();
      enrollDialog = null;
      adminMain.refreshUI();
    }
    else { showDialog(); }
  }

  /**
   * Restores the last used directory, but only if it still exists, and allows several files to be
   * selected at once.
   */
  public void showDialog()
  {
    JFileChooser fch = new JFileChooser();
    String directory = adminMain.getPreference("Enroll.Directory", "");
    if (directory.length() > 0 && new File(directory).exists()) fch.setCurrentDirectory(new File(directory));
    fch.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fch.setFileFilter(new FileNameExtensionFilter(getNls("LicenseFilter.Text"), "LIC", "LICZ"));
    fch.setMultiSelectionEnabled(true);
    int select = fch.showOpenDialog(adminMain.getFrame());
    if (select == JFileChooser.APPROVE_OPTION)
    {
      licenseFiles = fch.getSelectedFiles();
      // The directory is saved and enrollment runs only when at least one file was chosen.
      if (licenseFiles.length > 0)
      {
        // Save the last search
        adminMain.setPreference("Enroll.Directory", fch.getCurrentDirectory().getAbsolutePath());
        executeEnroll();
      }
    }
  }

  /**
   * The order matters: the pane and writers must exist before the worker starts, and the worker
   * must start before the modal dialog blocks this thread in setVisible.
   */
  private void executeEnroll()
  {
    output = new JTextPane()
    {
      // Only track the viewport width while the text fits, so long lines scroll instead of wrapping
      public boolean getScrollableTracksViewportWidth() {
        Component parent = getParent();
        ComponentUI ui   = getUI();
        return (parent != null) ? (ui.getPreferredSize(this).width <= parent.getSize().width) : true;
      }
    };
    output.setName("?");
    output.setEditable(false);
    contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    contentPanel.add(new JScrollPane(output), BorderLayout.CENTER);
    // Fixed 600x400 preferred size for the console area; the dialog stays resizable.
    contentPanel.setPreferredSize(new Dimension(600, 400));
    
    String[] buttonLabels = new String[] {"OK"};
    DialogButtonPanel bpanel = new DialogButtonPanel(getAdminMain(), buttonLabels);
    dialogButtons = bpanel.getButtons();
    dialogButtons[0].addActionListener(this);
    // OK stays disabled until enrollLicenses enables it at the end, although the window's close
    // button still disposes the dialog.
    dialogButtons[0].setEnabled(false);
    
    // Clear the console
    if (documentOffset > 0) 
    {
      try { output.getDocument().remove(0, documentOffset); }
      catch (BadLocationException blx) {/* ignore */}
    }
    // Reset so TextWriter inserts from the start of the new pane's document and no error from an
    // earlier run triggers the closing note.
    documentOffset = 0;
    wroteAnError = false;
    outps = new PrintWriter(new TextWriter(Color.black));
    errps = new PrintWriter(new TextWriter(Color.red));
    
    // Add the license files
    Thread thread = new Thread(this);
    // Daemon, so a pending enrollment does not keep the JVM alive; the worker writes into the pane
    // while the modal dialog is showing.
    thread.setDaemon(true);
    thread.setName("EnrollingThread");
    thread.start();
    
    enrollDialog = new JDialog(adminMain.getFrame(), getNls("Title"), true);
    enrollDialog.setName("EnrollDialog");
    enrollDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    enrollDialog.setResizable(true);
    enrollDialog.getContentPane().add(contentPanel, BorderLayout.CENTER);
    enrollDialog.getContentPane().add(bpanel, BorderLayout.SOUTH);
    enrollDialog.getRootPane().setDefaultButton(dialogButtons[0]);
    
    // Pack and show the dialog
    enrollDialog.pack();
    enrollDialog.setLocationRelativeTo(adminMain.getFrame());
    // Blocks until the dialog is disposed by OK or by closing the window.
    enrollDialog.setVisible(true);

    // If the window was closed early, this waits for the enrollment to finish before returning.
    try { thread.join(); }
    catch (InterruptedException ix) { /* ignore */ }
    enrollDialog = null;
  }
  
  public void run()
  {
    enrollLicenses();
  }
  
 
  // ====================================================================================================
  // = License enrollment and license file parsing
  // ====================================================================================================
  private void enrollLicenses()
  {
    // Runs on the worker thread in three phases: read the files, group the licenses by target,
    // then enroll each group on its own thread.
    outps.println(getNls("Starting.Text"));
    licenseData2File = new Hashtable<byte[], String>();
    for (File file : licenseFiles)
    { 
      // Missing, unreadable and empty files are checked in that order; each is reported in red and
      // skipped.
      if (!file.exists()) { errps.println(getNls("ErrorFile.NotFound.Text", file)); }
      else if (!file.canRead()) { errps.println(getNls("ErrorFile.NotReadable.Text", file)); }
      else if (file.length() <= 0) { errps.println(getNls("ErrorFile.Empty.Text", file)); }
      else
      {
        byte[] data = new byte[(int)file.length()];
        try
        {
          DataInputStream is = new DataInputStream(new FileInputStream(file));
          is.readFully(data);
          is.close();
          // Files of two bytes or fewer are skipped without a message, which also guarantees
          // data[0] and data[1] exist for the signature check.
          if (data.length <= 2) continue;
          // Not a ZIP file (probably .LIC)
          if (data[0] != 'P' || data[1] != 'K')
          {
            licenseData2File.put(data, file.toString());
            continue;
          }
          // Is a ZIP file (probably .LICZ)
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          byte[] rdbuffer = new byte[4096];
          ZipFile zip = new ZipFile(file);
          // Every entry is decompressed into os and stored under file/entryName; os is reset per
          // entry so their contents don't mix.
          for (Enumeration en=zip.entries(); en.hasMoreElements();)
          {
            ZipEntry zen = (ZipEntry)en.nextElement();
            String name = zen.getName();
            InputStream zis = zip.getInputStream(zen);
            os.reset();
            // The loop's update step writes each chunk read; a return of -1 closes the entry
            // stream and stores the collected bytes.
            for (int bytesread; true; os.write(rdbuffer, 0, bytesread))
            {
              bytesread = zis.read(rdbuffer);
              if (bytesread == -1)
              {
                zis.close();
                byte[] uncompress = os.toByteArray();
                licenseData2File.put(uncompress, file.toString()+"/"+name);
                break;
              }
            }
          }
          zip.close();
        }
        catch (IOException iox) 
        { 
          // An I/O error skips the rest of this file, but entries already stored stay in
          // licenseData2File.
          errps.println(getNls("ErrorFile.ReadException.Text", file, Misc.getExceptionTrace(iox)));
        }
      }
    }

    // Extract the computer ID for the license files found
    Hashtable<String, List<byte[]>> container2files = new Hashtable<String, List<byte[]>>();
    for (byte[] licCoded : licenseData2File.keySet())
    {
      // The clear-text header ends at the block separator. The 2.1 separator is tried first, then
      // 2.0, and if neither is found the whole content is parsed as properties.
      int posit = findEndOfClearText(licCoded, CATLicenseData.BLOCKSEPARATOR_2_1);
      if (posit == -1) posit = findEndOfClearText(licCoded, CATLicenseData.BLOCKSEPARATOR_2_0);
      Properties licProps = loadProperties(licCoded, 0, (posit == -1) ? licCoded.length : posit);
      String licType = licProps.getProperty(LICENSE_TYPE);
      // Floating and Cloud licenses share one key form, for example ComputerId=ABC12 gives the key
      // FloatingABC12.
      if (FLOATING_TYPE.equals(licType) || CLOUD_TYPE.equals(licType))
      {
        String compID = licProps.getProperty(COMPUTERID);
        if (compID == null) { errps.println(getNls("Analysis.Error1.Text", licenseData2File.get(licCoded))); continue; }
        List<byte[]> files = container2files.get(FLOATING_TYPE+compID);
        if (files == null) { files = new ArrayList<byte[]>(); container2files.put(FLOATING_TYPE+compID, files); }
        files.add(licCoded);
      }
      else if (FAILOVER_TYPE.equals(licType))
      {
        String compID1 = licProps.getProperty(COMPUTERID1);
        String compID2 = licProps.getProperty(COMPUTERID2);
        String compID3 = licProps.getProperty(COMPUTERID);
        // A Failover license needs all three IDs; if any is missing it is reported and left out.
        if (compID1 == null || compID2 == null || compID3 == null) { errps.println(getNls("Analysis.Error1.Text", licenseData2File.get(licCoded))); continue; }
        // Sorting makes the key independent of property order: IDs "c3", "a1" and "b2" give the
        // key "Failovera1 b2 c3". The sort is lexicographic and case-sensitive.
        String[] sortIDs = new String[] {compID1, compID2, compID3};
        Arrays.sort(sortIDs);
        StringBuilder sb = new StringBuilder();
        sb.append(sortIDs[0]).append(' ').append(sortIDs[1]).append(' ').append(sortIDs[2]);
        List<byte[]> files = container2files.get(FAILOVER_TYPE+sb.toString());
        if (files == null) { files = new ArrayList<byte[]>(); container2files.put(FAILOVER_TYPE+sb.toString(), files); }
        files.add(licCoded);
      }
      else
      {
        // Licenses with any other type, or with no LicenseType at all, are reported and not
        // enrolled.
        errps.println(getNls("Analysis.Error2.Text", licenseData2File.get(licCoded)));
        continue;
      }
    }

    // Send each list of file to the licensing server with that computer ID
    List<Thread> threads = new ArrayList<Thread>();
    for (String cid : container2files.keySet())
    {
      ServerConnection scon = null;
      String compID = null;
      if (cid.startsWith(FLOATING_TYPE)) 
      {
          // Stripping the prefix recovers the computer ID, or the three space-separated IDs for
          // failover.
          compID = cid.substring(FLOATING_TYPE.length());
          scon = getFloatingConnection(compID);
      }
      else if (cid.startsWith(FAILOVER_TYPE)) 
      {
          compID = cid.substring(FAILOVER_TYPE.length());
          scon = getFailoverConnection(compID);
      }

      if (scon == null)
      {
        // Search for a matching connection but without the right parameter (failover or simple mode)
        ServerConnection matchedConnection = getMatchingConnection(cid);
        if (matchedConnection != null)
        {
          if (matchedConnection.isFailoverMode()) errps.println(getNls("Analysis.Error5.Text", matchedConnection.getNames()));
          else errps.println(getNls("Analysis.Error6.Text", matchedConnection.getNames()));
        }
        else
        {
          String formattedCompID = compID;
          // Shown as a formatted target ID when the key parses as one hexadecimal long; otherwise,
          // for example a failover key containing spaces, the raw text is printed.
          try { formattedCompID = Misc.formatTargetId(Long.parseLong(compID, 0x10)); }
          catch (Exception x) {/* ignore */}
          errps.println(getNls("Analysis.Error3.Text", formattedCompID));
        }
        errps.print(formatListOfFiles(container2files.get(cid)));
        continue;
      }
      // A matching but disconnected server is reported along with the files that could not be
      // sent.
      if (!scon.isConnected())
      {
        errps.println(getNls("Analysis.Error4.Text", scon.getNames()));
        errps.print(formatListOfFiles(container2files.get(cid)));
        continue;
      }
      // One thread per server, each holding only its own license list.
      Thread enthread = new Thread(new EnrollingThread(scon, container2files.get(cid)));
      enthread.setDaemon(true);
      enthread.setName("EnrollingThread");
      enthread.start();
      threads.add(enthread);
    }
    // Wait for all threads to finish
    for (Thread th : threads)
    {
      try { th.join(); }
      catch (InterruptedException ix) { ix.printStackTrace(); }
    }
    dialogButtons[0].setEnabled(true);
    // The closing note is added only if red text was written somewhere during the run.
    if (wroteAnError)
    {
      errps.println();
      errps.println(getNls("PostScriptum.Text"));
    }
  }

  private String formatListOfFiles(List<byte[]> files)
  {
    return formatListOfFiles(files, null);
  }

  /**
   * Resolves each license to its display name through licenseData2File and, when messages is
   * given, appends the message at the same index, so both lists must be parallel. Names are sorted
   * and each goes on a tab-indented line, for example [b.lic, a.lic] gives "\ta.lic\n\tb.lic\n".
   */
  private String formatListOfFiles(List<byte[]> files, List<String> messages)
  {
    String[] filenames = new String[files.size()];
    for (int i=0; i<files.size(); i++)
    {
      filenames[i] = licenseData2File.get(files.get(i));
      if (messages != null) filenames[i] += " : "+messages.get(i);
    }
    Arrays.sort(filenames);
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<filenames.length; i++) sb.append('\t').append(filenames[i]).append('\n');
    return sb.toString();
  }

  /**
   * Finds a connection in the mode opposite to the key. A Floating key matches a failover server
   * whose sorted, joined cluster IDs contain it as a substring, and a Failover key matches a
   * simple server whose computer ID occurs within the key. Both sides are compared in lowercase,
   * and null is returned when nothing matches.
   */
  private final ServerConnection getMatchingConnection(String refID)
  {
      ServerConnection sconn = null;
      ServerConnection[] conns = adminMain.getServerCollection().getConnections();

      String failRefID  = null;
      String floatRefID = null;
      if (refID.startsWith(FLOATING_TYPE)) floatRefID = refID.substring(FLOATING_TYPE.length()).toLowerCase();
      else if (refID.startsWith(FAILOVER_TYPE)) failRefID = refID.substring(FAILOVER_TYPE.length()).toLowerCase();

    for (ServerConnection serverConn : conns)
    {
      if (serverConn.isFailoverMode())
      {
        String hexID1 = Misc.longToHexString(serverConn.getClusterID1());
        String hexID2 = Misc.longToHexString(serverConn.getClusterID2());
        String hexID3 = Misc.longToHexString(serverConn.getClusterID3());
        String[] sortID = new String[] {hexID1, hexID2, hexID3};
        Arrays.sort(sortID);
        StringBuilder sb = new StringBuilder();
        sb.append(sortID[0]).append(' ').append(sortID[1]).append(' ').append(sortID[2]);
        String serverIDs = sb.toString().toLowerCase();
        if (floatRefID != null && serverIDs.indexOf(floatRefID) != -1)  
        {
          sconn = serverConn;
          break;
        } 
      }
      else
      { 
        // Check the computer ID
        String compID = Misc.longToHexString(serverConn.getComputerID()).toLowerCase();
        if (failRefID != null && failRefID.indexOf(compID) != -1) 
        {
          sconn = serverConn;
          break;
        } 
      }
    }
    return sconn;
  }

  /**
   * Returns the first connection whose computer ID, as hex, equals csid ignoring case. Only
   * servers not in failover mode, or whose computer ID equals the fixed value in the condition,
   * are considered.
   */
  private final ServerConnection getFloatingConnection(String csid)
  {
    ServerConnection sconn = null;
    ServerConnection[] conns = adminMain.getServerCollection().getConnections();
    for (int i=0; i<conns.length; i++)
    {
        // If this server engine is not in failover mode
        if (!conns[i].isFailoverMode() || conns[i].getComputerID() == -1229782938247303442L)
        {
          // Check the computer ID
          String compID = Misc.longToHexString(conns[i].getComputerID());
          if (compID.equalsIgnoreCase(csid)) { sconn=conns[i]; break; }
        } 
    }
    return sconn;
  }

  /**
   * Builds the same sorted, space-joined string of the three cluster IDs that enrollLicenses
   * builds for the key, and compares the two ignoring case.
   */
  private final ServerConnection getFailoverConnection(String csid)
  {
    ServerConnection sconn = null;
    ServerConnection[] conns = adminMain.getServerCollection().getConnections();

    csid = csid.toUpperCase();
    for (int i=0; i<conns.length; i++)
    {
      // If this server engine is in failover mode
      if (conns[i].isFailoverMode())
      {
        String hexID1 = Misc.longToHexString(conns[i].getClusterID1());
        String hexID2 = Misc.longToHexString(conns[i].getClusterID2());
        String hexID3 = Misc.longToHexString(conns[i].getClusterID3());
        String[] sortID = new String[] {hexID1, hexID2, hexID3};
        Arrays.sort(sortID);
        StringBuilder sb = new StringBuilder();
        sb.append(sortID[0]).append(' ').append(sortID[1]).append(' ').append(sortID[2]);
        if (sb.toString().equalsIgnoreCase(csid)) { sconn=conns[i]; break; }
      }
    }
    return sconn;
  }

  /**
   * Properties.load reads the bytes as ISO 8859-1. On an I/O error the trace is printed and the
   * properties read so far are returned; empty properties give a null LicenseType, which
   * enrollLicenses reports as an unsupported type.
   */
  private static Properties loadProperties(byte[] filecontent, int offset, int length)
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(filecontent, offset, length);
    Properties props = new Properties();
    try { props.load(bais); }
    catch (IOException iox) {iox.printStackTrace();}
    return props;
  }

  // This function expects textBytes not to be null and the length of searchBytes > 0 to return a valid result
  private static final int findEndOfClearText(byte[] textBytes, byte[] searchBytes)
  {
    // Returns the index within this string of the first occurrence of the specified substring.
    // If it is not a substring, return -1.
    int textLen      = textBytes.length;
    int searchedLen  = searchBytes.length;
    byte firstSearch = searchBytes[0];
    int endSearch    = textLen - searchedLen;

    // Look for first character
    for (int i=0; i<=endSearch; i++)
    {
      if (textBytes[i] != firstSearch)
      {
        while(++i <= endSearch && textBytes[i] != firstSearch);
      }
      // Found first character, now look at the rest of property
      if (i <= endSearch)
      {
        int j = i+1, k = 1;
        int end = j+searchedLen-1;
        // j reaches end only if every remaining byte matched, so the check below succeeds only on
        // a full match; on a mismatch the outer loop resumes at i+1.
        for (; j<end && textBytes[j] == searchBytes[k]; j++, k++);
        // Found whole string
        if (i+searchedLen == j) return i;
      }
    }
    return -1;
  }


  // ====================================================================================================
  // = Enrolling license File to the server
  // ====================================================================================================
  private class EnrollingThread implements Runnable
  {
    private ServerConnection serverConnection;
    private List<byte[]> licenseDataList;
    public EnrollingThread(ServerConnection scon, List<byte[]> liclist)
    {
      serverConnection = scon;
      licenseDataList = liclist;
    }
    public void run()
    {
      try 
      { 
        // Locking output keeps this server's header block together in the pane while other
        // servers' threads are writing.
        synchronized(output) 
        {
          println(getNls("Starting.Text"));
          outps.println(getNls("Sending.Message.Text", serverConnection.getConnectedServerName())); 
          outps.println(formatListOfFiles(licenseDataList));
        }
        // The array keeps list order, so status byte i in the reply refers to
        // licenseDataList.get(i).
        byte[][] liccodedArray = new byte[licenseDataList.size()][];
        licenseDataList.toArray(liccodedArray);
        IEnrollLicenses elm = adminMain.getMessageFactory().createEnrollLicensesMessage();
        elm.setLicenses(liccodedArray);
        IEnrollLicenses result = serverConnection.executeMessage(elm);
        // The reply's message key, with ".Result.Text" appended, and its parameters give the
        // summary line, prefixed with the server name.
        println(AdminMain.getNls(result.getNlsMessage()+".Result.Text", (Object[])result.getNlsMessageParameters()));

        byte[] results = result.getLicenseEnrollmentStatus();
        List<byte[]> failures = new ArrayList<byte[]>();
        List<String> messages = new ArrayList<String>();
        // If any license in the batch has status 11, licenses with status 10 are not reported as
        // failures.
        boolean bAlreadyEntered = false;
        for (byte cd : results) 
        { 
          if (cd == 11) 
          {
            bAlreadyEntered = true;
          }
        }
        int i = -1;
        for (byte error : results)
        {
          i++;
          String failmsg = null;
          // Status 0 counts as success; each known code maps to a message, and any other code is
          // shown with its number.
          switch (error)
          {
            case 0: break; // No error
            case 7:  failmsg = getNls("LicenseType.Error.Text"); break;
            case 8:
            case 9:  failmsg = getNls("TargetID.Error.Text"); break;
            case 10: if (bAlreadyEntered)
                       break;
                     failmsg = getNls("NotAuthorized.Error.Text"); break;
            case 11: failmsg = getNls("ExpiredAuthorization.Error.Text"); break;
            case 12: failmsg = getNls("ClusterDown.Error.Text"); break;
            case 13: failmsg = getNls("NotReplaced.Error.Text"); break;
            case 14: failmsg = getNls("InvalidGroup.Error.Text"); break;
            default: failmsg = getNls("LicenseData.Error.Text", (int)error); break;
          }
          if (failmsg != null)
          {
            failures.add(licenseDataList.get(i));
            messages.add(failmsg);
          }
        }
        if (failures.size() > 0)
        {
          synchronized(output) 
          {
            errps.println(getNls("Sending.Error.Text", serverConnection.getContactedServerName())); 
            errps.println(formatListOfFiles(failures, messages));
          }
        }
      }
      catch (OperationNotPermitted ex) { adminMain.operationNotPermitted(serverConnection.getHostConnection()); }
      catch (IOException iox) { adminMain.lostConnection(serverConnection); }
    }
    /**
     * Prefixes each line with the connected server's name so the output of parallel threads can be
     * told apart.
     */
    private void println(String msg)
    {
      synchronized(outps) { outps.print(serverConnection.getConnectedServerName()); outps.print(" : "); outps.println(msg); }
    }
  }


  // ====================================================================================================
  // = Text Writer
  // ====================================================================================================
  private class TextWriter extends Writer
  {
    private Color color;
    private TextWriter(Color color)
    {
      this.color = color;
    }
    public void write(char[] b,int off,int len) throws IOException
    {
      synchronized(output)
      {
        try
        {
          String realText = new String(b,off,len);
          // Identity comparison works because errps is built with the Color.red constant itself.
          if (color == Color.red) wroteAnError = true;
          SimpleAttributeSet attr = new SimpleAttributeSet();
          StyleConstants.setForeground(attr, color);
          output.getDocument().insertString(documentOffset, realText, attr);
          documentOffset += realText.length();
          // Moving the caret to the end keeps the newest text scrolled into view.
          output.setCaretPosition(output.getDocument().getLength());
        }
        catch (BadLocationException blx) { /* ignore */ }
      }
    }
    public void flush() throws IOException {}
    public void close() throws IOException {}
  }
}
