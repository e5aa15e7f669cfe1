package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IAdminSupplier;
import com.lanvebex.licensing.admin.interfaces.IConnect;
import com.lanvebex.licensing.admin.interfaces.IManageCustomerSettings;
import com.lanvebex.licensing.admin.interfaces.IStopLicenseServer;
import com.lanvebex.licensing.admin.util.AuthenticationCertificate;
import com.lanvebex.licensing.admin.util.MessageCatalog;
import com.lanvebex.licensing.admin.util.SpecialFolders;
import com.lanvebex.licensing.adminui.administration.AdministrationTab;
import com.lanvebex.licensing.adminui.authorize.AuthorizeAdminTab;
import com.lanvebex.licensing.adminui.dialog.AdminPasswordDialog;
import com.lanvebex.licensing.adminui.dialog.AdminUIDialog;
import com.lanvebex.licensing.adminui.dialog.CustomerPropertyDialog;
import com.lanvebex.licensing.adminui.dialog.EnrollDialog;
import com.lanvebex.licensing.adminui.dialog.EnrollPreviewDialog;
import com.lanvebex.licensing.adminui.dialog.FontSizeDialog;
import com.lanvebex.licensing.adminui.dialog.ServerConnectionParametersDialog;
import com.lanvebex.licensing.adminui.dialog.ServerPropertyDialog;
import com.lanvebex.licensing.adminui.licenseusage.LicenseUsagePerFeatureTab;
import com.lanvebex.licensing.adminui.licenseusage.LicenseUsagePerUserTab;
import com.lanvebex.licensing.adminui.logs.LogsTab;
import com.lanvebex.licensing.adminui.map.MapTab;
import com.lanvebex.licensing.adminui.monitoring.StatsTab;
import com.lanvebex.licensing.adminui.servers.ServerTab;
import com.lanvebex.licensing.adminui.stat.ReportTab;
import com.lanvebex.licensing.adminui.transition.TransitionPairingTab;
import com.lanvebex.licensing.exceptions.AdminAlreadyConnected;
import com.lanvebex.licensing.exceptions.AuthenticationException;
import com.lanvebex.licensing.exceptions.InvalidAdminLevelException;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.exceptions.ProxyAuthenticationFailed;
import com.lanvebex.licensing.exceptions.RemoteAdminFailed;
import com.lanvebex.licensing.exceptions.ServerAuthenticationRequired;
import com.lanvebex.licensing.exceptions.UnsupportedAuthenticationMethod;
import com.lanvebex.licensing.exceptions.UnsynchronizedHostsException;
import com.lanvebex.licensing.natives.Util;
import com.lanvebex.licensing.util.Misc;

