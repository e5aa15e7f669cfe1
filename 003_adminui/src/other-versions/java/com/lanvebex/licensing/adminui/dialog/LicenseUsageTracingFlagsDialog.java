/*
 * Shows the license usage tracing flags reported by the host as check boxes and writes changed
 * flags back. showDialog fetches the flags through hostConnection and keeps each flag's active
 * state in activeRefs. It groups consecutive flags by editor into labelled one- or two-column
 * blocks inside a scroll pane, then hands the panels to createAndShowDialog. Check boxes and the
 * select/unselect buttons write straight into the LicenseUsageTracingFlag objects. onOKButton
 * compares those objects with activeRefs and sends one set message only when something changed and
 * the connection has full access.
 */
package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.admin.interfaces.IGetLicenseUsageTracingFlags;
import com.lanvebex.licensing.admin.interfaces.ISetLicenseUsageTracingFlags;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.HostConnection;
import com.lanvebex.licensing.data.LicenseUsageTracingFlag;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;

/**
 * Class to implement license usage tracing flags dialog.
 */
public class LicenseUsageTracingFlagsDialog extends AdminUIDialog
{
  private JDialog                        parent;
  private JButton                        selectAllButton;
  private JButton                        unselectAllButton;
  private JPanel                         centerPanel;
  private JPanel                         buttonPanel;
  private JPanel                         checkBoxPanel;
  private TracingFlagCheckBox            firstCheckBox;
  private LicenseUsageTracingFlag        tracingFlags[];
  /**
   * Active state of each flag as received, index-aligned with tracingFlags; onOKButton compares
   * against it because the check boxes change the flag objects themselves.
   */
  private boolean                        activeRefs[];
  /**
   * Tracing-for-all state from the host; only used to show the select/unselect buttons and the
   * scroll pane even when no flags exist.
   */
  private boolean                        activeForAll;
  /**
   * Minimum dialog width applied in manageDialogSize: 300 by default, or the button row's
   * preferred width plus 38 once the buttons exist.
   */
  int                                    buttonPanelWidth;
  private HostConnection                 hostConnection;


  /**
   * Constructor.
   * @param parent Parent dialog.
   * @param hostConnection The host it's managing.
   */
  public LicenseUsageTracingFlagsDialog(AdminMain main, JDialog parent, HostConnection hostConnection)
  {
    super(main, "LicenseUsageTracingFlags");

    this.parent         = parent;
    this.hostConnection = hostConnection;
  }


