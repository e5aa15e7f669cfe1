/*
 * Abstract Swing panel that serves as the base for one tab of the admin window. It passes frame,
 * message factory, preference, server-collection and widget-building calls on to the shared
 * AdminMain. Each tab keeps a resource prefix and joins it with "." to every suffix it passes on,
 * so a tab with prefix "Users" asking for "Title" looks up "Users.Title". Subclasses must supply
 * buildUI and refreshUI, and may override the empty setNotActive and onExit hooks.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminMessageFactory;

import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

public abstract class AdminUITab extends JPanel
{
  /**
   * Shared owner of the whole admin window. Every delegating method below dereferences it, so it
   * must be set before any of them runs.
   */
  public AdminMain adminMain;

  // constructor

  protected AdminUITab(AdminMain adminMain, String nlsSubPrefix)
  {
    this.adminMain = adminMain;
    // Set the NLS resource prefix to be prepended to all resource names that
    // are used in this object
    this.nlsPrefix = nlsSubPrefix;
    // The component name is set to the same prefix, so the tab can be found by its prefix.
    setName(nlsSubPrefix);
  }

  // Property

  public String getNls(String suffix, Object... params)
  {
    // Joins prefix and suffix with a dot before the lookup, and passes any format params through
    // unchanged.
    return AdminMain.getNls(nlsPrefix + "." + suffix, params);
  }

  /*
   * @return the nls corresponding to this key prefixed by this controller
   * resource prefix
   */
  public String getString(String suffix)
  {
    // Same lookup as getNls but without format params.
    return getNls(suffix);
  }

  public JFrame getFrame()
  {
    return adminMain.getFrame();
  }

  public String getResourcePrefix()
  {
    return this.nlsPrefix;
  }

  public IAdminMessageFactory getMessageFactory()
  {
    return adminMain.getMessageFactory();
  }

  // Preferences

  public String getPreference(String name)
  {
    return adminMain.getPreference(name);
  }

  public String getPreference(String name, String defaultValue)
  {
    return adminMain.getPreference(name, defaultValue);
  }

  public void setPreference(String name, String value)
  {
    adminMain.setPreference(name, value);
  }

  // Building blocks

  public JLabel createJLabel(String suffix)
  {
    return adminMain.createJLabel(nlsPrefix + "." + suffix);
  }

  public JTextField createJTextField(String name, String suffix)
  {
    return adminMain.createJTextField(name, nlsPrefix + "." + suffix);
  }

  public JButton createJButton(String name, String suffix)
  {
    return adminMain.createJButton(name, nlsPrefix + "." + suffix);
  }

  public JCheckBox createJCheckBox(String name, String suffix)
  {
    return adminMain.createJCheckBox(name, nlsPrefix + "." + suffix);
  }

  public ImageIcon createImageIcon(String path)
  {
    return AdminMain.createImageIcon(path);
  }

  /**
   * The label comes from getString, so the suffix is relative to this tab's prefix. A null icon
   * selects the text-only constructor. The item is named, wired to the listener and appended to
   * the menu, then returned so the caller can still change it.
   */
  public JMenuItem createPopupMenuItem(JPopupMenu menu, String name, String suffix, Icon icon, ActionListener activator)
  {
    JMenuItem item = null;
    if (icon == null)
      item = new JMenuItem(getString(suffix));
    else
      item = new JMenuItem(getString(suffix), icon);
    item.setName(name);
    item.addActionListener(activator);
    menu.add(item);
    return item;
  }

  public ServerConnectionCollection getServerCollection()
  {
    return adminMain.getServerCollection();
  }

  // lifecycle

  public abstract void buildUI();

  public abstract void refreshUI();

  /**
   * Empty hook that subclasses may override. It has no effect here.
   */
  public void setNotActive()
  {
  }

  public void onExit()
  {
  }

  // private data
  private String nlsPrefix;

  public boolean isVisibleByDefault()
  {
    return true;
  }

  /**
   * Tracks whether the tab is shown now. It is separate from isVisibleByDefault and starts as
   * true.
   */
  private boolean currentlyVisible = true;

  public boolean isCurrentlyVisible()
  {
    return currentlyVisible;
  }

  public void setCurrentlyVisible(boolean currentlyVisible)
  {
    this.currentlyVisible = currentlyVisible;
  }
}
