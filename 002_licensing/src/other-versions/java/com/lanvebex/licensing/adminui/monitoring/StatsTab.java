/*
 * A Swing admin tab that asks the selected server for traffic statistics and shows them in a
 * StatsDrawing inside a horizontally scrolling pane. buildUI creates the controls once, and
 * refreshUI rebuilds the server and type combos and enables controls from the connection's
 * abilities and access. When a usable server is present, refreshUI starts a connection task that
 * fetches bucket data and converts it into counts and durations. A zoom slider widens the drawing
 * to NTIPS/(NTIPS-zoom) times the viewport width. A glass pane on the main frame draws a vertical
 * cursor line over the graph, and the counters, heap dump and thread dump buttons send their
 * requests through the same connection task mechanism.
 */
package com.lanvebex.licensing.adminui.monitoring;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IDiagnostics;
import com.lanvebex.licensing.admin.interfaces.IGetStats;
import com.lanvebex.licensing.admin.interfaces.IManageCounters;
import com.lanvebex.licensing.admin.util.MonitoringItemWrapper;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITab;
import com.lanvebex.licensing.adminui.ComboBoxListElement;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.util.StringUtils;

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
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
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
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class StatsTab extends AdminUITab implements ActionListener, ChangeListener
{
   HostConnection currentHostConnection;
   Box topPanel;
   JComboBox<HostConnection> serverCombo;
   JComboBox<ComboBoxListElement<String>> typeCombo;
   JSlider durationSlider;
   JCheckBox showMaxDuration;
   JButton showCounters;
   JButton dumpHeap;
   JButton dumpThreads;
   
   StatsDrawing drawing;
   JScrollPane drawingScrollPane;
   DrawingGlassPane glassPane;
   /**
    * Bucket data from the last fetch; the max-duration checkbox redraws from these cached arrays
    * without a new server request.
    */
   int[] counts;
   double[] durations;
   double[] longestDurations;
   /**
    * Start time reported by the server, passed to the drawing with the arrays.
    */
   long displayTime;
   /**
    * Zoom that was last applied to the drawing width; stateChanged compares against it, and the
    * resize listener reads it.
    */
   int currentZoom;
   /**
    * Slider range is 0 to NTIPS-1, and width grows by NTIPS/(NTIPS-zoom): zoom 0 gives 1x, zoom 12
    * gives 2x, zoom 23 gives 24x.
    */
   static final double NTIPS = 24.0;
   
   public StatsTab(AdminMain adminMain)
   {
      super(adminMain,"Monitoring");
   }

   /**
    * Fixes preferred and maximum width at the minimum width plus 5, so the horizontal Box cannot
    * stretch the combo across the free space.
    */
   private static void adjustComboSize(JComboBox<?> comboBox)
   {
      Dimension newSize = new Dimension(comboBox.getMinimumSize().width + 5, comboBox.getPreferredSize().height);
      comboBox.setPreferredSize(newSize);
      comboBox.setMaximumSize(newSize);
   }

   @Override
   public void updateUI()
   {
      // JPanel construction calls updateUI before any field is set, so the null check keeps
      // refreshUI from running before buildUI has created the controls.
      super.updateUI();
      if(serverCombo!=null) {
         refreshUI();
      }
   }

   @Override
   public void buildUI()
   {
      // UIManager settings are global, so this hides the value text of sliders created afterwards
      // anywhere in the application.
      UIManager.put("Slider.paintValue",Boolean.FALSE);
      serverCombo = getServerCollection().getServerCombo();
      serverCombo.addActionListener(this);
      // currentHostConnection is still null when the tab is first built.
      serverCombo.setSelectedItem(currentHostConnection);
      
      typeCombo = new JComboBox<>();
      typeCombo.setName("TypeCombo");
      typeCombo.addItem(new ComboBoxListElement<String>("ClientTraffic", AdminMain.getNls("Monitoring.ClientTraffic.Text")));
      typeCombo.addActionListener(this);
      
      durationSlider = new JSlider(JSlider.HORIZONTAL, 0, (int)NTIPS-1, 0);
      durationSlider.setName("Zoom");
      durationSlider.setMajorTickSpacing(5);
      durationSlider.setMinorTickSpacing(1);
      durationSlider.setPaintLabels(false);
      durationSlider.setPaintTicks(true);
      durationSlider.setSnapToTicks(true);
      durationSlider.setMinimumSize(durationSlider.getPreferredSize());
      durationSlider.setMaximumSize(durationSlider.getPreferredSize());
      durationSlider.addChangeListener(this);
      
      showMaxDuration = new JCheckBox(getNls("LongestDuration.Text"));
      showMaxDuration.setName("MaxDuration");
      showMaxDuration.addActionListener(this);

      // showCounters exists only when this flag is set, and every later use of it is guarded by
      // the same flag.
      if(AdminMain.countersButton) {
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
      drawing.clearData();
      drawing.setToolTipText("");
      drawingScrollPane = new JScrollPane(drawing);
      drawingScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      drawingScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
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
      if(AdminMain.countersButton) {
         topPanel.add(showCounters);
         topPanel.add(Box.createHorizontalStrut(10));
      }
      topPanel.add(dumpHeap);
      topPanel.add(Box.createHorizontalStrut(10));
      topPanel.add(dumpThreads);

      setLayout(new BorderLayout());
      setBorder(new EtchedBorder());
      add(topPanel, BorderLayout.NORTH);
      add(drawingScrollPane, BorderLayout.CENTER);
      // Replaces the frame's glass pane, which stays hidden until a statistics response arrives.
      glassPane = new DrawingGlassPane(AdminMain.getFrame(), drawing);
      glassPane.setVisible(false);
      AdminMain.getFrame().setGlassPane(glassPane);
      
      drawingScrollPane.addComponentListener(new ComponentAdapter() {
         @Override
         public void componentResized(ComponentEvent e)
         {
            // The 25-pixel margin is kept out of the scaling. Example: viewport width 1000 and
            // zoom 12 give (975*24/12)+25 = 1975.
            int w = drawingScrollPane.getViewport().getSize().width-25;
            Dimension d = drawing.getSize();
            d.width = ((int)(((double)w*NTIPS)/(NTIPS-currentZoom)))+25;
            drawing.setSize(d);
            drawing.setPreferredSize(d);
            drawingScrollPane.getViewport().setViewSize(d);
         }
      });
   }

   /**
    * Hiding the pane stops its mouse handling, because eventDispatched acts only while the pane is
    * visible.
    */
   public void setNotActive()
   {
      glassPane.setVisible(false);
   }
   
   @Override
   public void refreshUI()
   {
      // The collection may return a new combo instance, so the listener moves from the old
      // instance to the new one at the addActionListener call below.
      serverCombo.removeActionListener(this);
      serverCombo = getServerCollection().getServerCombo();
      adjustComboSize(serverCombo);
      currentHostConnection = AdminMain.refreshConnection(currentHostConnection, serverCombo);
      
      // Statistics are requested only from a connected host that is not a customer connection;
      // every control except the server combo follows this flag.
      boolean haveServer = (currentHostConnection!=null && currentHostConnection.isConnected() && !currentHostConnection.isCustomer());

      serverCombo.addActionListener(this);
      
      // Captured as text so the selection can be restored by matching display strings after the
      // combo is rebuilt; if no match is found, the first item added stays selected.
      String oldTypeName = String.valueOf(typeCombo.getSelectedItem());
      // The new combo gets its listener only after items are added and the selection is restored,
      // so those steps do not call actionPerformed and recurse into refreshUI.
      typeCombo = new JComboBox<>();
      typeCombo.setName("TypeCombo");
      typeCombo.addItem(new ComboBoxListElement<String>("ClientTraffic", AdminMain.getNls("Monitoring.ClientTraffic.Text")));
      typeCombo.setEnabled(haveServer);
      
      // Old data and the cursor overlay are cleared before the new request.
      drawing.clearData();
      glassPane.setVisible(false);
      
      if(haveServer) {
         if(currentHostConnection.hasAbility(IAdminChannel.Abilities.Monitoring_adminTraffic)) {
            typeCombo.addItem(new ComboBoxListElement<String>("AdminTraffic", AdminMain.getNls("Monitoring.AdminTraffic.Text")));
         }
         if(currentHostConnection.getServerConnection().isFailoverMode()) {
            typeCombo.addItem(new ComboBoxListElement<String>("FailoverTraffic", AdminMain.getNls("Monitoring.FailoverTraffic.Text")));
         }
      }
      for(int i = 0; i<typeCombo.getItemCount(); i++) {
         if(oldTypeName.equals(String.valueOf(typeCombo.getItemAt(i)))) {
            typeCombo.setSelectedIndex(i);
            break;
         }
      }
      typeCombo.addActionListener(this);
      adjustComboSize(typeCombo);
      
      // Rebuilt from scratch because the server and type combo instances may have changed.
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
      if(AdminMain.countersButton) {
         topPanel.add(showCounters);
         topPanel.add(Box.createHorizontalStrut(10));
      }
      topPanel.add(dumpHeap);
      topPanel.add(Box.createHorizontalStrut(10));
      topPanel.add(dumpThreads);
      
      if(AdminMain.countersButton) {
         showCounters.setEnabled(haveServer && currentHostConnection.hasAbility(IAdminChannel.Abilities.Monitoring_getCounters));
      }
      boolean fullAccess = currentHostConnection!=null && currentHostConnection.isFullAccess();
      durationSlider.setEnabled(haveServer);
      showMaxDuration.setEnabled(haveServer);
      // Dumps additionally need full access; both operands are always evaluated, and the result
      // matches &&.
      dumpHeap.setEnabled(haveServer & fullAccess);
      dumpThreads.setEnabled(haveServer & fullAccess);
      if(haveServer) {
         currentHostConnection.executeTask(() -> {
            IGetStats sm = (IGetStats)getMessageFactory().createMessage(IGetStats.class);
            // request type: 1 = client traffic, 2 = failover traffic, 3 = admin traffic
            int typ = -1;
            // The type is read inside the task, so it reflects the combo as rebuilt above.
            String nm = ((ComboBoxListElement<?>)typeCombo.getSelectedItem()).getName();
            if("ClientTraffic".equals(nm)) {
               typ = 1;
            }
            else if("FailoverTraffic".equals(nm)) {
               typ = 2;
            }
            else if("AdminTraffic".equals(nm)) {
               typ = 3;
            }
            sm.setRequestType(typ);
            IGetStats s = (IGetStats)currentHostConnection.executeMessage(sm);
            // The overlay is shown only after a response has been received.
            glassPane.setVisible(true);
            
            
            int zoom = durationSlider.getValue();
            
            Dimension d = drawingScrollPane.getViewport().getSize();
            // Same width formula as the resize listener, using the slider's current value.
            d.width = ((int)(((double)(d.width-25)*NTIPS)/(NTIPS-zoom)))+25;
            drawing.setPreferredSize(d);
            // n is one less than the count array length, and copyOf truncates every array to n, so
            // the final bucket is dropped from counts, times and maxima.
            int n = s.getCountData().length-1;
            long[] timeMax = Arrays.copyOf(s.getMaxTimeData(), n);
            long[] time = Arrays.copyOf(s.getTimeData(), n);
            counts = Arrays.copyOf(s.getCountData(), n);
            durations = new double[n];
            longestDurations = new double[n];
            displayTime = s.getStartTime();
            
            for(int i=0;i<n;i++) {
               int c = counts[i];
               if(c>0) {
                  double dur,maxDur;
                  long mx = timeMax[i];
                  // The average is a truncated integer computed in long arithmetic. Buckets with
                  // zero calls keep duration 0 and are never divided.
                  long tc = time[i]/c;
                  // Failover values are kept as returned. For the other types, values are rounded
                  // to the nearest hundred and divided by ten: tc 1234 becomes (1284/100)/10 =
                  // 1.2, and mx 1250 becomes 1.3.
                  if(typ==2) {
                     dur = tc;
                     maxDur = mx;
                  }
                  else {
                     dur = ((double)((tc+50)/100))/10.0;
                     maxDur = ((double)((mx+50)/100))/10.0;
                  }
                  durations[i] = dur;
                  longestDurations[i] = maxDur;
               }
            }

            // The longest-duration series is passed only when the checkbox is ticked; the last
            // argument marks failover data.
            drawing.setData(displayTime,counts,durations,showMaxDuration.isSelected() ? longestDurations : null,typ==2);
         });
      }
     // Forces a new layout, because components in the top panel were replaced.
     invalidate();
     validate();
     repaint();
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      // A fetch happens only when a different, non-null server is chosen, so selecting the current
      // server again does nothing.
      if(e.getSource()==serverCombo) {
         HostConnection nc = (HostConnection)serverCombo.getSelectedItem();
         if(nc!=null && nc!=currentHostConnection) {
            currentHostConnection = nc;
            refreshUI();
         }
      }
      else if(e.getSource()==typeCombo) {
         refreshUI();
      }
      else if(e.getSource()==showMaxDuration) {
         // The failover flag is recomputed from the selected item's name, matching what refreshUI
         // derived from the request type.
         ComboBoxListElement<?> tel = (ComboBoxListElement<?>)typeCombo.getSelectedItem();
         drawing.setData(displayTime,counts,durations,showMaxDuration.isSelected() ? longestDurations : null,"FailoverTraffic".equals(tel.getName()));
         drawing.repaint();
      }
      else if(currentHostConnection !=null) {
         currentHostConnection.executeTask(() -> {
            if(AdminMain.countersButton && e.getSource()==showCounters) {
               IManageCounters cm = (IManageCounters)getMessageFactory().createMessage(IManageCounters.class);
               IManageCounters c = (IManageCounters)currentHostConnection.executeMessage(cm);
               StatsCounters sc = new StatsCounters(MonitoringItemWrapper.wrap(c.getMonitoringItems()),this);
               // The overlay is hidden while the counters dialog is shown and made visible again
               // after showDialog returns.
               glassPane.setVisible(false);
               sc.showDialog();
               glassPane.setVisible(true);
            }
            else if(e.getSource()==dumpHeap || e.getSource()==dumpThreads) {
               // diagnostics type: 1 = heap dump, 2 = thread dump
               int typ = 1;
               if(e.getSource()==dumpThreads) {
                  typ = 2;
               }
               IDiagnostics dm = (IDiagnostics)getMessageFactory().createMessage(IDiagnostics.class);
               dm.setType(typ);
               IDiagnostics d = (IDiagnostics)currentHostConnection.executeMessage(dm);
               int err = d.getErrorCode();
               // The fallback text carries the numeric code and is replaced by the server's result
               // string when that string is non-empty.
               String resstring = "error " + err;
               String str = d.getResultString();
               if(!StringUtils.isNullOrEmpty(str)) {
                  resstring = str;
               }
               String nls = "DumpHeap";
               if(typ==2) {
                  nls = "DumpThreads";
               }
               // Message key suffix: 0 gives OK, 1 gives NotImplemented, and any other code gives
               // Exception. For example, a thread dump returning 1 uses
               // DumpThreads.NotImplemented.Text.
               String code = "Exception";
               if(err==0) {
                  code = "OK";
               }
               else if(err==1) {
                  code = "NotImplemented";
               }
               String msg = getNls( nls + "." + code + ".Text", resstring);
               // Only error code 0 is shown as information; every other code is shown as an error.
               JOptionPane.showMessageDialog(AdminMain.getFrame(), msg, getNls(nls + ".Result.Title"),
                                             (err==0) ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
            }
         });
      }
   }

   /**
    * Rescales the drawing when the slider moves and shifts the view so the viewport's right edge
    * keeps its relative place in the data.
    */
   public void stateChanged(ChangeEvent e)
   {
      int zoom = durationSlider.getValue();
      Dimension d = drawing.getSize();
      Dimension dp = drawingScrollPane.getViewport().getSize();
      int dpw = dp.width-25;
      // Snapping can report the same value again; nothing changes unless the zoom actually
      // differs.
      if(currentZoom !=zoom) {
         currentZoom = zoom;
         Point p = drawingScrollPane.getViewport().getViewPosition();
         int w0 = d.width-25;
         int w1 = (int)(((double)dpw*NTIPS)/(NTIPS-zoom));
         // Example: viewport 1000, old drawing width 1000 (w0 975), zoom 0 to 12 (w1 1950), p.x 0
         // gives (0+1000)*1950/975-1000 = 1000.
         p.x = (p.x + dp.width)*w1/w0 - dp.width;
         d.width = w1 + 25;
         drawing.setSize(d);
         drawing.setPreferredSize(d);
         drawingScrollPane.getViewport().setViewSize(d);
         drawingScrollPane.getViewport().setViewPosition(p);
      }
   }
   
   /**
    * Transparent overlay on the frame that draws a vertical line at the mouse x position across
    * the graph's height while the mouse is over the drawing.
    */
   static private class DrawingGlassPane extends JPanel implements AWTEventListener
   {
      private JFrame frame;
      private StatsDrawing drawing;
      /**
       * Current cursor line in glass-pane coordinates, or null when the mouse is not over the
       * drawing.
       */
      private Line2D line;
      /**
       * Tooltip delays saved at construction, restored when the mouse leaves the drawing.
       */
      private int initialDelay;
      private int dismissDelay;

      public DrawingGlassPane(JFrame frame,StatsDrawing drawing)
      {
         this.frame = frame;
         this.drawing = drawing;
         setOpaque(false);
         // Listens to mouse and motion events for the whole application, not only for this
         // component.
         Toolkit.getDefaultToolkit().addAWTEventListener(this,AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
         initialDelay = ToolTipManager.sharedInstance().getInitialDelay();
         dismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
      }

      @Override
      public boolean contains(int x,int y)
      {
         // Claims mouse hits only while the wait cursor is set; otherwise events pass through to
         // the components underneath.
         return getCursor() == Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
      }

      @Override
      public void paintComponent(Graphics g)
      {
         Graphics2D g2 = (Graphics2D)g;
         
         if(line!=null) {
            g2.setColor(StatsDrawing.graphColor);
            g2.draw(line);
         }
         
         g2.dispose();
      }

      @Override
      public void eventDispatched(AWTEvent e)
      {
         // Ignores events while hidden and events from components outside the main frame.
         if(isVisible() && e instanceof MouseEvent) {
            MouseEvent me = (MouseEvent)e;
            if(SwingUtilities.isDescendingFrom(me.getComponent(),frame)) {
               Rectangle repaintArea = new Rectangle();
               if(drawing==me.getComponent()) {
                  // Shows the drawing's tooltip at once and keeps it up while the mouse stays over
                  // the graph.
                  ToolTipManager.sharedInstance().setInitialDelay(0);
                  ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
                  // The line's ends are the graph's top (graphY) and bottom (graphY+graphH) at the
                  // mouse x, converted from drawing coordinates.
                  Point tml = SwingUtilities.convertPoint(drawing, me.getX(), drawing.graphY, this);
                  Point bml = SwingUtilities.convertPoint(drawing, me.getX(), drawing.graphY+drawing.graphH, this);
                  if(line!=null) {
                     // The repaint strip covers both the old x and the new x, so the old line is
                     // erased and the new one drawn. Example: old x 100 and new x 130 give x 100
                     // and width 31.
                     repaintArea.x = Math.min((int)line.getX1(), tml.x);
                     repaintArea.y = tml.y;
                     repaintArea.width = Math.abs((int)line.getX1()-tml.x)+1;
                     repaintArea.height = bml.y-tml.y;
                  }
                  else {
                     repaintArea.x = tml.x;
                     repaintArea.y = tml.y;
                     repaintArea.width = 2;
                     repaintArea.height = bml.y-tml.y;
                  }
                  line = new Line2D.Double();
                  line.setLine(tml.x,tml.y,bml.x,bml.y);
               }
               else {
                  // Outside the drawing, the saved delays are restored and any line's 2-pixel
                  // strip is repainted without it.
                  ToolTipManager.sharedInstance().setInitialDelay(initialDelay);
                  ToolTipManager.sharedInstance().setDismissDelay(dismissDelay);
                  if(line!=null) {
                     repaintArea.x = (int)line.getX1();
                     repaintArea.y = (int)line.getY1();
                     repaintArea.width = 2;
                     repaintArea.height = (int)(line.getY2()-line.getY1());
                     line = null;
                  }
               }
               // The rectangle stays empty when the mouse is elsewhere and no line was showing, so
               // nothing is repainted.
               if(!repaintArea.isEmpty()) {
                  repaint(repaintArea);
               }
            }
         }
      }
   }

}
