/*
 * Swing admin tab that fetches monitoring statistics from the selected server connection and draws
 * them as a horizontally scrollable, zoomable graph. buildUI creates the controls once and
 * installs a frame-wide glass pane; refreshUI rebuilds the server and type combos, enables
 * controls from the connection's state, sends a get-stats request and turns the reply into
 * per-slot count, average and longest-duration arrays for StatsDrawing. actionPerformed routes
 * combo, checkbox and button events, either redrawing from the cached arrays or sending counter
 * and diagnostics requests. stateChanged and componentResized keep the drawing width tied to the
 * viewport width and the zoom slider. buildUI must run before refreshUI, because the UI fields
 * stay null until it does.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IDiagnostics;
import com.lanvebex.licensing.admin.interfaces.IGetStats;
import com.lanvebex.licensing.admin.interfaces.IManageCounters;
import com.lanvebex.licensing.admin.util.MonitoringItemWrapper;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class StatsTab extends AdminUITab 
        implements ActionListener, ChangeListener, ComponentListener {
    // number of slots used to compute the zoomed drawing width
    private static final double DURATION_SLOTS = 24.0;

    /**
     * Changed by the server combo handler and by refreshUI; while it is null, refreshUI disables
     * the monitoring controls and the button handlers do nothing.
     */
    protected HostConnection currentHostConnection;

    private Box topPanel;
    private JComboBox<HostConnection> serverCombo;
    private JComboBox<ComboBoxListElement<String>> typeCombo;
    private JSlider durationSlider;
    private JCheckBox showMaxDuration;
    private JButton showCounters;
    private JButton dumpHeap;
    private JButton dumpThreads;
    private StatsDrawing drawing;
    private JScrollPane drawingScrollPane;

    private DrawingGlassPane glassPane;

    /**
     * Arrays from the last successful fetch, kept so that toggling the longest-duration checkbox
     * can redraw without a new server request.
     */
    private int[] counts;
    private double[] durations;
    private double[] longestDurations;
    private long displayTime;
    /**
     * Last zoom value applied to the drawing width; it starts at 0, which matches the slider's
     * initial value, so the first slider event at 0 changes nothing.
     */
    private int currentZoom;

    public StatsTab(AdminMain adminMain) {
        super(adminMain, "Monitoring");
    }

    /**
     * Fixes both the preferred and the maximum width at the minimum width plus 5, so the
     * horizontal Box cannot stretch the combo into the space meant for the glue.
     */
    private static void adjustComboSize(JComboBox<?> combo) {
        Dimension dims = new Dimension(combo.getMinimumSize().width+5, combo.getPreferredSize().height);
        combo.setPreferredSize(dims);
        combo.setMaximumSize(dims);
    }

    @Override
    public void updateUI() {
        // serverCombo is set only by buildUI, so any look-and-feel update that arrives earlier
        // skips refreshUI, which would otherwise dereference null fields.
        super.updateUI();
        if (serverCombo != null) {
            refreshUI();
        }
    }

    @Override
    public void buildUI() {
        // The UIManager default is read when a slider is created, so this has to come before
        // durationSlider is built.
        UIManager.put("Slider.paintValue", Boolean.FALSE);


        serverCombo = getServerCollection().getServerCombo();
        // The listener is attached before setSelectedItem, so that call may fire actionPerformed;
        // the handler ignores a null selection and the connection already held, so it triggers a
        // refresh only for a new connection.
        serverCombo.addActionListener(this);

        serverCombo.setSelectedItem(currentHostConnection);

        typeCombo = new JComboBox<>();
        typeCombo.setName("TypeCombo");
        typeCombo.addItem(new ComboBoxListElement<>("ClientTraffic", AdminMain.getNls("Monitoring.ClientTraffic.Text")));
        typeCombo.addActionListener(this);

        // The range 0..23 keeps the divisor DURATION_SLOTS - value at 1 or more in every width
        // calculation, so it never reaches zero.
        durationSlider = new JSlider(JSlider.HORIZONTAL, 0, 23, 0);
        durationSlider.setName("Zoom");
        durationSlider.setMajorTickSpacing(5);
        durationSlider.setMinorTickSpacing(1);
        durationSlider.setPaintLabels(false);
        durationSlider.setPaintTicks(true);
        durationSlider.setSnapToTicks(true);
        // Pinning the minimum and maximum sizes to the preferred size stops the BoxLayout from
        // resizing the slider.
        durationSlider.setMinimumSize(durationSlider.getPreferredSize());
        durationSlider.setMaximumSize(durationSlider.getPreferredSize());
        durationSlider.addChangeListener(this);

        showMaxDuration = new JCheckBox(getNls("LongestDuration.Text"));
        showMaxDuration.setName("MaxDuration");
        showMaxDuration.addActionListener(this);

        // showCounters stays null unless this flag is set, which is why every later use of the
        // button checks the same flag first.
        if (AdminMain.countersButton) {
            showCounters = new JButton(getNls("Counters.Title"));
            showCounters.setName("Counters");
            showCounters.addActionListener(this);
        }

        dumpHeap = new JButton(getNls("DumpHeap.Title"));
        dumpHeap.setName("DumpHeap");
        dumpHeap.addActionListener(this);

        dumpThreads = new JButton(getNls("DumpThreads.Title"));
        dumpThreads.setName("DumpThreads");
        dumpThreads.addActionListener(this);

        drawing = new StatsDrawing();
        // A non-null tooltip text, even an empty one, registers the drawing with the shared
        // ToolTipManager, so hovering over it can show tooltips.
        drawing.setToolTipText("");
        drawingScrollPane = new JScrollPane(drawing);
        // The graph only grows sideways, so there is always a horizontal scroll bar and never a
        // vertical one; simple scroll mode repaints the whole view on each scroll instead of
        // copying pixels.
        drawingScrollPane.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        drawingScrollPane.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        drawingScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

        topPanel = Box.createHorizontalBox();
        topPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        topPanel.add(serverCombo);
        topPanel.add(Box.createHorizontalGlue());
        topPanel.add(typeCombo);
        topPanel.add(Box.createHorizontalGlue());
        topPanel.add(new JLabel(getNls("Zoom.Text")));
        topPanel.add(durationSlider);
        topPanel.add(Box.createHorizontalStrut(10));
        topPanel.add(showMaxDuration);
        topPanel.add(Box.createHorizontalGlue());
        if (AdminMain.countersButton) {
            topPanel.add(showCounters);
            topPanel.add(Box.createHorizontalStrut(10));
        }
        topPanel.add(dumpHeap);
        topPanel.add(Box.createHorizontalStrut(10));
        topPanel.add(dumpThreads);

        setLayout(new BorderLayout());
        setBorder(new EtchedBorder());
        this.add(topPanel, BorderLayout.NORTH);
        this.add(drawingScrollPane, BorderLayout.CENTER);

        // The pane replaces the frame's own glass pane for the whole frame and stays hidden until
        // a stats fetch succeeds, because its mouse handling works only while it is visible.
        glassPane = new DrawingGlassPane(getFrame(), drawing);
        glassPane.setVisible(false);

        getFrame().setGlassPane(glassPane);

        // Resize events from the scroll pane drive componentResized, which recomputes the drawing
        // width for the new viewport.
        drawingScrollPane.addComponentListener(this);
    }

    @Override
    public void setNotActive() {
        // Hiding the pane stops the cursor line and the zero-delay tooltips while another tab is
        // in front.
        glassPane.setVisible(false);
    }

    @Override
    public void refreshUI() {
        // The listener is moved from the old combo to the new one, otherwise the replaced combo
        // would keep calling this tab.
        serverCombo.removeActionListener(this);
        serverCombo = getServerCollection().getServerCombo();
        adjustComboSize(serverCombo);
        currentHostConnection = AdminMain.refreshConnection(currentHostConnection, serverCombo);
        serverCombo.addActionListener(this);

        // The old selection is matched later by its display text (String.valueOf), not by its
        // name; a null selection becomes "null", matches nothing, and the first item stays
        // selected.
        String oldTypeName = String.valueOf(typeCombo.getSelectedItem());
        typeCombo = new JComboBox<>();
        typeCombo.setName("TypeCombo");
        typeCombo.addItem(new ComboBoxListElement<>("ClientTraffic", AdminMain.getNls("Monitoring.ClientTraffic.Text")));
        // Customer connections and the no-connection case get only the client-traffic entry with
        // the combo disabled, and the graph and cursor line are cleared; admin traffic also needs
        // the matching ability, and failover traffic needs failover mode.
        if ((currentHostConnection != null) && !currentHostConnection.isCustomer()) {
            typeCombo.setEnabled(true);
            if (currentHostConnection.hasAbility(IAdminTransport.Abilities.Monitoring_adminTraffic)) {
                typeCombo.addItem(new ComboBoxListElement<>("AdminTraffic", AdminMain.getNls("Monitoring.AdminTraffic.Text")));
            }
            if (currentHostConnection.getServerConnection().isFailoverMode()) {
                typeCombo.addItem(new ComboBoxListElement<>("FailoverTraffic", AdminMain.getNls("Monitoring.FailoverTraffic.Text")));
            }
        } else {
            typeCombo.setEnabled(false);
            drawing.clearData();
            glassPane.setVisible(false);
        }
        // The listener is attached only after this loop, so restoring the selection does not call
        // refreshUI again.
        for (int i = 0 ; i < typeCombo.getItemCount() ; i++) {
            if (oldTypeName.equals(String.valueOf(typeCombo.getItemAt(i)))) {
                typeCombo.setSelectedIndex(i);
                break;
            }
        }
        typeCombo.addActionListener(this);
        adjustComboSize(typeCombo);

        // The panel is refilled because both combos may be new instances; the order matches
        // buildUI so the layout does not change.
        topPanel.removeAll();
        topPanel.add(serverCombo);
        topPanel.add(Box.createHorizontalGlue());
        topPanel.add(typeCombo);
        topPanel.add(Box.createHorizontalGlue());
        topPanel.add(new JLabel(getNls("Zoom.Text")));
        topPanel.add(durationSlider);
        topPanel.add(Box.createHorizontalStrut(10));
        topPanel.add(showMaxDuration);
        topPanel.add(Box.createHorizontalGlue());
        if (AdminMain.countersButton) {
            topPanel.add(showCounters);
            topPanel.add(Box.createHorizontalStrut(10));
        }
        topPanel.add(dumpHeap);
        topPanel.add(Box.createHorizontalStrut(10));
        topPanel.add(dumpThreads);

        // Monitoring controls need a live, non-customer connection; && short-circuits, so
        // hasAbility below is called only on a non-null connection.
        boolean monitoringButtonEnabled =  (currentHostConnection != null)
                && currentHostConnection.isConnected()
                && !currentHostConnection.isCustomer();
        if (AdminMain.countersButton) {
            showCounters.setEnabled(monitoringButtonEnabled && currentHostConnection.hasAbility(IAdminTransport.Abilities.Monitoring_getCounters));
        }

        // The dump buttons also need write access, so a read-only connection can view stats but
        // cannot request dumps.
        boolean writeEnabled = monitoringButtonEnabled && !currentHostConnection.isReadOnlyMode();

        durationSlider.setEnabled(monitoringButtonEnabled);
        showMaxDuration.setEnabled(monitoringButtonEnabled);

        dumpHeap.setEnabled(writeEnabled);
        dumpThreads.setEnabled(writeEnabled);

        if (monitoringButtonEnabled) {
            try {
                IGetStats getStats = getMessageFactory().createGetStatsMessage();

                // Maps the selected entry name to the request type: 1 client, 2 failover, 3 admin,
                // and -1 if nothing matches.
                int type = -1;
                String choice = ((ComboBoxListElement<String>) typeCombo.getSelectedItem()).getName();
                if ("ClientTraffic".equals(choice)) {
                    type = 1;
                } else if ("FailoverTraffic".equals(choice)) {
                    type = 2;
                } else if ("AdminTraffic".equals(choice)) {
                    type = 3;
                }
                getStats.setRequestType(type);
                IGetStats stats = currentHostConnection.executeMessage(getStats);

                // The width example: with a 525 pixel viewport, zoom 0 gives 500 * 24 / 24 + 25 =
                // 525, an exact fit, and zoom 23 gives 500 * 24 + 25 = 12025.
                glassPane.setVisible(true);
                int spanRatio = durationSlider.getValue();
                Dimension d = drawingScrollPane.getViewport().getSize();
                d.width = (int)((d.width - 25) * DURATION_SLOTS / (DURATION_SLOTS - spanRatio)) + 25;
                drawing.setPreferredSize(d);

                // All three arrays are cut to one less than the count array's length, so the last
                // slot of the reply is never drawn; Arrays.copyOf pads with zeros if a time array
                // is shorter.
                int len = stats.getCountData().length - 1;
                long[] longDurations = Arrays.copyOf(stats.getMaxTimeData(), len);
                long[] durations = Arrays.copyOf(stats.getTimeData(), len);
                counts = Arrays.copyOf(stats.getCountData(), len);
                this.durations = new double[counts.length];
                this.longestDurations = new double[counts.length];
                displayTime = stats.getStartTime();
                // For client and admin traffic the average is rounded to the nearest 100 units and
                // shown divided by 1000 with one decimal: a sum of 123456 over 4 calls gives
                // 30864, then (30864 + 50) / 100 = 309, shown as 30.9; a longest time of 4567
                // becomes 4.6. Slots with zero calls stay at 0.0.
                if ((type == 1) || (type == 3)) {
                    for (int i = 0 ; i < this.durations.length ; i++) {
                        if (counts[i] > 0) {
                            int averageDuration = ((int)(durations[i] / counts[i]) + 50) / 100;
                            this.durations[i] = averageDuration / 10.0;
                        }
                    }
                    for (int i = 0 ; i < this.longestDurations.length ; i++) {
                        if (counts[i] > 0) {
                            long longestDuration = (longDurations[i] + 50L) / 100L;
                            this.longestDurations[i] = longestDuration / 10.0;
                        }
                    }
                } else {
                    // Failover values are not rescaled; the average uses integer division before
                    // it widens to double, so 7 over 2 gives 3.0. A longest value is copied only
                    // for slots that have calls.
                    for (int i = 0 ; i < this.durations.length ; i++) {
                        if (counts[i] > 0) {
                            this.durations[i] = durations[i] / counts[i];
                        }
                    }
                    for (int i = 0 ; i < this.longestDurations.length ; i++) {
                        if (counts[i] > 0) {
                            this.longestDurations[i] = longDurations[i];
                        }
                    }
                }

                // Longest durations are passed only while the checkbox is ticked, and the last
                // argument tells the drawing the data is failover traffic.
                drawing.setData(displayTime, counts, this.durations,
                        showMaxDuration.isSelected() ? this.longestDurations : null,
                                type == 2/*failover stats*/);
            } catch (OperationNotPermitted ex) {
                adminMain.operationNotPermitted(currentHostConnection);
            } catch (IOException e) {
                adminMain.lostConnection(currentHostConnection);
            }
        }

        // Controls were replaced and the drawing's preferred size may have changed, so the layout
        // is recomputed before repainting.
        invalidate();
        validate();
        repaint();

    }

    /**
     * Events are told apart by source identity, so a listener left on a replaced combo matches no
     * branch.
     */
    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource() == serverCombo) {
            HostConnection selectedHostConnection = (HostConnection)serverCombo.getSelectedItem();
            // Identity comparison means that selecting the connection already shown does not fetch
            // again.
            if ((selectedHostConnection != null) && (selectedHostConnection != currentHostConnection)) {
                currentHostConnection = selectedHostConnection;
                refreshUI();
            }
        } else if (ev.getSource() == this.typeCombo) {
            refreshUI();
        } else if (ev.getSource() == this.showMaxDuration) {
            // Redraws from the cached arrays with no server request; the failover flag is taken
            // from the selected entry's name.
            ComboBoxListElement<String> choice = (ComboBoxListElement<String>) typeCombo.getSelectedItem();
            drawing.setData(displayTime, counts, durations,
                    showMaxDuration.isSelected() ? longestDurations : null,
                    "FailoverTraffic".equals(choice.getName()));
            drawing.repaint();
        } else if (AdminMain.countersButton && (ev.getSource() == showCounters)) {
            if (currentHostConnection != null) {
                try {
                    IManageCounters getCounters = getMessageFactory().createManageCountersMessage();
                    IManageCounters counters = currentHostConnection.executeMessage(getCounters);
                    StatsCounters dialog = new StatsCounters(MonitoringItemWrapper.wrap(counters.getMonitoringItems()), this);
                    // The glass pane is hidden while the counters dialog is open so the cursor
                    // line and instant tooltips do not act on it, and is shown again afterwards.
                    glassPane.setVisible(false);
                    dialog.showDialog();
                    glassPane.setVisible(true);
                } catch (OperationNotPermitted ex) {
                    adminMain.operationNotPermitted(currentHostConnection);
                } catch (IOException e) {
                    adminMain.lostConnection(currentHostConnection);
                }
            }
        } else if (ev.getSource() == dumpHeap) {
            if (currentHostConnection != null) {
                try {
                    IDiagnostics diag = getMessageFactory().createDiagnosticsMessage();
                    // Diagnostics type 1 is sent from the heap-dump button and type 2 from the
                    // thread-dump button; the two handlers are otherwise the same.
                    diag.setType(1);
                    IDiagnostics result = currentHostConnection.executeMessage(diag);
                    int errorCode = result.getErrorCode();
                    String resultString = result.getResultString();
                    // An empty or missing result text is replaced by the code, so code 2 with no
                    // text shows "error 2".
                    if ((resultString == null) || (resultString.length() == 0)) {
                        resultString = "error " + errorCode;
                    }
                    String message = null;
                    if (errorCode == 0) { // Ok
                        message = getNls("DumpHeap.OK.Text", resultString);
                    } else if (errorCode == 1) { // NotImplemented
                        message = getNls("DumpHeap.NotImplemented.Text");
                    } else if (errorCode == 2) { // Error
                        message = resultString;
                    } else if (errorCode == 3) { // Exception
                        message = getNls("DumpHeap.Exception.Text", resultString);
                    } else {
                        message = resultString;
                    }
                    // Only code 0 shows an information icon; every other code, known or not, shows
                    // an error icon.
                    JOptionPane.showMessageDialog(adminMain.getFrame(),
                            message, getNls("DumpHeap.Result.Title"),
                            errorCode == 0 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
                } catch (OperationNotPermitted ex) {
                    adminMain.operationNotPermitted(currentHostConnection);
                } catch (IOException e) {
                    adminMain.lostConnection(currentHostConnection);
                }
            }
        } else if (ev.getSource() == dumpThreads) {
            if (currentHostConnection != null) {
                try {
                    IDiagnostics diag = getMessageFactory().createDiagnosticsMessage();
                    // Same result handling as the heap dump, with the thread-dump message keys.
                    diag.setType(2);
                    IDiagnostics result = currentHostConnection.executeMessage(diag);
                    int errorCode = result.getErrorCode();
                    String resultString = result.getResultString();
                    if ((resultString == null) || (resultString.length() == 0)) {
                        resultString = "error " + errorCode;
                    }
                    String message = null;
                    if (errorCode == 0) { // Ok
                        message = getNls("DumpThreads.OK.Text", resultString);
                    } else if (errorCode == 1) { // NotImplemented
                        message = getNls("DumpThreads.NotImplemented.Text");
                    } else if (errorCode == 2) { // Error
                        message = resultString;
                    } else if (errorCode == 3) { // Exception
                        message = getNls("DumpThreads.Exception.Text", resultString);
                    } else {
                        message = resultString;
                    }
                    JOptionPane.showMessageDialog(adminMain.getFrame(),
                            message, getNls("DumpThreads.Result.Title"),
                            errorCode == 0 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
                } catch (OperationNotPermitted ex) {
                    adminMain.operationNotPermitted(currentHostConnection);
                } catch (IOException e) {
                    adminMain.lostConnection(currentHostConnection);
                }
            }
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The view position is scaled so that the right edge of the visible area keeps its place:
        // with a 525 pixel viewport, an old graph width of 500 and position 0, moving to zoom 12
        // gives a new width of 1000 and position (0 + 525) * 1000 / 500 - 525 = 525.
        int spanRatio = durationSlider.getValue();
        Dimension d = drawing.getSize();
        Dimension viewportSize = drawingScrollPane.getViewport().getSize();
        int rightSideWidth = viewportSize.width - 25;
        // Events that repeat the current value leave the size and position alone.
        if (this.currentZoom != spanRatio) {
            this.currentZoom = spanRatio;
            Point p = drawingScrollPane.getViewport().getViewPosition();
            // The old width comes from the drawing's actual size rather than from currentZoom, so
            // any resize since the last zoom is included.
            int oldPanelWidth = d.width - 25;
            int newPanelWidth = (int)(rightSideWidth * DURATION_SLOTS / (DURATION_SLOTS - spanRatio));
            p.x = (p.x + viewportSize.width) * newPanelWidth / oldPanelWidth - viewportSize.width;
            d.width = newPanelWidth + 25;
            drawing.setSize(d);
            drawing.setPreferredSize(d);
            drawingScrollPane.getViewport().setViewSize(d);
            drawingScrollPane.getViewport().setViewPosition(p);
        }
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // Reapplies the current zoom to the new viewport width; the scroll position is left
        // unchanged.
        int rightSideWidth = drawingScrollPane.getViewport().getSize().width - 25;
        Dimension d = drawing.getSize();
        // copy-paste of code above which could be factorized
        d.width = (int)(rightSideWidth * DURATION_SLOTS / (DURATION_SLOTS - currentZoom)) + 25;
        drawing.setSize(d);
        drawing.setPreferredSize(d);
        drawingScrollPane.getViewport().setViewSize(d);
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        // ignore event
    }

    @Override
    public void componentShown(ComponentEvent e) {
        // ignore event
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        // ignore event
    }

    /**
     * Transparent overlay that receives the application's mouse and motion events through a
     * Toolkit listener; while visible and the pointer is over the drawing, it draws a vertical
     * line at the pointer across the graph area and repaints only the strip that changed.
     */
    private static class DrawingGlassPane extends JPanel implements AWTEventListener {

        private JFrame frame;
        private StatsDrawing drawing;
        private Line2D line;
        /**
         * Delays read at construction, put back whenever the pointer leaves the drawing.
         */
        private int initialDelay;
        private int dismissDelay;

        public DrawingGlassPane(JFrame frame, StatsDrawing drawing) {
            this.frame = frame;
            this.drawing = drawing;
            setOpaque(false);
            // The Toolkit listener receives mouse events for every component in the application,
            // which is why eventDispatched filters by frame.
            Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            this.initialDelay = ToolTipManager.sharedInstance().getInitialDelay();
            this.dismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
        }

        @Override
        public boolean contains(int x, int y) {
            // Outside the wait cursor this reports no point as inside, so clicks and moves reach
            // the components underneath and the pane sees them only through the AWT listener.
            return getCursor() == Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        }

        @Override
        public void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;

            if (line != null) {
                g2.setColor(StatsDrawing.graphColor);
                g2.draw(line);
            }

            g2.dispose();
        }

        @Override
        public void eventDispatched(AWTEvent event) {
            // Does nothing while hidden, so hiding the pane turns off both the line and the
            // tooltip delay change.
            if (isVisible() && event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) event;
                if (!SwingUtilities.isDescendingFrom(mouseEvent.getComponent(), frame)) {
                    // ignore events outside the frame and its children
                    return;
                }
                Rectangle dirty = new Rectangle();
                if (this.drawing == mouseEvent.getComponent()) {
                    // While over the drawing, tooltips appear at once and stay until the pointer
                    // leaves.
                    ToolTipManager.sharedInstance().setInitialDelay(0);
                    ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
                    // The drawing's graph top and height are converted into this pane's
                    // coordinates at the pointer's x, so the line spans exactly the graph area.
                    Point top = SwingUtilities.convertPoint(drawing, mouseEvent.getX(), drawing.graphY, this);
                    Point bottom = SwingUtilities.convertPoint(drawing, mouseEvent.getX(), drawing.graphY + drawing.graphH, this);
                    if (line != null) {
                        // The repaint covers the area from the old line to the new one: old x 100
                        // and new x 104 give x 100 and width 5; a first line repaints a 2 pixel
                        // wide strip.
                        dirty.x = Math.min((int) line.getX1(), top.x);
                        dirty.y = top.y;
                        dirty.width = Math.abs((int)(line.getX1()) - top.x) + 1;
                        dirty.height = bottom.y - top.y;
                    } else {
                        dirty.x = top.x;
                        dirty.y = top.y;
                        dirty.width = 2;
                        dirty.height = bottom.y - top.y;
                    }
                    this.line = new Line2D.Double();
                    this.line.setLine(top.x, top.y, bottom.x, bottom.y);
                } else {
                    ToolTipManager.sharedInstance().setInitialDelay(this.initialDelay);
                    ToolTipManager.sharedInstance().setDismissDelay(this.dismissDelay);
                    // Leaving the drawing removes the line and repaints only its 2 pixel wide
                    // strip.
                    if (line != null) {
                        dirty.x = (int) line.getX1();
                        dirty.y = (int) line.getY1();
                        dirty.width = 2;
                        dirty.height = (int) (line.getY2() - line.getY1());
                        this.line = null;
                    }
                }
                // The rectangle is still empty when the pointer is outside the drawing and no line
                // was shown, so nothing is repainted.
                if (!dirty.isEmpty()) {
                    this.repaint(dirty);
                }
            }
        }
    }

}
