package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.admin.interfaces.IAdminSupplier;
import com.lanvebex.licensing.adminui.AdminMain;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Define the base class used to create all dialog of the UI.
 * This class provide methods to return standardized Buttons and methods to create the Button panel area.
 * Subclasses should override only methods to change specific behavior of dialog. See onOKButton() as an
 * example.
 */
public abstract class AdminUIDialog extends WindowAdapter {
  /**
   * Define Buttons used in dialog.
   * Subclasses should use these "standardized" Buttons, to have OK left to Cancel.
   * NOTE: If it is not possible to use them, try to respect the order define below to handle default
   * selection correctly.
   */
  public static enum Button {
    /**
     * The order is significant. A button's ordinal indexes buttonActions, so both lists must keep
     * the same order, with OK before Cancel.
     */
    OK, Cancel, Apply, Connect, Test, Back, Print, Close;

    /**
     * Get the text of the Button.
     * @return the text of the button for the current NLS (get from AdminMain NLS).
     */
    public final String getText() {
      return text;
    }

    private final String text;

    private Button() {
      // Each text is resolved once, when the enum is first used, from the key
      // "Dialog.<name>.Title", e.g. "Dialog.OK.Title". Later NLS changes are not seen.
      this.text = AdminMain.getNls("Dialog." + name() + ".Title");
    }
  }

  /**
   * Define array of default action to do on Button.
   * Use to be able to use them in coverage mode.
   */
  public final Runnable[] buttonActions = {this::onOKButton, this::onCancelButton, this::onApplyButton,
      this::onConnectButton, this::onTestButton, this::onBackButton, this::onPrintButton,
      this::onCloseButton};

  /**
   * Escape is bound to Cancel, or to Close when there is no Cancel button.
   */
  public static final KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

  /** In the coverage mode (ie DSLM_COVERAGE set to TRUE) call all methods (subclass callbacks). */
  static final boolean coverageMode = "TRUE".equals(System.getenv("DSLM_COVERAGE"));

  public AdminMain adminMain;
  public final String nlsPrefix;
  public JDialog dialog;

  /** Define when the dialog is resizable. */
  public static final int Resizable = 1;

  /** Define when the dialog could change it size (and this size is keep between opening). */
  public static final int KeepSize = 2;

  /**
   * Bit mask of Resizable and KeepSize.
   */
  public int attributes;
  /**
   * Size applied before showing. windowClosed() compares against it to decide whether to save a
   * new size.
   */
  public Dimension dialogSize = new Dimension();

  /** Define the Button created if used in the button panel passed to createAndShowDialog().*/
  public JButton okButton, cancelButton, applyButton, connectButton, testButton, backButton, printButton,
      closeButton;
  
  /**
   * Constructor.
   * @param adminMain Our main object.
   * @param nlsPrefix the Nls namespace (could be empty).
   */
  protected AdminUIDialog(AdminMain adminMain, String nlsPrefix) {
    this.adminMain = adminMain;
    this.nlsPrefix = nlsPrefix;
  }

  private String absoluteKey(String key) {
    // For example, prefix "AdminCredentials" and key "Title" give "AdminCredentials.Title". An
    // empty prefix leaves the key unchanged.
    return nlsPrefix.isEmpty() ? key : nlsPrefix + "." + key;
  }

  /**
   * Return AdminMain.getNls(key) with the nlsPrefix added to the key.
   */
  public String getNls(String key) {
    return AdminMain.getNls(absoluteKey(key));
  }

  /**
   * Return AdminMain.getNls(key, param1) with the nlsPrefix added to the key.
   */
  public String getNls(String key, Object object) {
    return AdminMain.getNls(absoluteKey(key), object);
  }

  /**
   * Return AdminMain.getNls(key, param1, param2) with the nlsPrefix added to the key.
   */
  public String getNls(String key, Object object1, Object object2) {
    return AdminMain.getNls(absoluteKey(key), object1, object2);
  }

