package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.util.Misc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Create and process the Admin Password dialog.
 */
public class AdminPasswordDialog extends AdminUIDialog {
  /**
   * Preferred width of each password field, in columns.
   */
  private static final int TEXTFIELDSIZE = 16;

  JPanel centerPanel;

  JLabel fullAccessPasswordLabel;
  JPasswordField fullAccessPassword;
  JLabel newFullAccessPasswordLabel;
  JPasswordField newFullAccessPassword;
  JLabel renewFullAccessPasswordLabel;
  JPasswordField renewFullAccessPassword;

  JLabel newRestrictedAccessPasswordLabel;
  JPasswordField newRestrictedAccessPassword;
  JLabel renewRestrictedAccessPasswordLabel;
  JPasswordField renewRestrictedAccessPassword;

  JLabel fullAccessLabel;
  JLabel restrictedAccessLabel;

  Window parent;

  /**
   * Current stored credentials as passed in by the caller, possibly hashed. They must be non-null
   * before showDialog(), which calls isEmpty() on the full access one.
   */
  String fullAccessPasswordString;
  String restrictedAccessPasswordString;

  /**
   * Set only when OK is accepted. Read them only after isOKSelected() returns true.
   */
  String newFullAccessCredentials;
  String newRestrictedAccessCredentials;

  boolean okSelected;
  boolean restrictedAccessEnabled;
  /**
   * True once the matching "new" field has been focused. Only then is that field read on OK;
   * otherwise the stored credential is kept.
   */
  boolean fullAccessCleared;
  boolean restrictedAccessCleared;
  boolean hashedPassword;
  boolean customerMode;

  /**
   * Constructor.
   * @param adminMain Our main object.
   * @param parent The parent window, could be null.
   * @param restrictedAccessEnabled True if the restricted access mode is enabled, false otherwise.
   * @param isHashedPassword flag indicating if password are hashed of not.
   * @param isCustomerMode flag indicating if the dialog is used in customer mode.
   */
  public AdminPasswordDialog(AdminMain adminMain, Window parent, boolean restrictedAccessEnabled,
      boolean isHashedPassword, boolean isCustomerMode) {
    // All NLS keys of this dialog get the "AdminCredentials." prefix, e.g. "Title" becomes
    // "AdminCredentials.Title".
    super(adminMain, "AdminCredentials");

    this.parent = parent;

    // Initialize states.

    this.restrictedAccessEnabled = restrictedAccessEnabled;
    this.hashedPassword = isHashedPassword;
    this.customerMode = isCustomerMode;
  }

  /**
   * Set the current full access password.
   * @param s The password string (empty if no password is set).
   */
  public void setFullAccessPassword(String s) {
    fullAccessPasswordString = s;
  }

  /**
   * Get the "new" full access credentials.
   * @return The password string (empty if no password is set).
   */
  public String getFullAccessPassword() {
    return newFullAccessCredentials;
  }

  /**
   * Set the current restricted access password.
   * @param s The password string (empty if no password is set).
   */
  public void setRestrictedAccessPassword(String s) {
    restrictedAccessPasswordString = s;
  }

  /**
   * Get the "new" restricted access credentials.
   * @return The password string. This will be empty if the Full Access password is empty (even if
   *         user saved a value for RO).
   */
  public String getRestrictedAccessPassword() {
    return newRestrictedAccessCredentials;
  }

  /**
   * Return the status of the dialog (selected OK or cancel).
   * @return True if OK was selected, false if Cancel was selected.
   */
  public boolean isOKSelected() {
    return okSelected;
  }

