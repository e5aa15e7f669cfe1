package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.admin.interfaces.IEnrollLicenses;
import com.lanvebex.licensing.admin.util.LicenseCertificate;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.ServerConnectionCollection;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.ComputerId;
import com.lanvebex.licensing.data.LicenseType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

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

public class EnrollDialog extends AdminUIDialog {

    private static final String LICENSE_TYPE = "LicenseType";
    private static final String COMPUTERID = "ComputerId";
    private static final String COMPUTERID1 = "ComputerId1";
    private static final String COMPUTERID2 = "ComputerId2";
    public static final ComputerId CLOUD_COMPUTERID = ComputerId.parse("EEEEEEEEEEEEEEEE", false);

    private File[] certificateFiles;
    private Map<CATLicenseData, String> license2File;
    private JPanel contentPanel;
    private OutputTextPane output;
    private PrintWriter outps;
    private PrintWriter errps;
    private boolean wroteAnError;
    private Thread enrollingThread;
    
    public EnrollDialog(AdminMain adminMain) {
        super(adminMain, "Enroll");
    }
    
    public void showDialog() {
        JFileChooser fileChooser = new JFileChooser();
        String lastDir = adminMain.getPreference("Enroll.Directory", "");
        if (lastDir.length() > 0 && new File(lastDir).exists()) {
            fileChooser.setCurrentDirectory(new File(lastDir));
        }
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileNameExtensionFilter filter = new FileNameExtensionFilter(getNls("LicenseFilter.Text"), "LIC", "LICZ");
        fileChooser.setFileFilter(filter);
        fileChooser.setMultiSelectionEnabled(true);
        if (fileChooser.showOpenDialog(AdminMain.getFrame()) == JFileChooser.APPROVE_OPTION) {
            certificateFiles = fileChooser.getSelectedFiles();
            if (certificateFiles.length > 0) {
                adminMain.setPreference("Enroll.Directory", fileChooser.getCurrentDirectory().getAbsolutePath());
                executeEnroll();
            }
        }
    }
    
    private void executeEnroll() {
        output = new OutputTextPane();
        output.setName("?");
        output.setEditable(false);

        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        contentPanel.add(new JScrollPane(output), BorderLayout.CENTER);
        contentPanel.setPreferredSize(new Dimension(600, 400));
        
        wroteAnError = false;
        outps = new PrintWriter(new TextWriter(output, Color.black));
        errps = new PrintWriter(new TextWriter(output, Color.red));

        createAndShowDialog(AdminMain.getFrame(), "EnrollDialog", getNls("Title"), null, contentPanel, true, Button.OK);

        // Wait for enroll thread to end
        try {
            enrollingThread.join();
        } catch (InterruptedException ignore) {
        }
    }

    @Override
    protected void onDialogShow() {
        okButton.setEnabled(false);
        enrollingThread = new Thread(this::enrollLicenses);
        enrollingThread.setDaemon(true);
        enrollingThread.setName("EnrollingThread");
        enrollingThread.start();
    }
    
    public static boolean checkFile(File file, AdminUIDialog owner, PrintWriter errps) {
        boolean ready = false;
        String messageCode = (!file.canRead() ? "ErrorFile.NotReadable.Text" :
                              file.length() <= 0 ? "ErrorFile.Empty.Text" : null);
        if (messageCode != null) {
            errps.println(owner.getNls(messageCode, file));
        } else {
            ready = true;
        }
        return ready;
    }
    