  /**
   * Return AdminMain.getNls(key, Object... parameters) with the nlsPrefix added to the key.
   */
  public String getNls(String key, Object... objects) {
    // Java prefers the fixed-arity overloads above, so this one is used only for three or more
    // arguments, or for an explicit array.
    return AdminMain.getNls(absoluteKey(key), objects);
  }

  /**
   * Return the AdminMain object.
   */
  public AdminMain getAdminMain() {
    return adminMain;
  }

  /**
   * Return the factory to build License Server objects.
   */
  public IAdminSupplier getMessageFactory() {
    return adminMain.getMessageFactory();
  }

  /**
   * Read a preference string.
   * @param prefName The preference name.
   * @param defaultValue The default value (null if none).
   */
  public String getPreference(String prefName, String defaultValue) {
    return adminMain.getPreference(prefName, defaultValue);
  }

  /**
   * Save a preference string.
   * @param prefName The preference name.
   * @param value The new preference value (null to suppress the preference).
   */
  public void setPreference(String prefName, String value) {
    adminMain.setPreference(prefName, value);
  }

  /**
   * Read a boolean preference from the UI dictionary.
   * @param pref The Java preference name.
   * @param defaultValue The default value (true or false).
   */
  private static boolean getUI(String pref, boolean defaultValue) {
    boolean v = defaultValue;
    Object uiValue = UIManager.getDefaults().get(pref);
    // A missing or non-Boolean entry falls back to the default.
    if (uiValue instanceof Boolean)
      v = (Boolean) uiValue;

    return v;
  }

  /**
   * Read an integer preference from the UI dictionary.
   * @param pref The Java preference name.
   * @param defaultValue The default value.
   */
  private static int getUI(String pref, int defaultValue) {
    int v = defaultValue;
    Object uiValue = UIManager.getDefaults().get(pref);
    if (uiValue instanceof Integer)
      v = (Integer) uiValue;

    return v;
  }

  /**
   * Create and show the dialog (onDialogShow() and manageDialogSize() are called before packing).
   * @param parent The parent of the dialog (could be null).
   * @param name the name of the dialog (used by the replay).
   * @param title the dialog title.
   * @param bottomControl the control placed above the main control (could be null).
   * @param mainControl the center control (could be null).
   * @param dialogResizable true if the dialog is resizable.
   * @param buttons the buttons to add in the dialog. If empty in coverage mode, all button actions are
   *          run.
   */
  protected void createAndShowDialog(Window parent, String name, String title, Component bottomControl,
      Component mainControl, boolean dialogResizable, Button... buttons) {
    // This overload can only set Resizable, never KeepSize.
    createAndShowDialog(parent, name, title, bottomControl, mainControl, dialogResizable ? Resizable : 0,
        buttons);
  }