  /**
   * Display the dialog.
   */
  public void showDialog() {
    // Only the presence of the variable matters; any value, even an empty one, enables replay.
    int replayState = System.getenv("CATRECORDREPLAY") == null ? 0 : 1;

    // Build the labels
    fullAccessPasswordLabel = new JLabel(getNls("CurrentPassword.Title"));
    fullAccessLabel = new JLabel(getNls("FullAccessMode.Title"));
    restrictedAccessLabel = new JLabel(getNls("RestrictedAccessMode.Title"));

    restrictedAccessLabel.setEnabled(restrictedAccessEnabled);

    newFullAccessPasswordLabel = new JLabel(getNls("NewPassword.Title"));
    renewFullAccessPasswordLabel = new JLabel(getNls("ReNewPassword.Title"));

    // Initialize the values.
    fullAccessPassword = new JPasswordField(TEXTFIELDSIZE);
    fullAccessPassword.setName("OldPassword");

    newFullAccessPassword = new JPasswordField(TEXTFIELDSIZE);
    newFullAccessPassword.setName("NewPassword");
    // The fields are prefilled with the stored credential string, not with a typed password. The
    // first focus clears them.
    newFullAccessPassword.setText(fullAccessPasswordString);

    renewFullAccessPassword = new JPasswordField(TEXTFIELDSIZE);
    renewFullAccessPassword.setName("ReNewPassword");
    renewFullAccessPassword.setText(fullAccessPasswordString);

    // Add listeners on password
    newFullAccessPassword.addFocusListener(new FocusListener() {
      @Override
      public void focusLost(FocusEvent e) {}

      @Override
      public void focusGained(FocusEvent e) {
        // The first time the field gets focus, clear content
        if (!fullAccessCleared) {
          newFullAccessPassword.setText("");
          renewFullAccessPassword.setText("");

          fullAccessCleared = true;
        }
      }
    });

    // Is the password field for RO should be edited
    // In customerMode restricted access password always available
    // but in other mode only if a full access password is set
    // and not empty
    boolean shouldSetNewRestrictedPassword = restrictedAccessEnabled
        && (customerMode || !fullAccessPasswordString.isEmpty());

    newRestrictedAccessPasswordLabel = new JLabel(getNls("NewPassword.Title"));
    newRestrictedAccessPasswordLabel.setEnabled(shouldSetNewRestrictedPassword);

    renewRestrictedAccessPasswordLabel = new JLabel(getNls("ReNewPassword.Title"));
    renewRestrictedAccessPasswordLabel.setEnabled(shouldSetNewRestrictedPassword);

    newRestrictedAccessPassword = new JPasswordField(TEXTFIELDSIZE);
    newRestrictedAccessPassword.setEnabled(shouldSetNewRestrictedPassword);
    newRestrictedAccessPassword.setName("NewPasswordRO");
    newRestrictedAccessPassword.setText(restrictedAccessPasswordString);

    renewRestrictedAccessPassword = new JPasswordField(TEXTFIELDSIZE);
    renewRestrictedAccessPassword.setEnabled(shouldSetNewRestrictedPassword);
    renewRestrictedAccessPassword.setName("ReNewPasswordRO");
    renewRestrictedAccessPassword.setText(restrictedAccessPasswordString);

    // Without this listener restrictedAccessCleared stays false, so a disabled restricted field is
    // never read and its stored credential is kept.
    if (shouldSetNewRestrictedPassword) {
      newRestrictedAccessPassword.addFocusListener(new FocusListener() {

        @Override
        public void focusLost(FocusEvent e) {}

        @Override
        public void focusGained(FocusEvent e) {
          // The first time the field gets focus, clear content
          if (!restrictedAccessCleared) {
            newRestrictedAccessPassword.setText("");
            renewRestrictedAccessPassword.setText("");

            restrictedAccessCleared = true;
          }
        }
      });
    }

    // In record/replay mode, clear the fields as if they had been focused
    if (replayState != 0) {
      // Replay cannot produce real focus changes, so the listeners are called directly. This sets
      // the cleared flags and makes the replayed field values count on OK.
      FocusListener[] fullFocusListeners = newFullAccessPassword.getFocusListeners();
      for (FocusListener listener : fullFocusListeners) {
        listener.focusGained(new FocusEvent(newFullAccessPassword, FocusEvent.FOCUS_GAINED));
      }
      fullFocusListeners = newFullAccessPassword.getFocusListeners();
      for (FocusListener listener : fullFocusListeners) {
        listener.focusLost(new FocusEvent(newFullAccessPassword, FocusEvent.FOCUS_LOST));
      }

      FocusListener[] roListeners = newRestrictedAccessPassword.getFocusListeners();
      for (FocusListener listener : roListeners) {
        listener.focusGained(new FocusEvent(newRestrictedAccessPassword, FocusEvent.FOCUS_GAINED));
      }
      roListeners = newRestrictedAccessPassword.getFocusListeners();
      for (FocusListener listener : roListeners) {
        listener.focusLost(new FocusEvent(newRestrictedAccessPassword, FocusEvent.FOCUS_LOST));
      }
    }

    // Build the center element

    centerPanel = new JPanel();

    GridBagLayout gridbag = new GridBagLayout();
    centerPanel.setLayout(gridbag);

    GridBagConstraints gridbagConstraints = new GridBagConstraints();
    gridbagConstraints.weighty = 0.0;
    gridbagConstraints.weightx = 0.0;

    gridbagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridbagConstraints.anchor = GridBagConstraints.CENTER;

    gridbagConstraints.gridheight = 1;
    gridbagConstraints.gridwidth = 1;

    // Row counter. The current password row exists only when a full access password is set, so
    // every later row moves up by one without it.
    int currentYposition = 0;

    // Note: On FullAccess Mode, we show old password only if there is one
    gridbagConstraints.insets = new Insets(3, 20, 3, 10);

    if (!fullAccessPasswordString.isEmpty()) {
      gridbagConstraints.gridx = 0;
      gridbagConstraints.gridy = currentYposition++;
      gridbag.setConstraints(fullAccessPasswordLabel, gridbagConstraints);
      centerPanel.add(fullAccessPasswordLabel);

      gridbagConstraints.gridx = 1;
      gridbag.setConstraints(fullAccessPassword, gridbagConstraints);
      centerPanel.add(fullAccessPassword);
    }

    gridbagConstraints.gridx = 0;
    gridbagConstraints.gridy = currentYposition++;
    // Section headers span both the label and field columns.
    gridbagConstraints.gridwidth = 2;
    gridbagConstraints.insets = new Insets(20, 10, 10, 10);
    gridbag.setConstraints(fullAccessLabel, gridbagConstraints);
    centerPanel.add(fullAccessLabel);

    gridbagConstraints.gridy = currentYposition++;
    gridbagConstraints.gridx = 0;
    gridbagConstraints.gridwidth = 1;
    gridbagConstraints.insets = new Insets(3, 20, 3, 10);
    gridbag.setConstraints(newFullAccessPasswordLabel, gridbagConstraints);
    centerPanel.add(newFullAccessPasswordLabel);

    gridbagConstraints.gridx = 1;
    gridbag.setConstraints(newFullAccessPassword, gridbagConstraints);
    centerPanel.add(newFullAccessPassword);

    gridbagConstraints.gridy = currentYposition++;
    gridbagConstraints.gridx = 0;
    gridbag.setConstraints(renewFullAccessPasswordLabel, gridbagConstraints);
    centerPanel.add(renewFullAccessPasswordLabel);

    gridbagConstraints.gridx = 1;
    gridbag.setConstraints(renewFullAccessPassword, gridbagConstraints);
    centerPanel.add(renewFullAccessPassword);

    gridbagConstraints.insets = new Insets(20, 10, 10, 10);
    gridbagConstraints.gridx = 0;
    gridbagConstraints.gridy = currentYposition++;
    gridbagConstraints.gridwidth = 2;
    gridbag.setConstraints(restrictedAccessLabel, gridbagConstraints);
    centerPanel.add(restrictedAccessLabel);

    // reset insets
    gridbagConstraints.gridwidth = 1;
    gridbagConstraints.insets = new Insets(3, 20, 3, 10);

    gridbagConstraints.gridy = currentYposition++;
    gridbagConstraints.gridx = 0;
    gridbag.setConstraints(newRestrictedAccessPasswordLabel, gridbagConstraints);
    centerPanel.add(newRestrictedAccessPasswordLabel);

    gridbagConstraints.gridx = 1;
    gridbag.setConstraints(newRestrictedAccessPassword, gridbagConstraints);
    centerPanel.add(newRestrictedAccessPassword);

    gridbagConstraints.gridy = currentYposition++;
    gridbagConstraints.gridx = 0;
    gridbag.setConstraints(renewRestrictedAccessPasswordLabel, gridbagConstraints);
    centerPanel.add(renewRestrictedAccessPasswordLabel);

    gridbagConstraints.gridx = 1;
    gridbag.setConstraints(renewRestrictedAccessPassword, gridbagConstraints);
    centerPanel.add(renewRestrictedAccessPassword);

    // The dialog is application-modal, so this returns only after it is disposed. Callers then
    // read isOKSelected() and the getters.
    createAndShowDialog(parent, "AdminPasswordDialog", getNls("Title"), null, centerPanel, false,
        Button.OK, Button.Cancel);
  }