    private void enrollLicenses() {
        outps.println(getNls("Starting.Text"));
        license2File = new HashMap<>();
        Map<LicenseAttrs, List<CATLicenseData>> licenses = new HashMap<>();
        for (File file : certificateFiles) {
            if (checkFile(file, this, errps)) {
                for (LicenseCertificate licenseCertificate : LicenseCertificate.extract(file)) {
                    if (licenseCertificate.getError() != null) {
                        errps.println(getNls("Exception.Error.Text", licenseCertificate.getPath(), licenseCertificate.getError()));
                    } else {
                        byte[] certificateContent = licenseCertificate.getContent();
                        int endOfClearText = findEndOfClearText(certificateContent, CATLicenseData.BLOCKSEPARATOR_2_1,
                                                                CATLicenseData.BLOCKSEPARATOR_2_0);
                        boolean valid = false;
                        // check LicenseCertificate
                        String errorCode = "Analysis.Error1.Text";
                        LicenseType licenseType = null;
                        ComputerId computerId = ComputerId.notDefined;
                        ComputerId clusterId1 = ComputerId.notDefined;
                        ComputerId clusterId2 = ComputerId.notDefined;
                        try {
                            Properties props = new Properties();
                            props.load(new ByteArrayInputStream(certificateContent, 0, endOfClearText));
                            licenseType = LicenseType.valueOf(props.getProperty(EnrollDialog.LICENSE_TYPE));
                            computerId = ComputerId.parse(props.getProperty(EnrollDialog.COMPUTERID), false);
                            if (licenseType == LicenseType.Failover) {
                                clusterId1 = ComputerId.parse(props.getProperty(EnrollDialog.COMPUTERID1), false);
                                clusterId2 = ComputerId.parse(props.getProperty(EnrollDialog.COMPUTERID2), false);
                            }
                        } catch (Exception e) {
                            licenseType = null;
                        }
                        if (licenseType == LicenseType.Cloud || licenseType == LicenseType.Floating || licenseType == LicenseType.Failover) {
                            valid = true;
                        } else {
                            errorCode = "Analysis.Error2.Text";
                        }
                        if (!valid) {
                            errps.println(getNls(errorCode, licenseCertificate.getPath()));
                        } else {
                            CATLicenseData licenseData = new CATLicenseData();
                            licenseData.setRawData(certificateContent);
                            licenseData.setLicenseType(licenseType);
                            licenseData.setComputerId(computerId);
                            licenseData.setComputerId2(clusterId1);
                            licenseData.setComputerId3(clusterId2);
                            license2File.put(licenseData, licenseCertificate.getPath());

                            LicenseAttrs licenseAttrs = new LicenseAttrs(licenseData);
                            List<CATLicenseData> licensesForTarget = licenses.get(licenseAttrs);
                            if (licensesForTarget == null) {
                                licenses.put(licenseAttrs, licensesForTarget = new ArrayList<>());
                            }
                            licensesForTarget.add(licenseData);
                        }
                    }
                }
            }
        }

        // Enroll licenses
        List<Thread> enrollingThreads = new ArrayList<>();
        processLicenses(adminMain.getServerCollection(), licenses, true,
                (connection, licensesData) -> {
                    // Enroll
                    Thread thread = new Thread(() -> enroll(connection, licensesData));
                    thread.setDaemon(true);
                    thread.setName("EnrollingThread");
                    thread.start();
                    enrollingThreads.add(thread);
                }, (errorKey, licensesData) -> {
                    errps.println(getNls("Analysis.Error" + errorKey.errorCode + ".Text", errorKey.errorParam));
                    errps.print(formatListOfFiles(license2File, licensesData));
                });
        
        for (Thread enrollingThread : enrollingThreads) {
            try {
                enrollingThread.join();
            } catch (InterruptedException ignore) {
            }
        }

        okButton.setEnabled(true);

        if (wroteAnError) {
            errps.println();
            errps.println(getNls("PostScriptum.Text"));
        }
    }

    public static void processLicenses(ServerConnectionCollection collection, Map<LicenseAttrs, List<CATLicenseData>> licenses,
            boolean rejectReadOnly, BiConsumer<ServerConnection, List<CATLicenseData>> onConnected,
            BiConsumer<EnrollError, List<CATLicenseData>> onError) {
        Map<LicenseAttrs, List<ServerConnection>> knownComputers = buildComputerIdMap(collection);

        for (LicenseAttrs licenseAttrs : licenses.keySet()) {
            int errorCode  = 3;
            Object errorParam = licenseAttrs.stream().map(Object::toString).collect(Collectors.joining(" "));
            List<ServerConnection> connections = knownComputers.get(licenseAttrs);
            if (connections == null) {
                LicenseAttrs myfound = null;
                A:
                for (ComputerId computerID : licenseAttrs) {
                    for (LicenseAttrs knownComputer : knownComputers.keySet()) {
                        if (knownComputer.contains(computerID)) {
                            myfound = knownComputer;
                            break A;
                        }
                    }
                }
                if (myfound != null) {
                    if (myfound.licenseType == LicenseType.Failover) {
                        if (licenseAttrs.licenseType == LicenseType.Failover) {
                            errorCode  = 8;
                        } else if (licenseAttrs.licenseType == LicenseType.Floating) {
                            errorCode  = 5;
                        }
                    } else if (myfound.licenseType == LicenseType.Floating && licenseAttrs.licenseType == LicenseType.Failover) {
                        errorCode  = 6;
                    }
                    errorParam = knownComputers.get(myfound).get(0).getNames();
                }
            } else {
                ServerConnection connection = connections.stream().filter(ServerConnection::isConnected).findFirst().orElse(null);
                if (connection != null) {
                    if (!rejectReadOnly || !connection.isReadOnlyMode()) {
                        onConnected.accept(connection, licenses.get(licenseAttrs));
                        continue;
                    }
                    errorCode  = 7;
                    errorParam = connection.getNames();
                } else {
                    errorCode  = 4;
                    errorParam = connections.get(0).getNames();
                }
            }
            onError.accept(new EnrollError(errorCode, errorParam), licenses.get(licenseAttrs));
        }
    }
    