  /**
   * Create and show the dialog (onDialogShow() and manageDialogSize() are called before packing).
   * @param parent The parent of the dialog (could be null).
   * @param name the name of the dialog (used by the replay).
   * @param title the dialog title.
   * @param bottomControl the control placed above the main control (could be null).
   * @param mainControl the center control (could be null).
   * @param dialogFeatures specify features of the dialog (if resizable or keep size).
   * @param buttons the buttons to add in the dialog. If empty in coverage mode, all button actions are
   *          run.
   */
  protected void createAndShowDialog(Window parent, String name, String title, Component bottomControl,
      Component mainControl, int dialogFeatures, Button... buttons) {
    // With no buttons in coverage mode, every callback runs before any dialog exists. This is why
    // the default callbacks check dialog for null.
    if (coverageMode && buttons.length == 0) {
      // In coverage mode, run all button actions
      Arrays.asList(buttonActions).forEach(Runnable::run);
    }

    attributes = dialogFeatures;

    // Because the dialog is application-modal, setVisible(true) below blocks until it is disposed.
    dialog = new JDialog(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
    // The name is used by the replay.
    dialog.setName(name);

    // DISPOSE_ON_CLOSE makes windowClosed() fire for button-driven disposal as well as for the
    // window close box, so the size is saved either way.
    dialog.addWindowListener(this); // this implement windowClosed().
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    dialog.setResizable((attributes & Resizable) == Resizable);

    if (bottomControl != null) {
      dialog.getContentPane().add(bottomControl, BorderLayout.NORTH);
    }

    if (mainControl != null) {
      dialog.getContentPane().add(mainControl, BorderLayout.CENTER);
    }

    if (buttons.length > 0) {
      Container buttonPanel = createButtonArea(buttons);
      dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    // Enter triggers OK anywhere in the dialog.
    if (okButton != null) {
      dialog.getRootPane().setDefaultButton(okButton);
    }

    if (cancelButton != null) {
      // The buttons must already exist, so createButtonArea() has to run first. Index 0 is the
      // listener added there, which dispatches through buttonActions.
      dialog.getRootPane().registerKeyboardAction(cancelButton.getActionListeners()[0], escapeStroke,
          JComponent.WHEN_IN_FOCUSED_WINDOW);
    } else if (closeButton != null) {
      dialog.getRootPane().registerKeyboardAction(closeButton.getActionListeners()[0], escapeStroke,
          JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    // Before the pack, set the size to keep.
    onDialogShow();
    // Both hooks run before pack(), so any preferred size they set is what pack() uses.
    manageDialogSize();

    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
  }

  /**
   * Method call before packing the dialog.
   * during this call user can do some operations that will impact the dialog construction.
   */
  protected void onDialogShow() {
  }

  /**
   * Set the preferred dialog size.
   */
  protected void manageDialogSize() {
    // Start from the preferred size of the content.
    dialogSize = dialog.getPreferredSize();
    // Working copy. dialogSize keeps the content size for the comparison below.
    Dimension currentSize = new Dimension(dialogSize);

    if ((attributes & KeepSize) == KeepSize) {
      // Try to get the previous size.
      // The value is saved as wxh.
      try {
        // The size is stored as "WxH", e.g. "640x480". A missing preference or bad text raises an
        // exception, which is caught, and the content size is kept.
        String[] wh = getPreference(absoluteKey("DialogSize"), null).split("x");
        currentSize = new Dimension(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
      } catch (Exception ex) {
        // don't make anything
      }
    }

    // Check if the desired size is possible (set it to the screen size if needed).
    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
    // Clamped to the screen, e.g. a saved 2500x900 on a 1920x1080 screen becomes 1920x900.
    currentSize.width = Math.min(currentSize.width, screenDim.width);
    currentSize.height = Math.min(currentSize.height, screenDim.height);

    // The preferred size is forced only when it differs, so pack() otherwise sizes to the content.
    if (!currentSize.equals(dialogSize)) {
      dialogSize = currentSize;
      dialog.setPreferredSize(dialogSize);
    }
  }

  /**
   * Save the dialog size in the preference, so that the dialog keeps the same size when re-opening.
   */
  @Override
  public void windowClosed(WindowEvent we) {
    // The size is saved only when the user changed it from the size applied at opening.
    if ((attributes & KeepSize) == KeepSize) {
      Dimension currentSize = dialog.getSize();
      if (!currentSize.equals(dialogSize)) {
        // The size have changed, save it in preferences.
        setPreference(absoluteKey("DialogSize"),
            Integer.toString(currentSize.width) + 'x' + Integer.toString(currentSize.height));
      }
    }
  }

  /**
   * Create the area to hold the buttons. It is possible to add additional ones by creating them and adding
   * them to the returned container.
   * @param buttons the buttons to add to the area.
   */
  protected Container createButtonArea(Button... buttons) {
    JPanel buttonArea = new JPanel();
    buttonArea.setBorder(new EmptyBorder(10, 10, 10, 10));
    // Uses the same look-and-feel settings as JOptionPane. When absent, the defaults are same-size
    // buttons, 6 pixels of padding and centered.
    buttonArea
        .setLayout(new ButtonAreaLayout((getUI("OptionPane.sameSizeButtons", true)), (getUI("OptionPane.buttonPadding", 6)),
            getUI("OptionPane.buttonOrientation", SwingConstants.CENTER)));

    // If a Button appears twice, its field refers to the last one created. Both copies still run
    // the same action.
    for (Button button : buttons) {
      JButton swingButton = new JButton(button.getText());
      if (button == Button.OK) {
        okButton = swingButton;
      } else if (button == Button.Cancel) {
        cancelButton = swingButton;
      } else if (button == Button.Apply) {
        applyButton = swingButton;
      } else if (button == Button.Connect) {
        connectButton = swingButton;
      } else if (button == Button.Test) {
        testButton = swingButton;
      } else if (button == Button.Back) {
        backButton = swingButton;
      } else if (button == Button.Print) {
        printButton = swingButton;
      } else if (button == Button.Close) {
        closeButton = swingButton;
      }

      // some buttons have same text and have to be differentiated
      swingButton.setName(button.name());

      // Dispatching through buttonActions lets a subclass override, e.g. onOKButton(), run when
      // its button is pressed.
      swingButton.addActionListener((ActionEvent e) -> buttonActions[button.ordinal()].run());

      buttonArea.add(swingButton);
    }

    return buttonArea;
  }

  /**
   * This custom layout manager behaves quite similarly (but not identical) to JOptionPane's
   * ButtonAreaLayout.
   */
  class ButtonAreaLayout implements LayoutManager {

    /**
     * Constructor, build a ButtonAreaLayout object with user-specified values for syncAllWidths, padding,
     * and orientation.
     */
    ButtonAreaLayout(boolean syncAllWidths, int padding, int orientation) {
      this.syncAllWidths = syncAllWidths;
      this.padding = padding;
      this.orientation = orientation;

      if (coverageMode) {
        // Calls the no-op methods so coverage mode reaches them.
        addLayoutComponent(null, null); // call it
        removeLayoutComponent(null); // call it
      }
    }

    protected boolean syncAllWidths;
    protected int padding;

    private int orientation;

    /** Impl of the LayoutManager interface */
    @Override
    public void layoutContainer(Container container) {
      Component[] children = container.getComponents();

      if (children == null || children.length <= 0)
        return;

      int numChildren = children.length;
      Dimension[] sizes = new Dimension[numChildren];

      Insets insets = container.getInsets();
      // All buttons share one row at the top inset.
      int yLoc = insets.top;

      int maxWidth = 0;
      int maxHeight = 0;
      int totalWidth = 0;
      int xLoc;
      int start, increment;

      boolean ltr = container.getComponentOrientation().isLeftToRight();

      // If left to right, lay out the children in order.
      // If right to left, lay out the children in reverse order.
      if (ltr) {
        // The start and step make the first component laid out the leftmost one, in both LTR and
        // RTL.
        start = 0;
        increment = +1;
      } else {
        start = numChildren - 1;
        increment = -1;
      }

      // Fetch the sizes of the children, and calculate the width/height max
      for (int i = 0; i < numChildren; i++) {
        sizes[i] = children[i].getPreferredSize();

        // Update the maximum width and height
        maxWidth = Math.max(maxWidth, sizes[i].width);
        maxHeight = Math.max(maxHeight, sizes[i].height);

        // Add on the width
        totalWidth += sizes[i].width;
      }

      // If all the widths are to be the same, then that's the max width
      // times the # elements.
      if (syncAllWidths)
        totalWidth = maxWidth * numChildren;

      // Add in paddings
      totalWidth += ((numChildren - 1) * padding);

      // Factor in orientation
      int orientationLocal = orientation;

      // If right to left, mirror LEFT and RIGHT, anything else is centered
      if (!ltr) {
        // In RTL, LEFT and RIGHT swap. Any other orientation value, including LEADING and
        // TRAILING, is centered.
        if (orientation == SwingConstants.RIGHT)
          orientationLocal = SwingConstants.LEFT;
        else if (orientation == SwingConstants.LEFT)
          orientationLocal = SwingConstants.RIGHT;
        else
          orientationLocal = SwingConstants.CENTER;
      }

      xLoc = insets.left;

      if (orientationLocal == SwingConstants.RIGHT) {
        xLoc = container.getWidth() - insets.right - totalWidth;
      } else {
        if (orientationLocal == SwingConstants.CENTER) {
          // Centering ignores the insets. For example, a width of 300 and a total of 200 give xLoc
          // 50.
          xLoc = (container.getWidth() - totalWidth) / 2;
        }
      }

      // xLoc will be the top-left position of the first component to be
      // laid out, for both LTR and RTL
      for (int i = start; i >= 0 && i < numChildren; i += increment) {
        // Determine the position of left/top
        int xRealLoc = xLoc;

        if (syncAllWidths)
          children[i].setBounds(xRealLoc, yLoc, maxWidth, maxHeight);
        else
          children[i].setBounds(xRealLoc, yLoc, sizes[i].width, sizes[i].height);

        // Advances by the width just set, which is maxWidth when widths are synced.
        xLoc += (children[i].getWidth() + padding);
      }
    }

    /**
     * Determine the minimum layout size using the maximum width and height amongst the buttons, plus
     * padding. If all buttons are sync'd, then just get the max width and multiply times the number of
     * buttons
     */
    @Override
    public Dimension minimumLayoutSize(Container container) {
      Dimension dim = new Dimension();

      if (container == null)
        return dim;

      Component[] children = container.getComponents();

      if (children == null || children.length <= 0)
        return dim;

      int numChildren = children.length;
      int maxWidth = 0;
      int maxHeight = 0;
      int totalWidth = 0;

      Insets insets = container.getInsets();

      int extraHeight = insets.top + insets.bottom;
      int extraWidth = insets.left + insets.right;

      if (syncAllWidths) {
        for (int i = 0; i < numChildren; i++) {
          Dimension size = children[i].getPreferredSize();

          maxHeight = Math.max(maxHeight, size.height);
          maxWidth = Math.max(maxWidth, size.width);
        }

        totalWidth = maxWidth * numChildren;

        // For example, 2 buttons with a widest of 80, padding 6 and 10-pixel insets on each side
        // give 20 + 160 + 6 = 186.
        dim.width = extraWidth + totalWidth + ((numChildren - 1) * padding);
      } else { // Each button width could be different
        for (int i = 0; i < numChildren; i++) {
          Dimension size = children[i].getPreferredSize();

          maxHeight = Math.max(maxHeight, size.height);

          totalWidth += size.width;
        }

        dim.width = extraWidth + totalWidth + ((numChildren - 1) * padding);
      }

      // The height is that of the tallest button plus the top and bottom insets.
      dim.height = extraHeight + maxHeight;

      return dim;
    }

    /** This ButtonAreaLayout behaves in the same way regardless of the container size */
    @Override
    public Dimension preferredLayoutSize(Container container) {
      // The container size has no effect, so preferred and minimum are the same.
      return minimumLayoutSize(container);
    }

    /**
     * Necessary but unused LayoutManager method.
     */
    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    /**
     * Necessary but unused LayoutManager method.
     */
    @Override
    public void removeLayoutComponent(Component comp) {
    }
  } // ButtonAreaLayout class

  /**
   * The buttons implementation.
   * Can be override by subclasses (and eventually call super() to implement the default way.
   */
  protected void onOKButton() {
    // dialog can be null when coverage mode runs the callbacks before a dialog is built.
    if (dialog != null)
      dialog.dispose();
  }

  protected void onCancelButton() {
    if (dialog != null)
      dialog.dispose();
  }

  /**
   * The remaining callbacks do nothing by default and do not close the dialog. Subclasses override
   * the ones they show.
   */
  protected void onApplyButton() {
  }

  protected void onConnectButton() {
  }

  protected void onTestButton() {
  }

  protected void onBackButton() {
  }

  protected void onPrintButton() {
  }

  protected void onCloseButton() {
  }
}