  /**
   * Get the trimmed password from the JPasswordField and get char array.
   * @param passwordField JPasswordField to get the password from.
   * @return The char array.
   */
  private static final char[] getPassword(JPasswordField passwordField) {
    // Leading and trailing whitespace is dropped, so a field holding only spaces counts as empty,
    // which means "remove the password".
    return new String(passwordField.getPassword()).trim().toCharArray();
  }

  @Override
  protected void onOKButton() {
    // Checks run in order: current password, full confirmation, restricted confirmation. Only the
    // first failure is reported, and the dialog stays open.
    char[] oldFullPassword = getPassword(fullAccessPassword);
    // null means "never touched, keep the stored value", while an empty array means "remove it".
    // newPassword() relies on this difference.
    char[] newFullPassword = fullAccessCleared ? getPassword(newFullAccessPassword) : null;
    char[] renewFullPassword = getPassword(renewFullAccessPassword);
    char[] newRestrictedPassword = restrictedAccessCleared ? getPassword(newRestrictedAccessPassword) : null;
    char[] renewRestrictedPassword = getPassword(renewRestrictedAccessPassword);

    // Check the current password and the confirmations.

    if (!fullAccessPasswordString.isEmpty() && !Misc.compareCredentials(oldFullPassword, fullAccessPasswordString, hashedPassword)) {
      // error
      reinitField(fullAccessPassword, "Error1");
    } else if (fullAccessCleared && !Arrays.equals(newFullPassword, renewFullPassword)) {
      // error
      reinitField(renewFullAccessPassword, "Error2");
    } else if (restrictedAccessCleared && !Arrays.equals(newRestrictedPassword, renewRestrictedPassword)) {
      // error
      reinitField(renewRestrictedAccessPassword, "Error2");
    } else {
      // Reached only when the current password matched (or none was set) and every edited pair
      // agreed.
      String tmpNewFullAccessCredentials = newPassword(newFullPassword, fullAccessPasswordString);
      String tmpNewRestrictedAccessCredentials = newPassword(newRestrictedPassword,
          restrictedAccessPasswordString);
      // An empty result means a password is being removed. If the full access check refuses, the
      // restricted one is not asked.
      if ((tmpNewFullAccessCredentials.isEmpty()
          && !testEmptyPassword("Error3", fullAccessPasswordString, "SuppressFullAccess"))
          || (tmpNewRestrictedAccessCredentials.isEmpty()
              && !testEmptyPassword("Error4", restrictedAccessPasswordString, "SuppressRestrictedAccess"))) {
        // Refused removal: the dialog stays open and okSelected stays false.
        return;
      }

      // Note that empty string is allowed
      okSelected = true;
      newFullAccessCredentials = tmpNewFullAccessCredentials;
      // Without a full access password, the restricted access password is dropped
      newRestrictedAccessCredentials = newFullAccessCredentials.isEmpty() ? ""
          : tmpNewRestrictedAccessCredentials;

      // Disposes the dialog, which ends the modal showDialog() call.
      super.onOKButton();
    }
  }