import java.awt.BorderLayout;
import java.awt.Component;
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
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class AdminMain  extends JPanel implements ChangeListener{

	public final static boolean recordReplay = System.getenv("CATRECORDREPLAY") != null;
	private static final int PREFERRED_WIDTH = 720;
	private static final int PREFERRED_HEIGHT = 640;

	RefreshAction refreshAction;
	private JMenuBar menuBar;
	static JFrame frame;
	public JTabbedPane tabbedPane;

	@SuppressWarnings("javadoc")
	AdminUITab[] tabs;

	protected static MessageCatalog messageCatalog;

	private static AdminUIPreferences adminUISettings;

	private final IAdminSupplier adminSupplier;

	private final ServerConnectionCollection serverCollection;

	private AdminUITab currentTab;

	public static boolean advancedProperties;
	public static boolean countersButton;

	private static boolean showV5V6PairingTab;

	private static boolean enrollPreviewMenu;

	private static boolean displayNewServerConnection;

	private static boolean doNotLoad;

	private static boolean doNotLoadOrSave;

	public OdtOverride odtOverride;

	final boolean audit;

	protected static void parseArgs(final String[] args) {
		for (int i = 0; i < args.length; i++) {
			if ("-resetSettings".equals(args[i])) {
				doNotLoad = true;
			} else if ("-noSettings".equals(args[i])) {
				doNotLoadOrSave = true;
			} else if ("-advancedProperties".equals(args[i])) {
				advancedProperties = true;
			} else if ("-counters".equals(args[i])) {
				countersButton = true;
			} else if ("-showV5V6PairingTab".equals(args[i])) {
				showV5V6PairingTab = true;
			} else if ("-enrollPreview".equals(args[i])) {
				enrollPreviewMenu = true;
			} else if ("-locale".equals(args[i]) && i + 1 < args.length) {
				final String localeName = args[++i];
				for (final Locale locale : Locale.getAvailableLocales()) {
					if (locale.toString().equalsIgnoreCase(localeName)) {
						Locale.setDefault(locale);
						break;
					}
				}
			}
		}
		messageCatalog = new MessageCatalog(Locale.getDefault());
	}

	/**
	 *
	 * @param args command line arguments
	 * @param adminSupplier IAdminSupplier
	 * @return int
	 */
	public static int start(final String[] args, final IAdminSupplier adminSupplier) {
		parseArgs(args);

		new AdminMain(adminSupplier, false);
		return enterWaitState();
	}

	/**
	 * Only end when user exit. Controlled exit.
	 * @return int
	 */
	@Generated(message="")
	public static synchronized int enterWaitState()
	{
		try
		{
			AdminMain.class.wait();
		}
		catch ( InterruptedException e)
		{
			// nothing to do here
		}
		return 0;

	}

	/**
	 *
	 * @param adminSupplier IAdminSupplier
	 * @param audit boolean
	 */
	public AdminMain( final IAdminSupplier adminSupplier, final boolean audit) {
		this.audit = audit;
		final File file;
		File probabilistically = AdminUIPreferences.preferencesFile();
		try {
			odtOverride = (OdtOverride) Class
					.forName("com.lanvebex.licensing.adminui.odt.FakeServers")
					.getConstructor(Map.class)
					.newInstance(adminSupplier.getMessageVersions());
			probabilistically = odtOverride.preferencesFile(probabilistically);
			if (null == probabilistically) {
				doNotLoadOrSave = true;
			}
			if (!odtOverride.overrides()) {
				odtOverride = null;
			}
		} catch (final Throwable t) {
			// Go on without override
		}
		file = probabilistically;
		this.adminSupplier = odtOverride == null ? adminSupplier : odtOverride.getAdminSupplier();
		AdminUIPreferences.doNotLoadOrSave = doNotLoadOrSave;
		AdminUIPreferences.doNotLoad = doNotLoad;
		adminUISettings = new AdminUIPreferences(file);
		if (null != odtOverride) {
			odtOverride.setAdminUI(this);
		} else if (doNotLoad || adminUISettings.isNew()) {
			// create tab default server
			displayNewServerConnection = true;
		}
		this.serverCollection = new ServerConnectionCollection(this);
		if (null != odtOverride) {
			// This must be here so that the connections in the list of pre-existing connections are also included
			odtOverride.createAvailableServers();
		}

		LookAndFeelProperties.initLookAndFeel(this);

		//Trap enter (KeyCode 10) because we want the same effects as space (KeyCode 32) which is the typical button triggering action.
		final InputMap im = (InputMap) UIManager.getDefaults().get("Button.focusInputMap");
		final Object pressed = im.get(KeyStroke.getKeyStroke("pressed SPACE"));
		final Object released = im.get(KeyStroke.getKeyStroke("released SPACE"));
		im.put(KeyStroke.getKeyStroke("pressed ENTER"), pressed);
		im.put(KeyStroke.getKeyStroke("released ENTER"), released);
		//initialize UI
		this.setLayout(new BorderLayout());
		this.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
		frame = createFrame(GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDefaultConfiguration());
		initializeUI();
		showUI();
		if (null != odtOverride) {
			// This must be here so that the tabs have already been created
			odtOverride.manageAvailableServers();
		} else {
			if (displayNewServerConnection) {
				((ServerTab) tabs[0]).createConnection("localhost");
			}
		}
	}

	/**
	 * initialize UI.
	 */
	private void initializeUI() {
        try {
			final int tileWidth = 30;
        	final BufferedImage backgroundImage = ImageIO.read(getClass().getResource("/resources/images/3DSBar.png"));
            final BufferedImage backgroundTile = backgroundImage.getSubimage(backgroundImage.getWidth() - tileWidth, 0, tileWidth, backgroundImage.getHeight());
            final JComponent logo = new JPanel() {
                @Override
                protected void paintComponent(final Graphics g) {
                    super.paintComponent(g);
                    g.drawImage(backgroundImage, 0, 0, this);
                    for(int x = backgroundImage.getWidth(); x < getWidth(); x += tileWidth) {
                        g.drawImage(backgroundTile, x, 0, this);
                    }
                }
            };
            final Dimension size = new Dimension(backgroundImage.getWidth(this), backgroundImage.getHeight(this));
            logo.setMinimumSize(size);
            logo.setPreferredSize(size);
            add(logo, BorderLayout.NORTH);
        } catch(final IOException e) {
        	// Nothing to do here
        }
        //add the tabs, the first one is connected to the base application
        tabbedPane = new JTabbedPane();
        tabbedPane.setName("Tabs");
        add(tabbedPane, BorderLayout.CENTER);

        final List<AdminUITab> tabList = new ArrayList<>();
		tabList.add(new ServerTab(this));
		tabList.add(new AdministrationTab(this));
		tabList.add(new LicenseUsagePerFeatureTab(this));
		tabList.add(new LicenseUsagePerUserTab(this));
        try {
			final Method tabs = Class.forName("com.lanvebex.licensing.adminui.GlobalLicenseUsage") //$NON-NLS-1$
					.getDeclaredMethod("getTabs", AdminMain.class); //$NON-NLS-1$
			tabList.addAll((Collection<AdminUITab>) tabs.invoke(null, this));
		} catch (final Exception e) {
			// Go on
		}
		if (showV5V6PairingTab) {
			tabList.add(new TransitionPairingTab(this));
		}
		tabList.add(new AuthorizeAdminTab(this));
		tabList.add(new ReportTab(this));
		tabList.add(new LogsTab(this));
		tabList.add(new StatsTab(this));
		tabList.add(new MapTab(this));
		addPlugins(tabList);
		tabs = tabList.toArray(new AdminUITab[tabList.size()]);
		final List<String> overrideTabs = null == odtOverride ? Collections.emptyList() : odtOverride.getTabs();
		for (final AdminUITab tab : tabs) {
			final String resourcePrefix = tab.getResourcePrefix();
			tab.setCurrentlyVisible(overrideTabs.isEmpty() && "true".equals(getPreference(tab.getResourcePrefix() + "Tab.Visible", //$NON-NLS-1$ //$NON-NLS-2$
					tab.isVisibleByDefault() ? "true" : "false")) //$NON-NLS-1$ //$NON-NLS-2$
					|| overrideTabs.contains(resourcePrefix));
			if (tab.isCurrentlyVisible()) {
				tabbedPane.add(getNls(tab.getResourcePrefix() + ".Title"), tab); //$NON-NLS-1$
			}
		}
		menuBar = createMenus();
		frame.setJMenuBar(menuBar);

		//select the first tab
		for (int i = 0; i < tabs.length; i++) {
			tabbedPane.setSelectedIndex(i);
			currentTab = tabs[i];
			currentTab.refreshUI1();
			break;
		}
		tabbedPane.addChangeListener(this);

	}

	protected void addPlugins(final List<AdminUITab> tabList) {
		// No plugin in LT
	}

	@Override
	public void stateChanged(final ChangeEvent e) {
        final JTabbedPane sourceTabbedPane = (JTabbedPane) e.getSource();
        final Component c = sourceTabbedPane.getSelectedComponent();
        if (c instanceof AdminUITab) {
        	if ((null != currentTab) && (currentTab != c)) {
        		currentTab.setNotActive();
        	}
        	currentTab = (AdminUITab) c;
        	refreshUI();
        }
	}

	/**
	 * Create and show the  UI.
	 */
	public void showUI() {
		final JFrame frame = getFrame();
		if (null != frame) {
			frame.setIconImage(createImage("logo.png")); //$NON-NLS-1$
			frame.setTitle("License Administration Tool");
			frame.getContentPane().add(this, BorderLayout.CENTER);
			final int width = Integer.parseInt(getPreference("AdminMain.Width", "0")); //$NON-NLS-1$

			final int height = Integer
					.parseInt(getPreference("AdminMain.Height", "0")); //$NON-NLS-1$
			if (width > 0 && height > 0) {
				frame.setSize(width, height);
			} else {
				frame.pack();
			}
			frame.addComponentListener(new ResizeListener());
			frame.addWindowListener(new CloseListener());
			frame.setLocationRelativeTo(null); // Center the window using the primary screen
			frame.setVisible(true);
		}
	}

	/**
	 * Create the menus for the tabs.
	 *
	 * @return the menuBar
	 */
	public JMenuBar createMenus() {
		final JMenuBar menuBar = new JMenuBar();
		menuBar.setName("MenuBar");
		CustomMenu menu = new CustomMenu(menuBar, "Servers", "ServerMenu");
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
		if (enrollPreviewMenu) {
			new CustomMenuItem(menu, "EnrollPreview", "LicenseMenu", "EnrollPreview");
		}

		refreshAction = new RefreshAction();
		final KeyStroke F5 = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
		final InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
		final ActionMap actionMap = getActionMap();
		inputMap.put(F5, refreshAction.getValue(Action.NAME));
		actionMap.put(refreshAction.getValue(Action.NAME), refreshAction);
		menu = new CustomMenu(menuBar, "View", "ViewMenu");
		new CustomMenuItem(menu, "Refresh", "ViewMenu", "Refresh");

		// Finds an available mnemonic character in the menu item names
		final char[] mnemonics = new char[tabs.length];
		for (int i = 0; i < tabs.length; i++) {
			final AdminUITab tab = tabs[i];
			final String menuItemName = getNls(tab.getResourcePrefix() + ".Title"); //$NON-NLS-1$
			for (int j = 0; j < menuItemName.length(); j++) {
				final char mnemonic = Character.toLowerCase(menuItemName.charAt(j));
				if (mnemonic > ' ') {
					boolean mnemonicAvailable = true;
					for (int k = 0; k < i; k++) {
						if (mnemonics[k] == mnemonic) {
							mnemonicAvailable = false;
							break;
						}
					}
					if (mnemonicAvailable) {
						mnemonics[i] = mnemonic;
						break;
					}
				}
			}
		}
		for (int i = 0; i < tabs.length; i++) {
			final AdminUITab tab = tabs[i];
			final String tabName = getNls(tab.getResourcePrefix() + ".Title"); //$NON-NLS-1$
			new CustomMenuItem(menu, tab.getResourcePrefix(), "ViewMenu", tabName, mnemonics[i], tab.isCurrentlyVisible());
		}

		final CustomMenu lookAndFeelMenu = new CustomMenu(menu, "LookAndFeel", "ViewMenu", "LookAndFeel");
		for (final LookAndFeelInfo lafInfo : UIManager.getInstalledLookAndFeels()) {
			new CustomMenuItem(lookAndFeelMenu, "LafMenu", lafInfo);
		}

		new CustomMenuItem(menu, "FontSize", "ViewMenu", "FontSize");

		menu = new CustomMenu(menuBar, "Help", "HelpMenu");
		new CustomMenuItem(menu, "About", "HelpMenu", "About");
        return menuBar;
	}

	public static JFrame getFrame() {
		return frame;
	}

	/**
	 * Create the frame.
	 *
	 * @param gc
	 * @return the frame
	 */
	public static JFrame createFrame(final GraphicsConfiguration gc) {
		//initializing the main frame
		final JFrame frame = new JFrame(gc);
		frame.setName("Frame");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		return frame;
	}

	private static final Object[] noParam = new Object[0];

	/**
	 *
	 * @param suffix String
	 * @return String
	 */
	public static String getNls(final String suffix ) {
        return getNls(suffix, noParam);
	}

	/**
	 * Get a translated string from the resource.
	 *
	 * @param suffix
	 * @param id
	 * @return the string
	 */
	public static String getNls(final String suffix, final Object id) {
        return getNls(suffix, new Object[]{id});
	}

	/**
	 * Get a translated string from the resource.
	 *
	 * @param suffix
	 * @param id
	 * @param id2
	 * @return the string
	 */
	public static String getNls(final String suffix, final Object id, final Object id2) {
        return getNls(suffix, new Object[]{id, id2});
	}

	/**
	 * Get a translated string from the resource.
	 *
	 * @param suffix
	 * @param arguments
	 * @return the string
	 */
	public static String getNls(final String suffix, final Object... arguments) {
        return messageCatalog.get("LicenseAdminUI", suffix, arguments); //$NON-NLS-1$
	}

	/**
	 *
	 * @param prefix String
	 * @return char
	 */
	public char getMnemonicChar(final String prefix) {
		return getNls(prefix).charAt(0);
	}

	/**
	 * Returns an ImageIcon.
	 *
	 * @param filename
	 * @return the image
	 */
	public static ImageIcon createImageIcon(final String filename) {
		return createImageIcon(filename, filename);
	}

	/**
	 * Returns an ImageIcon.
	 *
	 * @param path
	 * @param name
	 * @return the image
	 */
	public static ImageIcon createImageIcon(final String path, final String name ) {
		final String absolutePath = "/resources/images/" + path; //$NON-NLS-1$
		return new ImageIcon(AdminMain.class.getResource(absolutePath), name);
	}

	/**
	 * createImage.
	 *
	 * @param path String
	 * @return Image
	 */
	public Image createImage(final String path) {
		final String absolutePath = "/resources/images/" + path; //$NON-NLS-1$
		return Toolkit.getDefaultToolkit().createImage(getClass().getResource(absolutePath));
	}

    /**
     * getMessageFactory.
     * @return AdminSupplier
     */
    public IAdminSupplier getMessageFactory() {
        return this.adminSupplier;
    }

    /**
     * to use when sending message to a remote service.
     * @return IAdminSupplier
     */
    public IAdminSupplier getMessageTransportFactory() {
    	return this.adminSupplier;
    }

    /**
     *
     * @param key
     * @return String
     */
    public String getPreference(final String key) {
    	return getPreference(key, null);
    }

    /**
     *
     * @param key String
     * @param defaultvalue String
     * @return String
     */
    public String getPreference(final String key, final String defaultvalue ) {
    	return adminUISettings.getProperty(key, defaultvalue);
    }

    /**
     *
     * @param key what to search
     * @param value String
     */
    public void setPreference(final String key, final String value ) {
    	adminUISettings.setProperty( key, value);
    }

    /**
     * removePreference.
     * @param key String
     */
    public void removePreference( final String key) {
    	adminUISettings.removeProperty(key);
   }

    /**
     * @return the server collection
     */
    public ServerConnectionCollection getServerCollection() {
        return this.serverCollection;
    }

	/**
	 * Create a work bloc label internationalized.
	 *
	 * @param prefix prefix of the bloc
	 * @return the label
	 */
    public JLabel createJLabel(final String prefix) {
        return new JLabel(getNls(prefix + ".Title"));
    }

	/**
	 * Create a work bloc buttton internationalized.
	 *
	 * @param name
	 * @param prefix
	 * @return the button
	 */
	public JButton createJButton(final String name, final String prefix) {
        final JButton button = new JButton(getNls(prefix + ".Title")); //$NON-NLS-1$
        button.setName(name);
        final String shortHelp = getNls(prefix + ".ShortHelp"); //$NON-NLS-1$
        if (!shortHelp.startsWith("!")) { //$NON-NLS-1$
        	button.setToolTipText(shortHelp);
        }
        return button;
	}

	/**
	 * Create a work bloc check box internationalized.
	 *
	 * @param name
	 * @param prefix
	 * @return the check box
	 */
	public JCheckBox createJCheckBox(final String name, final String prefix) {
        final JCheckBox checkBox = new JCheckBox(getNls(prefix + ".Title")); //$NON-NLS-1$
        checkBox.setName(name);
        final String shortHelp = getNls(prefix + ".ShortHelp"); //$NON-NLS-1$
        if (!shortHelp.startsWith("!")) { //$NON-NLS-1$
        	checkBox.setToolTipText(shortHelp);
        }
        return checkBox;
	}

	/**
	 * refresh the current tab.
	 */
	public void refreshUI() {
		//get the current tab an refresh
		if (null != currentTab) {
			currentTab.refreshUI1();
		}
	}

	/**
	 * Add a connection to all servers.
	 */
	public void connectAllServers() {
		connectServers(getServerCollection().getHostConnections(), false, true);
	}

	/**
	 * @param hostConnections
	 * @param readOnly
	 * @param showDialogs
	 *
	 * Connect to all server.
	 */
	public void connectServers(final HostConnection[] hostConnections, final boolean readOnly, final boolean showDialogs) {
		for (final HostConnection connection : hostConnections) {
			if (!connection.isConnected()) {
				connectServer(connection, readOnly, true, showDialogs);
			}
		}
	}

	public void connectServer(final HostConnection connection, final boolean readOnly, final boolean showDialogs) {
		connectServer(connection, readOnly, showDialogs, false);
	}

	/**
	 * @param connection HostConnection
	 * @param readOnly boolean
	 * @param showDialogs boolean
	 * @param force
	 */
	private void connectServer(final HostConnection connection, final boolean readOnly, final boolean showDialogs, final boolean force) {
		if (null != connection && serverCollection.getHostConnectionList().contains(connection)) {
			if (!connection.isHostNameEntered()) {
				final ServerConnectionParametersDialog serverDialog = new ServerConnectionParametersDialog(this,
						getFrame(), connection, false, false);
				serverDialog.showDialog(false, false, true, "");
				if (!serverDialog.isOKSelected()) {
					return;
				}
				connection.setHostNameEntered(true);
			}
			try {
				// A password authentication can be requested by the specified proxy server
				Authenticator.setDefault(connection.getProxy() == null ? null : new ProxyAuthenticator(this, connection));

				final IConnect reply = (IConnect) this.getMessageFactory().createMessage(IConnect.class);
				IConnect errorMessage = null;
				connection.setReadOnlyMode(readOnly);
				AuthenticationCertificate currentCertificate = null;
				String customerName = connection.getCustomer();
				String errorTitle;
				String errorMessage1;
				Object[] errorArguments;
				while (true) {
					errorTitle = "Connect.Error.Title";
					errorMessage1 = null;
					errorArguments = new Object[] {connection};
					try {
						if (audit && null != customerName) {
							connection.setCustomerParams(null, null);
						}
						final IConnect serverError = (IConnect) connection.executeMessage(reply);
						errorMessage = serverError;
						if (audit && null != customerName) {
							// Retry with the customer ID
							connection.setCustomerParams(customerName, null);
						}
						break;
					} catch (final ServerAuthenticationRequired e) {
						connection.setBasicAuthentication(e.isBasic());
						final ServerConnectionParametersDialog serverDialog = new ServerConnectionParametersDialog(this,
								getFrame(), connection, true, false);
						serverDialog.showDialog(force, e.isBasic(), false, "");
						if (!serverDialog.isOKSelected()) {
							errorMessage = null;
							break;
						}
					} catch (final AuthenticationException e) {
						errorTitle = "Connect.ManagedAuthenticationFailure.Title";
						errorArguments = null;
						// Reason 1: a customer certificate must be selected and sent
						if ( e.getReason() == 1 ) {
							final List<AuthenticationCertificate> licenseFolder = AuthenticationCertificate.retrieve((error,secondMessage) -> JOptionPane.showMessageDialog(getFrame(), secondMessage + ":" + error, getNls("Connect.ManagedAuthenticationFailure.Title"), JOptionPane.WARNING_MESSAGE), "");
							if (licenseFolder.isEmpty()) {
								String authenticationCertificateLocation = System.getenv("DSLS_AUTH_PATHNAME");
								if (null == authenticationCertificateLocation) {
									authenticationCertificateLocation = new SpecialFolders().getLicensesFolder();
								}
								errorMessage1 = "Connect.NoCertificate.Text";
								errorArguments = new Object[] {authenticationCertificateLocation};
								break;
							}
							currentCertificate = licenseFolder.get(0);
							if (licenseFolder.size() > 1) {
								final ServerConnectionParametersDialog serverDialog = new ServerConnectionParametersDialog(this, getFrame(), connection, false, true);
								serverDialog.setCertificates(licenseFolder);
								serverDialog.showDialog(true, false, false, "");
								if ( !serverDialog.isOKSelected() ) {
									errorMessage = null;
									break;
								}
								currentCertificate = serverDialog.getCertificate();
							}
							customerName = currentCertificate.getCustomerId();
							for ( final HostConnection connection1 : connection.getServerConnection().getHostConnections() ) {
								connection1.setCustomerParams(customerName, currentCertificate.getKey());
							}
							continue;
						} else {
							if ( e.getReason() == 2 ) {
								errorMessage1 = "Connect.CustomerNotRegistered.Text";
							} else if ( e.getReason() == 3 ) {
								errorMessage1 = "Connect.CustomerNotYetAvailable.Text";
							} else if ( e.getReason() == 4 ) {
								errorMessage1 = "Connect.CustomerExpired.Text";
							} else if ( e.getReason() == 5 ) {
								errorMessage1 = "Connect.CustomerRevoked.Text";
							} else if ( e.getReason() == 6 && 0 != e.getCertificateDate() && null != currentCertificate && currentCertificate.getGenerationDate() != e.getCertificateDate() ) {
								errorMessage1 = "Connect.InvalidCustomerCertificate2.Text";
								errorArguments = new Object[] {customerName, currentCertificate.getCertificatePath(), new Date(e.getCertificateDate()), new Date(currentCertificate.getGenerationDate())};
							} else {
								errorMessage1 = "Connect.InvalidCustomerCertificate.Text";
								if ( null != currentCertificate ) {
									errorArguments = new Object[] {customerName, currentCertificate.getCertificatePath()};
								}
							}
							if (null != errorMessage1) {
								if (null == errorArguments) {
									errorArguments = new Object[] {customerName, connection};
								}
								errorMessage = null;
								break;
							}
						}
					} catch (final RemoteAdminFailed e) {
						if (showDialogs) {
							errorMessage1 = "Connect.NoRemoteAdmin.Text";
						}
						errorMessage = null;
						break;
					} catch ( final AdminAlreadyConnected e)
					{
						if (showDialogs) {
							final String eMessage =  e.getMessage();
							if ( eMessage == null) {
								errorMessage1 = "Connect.AdminAlreadyConnected.Text";
							} else {
								errorMessage1 = "Connect.AdminAlreadyConnectedEx.Text";
								errorArguments = new Object[] {connection.getHostName(), eMessage};
							}
						}
						errorMessage = null;
						break;
					} catch ( final InvalidAdminLevelException e) {
						if (showDialogs) {
							errorMessage1 = "Connect.InvalidAdminLevel.Text";
						}
						errorMessage = null;
						break;
					} catch (final ProxyAuthenticationFailed e) {
						if (showDialogs) {
							errorMessage1 = "Connect.ProxyAuthenticationFailed.Text";
							errorArguments = new Object[0];
						}
						errorMessage = null;
						break;
					} catch (final UnsupportedAuthenticationMethod e) {
						if (showDialogs) {
							errorMessage1 = "Connect.UnsupportedAuthenticationMethod.Text";
							errorArguments = new Object[] {e.getMessage()};
						}
						errorMessage = null;
						break;
					} catch (final UnsynchronizedHostsException e) {
						if (showDialogs) {
							errorMessage1 = "Connect.UnsynchronizedHostsException.Text";
							errorArguments = new Object[] {e.getMessage()};
						}
						errorMessage = null;
						break;
					} catch ( final OperationNotPermitted e) {
						if (showDialogs) {
							connectError(e, connection);
						}
						errorMessage = null;
						break;
					} catch ( final IOException e) {
						if (!showDialogs) {
							errorMessage = null;
							break;
						}
						connectError(e, connection);
						final ServerConnectionParametersDialog serverDialog = new ServerConnectionParametersDialog(this,
								getFrame(), connection, false, false);
						serverDialog.showDialog(false, false, true, "");
						if (!serverDialog.isOKSelected()) {
							errorMessage = null;
							break;
						}
					}
					Authenticator.setDefault(connection.getProxy() == null ? null : new ProxyAuthenticator(this, connection));
				}
				if (null != errorMessage1) {
					JOptionPane.showMessageDialog(getFrame(), getNls(errorMessage1, errorArguments),
							getNls(errorTitle), JOptionPane.ERROR_MESSAGE);
				}
				if (null == errorMessage) {
					connection.disconnect();
				}
			} finally {
				Authenticator.setDefault(null);
			}
			if (connection.adminPasswordMissing()) {
				if (showDialogs) {
					if (connection.isReadOnlyMode()) {
						JOptionPane.showMessageDialog(getFrame(), getNls("Connect.NoAdminPasswordRO.Text"),
								getNls("Connect.NoAdminPassword.Title"), JOptionPane.ERROR_MESSAGE);
					} else if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(getFrame(),
							getNls("Connect.NoAdminPasswordRW.Text"),
							getNls("Connect.NoAdminPassword.Title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
						connection.executeTask( () -> {
							final IManageCustomerSettings oldSettings = (IManageCustomerSettings)
									connection.executeMessage(this.getMessageFactory().createMessage(IManageCustomerSettings.class));
							final IManageCustomerSettings newSettings = (IManageCustomerSettings)
									this.getMessageFactory().createMessage(IManageCustomerSettings.class);
							newSettings.setOfflineEnabled(oldSettings.isOfflineEnabled());
							newSettings.setAutoRecyclingEnabled(oldSettings.isAutoRecyclingEnabled());
							newSettings.setFullCredentials(oldSettings.getFullCredentials());
							newSettings.setRestrictedCredentials(oldSettings.getRestrictedCredentials());
							final AdminPasswordDialog inputDialog = new AdminPasswordDialog(this,
									getFrame(),
									connection.hasAbility(IAdminChannel.Abilities.ReadOnlyCredentials),
									connection.hasAbility(IAdminChannel.Abilities.HashedPassword), true);
							inputDialog.setFullAccessPassword(newSettings.getFullCredentials());
							inputDialog.setRestrictedAccessPassword(newSettings.getRestrictedCredentials());
							inputDialog.showDialog();
							if (inputDialog.isOKSelected()) {
								newSettings.setFullCredentials(inputDialog.getFullAccessPassword());
								newSettings.setRestrictedCredentials(inputDialog.getRestrictedAccessPassword());
								connection.executeMessage(newSettings);
								connection.getServerConnection().forceConnectionCredentials(newSettings.getFullCredentials(), false);
							}
						});
					}
				}
				if (connection.adminPasswordMissing()) {
					connection.disconnect();
					refreshUI();
				}
			} else if (showDialogs && connection.isReadOnlyMode() && !readOnly) {
				final String readWriteHost = connection.getReadWriteHost();
				final String message = readWriteHost.isEmpty() ? "Connect.ReadOnlyMode1.Text"
						: "Connect.ReadOnlyMode0.Text";
				JOptionPane.showMessageDialog(getFrame(), getNls(message, connection, readWriteHost),
						getNls("Connect.ReadOnlyMode.Title"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/**
	 * @param e
	 * @param connection
	 */
	protected void connectError(final IOException e, final HostConnection connection) {
		JOptionPane.showMessageDialog(getFrame(),
				getNls("Connect.ErrorOthers.Text", connection),
				getNls("Connect.Error.Title"), JOptionPane.ERROR_MESSAGE);

	}

	/**
	 * @param connection
	 */
	public void refreshConnection(final HostConnection connection) {
		if (null != connection) {
			try {
				// A password authentication can be requested by the specified proxy server
				Authenticator.setDefault(connection.getProxy() == null ? null : new ProxyAuthenticator(this, connection));
				connection.executeMessage((this.getMessageFactory().createMessage
						(IConnect.class)));
			} catch (final Exception e) {
				connection.disconnect();
			} finally {
				Authenticator.setDefault(null);
			}
		}
	}

	/**
	 * @param serverConnection
	 * @param serverComboBox
	 * @return the selected connection
	 */
	public static HostConnection refreshConnection(final HostConnection serverConnection, final JComboBox<HostConnection> serverComboBox) {
		HostConnection foundServerConnection = serverConnection;
		final HostConnection firstServerConnection = serverComboBox.getItemCount() <= 0
				? null : serverComboBox.getItemAt(0);
		if (null != serverConnection) {
			foundServerConnection = firstServerConnection;
			for (int i = 0; i < serverComboBox.getItemCount(); i++) {
				final HostConnection itemConnection = serverComboBox.getItemAt(i);
				if (itemConnection.getHostName().equals(serverConnection.getHostName())) {
					foundServerConnection = itemConnection;
					break;
				}
			}
		} else {
			foundServerConnection = firstServerConnection;
		}
		if (null != foundServerConnection) {
			serverComboBox.setSelectedItem(foundServerConnection);
		}
		return foundServerConnection;
	}

	void disconnectAllServers() {
		disconnectServers(getServerCollection().getHostConnections());
	}

	/**
	 * @param connections
	 */
	public void disconnectServers(final HostConnection[] connections) {
		for (final HostConnection connection : connections) {
			if (connection.isConnected()) {
				disconnectServer(connection);
			}
		}
	}

	/**
	 * @param connection
	 */
	void disconnectServer(final HostConnection connection) {
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * @param connection
	 */
	public void disconnectServer(final ServerConnection connection) {
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * @param serverConnection
	 */
	public void propertyServer(final ServerConnection serverConnection) {
		if (serverConnection != null) {
			propertyServer(serverConnection.getHostConnections().stream()
					.filter(IAdminChannel::isConnected).findFirst().orElse(null));
		}
	}

	/**
	 * @param hostConnection
	 */
	public void propertyServer(final HostConnection hostConnection) {
		if (hostConnection != null && hostConnection.isConnected()) {
			if (hostConnection.isCustomer()) {
				new CustomerPropertyDialog(this, getFrame(), hostConnection).showDialog();
			} else {
				new ServerPropertyDialog(this, getFrame(), hostConnection).showDialog();
			}
			refreshUI();
		}
	}

	/**
	 *
	 * @param hostConnection
	 */
	void stopServer(final HostConnection hostConnection) {
		if (null != hostConnection) {
			if (hostConnection.isConnected()) {
				if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(getFrame(),
						getNls("StopServer.Confirm.Text", hostConnection.getHostName()),
						getNls("StopServer.Confirm.Title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
					hostConnection.executeTask( () -> {
						hostConnection.executeMessage(getMessageFactory().createMessage(IStopLicenseServer.class));
						hostConnection.disconnect();
					});
				}
			}
		}
	}

	/**
	 * generic refresh action.
	 *
	 */
	class RefreshAction extends AbstractAction {

		public RefreshAction() {
			super("RefreshAction");
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final Component selectedComponent = tabbedPane.getSelectedComponent();
			if ( selectedComponent != null && selectedComponent instanceof AdminUITab) {
				((AdminUITab) selectedComponent).refreshUI();
			}
		}
	}

	void startEnroll() {
		new EnrollDialog(this).showDialog();
		refreshUI();
	}

	void startEnrollPreview() {
		new EnrollPreviewDialog(this).showDialog();
	}

	/**
	 * Show information about this application.
	 *
	 * @param owner
	 */
	void showAboutDialog(final JFrame owner) {
		new AboutDialog().show();
	}


	class CustomMenuItem implements ActionListener {

		final JMenu menu;
		final String menuText;
		String itemText;
		HostConnection hostConnection;
		LookAndFeelInfo lafInfo;
		JMenuItem menuItem;

		CustomMenuItem(final JMenu menu, final String menuText) {
			this.menu = menu;
			this.menuText = menuText;
		}

		public CustomMenuItem(final JMenu menu, final String name, final String menuText, final String itemText) {
			this(menu, menuText);
			this.itemText = itemText;
			menuItem = new JMenuItem();
			menuItem.setName(name);
			menuItem.setText(getNls(menuText + '.' + itemText + ".Title"));
			menuItem.setMnemonic(getMnemonicChar(menuText + '.' + itemText + ".Mnemonic"));
			menu.add(menuItem);
			menuItem.addActionListener(this);
		}

		public CustomMenuItem(final JMenu menu, final String name, final String menuText, final String itemText, final char mnemonic, final boolean visible) {
			this(menu, menuText);
			this.itemText = itemText;
			menuItem = new JCheckBoxMenuItem();
			if ("Servers".equals(name)) {
				menuItem.setSelected(true);
				menuItem.setEnabled(false);
			} else {
				menuItem.setSelected(visible);
			}
			menuItem.setName(name);
			menuItem.setText(itemText);
			if ( mnemonic != 0) {
				menuItem.setMnemonic(mnemonic);
			}
			menu.add(menuItem);
			menuItem.addActionListener(this);
		}

		public CustomMenuItem(final JMenu menu, final String name, final String menuText, final HostConnection hostConnection) {
			this(menu, menuText);
			this.hostConnection = hostConnection;
			menuItem = new JMenuItem();
			menuItem.setName(name);
			menuItem.setText(hostConnection.toString());
			menu.add(menuItem);
			menuItem.addActionListener(this);
		}

		public CustomMenuItem(final JMenu menu, final String name, final LookAndFeelInfo lafInfo) {
			this(menu, name);
			this.lafInfo = lafInfo;
			menuItem = new JCheckBoxMenuItem();
			menuItem.setName(lafInfo.getName().replace('/', '_'));
			menuItem.setText(lafInfo.getName());
			menuItem.setSelected(UIManager.getLookAndFeel().getClass().getName().equals(lafInfo.getClassName()));
			menu.add(menuItem);
			menuItem.addActionListener(this);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			if ("ServerMenu".equals(menuText)) {
				if ("New".equals(itemText)) {
					((ServerTab) tabs[0]).createConnection("");
				} else if ("ConnectAll".equals(itemText)) {
					connectAllServers();
					refreshUI();
				} else if ("DisconnectAll".equals(itemText)) {
					 disconnectAllServers();
					 refreshUI();
				} else if ("Exit".equals(itemText)) {
					new CloseListener().closeTabs();
					getFrame().dispose();
					System.exit(0);
				}
			} else if ("LicenseMenu".equals(menuText)) {
				if ("Enroll".equals(itemText)) {
					startEnroll();
				} else if ("EnrollPreview".equals(itemText)) {
					startEnrollPreview();
				}
			} else if ("ViewMenu".equals(menuText)) {
				if ("Refresh".equals(itemText)) {
					refreshAction.actionPerformed(e);
				} else if ("FontSize".equals(itemText)) {
					new FontSizeDialog(AdminMain.this, frame).showDialog();
				} else {
					int tabIndex = -1;
					for (final AdminUITab tab : tabs) {
						if (tab.isCurrentlyVisible()) {
							tabIndex++;
						}
						if (itemText.equals(getNls(tab.getResourcePrefix() + ".Title"))) {
							if ((e.getSource() instanceof JCheckBoxMenuItem)) {
								final boolean visible = ((JCheckBoxMenuItem) e.getSource()).isSelected();
								setPreference(tab.getResourcePrefix() + "Tab.Visible", String.valueOf(visible));
								tab.setCurrentlyVisible(visible);
								if (visible) {
									tabbedPane.insertTab(getNls(tab.getResourcePrefix() + ".Title"), null, tab, null,  ++tabIndex);
								} else {
									tabbedPane.remove(tabIndex);
								}
							}
							break;
						}
					}
				}
			} else if ("HelpMenu".equals(menuText)) {
				if ("About".equals(itemText)) {
					showAboutDialog(AdminMain.getFrame());
				}
			} else if ("Connect".equals(menuText)) {
				connectServer(hostConnection, false, true);
				refreshUI();
			} else if ("ConnectRestricted".equals(menuText)) {
				connectServer(hostConnection, true, true);
				refreshUI();
			} else if ("Disconnect".equals(menuText)) {
				disconnectServer(hostConnection);
				refreshUI();
			} else if ("Property".equals(menuText)) {
				propertyServer(hostConnection);
			} else if ("Stop".equals(menuText)) {
				stopServer(hostConnection);
				try {
					//Pause a little bit before refreshing.
					Thread.sleep(300);
				} catch (final InterruptedException e1) {
					//Not to do anything
				}
				refreshUI();
			} else if ("LafMenu".equals(menuText)) {
				LookAndFeelProperties.setLookAndFeel(lafInfo.getClassName());
				final String name = lafInfo.getName().replace('/', '_');
				for (int i = 0; i < menu.getItemCount(); i++) {
					final JMenuItem menuItem = menu.getItem(i);
					if (menuItem instanceof JCheckBoxMenuItem) {
						((JCheckBoxMenuItem) menuItem).setSelected(menuItem.getName().equals(name));
					}
				}
			}
		}

	}

	@SuppressWarnings("javadoc")
	private class CustomMenu extends JMenu implements MenuListener {

		private final String menuText;
		private String itemText;
		private MenuScrollItem upItem;
		private MenuScrollItem downItem;
		private final List<Component> componentList = new ArrayList<>();
		private int numberOfVisibleComponents;
		private int firstIndex;

		public CustomMenu(final JMenu menu, final String name, final String menuText, final String itemText) {
			this.menuText = menuText;
			this.itemText = itemText;
			setName(name);
			setText(getNls(menuText + '.' + itemText + ".Title"));
			setMnemonic(getMnemonicChar(menuText + '.' + itemText + ".Mnemonic"));
			menu.add(this);
			addMenuListener(this);
		}

		public CustomMenu(final JMenuBar menuBar, final String name, final String menuText) {
			this.menuText = menuText;
			setName(name);
			setText(getNls(menuText + ".Title"));
			setMnemonic(getMnemonicChar(menuText + ".Mnemonic"));
			menuBar.add(this);
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see javax.swing.event.MenuListener#menuCanceled(javax.swing.event.MenuEvent)
		 */
		@Override
		public void menuCanceled(final MenuEvent e) {
			if ("ServerMenu".equals(menuText)) {
				removeAll();
				componentList.clear();
			}
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see javax.swing.event.MenuListener#menuDeselected(javax.swing.event.MenuEvent)
		 */
		@Override
		public void menuDeselected(final MenuEvent e) {
			menuCanceled(e);
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see javax.swing.event.MenuListener#menuSelected(javax.swing.event.MenuEvent)
		 */
		@Override
		public void menuSelected(final MenuEvent e) {
			if ("ServerMenu".equals(menuText)) {
				final boolean show = "Connect".equals(itemText) || "ConnectRestricted".equals(itemText);
				final boolean stopServer = "Stop".equals(itemText);
				JMenuItem lastItem = null;
				int totalHeight = 0;
				for (final HostConnection connection : getServerCollection().getHostConnections()) {
					lastItem = new CustomMenuItem(this, connection.getHostName() , itemText, connection).menuItem;
					totalHeight += lastItem.getPreferredSize().height;
					boolean enabled = connection.isConnected();
					if (show) {
						enabled = !enabled;
					} else if (stopServer) {
						enabled &= connection.isFullAccess();
					}
					if (Util.isAudit() && "Connect".equals(itemText)) {
						enabled = false;
					}
					lastItem.setEnabled(enabled);
				}
				final int rectangleHeight = getScreenHeight();
				if ( totalHeight > rectangleHeight && lastItem != null) {
					final Dimension itemSize = lastItem.getPreferredSize();
					componentList.clear();
					componentList.addAll(Arrays.asList(getPopupMenu().getComponents()));
					upItem = new MenuScrollItem(false, this::action);
					upItem.setPreferredSize(itemSize);
					insert(upItem, 0);
					downItem = new MenuScrollItem(true, this::action);
					downItem.setPreferredSize(itemSize);
					add(downItem);
					firstIndex = 0;
					numberOfVisibleComponents = rectangleHeight / lastItem.getPreferredSize().height;
					upItem.setVisible(false);
					int i = numberOfVisibleComponents-1;
					for (final Component component : componentList) {
						component.setVisible(i-- > 0);
					}
					downItem.setVisible(true);
				}
			}
		}

		private void action(final boolean increment) {
			if (increment) {
				firstIndex++;
			} else {
				firstIndex--;
			}
			final int componentListSize = componentList.size();
			if (firstIndex+numberOfVisibleComponents > componentListSize) {
				firstIndex = componentListSize - numberOfVisibleComponents + 1;
			}
			firstIndex = Math.max(firstIndex, 0);
			int availableVisibleComponents = numberOfVisibleComponents;
			final boolean upVisible = firstIndex > 0;
			if ( upVisible) { availableVisibleComponents--; }
			boolean downVisible = false;
			if (firstIndex + availableVisibleComponents < componentListSize) {
				availableVisibleComponents--;
				downVisible = true;
			}
			upItem.setEnabled(upVisible);
			upItem.setVisible(upVisible);
			for (int i = 0; i < componentListSize; i++) {
					componentList.get(i).setVisible(i >= firstIndex
							&& i < firstIndex + availableVisibleComponents);
			}
			downItem.setEnabled(downVisible);
			downItem.setVisible(downVisible);
		}

		private int getScreenHeight() {
			final Point location = getLocationOnScreen();
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			GraphicsConfiguration defaultConfiguration = getGraphicsConfiguration();
			Rectangle rectangle = new Rectangle(toolkit.getScreenSize());
	        for (final GraphicsDevice device: GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
	            if (device.getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
	                final GraphicsConfiguration configuration = device.getDefaultConfiguration();
	                if (configuration.getBounds().contains(location)) {
	                	defaultConfiguration = configuration;
	                	break;
	                }
	            }
	        }
	        if (defaultConfiguration != null) {
				rectangle = defaultConfiguration.getBounds();
	            final Insets screenInsets = toolkit.getScreenInsets(defaultConfiguration);
	            rectangle.height -= Math.abs(screenInsets.top + screenInsets.bottom);
	        }
	        return rectangle.height;
		}

	}

	static class MenuScrollItem extends JMenuItem implements ChangeListener, Icon, ActionListener {

		private final boolean increment;
		private final Consumer<Boolean> action;
		private final Timer timer;
		private final int[] xPoints = new int[] {1, 5, 9};

		private final int yPoints[];

		public MenuScrollItem(final boolean increment, final Consumer<Boolean> action) {
			// Arrow pointing down for increment, up otherwise
			yPoints = increment ? new int[] {1, 9, 1} : new int[] {9, 1, 9};
			this.setIcon(this);
			this.setDisabledIcon(this);
			setName(increment ? "DownArrow" : "UpArrow");
			this.increment = increment;
			this.action = action;
			timer = new Timer(60, this);
            timer.setInitialDelay(300);
            addChangeListener(this);
		}

        @Override
        public void stateChanged(final ChangeEvent e) {
            if (isArmed()) {
                if (!timer.isRunning()) {
                    timer.start();
                }
            } else {
            	if (timer.isRunning()) {
                    timer.stop();
                }
            }
        }

		/**
		 * {@inheritDoc}
		 *
		 * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
		 */
		@Override
		public void paintIcon(final Component component, final Graphics g, final int i, final int j) {
			final Dimension dimension = component.getSize();
			final Graphics newGraphics = g.create(dimension.width/2-5, dimension.height/2-5, 10, 10);
			newGraphics.setColor(component.getForeground());
			newGraphics.fillPolygon(xPoints, yPoints, xPoints.length);
			newGraphics.dispose();
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see javax.swing.Icon#getIconWidth()
		 */
		@Override
		public int getIconWidth() {
			return 0;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see javax.swing.Icon#getIconHeight()
		 */
		@Override
		public int getIconHeight() {
			return 10;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(final ActionEvent e) {
			action.accept(increment);
		}

	}

	class ResizeListener extends ComponentAdapter {

		@Override
		public void componentResized(final ComponentEvent e) {
			final JFrame frame = getFrame();
			if (JFrame.NORMAL == frame.getExtendedState()) {
				final Dimension size = frame.getSize();
				setPreference("AdminMain.Width", String.valueOf(size.width));
				setPreference("AdminMain.Height", String.valueOf(size.height));
			}
		}
	}

	class CloseListener extends WindowAdapter
	{

		@Override
		public void windowClosing(final WindowEvent e) {
			closeTabs();
		}

		@Override
		@Generated(message="")
		public void windowClosed(final WindowEvent e) {
			closeTabs();
		}

		/**
		 * Notifies the tabs of the exit and disconnects the connected hosts.
		 */
		private void closeTabs() {
			//execute specifics OnExit
			for (final AdminUITab tab : tabs) {
				tab.onExit();
			}
			for (final HostConnection hostConnection : getServerCollection().getHostConnections()) {
				if (hostConnection.isConnected()) {
					hostConnection.disconnect();
				}
			}
		}

	}

	@SuppressWarnings("javadoc")
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Generated
	{
	  String message();
	}

	/**
	 *Lisence Admin Tool About dialog box.
	 */
	@SuppressWarnings("serial")
	class AboutDialog extends AdminUIDialog {

		/**
		 * AboutDialog.
		 */
		protected AboutDialog()
		{
			super(AdminMain.this, ""); //$NON-NLS-1$
		}

		/**
		 * Show the window.
		 */
		protected void show()
		{
			final JLabel aboutImage = new JLabel(AdminMain.createImageIcon("about.png")); //$NON-NLS-1$

			final long generationDate = Util.getGenerationDate();
			final String versionMessage = getNls("Version.Title", Integer.valueOf(Util.getVersion()), Integer.valueOf(Util.getRelease()), Integer.valueOf(Util.getServicePack())); //$NON-NLS-1$
			final String buildDateMessage = getNls("BuildDate.Title", Misc.toLocaleDateTimeFormat(generationDate)); //$NON-NLS-1$
			final JLabel buildLabel = new JLabel(versionMessage);
			final JLabel buildDateLabel = new JLabel(buildDateMessage);
			String copyrightMessage = getNls("Copyright.Title"); //$NON-NLS-1$
			String html = "<html>"; //$NON-NLS-1$
			while (true) {
				final int n = copyrightMessage.indexOf("\n"); //$NON-NLS-1$
				if (-1 == n) {
					html += copyrightMessage;
					break;
				}
				html += copyrightMessage.substring(0, n) + "<br>"; //$NON-NLS-1$
				copyrightMessage = copyrightMessage.substring(n + 1);
			}
			html += "</html>"; //$NON-NLS-1$;


			final JLabel copyrightLabel = new JLabel(html);
			//creating the general box
			final JPanel contentPane = new JPanel();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
			contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
			contentPane.add(aboutImage);

			final int diff = copyrightLabel.getPreferredSize().width - aboutImage.getPreferredSize().width;
			if (0 < diff) {
				aboutImage.setBorder(new EmptyBorder(0, diff/2, 0, 0));
			}
			contentPane.add(new JLabel(" ")); //$NON-NLS-1$
			contentPane.add(new JSeparator());
			contentPane.add(new JLabel(" ")); //$NON-NLS-1$
			contentPane.add(buildLabel);
			contentPane.add(buildDateLabel);
			contentPane.add(new JLabel(" ")); //$NON-NLS-1$
			contentPane.add(copyrightLabel);

			//display and validate
			createAndShowDialog(AdminMain.frame, "AboutDialog", getNls("About.Title"), null, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					contentPane, 0, AdminUIDialog.Button.OK);
		}

	}



}