  /**
   * Shows the dialog.
   */
  public void showDialog()
  {
    // Do request on host
    final IGetLicenseUsageTracingFlags message = (IGetLicenseUsageTracingFlags) getMessageFactory().createMessage(IGetLicenseUsageTracingFlags.class);

    // The layout code below reads tracingFlags right away, so it depends on the lambda having run
    // when executeTask returns true; a false return leaves the dialog unshown.
    final boolean startSuccess = hostConnection.executeTask(() ->
    {

      IGetLicenseUsageTracingFlags answer = (IGetLicenseUsageTracingFlags) hostConnection.executeMessage(message);
      activeForAll = answer.isTracingForAll();
      tracingFlags = answer.getTracingFlags();
      activeRefs   = new boolean[tracingFlags.length];
      for (int i = 0; i < tracingFlags.length; i ++)
        activeRefs[i] = tracingFlags[i].isActive();
    });

    if (!startSuccess) // Dialog aborted?
      return;

    final boolean fullAccess = hostConnection.isFullAccess();

    // Create panel
    checkBoxPanel = new JPanel();
    GridBagLayout checkBoxLayout = new GridBagLayout();
    checkBoxPanel.setLayout(checkBoxLayout);


    GridBagConstraints c = new GridBagConstraints();
    c.weighty = 0;
    c.weightx = 1;

    int labelY = 0;

    if (tracingFlags.length > 0)
    {
      c.anchor = GridBagConstraints.WEST;

      // The loop below cuts the array into runs of equal editor id, so flags of one editor must be
      // adjacent; the same editor in two separate runs would get two blocks.
      UID editorId = tracingFlags[0].getEditorId();

      // Each pass lays out one run from iBegin up to iEnd; iEnd is always past iStart because the
      // scan starts at iStart + 1, so the loop advances and ends through the break at the bottom.
      for (int iStart = 0; ; )
      {
        int iBegin = iStart;
        int iEnd   = tracingFlags.length;
        for (int i = iStart + 1; i < tracingFlags.length; i ++)
        {
          // editorId holds the current run's id; on the first mismatch it switches to the next
          // run's id so the following pass compares against that.
          if (!editorId.equals(tracingFlags[i].getEditorId()))
          {
            iBegin   = iStart;
            iEnd     = i;
            editorId = tracingFlags[i].getEditorId();
            break;
          }
        }

        // checkBoxY marks the row where the second column starts; it moves down by one when an
        // editor label takes the first row.
        int checkBoxY = labelY;

        // Show editor name, unless there's no editor, i.e. cross-editors feature
        if (iBegin != 0 || iEnd != tracingFlags.length)
        {
          // The label is skipped only when one run covers the whole array, e.g. 4 flags sharing
          // one editor id; with two editors both runs get a label.
          c.insets    = new Insets(10, 1, 3, 1);
          c.gridx     = 0;
          c.gridy     = labelY ++;
          c.gridwidth = 2;
          c.gridheight = 1;
          c.fill      = GridBagConstraints.NONE;
          JLabel l    = new JLabel(tracingFlags[iBegin].getEditorName());
          checkBoxLayout.setConstraints(l, c);
          checkBoxPanel.add(l);
          checkBoxY ++;
        }

        c.insets    = new Insets(1, 10, 1, 1);
        c.gridx     = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.fill      = GridBagConstraints.HORIZONTAL;


        // Compute middle feature index so that flags maybe disposed in two columns
        int iMiddle = iEnd;
        // Runs of up to 5 flags stay in one column; for larger runs the first column gets half,
        // e.g. 8 flags from index 0 give iMiddle 4, plus one more when Misc.bitsSet(iFlags, 1)
        // holds.
        int iFlags = iEnd - iBegin;
        if (iFlags > 5)
        {
          iMiddle = iBegin + iFlags / 2;
          if (Misc.bitsSet(iFlags, 1))
            iMiddle ++;
        }

        // Create first column
        for (int i = iBegin; i < iMiddle; i ++)
        {
          // labelY advances with the first column, so the next run's label starts below it.
          c.gridy = labelY ++;
          final TracingFlagCheckBox b = new TracingFlagCheckBox(tracingFlags[i], fullAccess);
          checkBoxLayout.setConstraints(b, c);

          if (firstCheckBox == null) // Track first box for focusing dialog
            firstCheckBox = b;

          checkBoxPanel.add(b);
        }

        // Create second column, starting at the same row as the first one
        c.gridx   = 1;
        for (int i = iMiddle; i < iEnd; i ++)
        {
          // checkBoxY restarts at the run's first check box row, placing second-column boxes
          // beside the first-column ones.
          c.gridy = checkBoxY ++;
          final TracingFlagCheckBox b = new TracingFlagCheckBox(tracingFlags[i], fullAccess);
          checkBoxLayout.setConstraints(b, c);
          checkBoxPanel.add(b);
        }


        // The run end becomes the next start; after the last run an empty label with weighty 1
        // takes the spare height so the check boxes stay packed at the top.
        if ((iStart = iEnd) >= tracingFlags.length)
        {
          c.weighty = 1;
          c.gridy = labelY ++;
          JLabel l = new JLabel();
          checkBoxLayout.setConstraints(l, c);
          checkBoxPanel.add(l);
          break;
        }
      }
    }

    // The scroll pane is only added to centerPanel in the branch below; with no flags and no
    // tracing-for-all, centerPanel stays empty.
    final JScrollPane sp = new JScrollPane(checkBoxPanel);
    sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    sp.setVerticalScrollBarPolicy  (JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    sp.getViewport().setScrollMode (JViewport.SIMPLE_SCROLL_MODE);

    centerPanel = new JPanel();
    buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

    // Place buttons panel above check box panel
    buttonPanelWidth = 300;

    if (tracingFlags.length > 0 || activeForAll)
    {
      selectAllButton = new JButton(getNls("SelectAll.Text"));
      selectAllButton.setName("SelectAll");
      // Without full access the buttons stay visible but disabled, matching the disabled check
      // boxes.
      if (fullAccess)
        selectAllButton.addActionListener(e -> modifyCheckBoxes(true));
      else
        selectAllButton.setEnabled(false);
      buttonPanel.add(selectAllButton);

      unselectAllButton = new JButton(getNls("UnselectAll.Text"));
      unselectAllButton.setName("UnselectAll");
      if (fullAccess)
        unselectAllButton.addActionListener(e -> modifyCheckBoxes(false));
      else
        unselectAllButton.setEnabled(false);
      buttonPanel.add(unselectAllButton);

      // manageDialogSize keeps the dialog at least this wide so the button row fits.
      buttonPanelWidth = buttonPanel.getPreferredSize().width + 38;

      GridBagLayout centerPanelLayout = new GridBagLayout();
      centerPanel.setLayout(centerPanelLayout);

      GridBagConstraints cp = new GridBagConstraints();
      cp.insets    = new Insets(0, 10, 0, 0);
      cp.fill      = GridBagConstraints.NONE;
      cp.anchor    = GridBagConstraints.WEST;
      cp.weighty   = 0;
      cp.weightx   = 1;
      cp.gridwidth = 1;
      cp.gridheight = 1;
      cp.gridx     = 0;
      centerPanelLayout.setConstraints(buttonPanel, cp);
      centerPanel.add(buttonPanel);

      // Add scroll pane with check boxes
      cp.insets = new Insets(0, 0, 0, 0); // Outer border distance from window
      cp.fill   = GridBagConstraints.BOTH; // Take all space
      cp.weighty = 1;
      // The buttons sit above in row 0 and the scroll pane in row 1; weighty 1 only on the pane
      // gives it all extra height.
      cp.gridy = 1;
      centerPanelLayout.setConstraints(sp, cp);
      centerPanel.add(sp);
    }

    final JPanel labelPanel = new JPanel();
    labelPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    labelPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

    final JLabel label = new JLabel(getNls(tracingFlags.length == 0 ? "NoTraces.Text" : "SelectTraces.Text"));
    labelPanel.add(label, BorderLayout.NORTH);

    // Buttons
    Button buttons[] = new Button[] { Button.OK, Button.Cancel };
    // In read-only mode copyOf with length 1 keeps OK and drops Cancel.
    if (hostConnection.isReadOnlyMode())
      buttons = Arrays.copyOf(buttons, 1);

    this.createAndShowDialog(parent, "LicenseUsageTracingDialog", getNls("Title"), labelPanel, centerPanel, 3, buttons);
  }


  /**
   * Called when the dialog/window became visible first time to focus the first check box.
   */
  @Override
  public void windowOpened(WindowEvent e)
  {
    // firstCheckBox stays null when no flags were received, so no focus request is made.
    if (firstCheckBox != null)
      firstCheckBox. requestFocus();
  }


  /**
   * Lets subclasses manage size.
   */
  @Override
  protected void manageDialogSize()
  {
    Dimension d = dialog.getPreferredSize();
    d.width  = Math.max(d.width, buttonPanelWidth);
    // Both sizes only grow: a preferred 250 by 180 becomes at least buttonPanelWidth wide and 300
    // high before the superclass applies it.
    d.height = Math.max(d.height, 300); // Just show the dialog a bit bigger
    dialog.setPreferredSize(d);

    super.manageDialogSize();
  }


  /**
   * Select or unselects all checkboxes
   */
  private void modifyCheckBoxes(boolean select)
  {
    // Only TracingFlagCheckBox components are changed; the editor labels and the bottom filler
    // label in the same panel are skipped.
    for (Component c : checkBoxPanel.getComponents())
    {
      if (c instanceof TracingFlagCheckBox)
      {
        TracingFlagCheckBox b = (TracingFlagCheckBox) c;
        b. forceSelected(select);
      }
    }
  }


  /**
   * Called when the user clicks on the OK button.
   */
  @Override
  protected void onOKButton()
  {
    // Check if any of the tracing flags have changed
    boolean changes = false;
    for (int i = 0; i < tracingFlags.length; i ++)
    {
      // Current flag objects are compared with the snapshot; the first difference is enough.
      if (tracingFlags[i]. isActive() != activeRefs[i])
      {
        changes = true;
        break;
      }
    }

    // Helps us send most compact answer to the host
    boolean selectAll = true;
    boolean unselectAll = true;
    // An empty array leaves both true, but changes is then false and nothing is sent.
    for (int i = 0; i < tracingFlags.length; i ++)
    {
      if (tracingFlags[i].isActive())
        unselectAll = false;
      else
        selectAll = false;
    }

    // Mixed selections send the whole array, while all-on or all-off send just the matching call.
    // The result of executeTask is not checked and super.onOKButton runs either way.
    if (changes && hostConnection.isFullAccess())
    {
      // Update tracing flags on host if something has changed
      final ISetLicenseUsageTracingFlags message = (ISetLicenseUsageTracingFlags) getMessageFactory().createMessage(ISetLicenseUsageTracingFlags.class);
      if (selectAll)
        message.selectAll();
      else if (unselectAll)
        message.unselectAll ();
      else
        message.setTracingFlags(tracingFlags);

      hostConnection.executeTask(() -> hostConnection.executeMessage(message));
    }

    super.onOKButton();
  }


  /**
   * Check box bound to a single tracing flag.
   */
  private class TracingFlagCheckBox extends JCheckBox implements ActionListener, FocusListener
  {
    /**
     * Same object as in the dialog's tracingFlags array, so writes here are what onOKButton later
     * sees.
     */
    private LicenseUsageTracingFlag tracingFlag;

    /**
     * Constructor.
     */
    public TracingFlagCheckBox(LicenseUsageTracingFlag tracingFlag, boolean fullAccess)
    {
      this.tracingFlag = tracingFlag;

      // The name joins editor name and feature, e.g. editor A with feature F gives A.F.
      setName(tracingFlag.getEditorName() + "." + tracingFlag.getFeature());
      final String feature = tracingFlag.getFeature();

      setToolTipText(feature);
      setText(feature);

      // Limit width down to max. 200 pixels
      final Dimension d = getPreferredSize();
      // Capping the preferred width can cut off long feature text; the tooltip set above still
      // shows the whole feature.
      d.width = Math.min(d.width, 200);
      setPreferredSize(d);

      setSelected(tracingFlag.isActive());

      // Without full access the box is disabled and gets no action listener, so its flag cannot
      // change.
      setEnabled(fullAccess);
      if (fullAccess)
        addActionListener(this);
      addFocusListener(this);
    }


    /**
     * Called when the user selects a checkbox.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      if (e. getSource() == this)
        tracingFlag.setActive(isSelected());
    }


    /**
     * Forces checkbox to be selected or not.
     */
    public void forceSelected(boolean flag)
    {
      // setSelected does not fire an ActionEvent, so actionPerformed would not run; the flag is
      // updated here directly.
      setSelected(flag);
      tracingFlag.setActive(flag);
    }


    @Override
    public void focusLost(FocusEvent e)
    {
    }


    @Override
    public void focusGained(FocusEvent e)
    {
      // Always move focus rect to begin of viewport
      final Rectangle r = getBounds();
      // scrollRectToVisible takes the box's own coordinates, so zeroing x and y turns its bounds
      // into its own area, and the scroll pane brings the focused box fully into view.
      r.y = 0;
      r.x = 0;
      this.scrollRectToVisible(r);
    }
  }
}