  // Note that empty password is allowed
  private String newPassword(char[] charPwd, String oldPwd) {
    // Returns the stored string unchanged for null, "" for an empty entry, and otherwise the
    // encoded form, hashed when hashedPassword is set.
    String result;
    if (charPwd == null) {
      result = oldPwd;
    } else if (charPwd.length == 0) {
      result = "";
    } else {
      result = Misc.encodeCredentials(charPwd, hashedPassword);
    }

    return result;
  }

  /**
   * Returns true when an empty password is accepted. Customer mode always refuses it. Otherwise it
   * is accepted silently if none was set, or after a Yes confirmation.
   */
  private boolean testEmptyPassword(String errID, String existingPwd, String suppressPrefID) {
    // Empty password not allowed if user is customer
    boolean result = false;
    if (customerMode) {
      popupError(errID);
    } else if (existingPwd.isEmpty() || confirmSuppress(suppressPrefID)) {
      result = true;
    }

    return result;
  }

  /**
   * Only the failing field is cleared. The cleared flags and the other fields keep their state, so
   * the user can retype just this field.
   */
  private void reinitField(JPasswordField field, String id) {
    // error
    popupError(id);

    field.setText("");
    field.requestFocus();
  }

  /**
   * Reads the "<id>.Text" and "<id>.Title" keys under this dialog's prefix, e.g.
   * "AdminCredentials.Error1.Text".
   */
  private void popupError(String id) {
    JOptionPane.showMessageDialog(dialog, getNls(id + ".Text"), getNls(id + ".Title"),
        JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Any answer other than Yes, including closing the box, counts as No.
   */
  private boolean confirmSuppress(String id) {
    return JOptionPane.showConfirmDialog(dialog, getNls(id + ".Text"), getNls(id + ".Title"),
        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
  }
}
