/*
 * Builds and runs the Swing administration window for license servers. start turns command-line
 * flags into static switches, loads saved preferences and the message catalog, then constructs the
 * panel and parks the calling thread on the class monitor. The constructor picks a look and feel,
 * creates the frame, and builds a tool bar, a tabbed pane of AdminUITab pages and a menu bar. Menu
 * items and tool bar buttons route into shared connect, disconnect, property and stop helpers that
 * act on HostConnection objects from the ServerConnectionCollection, then ask the selected tab to
 * refresh. getNls and getPreference read static state that start sets before the constructor runs,
 * so that order is required.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminMessageFactory;
import com.lanvebex.licensing.admin.interfaces.IAdminTransportFactory;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.admin.util.MessageCatalog;
import com.lanvebex.licensing.adminui.impl.AdminUIPreferences;
import com.lanvebex.licensing.adminui.impl.MacOSExtension;
import com.lanvebex.licensing.adminui.impl.ProxyAuthenticator;
import com.lanvebex.licensing.adminui.impl.ServerConnectionParametersDialog;
import com.lanvebex.licensing.adminui.impl.ServerPropertyDialog;
import com.lanvebex.licensing.adminui.licenseusage.LicenseUsagePerFeatureTab;
import com.lanvebex.licensing.adminui.licenseusage.LicenseUsagePerUserTab;
import com.lanvebex.licensing.exceptions.AdminAlreadyConnected;
import com.lanvebex.licensing.exceptions.InvalidAdminLevelException;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.exceptions.ProxyAuthenticationFailed;
import com.lanvebex.licensing.exceptions.RemoteAdminFailed;
import com.lanvebex.licensing.exceptions.ServerAuthenticationRequired;
import com.lanvebex.licensing.exceptions.UnsupportedAuthenticationMethod;
import com.lanvebex.licensing.exceptions.UnsynchronizedHostsException;
import com.lanvebex.licensing.natives.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Authenticator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.TableModel;

public class AdminMain extends JPanel implements ChangeListener {

   // JToolbar buttons
   public static final int BTNConnect = 0;
   public static final int BTNDisconnect = 1;
   public static final int BTNRefresh = 2;
   public static final int BTNEnroll = 3;
   /**
    * Static slots filled by createToolBar at the BTN indices, 0 to 3. Because the array is static,
    * each new AdminMain overwrites the buttons stored by an earlier one.
    */
   public static final AbstractButton[] toolBarButtons = new AbstractButton[6];

   // Resolution of the Admin GUI
   private static final int PREFERRED_WIDTH = 720;
   /**
    * Used as the panel's preferred size, so frame.pack in showUI gives 720 by 640 whenever no
    * positive saved width and height exist.
    */
   private static final int PREFERRED_HEIGHT = 640;
   /**
    * The key includes the OS name, so each platform keeps its own look and feel choice in the
    * shared preferences.
    */
   private static final String PREFERREDLAFKEYNAME = "L&F " + System.getProperty("os.name");

   private JMenuBar menuBar;
   private JToolBar toolBar;
   private final JFrame frame;
   private javax.swing.JTabbedPane tabbedPane;
   /**
    * Holds every tab, hidden ones included, in creation order. Indices here differ from tabbedPane
    * indices once a tab is hidden. Code elsewhere casts tabs[0] to ServerTab, so ServerTab must
    * stay first.
    */
   private AdminUITab[] tabs;

   /**
    * Assigned in start before the constructor. getNls dereferences it directly, so any call before
    * start fails with a NullPointerException.
    */
   private static MessageCatalog messageCatalog;
   private static AdminUIPreferences adminUISettings;
   private final IAdminTransportFactory transportFactory;
   private final IAdminMessageFactory messageFactory;
   private final ServerConnectionCollection serverCollection;
   /**
    * The tab last chosen in the tabbed pane. It receives refreshUI calls and is told setNotActive
    * just before the selection changes.
    */
   private AdminUITab currentTab;

   /**
    * Set to true only when initializeUI manages to load the report tab by reflection.
    */
   public static boolean hasReportTab;
   public static boolean advancedProperties;
   public static boolean countersButton;
   private static boolean showV5V6PairingTab = false;
   /**
    * Set by start when settings are reset or the preferences are new. The constructor then opens a
    * new localhost connection.
    */
   private static boolean displayNewServerConnection = false;
   private static boolean enabled3d = false;
   private static boolean usagePerUser;
   

   /** Starts the UI on the HTTP admin transport; exits with start's return code. */
   public static void main(String[] args) {
      // start returns only after another thread notifies AdminMain.class or interrupts the waiting
      // thread. Closing the window and the Exit item end the JVM on their own.
      System.exit(start(args, new com.lanvebex.licensing.admin.transport.AdminTransportFactory(),
            com.lanvebex.licensing.admin.transport.AdminMessageFactory.create()));
   }

   /**
    * Arguments that match no flag are skipped. "-locale" consumes the next argument and compares
    * it, ignoring case, with Locale.toString of each available locale, so "-locale fr_fr" selects
    * fr_FR. When nothing matches, the default locale stays. A trailing "-locale" with no value is
    * ignored.
    */
   public static int start(String[] args, IAdminTransportFactory transportFactory, IAdminMessageFactory messageFactory) {
      for (int i = 0; i < args.length; i++) {
         if ("-resetSettings".equals(args[i])) {
            AdminUIPreferences.doNotLoad = true;
         } else if ("-noSettings".equals(args[i])) {
            AdminUIPreferences.doNotLoadOrSave = true;
         } else if ("-advancedProperties".equals(args[i])) {
            advancedProperties = true;
         } else if ("-enabled3d".equals(args[i])) {
            enabled3d = true;
         } else if ("-counters".equals(args[i])) {
            countersButton = true;
         } else if ("-showV5V6PairingTab".equals(args[i])) {
            showV5V6PairingTab = true;
         } else if ("-usagePerUser".equals(args[i])) {
            usagePerUser = true;
         } else if ("-locale".equals(args[i]) && i + 1 < args.length) {
            // The pre-increment consumes the value, so the loop does not read it again as a flag.
            String locStr = args[++i];
            for (Locale locale : Locale.getAvailableLocales()) {
               if (locale.toString().equalsIgnoreCase(locStr)) {
                  Locale.setDefault(locale);
                  break;
               }
            }
         } else if ("-useDefaultCodePage".equals(args[i])) {
            MessageCatalog.useDefaultCodePage = true;
         }
      }
      // Set before any window is created so that Java2D reads the Direct3D switch before it
      // chooses its rendering pipeline.
      System.setProperty("sun.java2d.d3d", enabled3d ? "true" : "false");

      // When no settings supplied, display a new server connection.
      adminUISettings = new AdminUIPreferences();
      if (AdminUIPreferences.doNotLoad || adminUISettings.isNew()) {
         displayNewServerConnection = true;
      }

      // Created after "-locale" may have changed the default, so every later translation uses the
      // chosen language.
      messageCatalog = new MessageCatalog(Locale.getDefault());

      // The constructor builds and shows the whole UI. The instance is not kept here, because the
      // frame and its listeners hold it.
      new AdminMain(transportFactory, messageFactory);

      // Wait until UI terminates
      synchronized (AdminMain.class) {
         try {
            AdminMain.class.wait();
         } catch (InterruptedException ignore) {
         }
      }
      return 0;
   }

   /**
    * Order matters here. The server collection exists before any tab receives this, the look and
    * feel is set before any component is created, and the frame exists before initializeUI
    * installs the menu bar on it and before showUI adds the panel to it.
    */
   public AdminMain(IAdminTransportFactory transportFactory, IAdminMessageFactory messageFactory) {
      this.transportFactory = transportFactory;
      this.messageFactory = messageFactory;
      this.serverCollection = new ServerConnectionCollection(this);

      // With -noSettings the default is Nimbus. Otherwise the default is null, so only a saved
      // class name can become the preferred look and feel.
      String parefferedLAFkeyName = getPreference(PREFERREDLAFKEYNAME, AdminUIPreferences.doNotLoadOrSave ? "javax.swing.plaf.nimbus.NimbusLookAndFeel" : null);
      UIManager.LookAndFeelInfo primary = null, secondary = null;
      String systemLookAndFeelName = UIManager.getSystemLookAndFeelClassName();
      // primary becomes the installed look and feel whose class matches the preference, and
      // secondary becomes the system one. If the preference names the system class, the first
      // branch takes it and primary is already set.
      for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
         if (info.getClassName().equals(parefferedLAFkeyName)) {
            primary = info;
         } else if (info.getClassName().equals(systemLookAndFeelName)) {
            secondary = info;
         }
      }
      // Falls back to the platform's system look and feel when no installed look and feel matches
      // the saved class name.
      if (primary == null) {
         primary = secondary;
      }
      // frame is still null at this point, so setLookAndFeel skips the component tree update and
      // only switches UIManager, stores the preference and remaps the Enter key.
      setLookAndFeel(primary);

      setLayout(new BorderLayout());

      setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));

      frame = createFrame(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());

      // On macOS, hooks the frame and this panel into the platform environment before any tab or
      // menu exists.
      if (System.getProperty("os.name").indexOf("Mac OS X") >= 0) {
         MacOSExtension.initMacOSXEnvironment(frame, this);
      }
      initializeUI();
      showUI();
      
      // On first use or after -resetSettings, starts a connection to "localhost" through the first
      // tab. This depends on tabs[0] being a ServerTab.
      if (displayNewServerConnection) {        
         // Create a new connection from the server tab
         ((ServerTab)tabs[0]).createConnection("localhost");
      } 
   }

   /**
    * Builds the tool bar, the tabbed pane, every tab and the menu bar, then selects the first tab.
    * The menus come after the tabs because the View menu lists them.
    */
   private void initializeUI() {
      JPanel buttonBar = new JPanel();
      buttonBar.setLayout(new BorderLayout());
      add(buttonBar, BorderLayout.NORTH);

      toolBar = createToolBar();
      add(toolBar, BorderLayout.NORTH);

      // Tells the outgoing tab setNotActive before the pane switches. The new currentTab is
      // assigned later, in stateChanged. During the first setSelectedIndex currentTab is still
      // null, so no tab is notified.
      tabbedPane = new javax.swing.JTabbedPane() {
         @Override
         public void setSelectedIndex(int index) {
            if (currentTab != null) {
               currentTab.setNotActive();
            }
            super.setSelectedIndex(index);
         }
      };
      tabbedPane.setName("Tabs");
      add(tabbedPane, BorderLayout.CENTER);

      // Tab order sets both the pane order and the tabs array. ServerTab must stay first because
      // tabs[0] is cast to it.
      List<AdminUITab> tabList = new ArrayList<AdminUITab>();
      tabList.add(new ServerTab(this));
      tabList.add(new LicenseTab(this));
      tabList.add(new LicenseUsagePerFeatureTab(this));

      // -usagePerUser swaps the recycle tab for the per-user usage tab. The two never appear
      // together.
      if( usagePerUser){
         tabList.add(new LicenseUsagePerUserTab(this));
      } else {      
         tabList.add(new RecycleLicenseTab(this));
      }
      if (showV5V6PairingTab) {
         tabList.add(new TransitionPairingTab(this));
      }
      tabList.add(new AuthorizeAdminTab(this));
      // Loads the report tab by class name through a public constructor that takes AdminMain. If
      // the class is absent or construction throws, the stack trace is printed, the tab is left
      // out and hasReportTab stays false.
      try {
         Class<?> reportTabClass = Class.forName("com.lanvebex.licensing.stat.ReportTab");
         Constructor<?> constructor = reportTabClass.getConstructor(new Class[] { com.lanvebex.licensing.adminui.AdminMain.class });
         AdminUITab reportTab = (AdminUITab)constructor.newInstance(new Object[] { this });
         tabList.add(reportTab);
         hasReportTab = true;
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      tabList.add(new LogsTab(this));
      tabList.add(new StatsTab(this));
      tabList.add(new MapTab(this));
      tabs = tabList.toArray(new AdminUITab[tabList.size()]);

      // Every tab is built, even a hidden one, so a later View menu toggle can insert it without
      // building it. For a prefix P, visibility is stored under "PTab.Visible" and the title comes
      // from "P.Title". When no value is saved, the tab's own default applies.
      for (AdminUITab tab : tabs) {
         tab.buildUI();

         boolean visibility = "true".equals(getPreference(tab.getResourcePrefix() + "Tab.Visible", tab.isVisibleByDefault() ? "true" : "false"));
         tab.setCurrentlyVisible(visibility);

         if (tab.isCurrentlyVisible()) {
            tabbedPane.add(getNls(tab.getResourcePrefix() + ".Title"), tab);
         }
      }

      menuBar = createMenus();
      frame.setJMenuBar(menuBar);

      // Pane index 0 and tabs[0] are paired as the starting selection. The guard only skips this
      // when the tab list is empty.
      int initialTab = 0;
      if (initialTab < tabs.length) {
         tabbedPane.setSelectedIndex(initialTab);
         currentTab = tabs[initialTab];
      }
      // The listener is added after the first selection, so building the UI does not trigger a
      // refresh before any server is connected.
      tabbedPane.addChangeListener(this);
   }

   @Override
   public void stateChanged(ChangeEvent e) {
      Component selected = ((JTabbedPane)e.getSource()).getSelectedComponent();
      if (selected instanceof AdminUITab) {
         currentTab = (AdminUITab)selected;
         refreshUI();
      }
   }

   /**
    * Restores the saved size when both width and height are positive, and packs to the preferred
    * size otherwise. The frame is centred on its screen. For a 1920 by 1080 screen at the origin
    * and a 720 by 640 frame, x is 600 and y is 220. A frame larger than the screen is placed at
    * the screen's left or top edge.
    */
   public void showUI() {
      if (getFrame() != null) {
         JFrame frame = getFrame();
         frame.setIconImage(createImage("administrator.gif"));

         frame.setTitle(AdminMain.getNls("Title"));

         frame.getContentPane().add(this, BorderLayout.CENTER);

         // Integer.parseInt throws NumberFormatException if the stored preference is not a whole
         // number. The default "0" selects pack.
         int width = Integer.parseInt(getPreference("AdminMain.Width", "0"));
         int height = Integer.parseInt(getPreference("AdminMain.Height", "0"));
         if (width > 0 && height > 0) {
            frame.setSize(width, height);
         } else {
            frame.pack();
         }

         // ResizeListener stores later size changes as preferences, and CloseListener gives each
         // tab its onExit call when the window goes away.
         frame.addComponentListener(new ResizeListener());
         frame.addWindowListener(new CloseListener());

         Rectangle screenRect = frame.getGraphicsConfiguration().getBounds();
         Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(frame.getGraphicsConfiguration());

         int x = screenRect.width < frame.getSize().width ? screenRect.x : screenRect.x + screenRect.width / 2 - frame.getSize().width / 2;
         int y = screenRect.height < frame.getSize().height ? screenRect.y : screenRect.y + screenRect.height / 2 - frame.getSize().height / 2;
         // to avoid having frame title going behind taskbar
         if (y < insets.top) {
            y = insets.top;
         }
         frame.setLocation(x, y);
         frame.setVisible(true);
      }
   }

   /**
    * Top-level menus use the JMenuBar constructor. The Connect, ConnectRestricted, Disconnect,
    * Properties and Stop entries are CustomMenu submenus whose per-host items are built each time
    * they open.
    */
   public JMenuBar createMenus() {
      JMenuBar menuBar = new JMenuBar();
      menuBar.setName("MenuBar");
      CustomMenu menu = null;

      menu = new CustomMenu(menuBar, "Servers", "ServerMenu");
      new CustomMenuItem(menu, "New", "ServerMenu", "New");
      new CustomMenu(menu, "Connect", "ServerMenu", "Connect");
      new CustomMenu(menu, "ConnectRestricted", "ServerMenu", "ConnectRestricted");
      new CustomMenu(menu, "Disconnect", "ServerMenu", "Disconnect");
      new CustomMenuItem(menu, "ConnectAll", "ServerMenu", "ConnectAll");
      new CustomMenuItem(menu, "DisconnectAll", "ServerMenu", "DisconnectAll");
      new CustomMenu(menu, "Properties", "ServerMenu", "Property");
      new CustomMenu(menu, "Stop", "ServerMenu", "Stop");
      menu.addSeparator();
      new CustomMenuItem(menu, "Exit", "ServerMenu", "Exit");

      menu = new CustomMenu(menuBar, "License", "LicenseMenu");
      new CustomMenuItem(menu, "Enroll", "LicenseMenu", "Enroll");

      menu = new CustomMenu(menuBar, "View", "ViewMenu");
      // Picks one mnemonic per tab: the first character above space in the lower-cased title that
      // no earlier tab took. For titles "Servers" then "Stats", these are 's' and 't'. When no
      // character is free, the slot stays '\0' and the item gets no mnemonic. Hidden tabs take
      // part too.
      char[] takenMnemonics = new char[tabs.length];
      for (int index = 0; index < tabs.length; index++) {
         final AdminUITab tab = tabs[index];
         String title = getNls(tab.getResourcePrefix() + ".Title");
         for (int i = 0; i < title.length(); i++) {
            char c = Character.toLowerCase(title.charAt(i));
            if (c > ' ') {
               boolean isUnique = true;
               for (int j = 0; j < index; j++) {
                  if (takenMnemonics[j] == c) {
                     isUnique = false;
                     break;
                  }
               }
               if (isUnique) {
                  takenMnemonics[index] = c;
                  break;
               }
            }
         }
         new CustomMenuItem(menu, tab.getResourcePrefix(), "ViewMenu", title, takenMnemonics[index], tab.isCurrentlyVisible());
      }
      // Reuses the local variable for a nested submenu inside View. Its items get "LafMenu" as
      // menuText, which actionPerformed dispatches on.
      menu = new CustomMenu(menu, "LookAndFeel", "ViewMenu", "LookAndFeel");
      for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
         new CustomMenuItem(menu, "LafMenu", info);
      }

      menu = new CustomMenu(menuBar, "Help", "HelpMenu");
      new CustomMenuItem(menu, "About", "HelpMenu", "About");

      return menuBar;
   }

   /**
    * Creates four image buttons and stores them in the static toolBarButtons array. JToolBar.add
    * returns the added component, which is cast back to AbstractButton. Connect and Disconnect act
    * on every host and then refresh the current tab. Enroll opens the enrollment action.
    */
   public JToolBar createToolBar() {
      JToolBar toolBar = new JToolBar();

      toolBar.setName("ToolBar");

      toolBarButtons[BTNConnect] = (AbstractButton)toolBar.add(createJImageButton("ConnectAll", "ToolBar.Connect", createImageIcon("connect.gif")));
      toolBarButtons[BTNDisconnect] = (AbstractButton)toolBar.add(createJImageButton("DisconnectAll", "ToolBar.Disconnect", createImageIcon("disconnect.gif")));
      toolBarButtons[BTNRefresh] = (AbstractButton)toolBar.add(createJImageButton("Refresh", "ToolBar.Refresh", createImageIcon("refresh.gif")));

      toolBarButtons[BTNEnroll] = (AbstractButton)toolBar.add(createJImageButton("Enroll", "ToolBar.Enroll", createImageIcon("import.gif")));

      toolBarButtons[BTNConnect].addActionListener(new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            connectAllServers();
            refreshUI();
         }
      });

      toolBarButtons[BTNDisconnect].addActionListener(new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            disconnectAllServers();
            refreshUI();
         }
      });

      // One RefreshAction instance serves both the button and the F5 key, so both refresh the tab
      // that is showing.
      RefreshAction refreshAction = new RefreshAction();
      toolBarButtons[BTNRefresh].addActionListener(refreshAction);

      toolBarButtons[BTNEnroll].addActionListener(new EnrollAction(AdminMain.this));

      // Add F5 shortcut to the tool bar refresh button, active whenever the window has focus.
      KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
      InputMap inputMap = toolBarButtons[BTNRefresh].getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
      ActionMap actionMap = toolBarButtons[BTNRefresh].getActionMap();
      // The action name "RefreshAction" links the F5 keystroke in the input map to the action in
      // the action map.
      inputMap.put(keyStroke, refreshAction.getValue(Action.NAME));
      actionMap.put(refreshAction.getValue(Action.NAME), refreshAction);
      return toolBar;
   }

   public JFrame getFrame() {
      return frame;
   }

   public JMenuBar getMenuBar() {
      return menuBar;
   }

   /**
    * Returns the frame's content pane, which is not this panel. showUI adds the panel into that
    * pane.
    */
   public Container getContentPane() {
      return getFrame().getContentPane();
   }

   /**
    * EXIT_ON_CLOSE ends the JVM after the window-closing listeners have run, so
    * CloseListener.windowClosing still reaches the tabs first.
    */
   public static JFrame createFrame(GraphicsConfiguration gc) {
      JFrame frame = new JFrame(gc);
      frame.setName("Frame");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      return frame;
   }

   /**
    * Looks the key up in the "LicenseAdminUI" catalog and replaces "/P1", "/P2" and so on, or
    * their lower-case forms, with the parameters. Only the first occurrence of each marker is
    * replaced. Parameters are handled from last to first, so "/P1" cannot match the start of
    * "/P10". For "Host /P1 on /P2" with ("a", "b"), the result is "Host a on b". A null parameter
    * becomes "null", and a marker missing from the text is skipped.
    */
   public static String getNls(String msgKey, Object... params) {
      String msg;
      if (msgKey == null) {
         // With a null key there is no lookup, and the result is "null" followed by the bracketed
         // parameter list, such as "null[a, b]".
         msg = msgKey + Arrays.toString(params);
      } else {
         msg = messageCatalog.get("LicenseAdminUI", msgKey);
         if (params != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = params.length - 1; i >= 0; i--) {
               String lookfor = "/P" + (i + 1);
               int index = msg.indexOf(lookfor);
               if (index == -1) {
                  lookfor = "/p" + (i + 1);
                  index = msg.indexOf(lookfor);
               }
               if (index != -1) {
                  sb.setLength(0);
                  sb.append(msg.substring(0, index));
                  sb.append(String.valueOf(params[i]));
                  sb.append(msg.substring(index + lookfor.length()));
                  msg = sb.toString();
               }
            }
         }
      }
      return msg;
   }

   public static final String getString(String key) {
      return getNls(key);
   }

   /**
    * Uses the first character of the translated text as the mnemonic. An empty translation makes
    * charAt(0) throw StringIndexOutOfBoundsException.
    */
   public char getMnemonicChar(String key) {
      return getNls(key).charAt(0);
   }

   public static ImageIcon createImageIcon(String filename) {
      return createImageIcon(filename, filename);
   }

   /**
    * The path is absolute from the classpath root and resolved through AdminMain's class. The
    * description defaults to the file name in the one-argument overload.
    */
   public static ImageIcon createImageIcon(String filename, String description) {
      String resourcePath = "/resources/images/" + filename;
      return new ImageIcon(AdminMain.class.getResource(resourcePath), description);
   }

   public Image createImage(String filename) {
      String resourcePath = "/resources/images/" + filename;
      return Toolkit.getDefaultToolkit().createImage(getClass().getResource(resourcePath));
   }

   public IAdminMessageFactory getMessageFactory() {
      return messageFactory;
   }

   public IAdminTransportFactory getMessageTransportFactory() {
      return transportFactory;
   }

   public String getPreference(String key) {
      return getPreference(key, null);
   }

   /**
    * Passes the default through to the preferences object. Values are stored as strings, and
    * callers parse numbers and booleans themselves.
    */
   public String getPreference(String key, final String defaultValue) {
      return adminUISettings.getProperty(key, defaultValue);
   }

   public void setPreference(String key, String value) {
      adminUISettings.setProperty(key, value);
   }

   public ServerConnectionCollection getServerCollection() {
      return serverCollection;
   }

   public JLabel createJLabel(String resProp) {
      return new JLabel(AdminMain.getNls(resProp + ".Title"));
   }

   /**
    * The initial text is the saved preference under resProp, or blank. A short help text beginning
    * with '!' is not used as a tooltip, the same rule as in the other factory methods below.
    */
   public JTextField createJTextField(String name, String resProp) {
      JTextField field = new JTextField();
      field.setName(name);
      field.setText(getPreference(resProp, ""));
      String shortHelp = AdminMain.getNls(resProp + ".ShortHelp");
      if (!shortHelp.startsWith("!")) {
         field.setToolTipText(shortHelp);
      }
      return field;
   }

   public JButton createJImageButton(String name, String resProp, Icon icon) {
      JButton button = new JButton(icon);
      button.setName(name);
      String shortHelp = AdminMain.getNls(resProp + ".ShortHelp");
      if (!shortHelp.startsWith("!")) {
         button.setToolTipText(shortHelp);
      }
      return button;
   }

   public JToggleButton createJImageToggleButton(String name, String resProp, Icon icon) {
      JToggleButton button = new JToggleButton(icon);
      button.setName(name);
      String shortHelp = AdminMain.getNls(resProp + ".ShortHelp");
      if (!shortHelp.startsWith("!")) {
         button.setToolTipText(shortHelp);
      }
      return button;
   }

   public JButton createJButton(String name, String resProp) {
      JButton button = new JButton(AdminMain.getNls(resProp + ".Title"));
      button.setName(name);
      String shortHelp = AdminMain.getNls(resProp + ".ShortHelp");
      if (!shortHelp.startsWith("!")) {
         button.setToolTipText(shortHelp);
      }
      return button;
   }

   public JCheckBox createJCheckBox(String name, String resProp) {
      JCheckBox box = new JCheckBox(AdminMain.getNls(resProp + ".Title"));
      box.setName(name);
      final String shortHelp = AdminMain.getNls(resProp + ".ShortHelp");
      if (!shortHelp.startsWith("!")) {
         box.setToolTipText(shortHelp);
      }
      return box;
   }

   /**
    * Only the selected tab refreshes. Other tabs stay as they are until stateChanged selects them
    * and refreshes them.
    */
   public void refreshUI() {
      if (currentTab != null) {
         currentTab.refreshUI();
      }
   }

   /**
    * Disconnects before showing the modal error dialog, so the rest of the UI no longer sees the
    * server as connected while the dialog is open. The contacted server name fills /P1.
    */
   public void lostConnection(ServerConnection serverConnection) {
      serverConnection.disconnect();
      String title = AdminMain.getNls("ConnectionLost.Title");
      String message = AdminMain.getNls("ConnectionLost.Text", serverConnection.getContactedServerName());
      JOptionPane.showMessageDialog(getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Same as the ServerConnection overload, but for one host. The host's toString text fills the
    * message.
    */
   public void lostConnection(HostConnection hostConnection) {
      hostConnection.disconnect();
      String title = AdminMain.getNls("ConnectionLost.Title");
      String message = AdminMain.getNls("ConnectionLost.Text", hostConnection.toString());
      JOptionPane.showMessageDialog(getFrame(), message, title, JOptionPane.ERROR_MESSAGE);
   }

   /**
    * Unlike lostConnection, this keeps the connection open and only shows a warning naming the
    * host.
    */
   public void operationNotPermitted(HostConnection hostConnection) {
      String title = AdminMain.getNls("NotPermitted.Title");
      String message = AdminMain.getNls("NotPermitted.Text", hostConnection);
      JOptionPane.showMessageDialog(getFrame(), message, title, JOptionPane.WARNING_MESSAGE);
   }

   /**
    * Refreshes the component actually showing in the pane rather than currentTab. Its name doubles
    * as the F5 key binding in createToolBar.
    */
   private class RefreshAction extends AbstractAction {
      public RefreshAction() {
         super("RefreshAction");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         Component comp = tabbedPane.getSelectedComponent();
         if (comp != null && comp instanceof AdminUITab) {
            ((AdminUITab)comp).refreshUI();
         }
      }
   }

   /**
    * closeTabs runs on both windowClosing and windowClosed, and the Exit item calls it before
    * dispose. Tabs must therefore tolerate onExit being called more than once.
    */
   private class CloseListener extends WindowAdapter {
      @Override
      public void windowClosing(WindowEvent e) {
         closeTabs();
      }

      @Override
      public void windowClosed(WindowEvent e) {
         closeTabs();
      }

      private void closeTabs() {
         for (AdminUITab tab : tabs) {
            tab.onExit();
         }
      }
   }

   /**
    * Connects every host with read-write mode requested and force set, so authentication dialogs
    * receive force equal to true.
    */
   private void connectAllServers() {
      connectServers(getServerCollection().getHostConnections(), false);
   }

   /**
    * Skips hosts that are already connected. For the others it shows error prompts and read-only
    * warnings.
    */
   protected void connectServers(HostConnection[] hostConnections, boolean readOnly) {
      for (HostConnection hc : hostConnections) {
         if (!hc.isConnected()) {
            connectServer(hc, true, true, readOnly, true);
         }
      }
   }

   /**
    * Public-facing overload with force false. force only reaches the authentication dialog's
    * showDialog call.
    */
   protected void connectServer(HostConnection hostConnection, boolean showPrompt, boolean warnReadOnly, boolean readOnly) {
      connectServer(hostConnection, showPrompt, warnReadOnly, readOnly, false);
   }

   /**
    * Does nothing unless the host belongs to the collection's list. If the user cancels the first
    * parameter dialog, the method returns at once without a disconnect. Otherwise the loop retries
    * only after ServerAuthenticationRequired or IOException when the user confirms the dialog.
    * Every other outcome leaves the loop. A null returnMessage then disconnects the host, and the
    * finally block clears the process-wide Authenticator.
    */
   private void connectServer(HostConnection hostConnection, boolean showPrompt, boolean warnReadOnly, boolean readOnly, boolean force) {
      if (hostConnection != null && serverCollection.getHostConnectionList().contains(hostConnection)) {
         // Ask for the connection parameters on the first connect attempt if no host name was entered yet
         if (!hostConnection.isHostNameEntered()) {
            ServerConnectionParametersDialog dlg = new ServerConnectionParametersDialog(AdminMain.this, getFrame(), hostConnection, false);
            dlg.showDialog(false, true, "");
            if (!dlg.isOKSelected()) {
               return;
            }
            hostConnection.setHostNameEntered(true);
         }

         try {
            // Installs a ProxyAuthenticator only when the host uses a proxy.
            // Authenticator.setDefault is JVM-wide, so this lasts only for the attempt.
            Authenticator.setDefault(hostConnection.getProxy() == null ? null : new ProxyAuthenticator(AdminMain.this, getFrame(), hostConnection));
            IConnect message = getMessageFactory().createConnectMessage();
            IConnect returnMessage = null;

            // Retry until connected or the user cancels; returnMessage stays null on failure
            for (hostConnection.setReadOnlyMode(readOnly);;) {
               try {
                  returnMessage = hostConnection.executeMessage(message);

                  // Inform the user when the server only granted a read-only connection
                  if (warnReadOnly && hostConnection.isReadOnlyMode() && !readOnly) {
                     final String title = AdminMain.getNls("Connect.ReadOnlyMode.Title");
                     final String readWriteHost = hostConnection.getReadWriteHost();
                     final String text = readWriteHost.isEmpty() ? AdminMain.getNls("Connect.ReadOnlyMode1.Text", hostConnection) : AdminMain.getNls("Connect.ReadOnlyMode0.Text", hostConnection,
                                                                                                                                                                      readWriteHost);
                     JOptionPane.showMessageDialog(getFrame(), text, title, JOptionPane.INFORMATION_MESSAGE);
                  }

                  break;
               } catch (ServerAuthenticationRequired e) {
                  ServerConnectionParametersDialog dlg = new ServerConnectionParametersDialog(AdminMain.this, getFrame(), hostConnection, true);
                  dlg.showDialog(force, false, "");
                  if (!dlg.isOKSelected()) {
                     // returnMessage is null
                     break;
                  }
                  // Changes done on dlg are done on hostConnection
               } catch (RemoteAdminFailed e) {
                  if (!showPrompt) {
                     break;
                  }
                  String title = AdminMain.getNls("Connect.Error.Title");
                  String message2 = AdminMain.getNls("Connect.NoRemoteAdmin.Text", hostConnection);
                  JOptionPane.showMessageDialog(getFrame(), message2, title, JOptionPane.ERROR_MESSAGE);
                  // returnMessage is null
                  break;
               } catch (AdminAlreadyConnected e) {
                  if (!showPrompt) {
                     break;
                  }
                  String title = AdminMain.getNls("Connect.Error.Title");
                  String message2 = null;
                  // Uses the longer text with the exception message as /P2 when the exception
                  // carries one.
                  String message3 = e.getMessage();
                  if (message3 == null) {
                     message2 = AdminMain.getNls("Connect.AdminAlreadyConnected.Text", hostConnection);
                  } else {
                     message2 = AdminMain.getNls("Connect.AdminAlreadyConnectedEx.Text", hostConnection, message3);
                  }
                  JOptionPane.showMessageDialog(getFrame(), message2, title, JOptionPane.ERROR_MESSAGE);
                  // returnMessage is null
                  break;
               } catch (InvalidAdminLevelException e) {
                  if (!showPrompt) {
                     break;
                  }
                  String title = AdminMain.getNls("Connect.Error.Title");
                  String message2 = AdminMain.getNls("Connect.InvalidAdminLevel.Text", hostConnection);
                  JOptionPane.showMessageDialog(getFrame(), message2, title, JOptionPane.ERROR_MESSAGE);
                  // returnMessage is null
                  break;
               } catch (ProxyAuthenticationFailed e) {
                  if (!showPrompt) {
                     break;
                  }
                  String title = AdminMain.getNls("Connect.Error.Title");
                  String message2 = AdminMain.getNls("Connect.ProxyAuthenticationFailed.Text");
                  JOptionPane.showMessageDialog(getFrame(), message2, title, JOptionPane.ERROR_MESSAGE);
                  break;
               } catch (UnsupportedAuthenticationMethod e) {
                  if (!showPrompt) {
                     break;
                  }
                  String title = AdminMain.getNls("Connect.Error.Title");
                  String message2 = AdminMain.getNls("Connect.UnsupportedAuthenticationMethod.Text", e.getMessage());
                  JOptionPane.showMessageDialog(getFrame(), message2, title, JOptionPane.ERROR_MESSAGE);
                  break;
               } catch (UnsynchronizedHostsException e) {
                  if (!showPrompt) {
                     break;
                  }
                  String title = AdminMain.getNls("Connect.Error.Title");
                  String message2 = AdminMain.getNls("Connect.UnsynchronizedHostsException.Text", e.getMessage());
                  JOptionPane.showMessageDialog(getFrame(), message2, title, JOptionPane.ERROR_MESSAGE);
                  break;
               } catch (IOException e) {
                  if (!showPrompt) {
                     break;
                  }
                  String title = AdminMain.getNls("Connect.Error.Title");
                  String message2 = AdminMain.getNls("Connect.ErrorOthers.Text", hostConnection);
                  JOptionPane.showMessageDialog(getFrame(), message2, title, JOptionPane.ERROR_MESSAGE);

                  ServerConnectionParametersDialog dlg = new ServerConnectionParametersDialog(AdminMain.this, getFrame(), hostConnection, false);
                  dlg.showDialog(false, true, "");
                  if (!dlg.isOKSelected()) {
                     // returnMessage is null
                     break;
                  }
                  // Changes done on dlg are done on hostConnection
               }
               // Reinstalled after a retryable failure, because the dialog may have changed or
               // removed the proxy.
               Authenticator.setDefault(hostConnection.getProxy() == null ? null : new ProxyAuthenticator(AdminMain.this, getFrame(), hostConnection));
            }
            // A failed attempt leaves returnMessage null, and the host is disconnected so it is
            // not left half connected.
            if (returnMessage == null) {
               hostConnection.disconnect();
            }
         } finally {
            Authenticator.setDefault(null);
         }
      }
   }

   /**
    * Silent reconnect. Any exception from the connect message is swallowed, and a null result
    * disconnects the host. Unlike connectServer, this does not check that the host is in the
    * collection and shows no dialog.
    */
   protected void refreshConnection(HostConnection hostConnection) {
      if (hostConnection != null) {
         try {
            Authenticator.setDefault(hostConnection.getProxy() == null ? null : new ProxyAuthenticator(AdminMain.this, getFrame(), hostConnection));

            IConnect message = null;
            try {
               message = hostConnection.executeMessage(getMessageFactory().createConnectMessage());
            } catch (Exception ignore) {
            }
            if (message == null) {
               hostConnection.disconnect();
            }
         } finally {
            Authenticator.setDefault(null);
         }
      }
   }

   /**
    * Finds the combo entry with the same host name and selects it. With items [a, b] and a
    * different object whose host is "b", the combo's own b is returned. A null input, or a host
    * not found, falls back to the first item. An empty combo yields null and leaves the selection
    * untouched.
    */
   public static HostConnection refreshConnection(HostConnection hostConnection, JComboBox<HostConnection> comboBox) {
      HostConnection connection = hostConnection;
      if (connection == null && comboBox.getItemCount() > 0) {
         connection = comboBox.getItemAt(0);
      } else if (connection != null) {
         HostConnection found = null;
         for (int i = 0; i < comboBox.getItemCount(); i++) {
            HostConnection pc = comboBox.getItemAt(i);
            if (pc.getHostName().equals(connection.getHostName())) {
               found = pc;
               break;
            }
         }
         if (found != null) {
            connection = found;
         } else {
            if (comboBox.getItemCount() > 0) {
               connection = comboBox.getItemAt(0);
            } else {
               connection = null;
            }
         }
      }
      if (connection != null) {
         comboBox.setSelectedItem(connection);
      }
      return connection;
   }

   /**
    * Disconnects every connected host. Hosts that are not connected are skipped.
    */
   private void disconnectAllServers() {
      disconnectServers(getServerCollection().getHostConnections());
   }

   protected void disconnectServers(HostConnection[] hostConnections) {
      for (HostConnection hc : hostConnections) {
         if (hc.isConnected()) {
            disconnectServer(hc);
         }
      }
   }

   protected void disconnectServer(HostConnection hostConnection) {
      if (hostConnection != null) {
         hostConnection.disconnect();
      }
   }

   protected void disconnectServer(final ServerConnection serverConnection) {
      if (serverConnection != null) {
         serverConnection.disconnect();
      }
   }

   /**
    * Opens the property dialog for the first connected host of the server only, and refreshes the
    * current tab when showDialog returns. Nothing happens when the server is null or not
    * connected.
    */
   protected void propertyServer(final ServerConnection serverConnection) {
      if (serverConnection != null && serverConnection.isConnected()) {
         for (HostConnection hc : serverConnection.getHostConnections()) {
            if (hc.isConnected()) {
               ServerPropertyDialog dlg = new ServerPropertyDialog(AdminMain.this, getFrame(), hc);

               dlg.showDialog();
               refreshUI();
               break;
            }
         }
      }
   }

   protected void propertyServer(HostConnection hostConnection) {
      if (hostConnection != null && hostConnection.isConnected()) {
         ServerPropertyDialog dlg = new ServerPropertyDialog(AdminMain.this, getFrame(), hostConnection);
         dlg.showDialog();
         refreshUI();
      }
   }

   /**
    * Acts only on a connected host and after the user confirms. After the stop message is sent,
    * the host is disconnected. OperationNotPermitted keeps the connection and warns. An
    * IOException goes through lostConnection, which disconnects and shows an error.
    */
   protected void stopServer(HostConnection hostConnection) {
      if (hostConnection != null) {
         if (hostConnection.isConnected()) {
            String message = AdminMain.getNls("StopServer.Confirm.Text", hostConnection.getHostName());
            String title = AdminMain.getNls("StopServer.Confirm.Title");
            int confirm = JOptionPane.showConfirmDialog(getFrame(), message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (confirm == JOptionPane.OK_OPTION) {
               try {
                  hostConnection.executeMessage(getMessageFactory().createStopLicenseServerMessage());
                  hostConnection.disconnect();
               } catch (OperationNotPermitted e) {
                  operationNotPermitted(hostConnection);
               } catch (IOException e) {
                  lostConnection(hostConnection);
               }
            }
         }
      }
   }

   /**
    * Menu path for enrollment. The tool bar button uses an EnrollAction as a listener instead.
    */
   private void startEnroll() {
      new EnrollAction(AdminMain.this).showDialog();
   }

   public void showAboutDialog(final JFrame parent) {
      JLabel about = new JLabel(createImageIcon("about.png"));

      long buildDate = Util.getGenerationDate();
      String version = AdminMain.getNls("Version.Title", Util.getVersion(), Util.getRelease(), Util.getServicePack());
      String date = AdminMain.getNls("BuildDate.Title", DateFormat.getDateTimeInstance().format(new Date(buildDate)));
      JLabel v = new JLabel(version);
      JLabel d = new JLabel(date);

      String copyright = AdminMain.getNls("Copyright.Title");
      // Convert line breaks into HTML line breaks
      StringBuilder text = new StringBuilder();
      text.append("<html>");
      for (;;) {
         int idx = copyright.indexOf("\n");
         if (idx == -1) {
            break;
         }
         text.append(copyright.substring(0, idx));
         text.append("<br>");
         copyright = copyright.substring(idx + 1);
      }
      text.append(copyright);
      text.append("</html>");
      JLabel copyright2 = new JLabel(text.toString());

      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      panel.setBorder(new EmptyBorder(5, 5, 5, 5));
      panel.add(about);
      int delta = copyright2.getPreferredSize().width - about.getPreferredSize().width;
      if (delta > 0) {
         about.setBorder(new EmptyBorder(0, delta / 2, 0, 0));
      }
      panel.add(new JLabel(" "));
      panel.add(new JSeparator());
      panel.add(new JLabel(" "));
      panel.add(v);
      panel.add(d);
      panel.add(new JLabel(" "));
      panel.add(copyright2);

      // Button panel and button listeners.
      String[] buttonLabels = { "OK" };
      final DialogButtonPanel buttonPanel = new DialogButtonPanel(AdminMain.this, buttonLabels);

      // With no parent, a new hidden JFrame becomes the owner, and the dialog is not positioned
      // relative to anything.
      final JDialog dialog = new JDialog(parent == null ? new JFrame() : parent, AdminMain.getNls("About.Title"), true);
      dialog.setName("AboutDialog");
      dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      dialog.setResizable(false);
      dialog.getContentPane().add(panel, BorderLayout.CENTER);
      dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

      JButton[] b = buttonPanel.getButtons();
      b[0].addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            dialog.dispose();
         }
      });

      dialog.getRootPane().setDefaultButton(b[0]);

      dialog.pack();

      if (parent != null) {
         dialog.setLocationRelativeTo(parent);
      }
      dialog.setVisible(true);
   }

   /**
    * Stores the size only when the extended state is 0, the normal state. A maximized size is
    * never saved and so is never restored as a normal window's size.
    */
   private class ResizeListener extends ComponentAdapter {
      @Override
      public void componentResized(ComponentEvent e) {
         // only in normal (not maximized) state
         if (getFrame().getExtendedState() == 0) {
            Dimension size = getFrame().getSize();
            setPreference("AdminMain.Width", String.valueOf(size.width));
            setPreference("AdminMain.Height", String.valueOf(size.height));
         }
      }
   }

   /**
    * Plays two roles. With a JMenuBar parent it is a plain top-level menu with no listener. With a
    * JMenu parent it is a host submenu whose items are rebuilt each time it opens and removed when
    * it closes. When the hosts exceed the screen height, arrow items scroll them.
    */
   private class CustomMenu extends JMenu implements MenuListener {
      private final String menuText;
      private String itemText;
      private MenuScrollItem upItem, downItem;
      private Component[] components;
      private int numberOfVisibleComponents, firstIndex;

      public CustomMenu(JMenu parent, String name, String menuText, String itemText) {
         this.menuText = menuText;
         this.itemText = itemText;

         setName(name);
         setText(AdminMain.getNls(menuText + '.' + itemText + ".Title"));
         setMnemonic(getMnemonicChar(menuText + '.' + itemText + ".Mnemonic"));
         parent.add(this);
         addMenuListener(this);
      }

      public CustomMenu(JMenuBar parent, String name, String menuText) {
         this.menuText = menuText;

         setName(name);
         setText(AdminMain.getNls(menuText + ".Title"));
         setMnemonic(getMnemonicChar(menuText + ".Mnemonic"));
         parent.add(this);
      }

      @Override
      public void menuCanceled(MenuEvent e) {
         // Only submenus have this listener registered, so the top-level menu that shares the
         // "ServerMenu" text never clears itself.
         if ("ServerMenu".equals(menuText)) {
            removeAll();
         }
      }

      @Override
      public void menuDeselected(MenuEvent e) {
         // Also drops the captured component array, so the next opening rebuilds the scroll state
         // from new items.
         if ("ServerMenu".equals(menuText)) {
            removeAll();
            components = null;
         }
      }

      @Override
      public void menuSelected(MenuEvent e) {
         if ("ServerMenu".equals(menuText)) {
            // Connect and ConnectRestricted are enabled for disconnected hosts. Stop is enabled
            // for connected hosts that are not read-only. Disconnect and Properties are enabled
            // for connected hosts. Each host item takes itemText, such as "Property", as its
            // menuText, which is what actionPerformed dispatches on.
            boolean invert = "Connect".equals(itemText) || "ConnectRestricted".equals(itemText);
            boolean stopItem = "Stop".equals(itemText);

            boolean enabled;
            CustomMenuItem item;
            int totalHeightOfItems = 0;
            JMenuItem menuItem = null;
            for (HostConnection hostConnection : AdminMain.this.getServerCollection().getHostConnections()) {
               item = new CustomMenuItem(this, hostConnection.getHostName(), itemText, hostConnection);
               menuItem = item.menuItem;
               totalHeightOfItems += menuItem.getPreferredSize().height;
               enabled = hostConnection.isConnected();
               if (invert) {
                  enabled = !enabled;
               } else if (stopItem) {
                  enabled = enabled && !hostConnection.isReadOnlyMode();
               }
               menuItem.setEnabled(enabled);
            }
            // Scrolling starts only when the items are taller than the usable screen. components
            // is captured before the arrows are added, so its indices cover host items only. For
            // 30 items of 20 pixels against 500 pixels, 25 slots fit: items 0 to 23 show, one slot
            // goes to the down arrow, and the up arrow stays hidden.
            int availablespace = getScreenHeight();
            if (totalHeightOfItems > availablespace && menuItem != null) {
               Dimension size = menuItem.getPreferredSize();
               components = getPopupMenu().getComponents();
               upItem = new MenuScrollItem(MenuIcon.UP, false);
               upItem.setPreferredSize(size);
               insert(upItem, 0);
               downItem = new MenuScrollItem(MenuIcon.DOWN, true);
               downItem.setPreferredSize(size);
               add(downItem);
               firstIndex = 0;
               numberOfVisibleComponents = availablespace / menuItem.getPreferredSize().height;
               upItem.setVisible(false);
               int i = numberOfVisibleComponents - 1;
               for (int j = 0; j < i; j++) {
                  components[j].setVisible(true);
               }
               for (int j = i; j < components.length; j++) {
                  components[j].setVisible(false);
               }
               downItem.setVisible(true);
            }
         }
      }

      /**
       * Uses the raster screen whose bounds contain the menu's top-left corner, and the menu's own
       * configuration otherwise. The top and bottom insets are subtracted. The toolkit screen size
       * is used only when no configuration exists.
       */
      private int getScreenHeight() {
         Point location = getLocationOnScreen();
         Toolkit toolkit = Toolkit.getDefaultToolkit();
         GraphicsConfiguration gc = getGraphicsConfiguration();
         Rectangle availableMonitor = new Rectangle(toolkit.getScreenSize());
         for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            if (device.getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
               GraphicsConfiguration devicegc = device.getDefaultConfiguration();
               if (devicegc.getBounds().contains(location)) {
                  gc = devicegc;
                  break;
               }
            }
         }
         if (gc != null) {
            availableMonitor = gc.getBounds();
            Insets insets = toolkit.getScreenInsets(gc);
            availableMonitor.height -= Math.abs(insets.top + insets.bottom);
         }
         return availableMonitor.height;
      }

      /**
       * Clamps firstIndex and then gives one slot to each visible arrow. With 30 items and 25
       * slots, firstIndex 7 clamps to 6: the up arrow takes a slot, 6 plus 24 reaches 30, so items
       * 6 to 29 show and no down arrow appears. At firstIndex 1, items 1 to 23 show, with both
       * arrows visible.
       */
      private void refreshMenu() {
         if (firstIndex + numberOfVisibleComponents > components.length) {
            firstIndex = components.length - numberOfVisibleComponents + 1;
         }
         firstIndex = Math.max(firstIndex, 0);

         int availablespace = numberOfVisibleComponents;
         if (firstIndex > 0) {
            availablespace--;
         }
         boolean canScrollDown = false;
         if (firstIndex + availablespace < components.length) {
            availablespace--;
            canScrollDown = true;
         }

         upItem.setEnabled(firstIndex > 0);
         upItem.setVisible(firstIndex > 0);

         for (int i = 0; i < firstIndex; i++) {
            components[i].setVisible(false);
         }
         for (int i = firstIndex; i < firstIndex + availablespace; i++) {
            components[i].setVisible(true);
         }
         for (int i = firstIndex + availablespace; i < components.length; i++) {
            components[i].setVisible(false);
         }
         downItem.setEnabled(canScrollDown);
         downItem.setVisible(canScrollDown);
      }

      /**
       * Scrolls while the arrow is armed, that is, while the pointer rests on it. The timer starts
       * when the item becomes armed and stops when it is no longer armed.
       */
      private class MenuScrollItem extends JMenuItem implements ChangeListener {
         private final MenuScrollTimer timer;

         public MenuScrollItem(MenuIcon icon, boolean increment) {
            setIcon(icon);
            setDisabledIcon(icon);
            timer = new MenuScrollTimer(increment);
            addChangeListener(this);
         }

         @Override
         public void stateChanged(ChangeEvent e) {
            if (isArmed() && !timer.isRunning()) {
               timer.start();
            }
            if (!isArmed() && timer.isRunning()) {
               timer.stop();
            }
         }
      }

      /**
       * After a 300 ms delay, moves firstIndex by one every 60 ms and redraws. refreshMenu keeps
       * the index in range.
       */
      private class MenuScrollTimer extends Timer {
         public MenuScrollTimer(final boolean increment) {
            super(60, new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent e) {
                  if (increment) {
                     firstIndex++;
                  } else {
                     firstIndex--;
                  }
                  refreshMenu();
               }
            });
            setInitialDelay(300);
         }
      }
   }

   /**
    * menuText chooses the branch in actionPerformed, and itemText, hostConnection or lafInfo carry
    * the detail. The four public constructors create look-and-feel check items, translated items,
    * View check items and per-host items. All of them register this object as the action listener.
    */
   private class CustomMenuItem implements ActionListener {
      private final JMenu menu;
      private final String menuText;
      private String itemText;
      private HostConnection hostConnection;
      private UIManager.LookAndFeelInfo lafInfo;
      private JMenuItem menuItem;

      private CustomMenuItem(JMenu parent, String menuText) {
         this.menu = parent;
         this.menuText = menuText;
      }

      public CustomMenuItem(JMenu parent, String name, UIManager.LookAndFeelInfo lafInfo) {
         this(parent, name);
         this.lafInfo = lafInfo;
         JCheckBoxMenuItem cbi = new JCheckBoxMenuItem();
         menuItem = cbi;

         menuItem.setName(lafInfo.getName());
         cbi.setText(lafInfo.getName());
         // The item is checked only when its class matches the active look and feel.
         cbi.setSelected(UIManager.getLookAndFeel().getClass().getName().equals(lafInfo.getClassName()));
         parent.add(cbi);
         cbi.addActionListener(this);
      }

      public CustomMenuItem(JMenu parent, String name, String menuText, String itemText) {
         this(parent, menuText);
         this.itemText = itemText;

         menuItem = new JMenuItem();
         menuItem.setName(name);
         menuItem.setText(AdminMain.getNls(menuText + '.' + itemText + ".Title"));
         menuItem.setMnemonic(getMnemonicChar(menuText + '.' + itemText + ".Mnemonic"));
         parent.add(menuItem);
         menuItem.addActionListener(this);
      }

      /**
       * itemText holds the translated tab title, not a key. actionPerformed finds the tab by
       * comparing titles, so if two tabs share a title, the first one wins.
       */
      public CustomMenuItem(JMenu parent, String name, String menuText, String itemText, char mnemonic, boolean state) {
         this(parent, menuText);
         this.itemText = itemText;

         JCheckBoxMenuItem cbi = new JCheckBoxMenuItem();
         menuItem = cbi;
         cbi.setSelected(state);
         menuItem.setName(name);
         menuItem.setText(itemText);
         if (mnemonic != '\0') {
            menuItem.setMnemonic(mnemonic);
         }
         parent.add(menuItem);
         menuItem.addActionListener(this);
      }

      /**
       * The label is the host's toString, and menuText is the submenu action, such as "Connect" or
       * "Stop".
       */
      public CustomMenuItem(JMenu parent, String name, String menuText, HostConnection hostConnection) {
         this(parent, menuText);
         this.hostConnection = hostConnection;

         menuItem = new JMenuItem();
         menuItem.setName(name);
         menuItem.setText(hostConnection.toString());
         parent.add(menuItem);
         menuItem.addActionListener(this);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         if ("ServerMenu".equals(menuText)) {
            // "New" starts a connection with an empty host name, while start-up uses "localhost".
            if ("New".equals(itemText)) {
               ((ServerTab)tabs[0]).createConnection("");
            } else if ("ConnectAll".equals(itemText)) {
               connectAllServers();
               refreshUI();
            } else if ("DisconnectAll".equals(itemText)) {
               disconnectAllServers();
               refreshUI();
            } else if ("Exit".equals(itemText)) {
               // Tabs are closed and the frame disposed before the JVM exits with status 0.
               new CloseListener().closeTabs();
               getFrame().dispose();
               System.exit(0);
            }
         } else if ("LicenseMenu".equals(menuText)) {
            if ("Enroll".equals(itemText)) {
               startEnroll();
            }
         } else if ("ViewMenu".equals(menuText)) {
            // index counts the visible tabs up to the toggled one, using visibility before the
            // change, to find its pane position. With A visible, B hidden and C visible, showing B
            // leaves index 0 after A and B, then bumps it to 1, so B goes between A and C. Hiding
            // C counts A and C, which gives remove(1).
            int index = -1;
            for (AdminUITab tab : tabs) {
               if (tab.isCurrentlyVisible()) {
                  index++;
               }
               if (itemText.equals(AdminMain.getNls(tab.getResourcePrefix() + ".Title"))) {
                  if (e.getSource() instanceof JCheckBoxMenuItem) {
                     boolean visibility = ((JCheckBoxMenuItem)e.getSource()).isSelected();
                     setPreference(tab.getResourcePrefix() + "Tab.Visible", String.valueOf(visibility));
                     tab.setCurrentlyVisible(visibility);
                     if (visibility) {
                        index++;
                        tabbedPane.insertTab(AdminMain.getNls(tab.getResourcePrefix() + ".Title"), null, tab, null, index);
                     } else {
                        tabbedPane.remove(index);
                     }
                  }
                  break;
               }
            }

         } else if ("HelpMenu".equals(menuText)) {
            if ("About".equals(itemText)) {
               showAboutDialog(getFrame());
            }
         } else if ("Connect".equals(menuText)) {
            connectServer(hostConnection, true, true, false);
            refreshUI();
         } else if ("ConnectRestricted".equals(menuText)) {
            connectServer(hostConnection, true, true, true);
            refreshUI();
         } else if ("Disconnect".equals(menuText)) {
            disconnectServer(hostConnection);
            refreshUI();
         } else if ("Property".equals(menuText)) {
            propertyServer(hostConnection);
         } else if ("Stop".equals(menuText)) {
            // Pauses the event thread for 300 ms after the stop attempt before refreshing the
            // current tab.
            stopServer(hostConnection);
            try {
               Thread.sleep(300);
            } catch (InterruptedException e2) {
            }
            refreshUI();
         } else if ("LafMenu".equals(menuText)) {
            // Only on a successful switch are the submenu's check items cleared and this one
            // checked, so that exactly one item shows as active.
            if (setLookAndFeel(lafInfo)) {
               for (int i = 0; i < menu.getItemCount(); i++) {
                  JMenuItem item = menu.getItem(i);
                  if (item instanceof JCheckBoxMenuItem) {
                     ((JCheckBoxMenuItem)item).setSelected(false);
                  }
               }
               ((JCheckBoxMenuItem)menuItem).setSelected(true);
            }
         }
      }
   }

   /**
    * Draws a filled triangle centred in the component, ignoring the x and y arguments. UP uses y
    * values 9, 1, 9, so it points up, and DOWN mirrors it.
    */
   private enum MenuIcon implements Icon {
      UP(9, 1, 9), DOWN(1, 9, 1);

      final int[] xPoints = {1, 5, 9};
      final int[] yPoints;

      private MenuIcon(int... yPoints) {
         this.yPoints = yPoints;
      }

      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
         Dimension size = c.getSize();
         // Creates a 10 by 10 graphics area centred on the component, so the polygon coordinates
         // from 1 to 9 stay inside it.
         Graphics g2 = g.create(size.width / 2 - 5, size.height / 2 - 5, 10, 10);
         g2.setColor(c.getForeground());
         g2.fillPolygon(xPoints, yPoints, 3);
         g2.dispose();
      }

      @Override
      public int getIconWidth() {
         return 0;
      }

      @Override
      public int getIconHeight() {
         return 10;
      }
   }

   /**
    * Walks the component tree depth-first. Each JTable whose model is a TableSorter has its header
    * renderer switched off before a look and feel change and back on after it.
    */
   private static void updateTableSorterRenderer(boolean modify, Component component) {
      if (component instanceof JTable) {
         TableModel tm = ((JTable)component).getModel();
         if (tm instanceof TableSorter) {
            ((TableSorter)tm).modifyTableHeaderRenderer(modify);
         }
      }
      Component[] comps = null;
      if (component instanceof Container) {
         comps = ((Container)component).getComponents();
      }
      if (comps != null) {
         for (Component c : comps) {
            updateTableSorterRenderer(modify, c);
         }
      }
   }

   /**
    * Switches only when the class differs from the active one. Any Throwable is printed and
    * reported as false. In every case the active look and feel's class is saved as the preference,
    * LookAndFeelProperties is re-initialised, and Enter is mapped to the same button actions as
    * Space. The mapping is redone here because a new look and feel installs fresh UI defaults.
    */
   private boolean setLookAndFeel(UIManager.LookAndFeelInfo laf) {
      boolean switched = true;
      if (!UIManager.getLookAndFeel().getClass().getName().equals(laf.getClassName())) {
         try {
            if (frame != null) {
               // The renderer change runs only when a frame exists. During construction the frame
               // is still null, so only UIManager changes.
               updateTableSorterRenderer(false, frame);
            }
            UIManager.setLookAndFeel(laf.getClassName());
            if (frame != null) {
               SwingUtilities.updateComponentTreeUI(frame);
               updateTableSorterRenderer(true, frame);
            }
         } catch (Throwable t) {
            t.printStackTrace();
            switched = false;
         }
      }
      LookAndFeel currentLAF = UIManager.getLookAndFeel();
      setPreference(PREFERREDLAFKEYNAME, currentLAF.getClass().getName());
      LookAndFeelProperties.initialize();
      InputMap im = (InputMap)UIManager.getDefaults().get("Button.focusInputMap");

      Object pressedSpace = im.get(KeyStroke.getKeyStroke("pressed SPACE"));
      Object releasedSpace = im.get(KeyStroke.getKeyStroke("released SPACE"));
      im.put(KeyStroke.getKeyStroke("pressed ENTER"), pressedSpace);
      im.put(KeyStroke.getKeyStroke("released ENTER"), releasedSpace);
      return switched;
   }
}