    public static String formatListOfFiles(Map<CATLicenseData, String> licenseFiles, List<CATLicenseData> licensesData) {
        return formatListOfFiles(licenseFiles, licensesData, null);
    }
    
    public static String formatListOfFiles(Map<CATLicenseData, String> licenseFiles, List<CATLicenseData> licensesData, List<String> errors) {
        String[] files = new String[licensesData.size()];
        for (int i = 0; i < licensesData.size(); i++) {
            files[i] = licenseFiles.get(licensesData.get(i));
            if (errors != null) {
                files[i] += " : " + errors.get(i);
            }
        }
        Arrays.sort(files);
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < files.length; i++) {
            list.append('\t').append(files[i]).append('\n');
        }
        return list.toString();
    }
    
    /**
     * Searches the given patterns one after the other and returns the start
     * position of the first one found.
     * 
     * @param bytes
     *            the array of bytes to search in
     * @param endChar
     *            the patterns to search for, tried in the given order
     * @return the position where the found pattern starts, or the length of
     *         bytes if none of the patterns is found
     */
    private static final int findEndOfClearText(final byte[] bytes, final byte[]... endChar) {
        final int totalLength = bytes.length;
        for (byte[] element : endChar) {
            final int delimCharLength = element.length;
            int currentChar = element[0];
            // looking for first element
            int i = 0;
            final int end = totalLength - delimCharLength;
            for (; i <= end; i++) {
                if (bytes[i] != currentChar)
                    // get out of that loop
                    while (++i <= end && bytes[i] != currentChar)
                        ;

                if (i <= end) {
                    // found first char
                    int j = i + 1;
                    int k = 1;
                    final int enc = j + delimCharLength - 1;
                    for (; j < enc; j++, k++) {
                        if (bytes[j] != element[k])
                            break;
                    }
                    if (j == enc) {
                        return i;
                    }
                }
            }
        }
        return totalLength;
    }

    private void enroll(ServerConnection connection, List<CATLicenseData> licensesData) {
        connection.executeTask(() -> {
            synchronized (outps) {
                outps.print(connection.getConnectedServerName());
                outps.print(" : ");
                outps.println(getNls("Starting.Text"));
                outps.println(getNls("Sending.Message.Text", connection.getConnectedServerName()));
                String listOfFiles = formatListOfFiles(license2File, licensesData);
                outps.println(listOfFiles);
            }
            byte[][] rawData = licensesData.stream().map(CATLicenseData::getRawData).toArray(byte[][]::new);
            IEnrollLicenses enrollRequest = (IEnrollLicenses) adminMain.getMessageFactory().createMessage(IEnrollLicenses.class);
            enrollRequest.setLicenses(rawData);
            enrollRequest = connection.executeMessage(enrollRequest);
            String status = AdminMain.getNls(enrollRequest.getNlsMessage() + ".Result.Text", (Object[]) enrollRequest.getNlsMessageParameters());
            synchronized (outps) {
                outps.print(connection.getConnectedServerName());
                outps.print(" : ");
                outps.println(status);
            }
            byte[] licenseStatus  = enrollRequest.getLicenseEnrollmentStatus();
            List<CATLicenseData> erroneousData = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            // "not authorized" statuses (10) are not reported when some authorization has expired (11)
            boolean hasExpiredAuthorization = false;
            for (byte st : licenseStatus ) {
                if (st == 11) {
                    hasExpiredAuthorization = true;
                }
            }
            int index = -1;
            for (byte st : licenseStatus ) {
                index++;
                if (st == 0 || (st == 10 && hasExpiredAuthorization)) {
                    continue;
                }
                String nlsException;
                if (st >= nlsExplanations.length || nlsExplanations[st] == null) {
                    nlsException = getNls("LicenseData.Error.Text", Integer.valueOf(st));
                } else {
                    nlsException = getNls(nlsExplanations[st]);
                }
                erroneousData.add(licensesData.get(index));
                errors.add(nlsException);
            }
            if (erroneousData.size() > 0) {
                synchronized (errps) {
                    errps.println(getNls("Sending.Error.Text", connection.getConnectionName()));
                    String listOfFiles = EnrollDialog.formatListOfFiles(license2File, erroneousData, errors);
                    errps.println(listOfFiles);
                    wroteAnError = true;
                }
            }
        });
    }

    static String[] nlsExplanations = new String[18];
    static {
        nlsExplanations[7] = "LicenseType.Error.Text";
        nlsExplanations[9] = nlsExplanations[8] = "TargetID.Error.Text";
        nlsExplanations[10] = "NotAuthorized.Error.Text";
        nlsExplanations[11] = "ExpiredAuthorization.Error.Text";
        nlsExplanations[12] = "ClusterDown.Error.Text";
        nlsExplanations[13] = "NotReplaced.Error.Text";
        nlsExplanations[14] = "InvalidGroup.Error.Text";
        nlsExplanations[15] = "IncompatibleGenerationDate.Error.Text";
        nlsExplanations[17] = "LicenseId.Error.Text";
    }
    
    public static Map<LicenseAttrs, List<ServerConnection>> buildComputerIdMap(ServerConnectionCollection cnxCollection) {
        Map<LicenseAttrs, List<ServerConnection>> map = new HashMap<>();
        for (ServerConnection connection : cnxCollection.getConnections()) {
            if (! connection.isNomad()) {
                LicenseAttrs key = new LicenseAttrs(connection);
                List<ServerConnection> same = map.computeIfAbsent(key, k -> new ArrayList<>());
                same.add(connection);
            }
        }
        return map;
    }
    
    public static class LicenseAttrs extends ArrayList<ComputerId> {
        public final LicenseType licenseType;

        public LicenseAttrs(ServerConnection connection) {
            List<ComputerId> elements = Arrays.asList(connection.getComputerID());
            LicenseType newLicenseType;
            if (connection.getComputerID().equals(CLOUD_COMPUTERID)) {
                newLicenseType = LicenseType.Cloud;
            } else if (connection.isFailoverMode()) {
                newLicenseType = LicenseType.Failover;
                elements = Arrays.asList(connection.getClusterID1(), connection.getClusterID2(),
                        connection.getClusterID3()).stream().sorted().collect(Collectors.toList());
            } else {
                newLicenseType = LicenseType.Floating;
            }
            this.addAll(elements);
            this.licenseType = newLicenseType;
        }
        public LicenseAttrs(CATLicenseData licenseData) {
            this.licenseType = licenseData.getLicenseType();
            if (licenseType == LicenseType.Failover) {
                addAll(Arrays.asList(licenseData.getComputerId(), licenseData.getComputerId2(), licenseData.getComputerId3()).stream()
                   .sorted().collect(Collectors.toList()));
            } else {
                add(licenseData.getComputerId());
            }
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof LicenseAttrs
                    && licenseType == ((LicenseAttrs)obj).licenseType
                    && super.equals(obj);
        }
        @Override
        public int hashCode() {
            return licenseType.hashCode() ^ super.hashCode();
        }
        
    }
    
    public static class EnrollError {
        public final int errorCode;
        public final Object errorParam;

        public EnrollError(int errorCode, Object errorParam) {
            this.errorCode = errorCode;
            this.errorParam = errorParam;
        }
    }

    /**
     * A JTextPane keeping the insertion offset used by TextWriter
     */
    public static class OutputTextPane extends JTextPane {
        public int documentOffset;

        @Override
        public boolean getScrollableTracksViewportWidth() {
            Component parent = getParent();
            ComponentUI ui = getUI();
            return parent != null ? (ui.getPreferredSize(this).width <= parent
                .getSize().width) : true;
        }
    }

    /**
     * Simple Writer that writes into an OutputTextPane
     */
    public static class TextWriter extends Writer {
        private final OutputTextPane output;
        private final Color color;

        public TextWriter(OutputTextPane output, Color color) {
            this.output = output;
            this.color = color;
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            synchronized (output) {
                try {
                    String text = new String(cbuf, off, len);
                    SimpleAttributeSet as = new SimpleAttributeSet();
                    StyleConstants.setForeground(as, color);
                    output.getDocument().insertString(output.documentOffset, text, as);
                    output.documentOffset += text.length();
                    output.setCaretPosition(output.getDocument().getLength());
                } catch (BadLocationException e) {
                }
            }
        }

        @AdminMain.Generated(message = "")
        @Override
        public void flush() throws IOException {
        }

        @AdminMain.Generated(message = "")
        @Override
        public void close() throws IOException {
        }

    }
}
