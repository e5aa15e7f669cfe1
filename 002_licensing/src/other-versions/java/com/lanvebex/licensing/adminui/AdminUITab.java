package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminSupplier;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Abstract class for user interface components of the License Administration GUI.
 */

@SuppressWarnings("serial")
public abstract class AdminUITab extends JPanel {
  
  public AdminMain adminMain;

  /**
   * Instance constructor.
   *
   * @param adminMain        where I belong
   * @param nlsPrefix        resource key prefix used for text input; also used as the panel name
   */
  
  protected AdminUITab(AdminMain adminMain, String nlsPrefix) {

    this.adminMain = adminMain;
    this.nlsPrefix = nlsPrefix;

    // The resource prefix doubles as the Swing component name.
    setName(nlsPrefix);

  }

  private String nlsPrefix;

  /**
   * Rewrite a specific component key text into an absolute name.
   *
   * @param key    non-absolute input key
   * @return normalized key using the current subpanel's prefix
   *
   * @see #getNls(String)
   */
  
  private String absoluteKey(String key) { return nlsPrefix + "." + key; }

  /**
   * Relative resource localization method.
   *
   * @param key    resource key of external text
   * @return localized text for the prefixed resource key
   *
   * @see #getNls
   */
  public String getNls(String key) {
    // Keys resolve under the tab's prefix: prefix "servers" and key "title" read "servers.title".
    return AdminMain.getNls(absoluteKey(key));
  }

  /**
   * Relative resource localization method with one parameter.
   *
   * @param key    resource key of external text
   * @param par01  parameter value used in key pattern
   * @return localized text for the prefixed resource key
   *
   * @see #getNls
   */
  public String getNls(String key, Object par01) {
    // Fixed-arity overloads are chosen before the varargs one, so one or two parameters never
    // allocate an array here.
    return AdminMain.getNls(absoluteKey(key), par01);
  }

  /**
   * Relative resource localization method with two parameters.
   *
   * @param key    resource key of external text
   * @param par01  parameter value used in key pattern
   * @param par02  parameter value used in key pattern
   * @return localized text for the prefixed resource key
   *
   * @see #getNls
   */
  public String getNls(String key, Object par01, Object par02) {
    return AdminMain.getNls(absoluteKey(key), par01, par02);
  }

  /**
   * Relative resource localization method with several parameters.
   *
   * @param key    resource key of external text
   * @param parms  parameter values used in key pattern
   * @return localized text for the prefixed resource key
   *
   * @see #getNls
   */
  public String getNls(String key, Object... parms) {
    return AdminMain.getNls(absoluteKey(key), parms);
  }
  
  public String getResourcePrefix() {
    return nlsPrefix;
  }
  
  /**
   * Access the messages model currently in use.
   * 
   * @return the message supplier of the main window
   */

  public IAdminSupplier getMessageFactory() {
    return adminMain.getMessageFactory();
  }

  /**
   * Preference access goes through adminMain; a tab keeps no store of its own.
   */
  public String getPreference(String preferenceBase) {
    return adminMain.getPreference(preferenceBase);
  }

  public void setPreference(String preferenceBase, String value) {
    adminMain.setPreference(preferenceBase, value);
  }

  public void removePreference(String preferenceBase) {
    adminMain.removePreference(preferenceBase);
  }

  /**
   * Create a label associated with this tab.
   * 
   * @param keySuffix   end part of the resource key for the label text
   * @return a new label for local language text
   */
  public JLabel createJLabel(String keySuffix) {
    // Same key scheme as getNls: the suffix is appended to this tab's prefix after a dot.
    return adminMain.createJLabel( nlsPrefix + "." + keySuffix );
  }

  /**
   * Create a button associated with this tab.
   * 
   * @param name        internal name used to identify the button in the user interface
   * @param keySuffix   end part of the resource key for the button text
   * @return a new button for local language text
   */
  public JButton createJButton(String name, String keySuffix) {
    return adminMain.createJButton(name, nlsPrefix + "." + keySuffix );
  }

  /**
   * Create a checkbox associated with this tab.
   * 
   * @param name        internal name used to identify the button in the user interface
   * @param keySuffix   end part of the resource key for the button text
   * @return a new checkbox for local language text
   */
  public JCheckBox createJCheckBox(String name, String keySuffix) {
    return adminMain.createJCheckBox(name, nlsPrefix + "." + keySuffix);
  }

  public JMenuItem createPopupMenuItem(JPopupMenu pm, String name, String keySuffix, Icon icon, ActionListener listener) {
    // The suffix is prefixed as in getNls; the item is appended to pm in call order and returned
    // for further setup.
    JMenuItem newItem = new JMenuItem(getNls(keySuffix), icon);
    newItem.setName(name);
    newItem.addActionListener(listener);
    pm.add(newItem);
    return newItem;
  }
  
  /**
   * Access to the current collection of servers.
   * 
   * @return currently active collection of servers
   */

  public ServerConnectionCollection getServerCollection() {
    return adminMain.getServerCollection();
  }
  
  /**
   * Last chance save or restore. Override if needed.
   */

  public void onExit() {
    // default implementation does nothing
  }
  
  // build the UI lazily on the first refresh
  
  public final void refreshUI1() {
    // buildUI runs once, before the first refreshUI; built is set only after it returns, so an
    // exception there retries the build on the next refresh.
    if (!built) buildUI();
    built = true;
    refreshUI();
  }

  public abstract void buildUI();

  boolean built;
  
  /**
   * Refresh the content of the panel based on latest status.
   */

  public abstract void refreshUI();
  
  /**
   * Hook with an empty default; subclasses override it if they need to.
   */
  public void setNotActive() {
    // do nothing, override if needed
  }

  /**
   * @return default visibility
   */
  
  public boolean isVisibleByDefault() {
    return true;
  }
  
  /**
   * @return current visibility
   */

  public boolean isCurrentlyVisible() {
    return currentlyVisible;
  }
  
  /**
   * Change the visibility
   * @param currentlyVisible desired state
   */

  public void setCurrentlyVisible(boolean currentlyVisible) {
    // Independent of isVisibleByDefault: the field starts true whatever that method returns.
    this.currentlyVisible = currentlyVisible;
  }
  
  /**
   * Current visibility
   */
  
  private boolean currentlyVisible = true;

}
