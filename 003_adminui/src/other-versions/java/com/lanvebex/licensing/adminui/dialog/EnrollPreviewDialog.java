package com.lanvebex.licensing.adminui.dialog;

import com.lanvebex.licensing.admin.interfaces.IGetLicenses;
import com.lanvebex.licensing.admin.util.DiffLicense;
import com.lanvebex.licensing.admin.util.LicenseCertificate;
import com.lanvebex.licensing.admin.util.LicenseDataDiff;
import com.lanvebex.licensing.admin.util.LicenseDataDiff.Tag;
import com.lanvebex.licensing.adminui.AdminMain;
import com.lanvebex.licensing.adminui.AdminUITransferHandler;
import com.lanvebex.licensing.adminui.LookAndFeelProperties;
import com.lanvebex.licensing.adminui.ServerConnection;
import com.lanvebex.licensing.adminui.dialog.EnrollDialog.LicenseAttrs;
import com.lanvebex.licensing.adminui.dialog.EnrollDialog.OutputTextPane;
import com.lanvebex.licensing.data.CATLicenseData;
import com.lanvebex.licensing.data.LicenseDataReport;
import com.lanvebex.licensing.data.LicenseType;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.LicenseParsingException;
import com.lanvebex.licensing.util.CATLicenseDataParser;
import com.lanvebex.licensing.util.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class EnrollPreviewDialog extends AdminUIDialog {

	public EnrollPreviewDialog(AdminMain adminUI) {
		super(adminUI, "EnrollPreview");
	}

	public void showDialog() {
		JFileChooser chooser = new JFileChooser();
		String key = adminMain.getPreference("Enroll.Directory", "");
		if (key.length() > 0 && new File(key).exists())
			chooser.setCurrentDirectory(new File(key));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(new FileNameExtensionFilter(getNls("LicenseFilter.Text"), "LICZ"));
		chooser.setMultiSelectionEnabled(false);
		if (chooser.showOpenDialog(AdminMain.getFrame()) == JFileChooser.APPROVE_OPTION) {
			OutputTextPane infoLog = new OutputTextPane();
			infoLog.setName("?");
			infoLog.setEditable(false);
			File file = chooser.getSelectedFile();
			if (file != null) {
				adminMain.setPreference("Enroll.Directory", chooser.getCurrentDirectory().getAbsolutePath());
				TreeMap<String, List<CATLicenseData>> importedByFeature = new TreeMap<>();
				TreeMap<String, List<CATLicenseData>> serverLicenseByFeature = new TreeMap<>();
				Map<LicenseAttrs, List<CATLicenseData>> importedFileLicenses = new HashMap<>();
				UID licenseId = getImportedLicenses(importedFileLicenses, importedByFeature, file, infoLog);
				getServerLicences(licenseId, importedFileLicenses, serverLicenseByFeature);
				JComponent component;
				String title;
				if (infoLog.documentOffset == 0) {
					// No problem with the importing
					title = getNls("Title", licenseId.toProductId());
					component = new Table(buildModel(importedByFeature, serverLicenseByFeature));
				} else {
					// There are problems
					component = infoLog;
					title = getNls("Error.Title");
				}
				createAndShowDialog(AdminMain.getFrame(), "EnrollPreviewDialog", title, null,
						new JScrollPane(component), true, AdminUIDialog.Button.OK);
			}
		}
	}

	@Override
	protected void manageDialogSize() {
		dialog.setPreferredSize(new Dimension(800, 400));
	}

	/**
	 * Retrieve the installed serial numbers on the server for the products
	 * belonging to the imported license
	 * @param licenseId the license id
	 * @param importedLicenses the map of imported licenses by license attributes
	 * @param serverLicenses the map of installed licenses by feature to fill
	 */
	public void getServerLicences(UID licenseId, Map<LicenseAttrs, List<CATLicenseData>> importedLicenses, TreeMap<String, List<CATLicenseData>> serverLicenses) {
		Map<LicenseAttrs, List<ServerConnection>> serverCollection = EnrollDialog.buildComputerIdMap(adminMain.getServerCollection());
		for (LicenseAttrs licenseAttrs : importedLicenses.keySet()) {
			List<ServerConnection> connections = serverCollection.get(licenseAttrs);
			if (connections != null) {
				// Some server have a common feature with current imported license
				List<ServerConnection> onlineConnections = connections.stream().filter(connection -> connection.isConnected()).collect(Collectors.toList());
				if (!onlineConnections.isEmpty()) {
					// There is an online server
					ServerConnection serverConnection = onlineConnections.get(0);
					serverConnection.executeTask(() -> {
						// Retrieve the licenses served by the server connection
						for (LicenseDataReport licenseDataReport : serverConnection.executeMessage(getMessageFactory().createMessage(IGetLicenses.class)).getLicenses()) {
							if (licenseDataReport.getStatus() == 4) {
								CATLicenseData catLicenseData = licenseDataReport.getLicenseData();
								if (catLicenseData.getLicenseId() == licenseId) {
									// The license belongs to the imported license id
									List<CATLicenseData> catLicenses = serverLicenses.get(catLicenseData.getFeature());
									if (catLicenses == null)
										serverLicenses.put(catLicenseData.getFeature(), catLicenses = new ArrayList<>());
									catLicenses.add(catLicenseData);
								}
							}
						}
					});
				}

			}
		}
	}

	/**
	 * Reads the licenses of the given file
	 * @param importedFileLicenses map of the imported licenses by license attributes to fill
	 * @param importedByFeature map of the processed imported licenses by feature to fill
	 * @param file the license file
	 * @param infoLog the infolog
	 * @return the license id of the last accepted license, or UID.nullUID
	 */
	private UID getImportedLicenses(Map<LicenseAttrs, List<CATLicenseData>> importedFileLicenses, TreeMap<String, List<CATLicenseData>> importedByFeature, File file, OutputTextPane infoLog) {
		UID licenseId = UID.nullUID;
		PrintWriter writer = new PrintWriter(new EnrollDialog.TextWriter(infoLog, Color.RED));
		Map<CATLicenseData, String> paths = new HashMap<>();
		if (EnrollDialog.checkFile(file, this, writer)) {
			try {
				for (LicenseCertificate certificate : LicenseCertificate.extract(file)) {
					if (certificate.getError() != null) {
						writer.println(getNls("Exception.Error.Text", certificate.getPath(), certificate.getError()));
					} else {
						CATLicenseData catLicenseData = CATLicenseDataParser.getInstance().parse(certificate.getContent());
						if (catLicenseData.getLicenseType() == LicenseType.Cloud || catLicenseData.getLicenseType() == LicenseType.Floating || catLicenseData.getLicenseType() == LicenseType.Failover) {
							licenseId = catLicenseData.getLicenseId();
							paths.put(catLicenseData, certificate.getPath());
							LicenseAttrs licenseAttrs = new LicenseAttrs(catLicenseData);
							List<CATLicenseData> licenses = importedFileLicenses.get(licenseAttrs);
							if (licenses == null)
								importedFileLicenses.put(licenseAttrs, licenses = new ArrayList<>());
							licenses.add(catLicenseData);
						} else {
							writer.println(getNls("Analysis.Error2.Text", certificate.getPath()));
						}
					}
				}
			} catch (LicenseParsingException e) {
				writer.println(getNls("Analysis.Error1.Text", file));
			}
		}
		EnrollDialog.processLicenses(adminMain.getServerCollection(), importedFileLicenses, false, (connection, catLicenseDatas) -> {
			for (CATLicenseData catLicenseData : catLicenseDatas) {
				if (!catLicenseData.getFeature().equals("ACTIVATION")) {
					List<CATLicenseData> licenses = importedByFeature.get(catLicenseData.getFeature());
					if (licenses == null)
						importedByFeature.put(catLicenseData.getFeature(), licenses = new ArrayList<>());
					licenses.add(catLicenseData);
				}
			}
		}, (errors, files) -> {
			writer.println(getNls("Analysis.Error" + errors.errorCode + ".Text", errors.errorParam));
			writer.print(EnrollDialog.formatListOfFiles(paths, files));
		});
		return licenseId;
	}

	static class NodeData {

		final String field;
		final Object serverValue;
		final Object importValue;
		final Tag tag;

		NodeData(String field, Object serverValue, Object importValue, Tag tag) {
			this.field = field;
			this.serverValue = serverValue;
			this.importValue = importValue;
			this.tag = tag;
		}
	}

	/**
	 * Build the table model
	 * @param importedLicenses imported licenses
	 * @param serverLicenses licenses found on the server
	 * @return the table model backed by the tree
	 */
	private Model buildModel(TreeMap<String, List<CATLicenseData>> importedLicenses, TreeMap<String, List<CATLicenseData>> serverLicenses) {
		DefaultMutableTreeNode mutableTreeNode = new DefaultMutableTreeNode("root");
		TreeMap<String, List<DiffLicense>> map = new LicenseDataDiff(importedLicenses, serverLicenses).computeDifference();
		for (String feature : map.keySet()) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new NodeData("Feature", feature, feature, null));
			List<DiffLicense> diffLicenses = map.get(feature);
			int d = 0;
			for (DiffLicense diffLicense : diffLicenses) {
				CATLicenseData licenseInternal = diffLicense.getLicInternal();
				CATLicenseData licenseZ = diffLicense.getLicZ();
				DefaultMutableTreeNode licenseNode = new DefaultMutableTreeNode();
				node.add(licenseNode);
				Tag tag = null;
				if (licenseInternal != null && licenseZ != null) {
					Tag t = Tag.EQUAL;
					for (int i = 0; i < keys.length; i++)
						if (diffLicense.getTag(tagTypes[i]) == Tag.CHANGE) t = Tag.CHANGE;
					tag = t;
				} else if (licenseInternal != null && licenseZ == null)
					tag = Tag.DELETE;
				else if (licenseInternal == null && licenseZ != null) tag = Tag.INSERT;
				licenseNode.setUserObject(new NodeData(null, ++d, d, tag));
				for (int i = 0; i < keys.length; i++) {
					DefaultMutableTreeNode n = new DefaultMutableTreeNode(new NodeData(keys[i], licenseInternal, licenseZ, diffLicense.getTag(tagTypes[i])));
					licenseNode.add(n);
				}
			}
			mutableTreeNode.add(node);
		}
		JTree tree = new JTree(mutableTreeNode);
		tree.setRootVisible(false);
		// Remove leaf icons
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setLeafIcon(null);
		tree.setCellRenderer(renderer);
		tree.setLargeModel(true);
		return new Model(tree);
	}

	final static String[] columnIdentifiers = {
			"LicenseKey",
			"EnrolledLicenseValue",
			"CertificateLicenseValue" };

	final static String[] columnTitles = Arrays.stream(columnIdentifiers).map(EnrollPreviewDialog::columnTitle).toArray(String[]::new);

	private final static String columnTitle(String key) {
		return AdminMain.getNls("EnrollPreview.Table." + key + ".Title");// $NON-NLS-0$
	}

	// Do not change the keys sequence, it is used for tagTypes
	private final static String[] keys = {
			"Model",
			"CustomerCountry",
			"CustomerId",
			"CustomerSite",
			"Quantity",
			"EndDate",
			"MaxUsageDuration",
			"CommercialType",
			"MaxReleaseDate",
			"Release",
			"RepGroupIndex",
			"PricingStruct",
			"AdditionalInfo" };

	// Tag type index of each entry of keys, in the same order
	private final static int[] tagTypes = {
			0,
			1,
			2,
			3,
			4,
			11,
			9,
			5,
			6,
			7,
			10,
			8,
			12 };

	final static Map<String, Function<CATLicenseData, Object>> CATLicenseDataFieldMap = new HashMap<>();
	static {
		CATLicenseDataFieldMap.put("CustomerId", CATLicenseData::getCustomerId);
		CATLicenseDataFieldMap.put("CustomerSite", CATLicenseData::getCustomerSite);
		CATLicenseDataFieldMap.put("CustomerCountry", CATLicenseData::getCustomerCountry);
		CATLicenseDataFieldMap.put("Model", CATLicenseData::getModelType);
		CATLicenseDataFieldMap.put("CommercialType", CATLicenseData::getCommercialType);
		CATLicenseDataFieldMap.put("EndDate", CATLicenseData::getEndDate);
		CATLicenseDataFieldMap.put("MaxReleaseDate", CATLicenseData::getMaxReleaseDate);
		CATLicenseDataFieldMap.put("Release", CATLicenseData::getRelease);
		CATLicenseDataFieldMap.put("MaxUsageDuration", CATLicenseData::getMaxUsageDuration);
		CATLicenseDataFieldMap.put("RepGroupIndex", CATLicenseData::getRepGroupIndex);
		CATLicenseDataFieldMap.put("Quantity", CATLicenseData::getQuantity);
		CATLicenseDataFieldMap.put("PricingStruct", l -> l.getKeyValue("PricingStruct", null));
		CATLicenseDataFieldMap.put("AdditionalInfo", CATLicenseData::getAdditionalInfos);
	}

	static class Model extends DefaultTableModel {

		final javax.swing.JTree tree;
		final java.text.DateFormat df;

		Model(JTree tree) {
			super();
			this.tree = tree;
			df = new SimpleDateFormat("yyyy'-'MM'-'dd'.'HH':'mm'.UTC'");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		/**
		 * Toggle expand or collapse of tree node
		 * @param rowIndex row index of the event
		 */
		void collapseOrExpand(int rowIndex) {
			TreePath path = tree.getPathForRow(rowIndex);
			DefaultMutableTreeNode lastPathComponent = (DefaultMutableTreeNode) path.getLastPathComponent();
			if (!lastPathComponent.isLeaf()) {
				if (tree.isCollapsed(path))
					tree.expandPath(path);
				else
					tree.collapsePath(path);
				fireTableDataChanged();
			}
		}

		@Override
		public int getColumnCount() {
			return columnTitles.length;
		}

		@Override
		public String getColumnName(int index) {
			return columnTitles[index];
		}

		@Override
		public int getRowCount() {
			return tree == null ? 0 : tree.getRowCount();
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@AdminMain.Generated(message = "")
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return null;
		}

		Object getValueAt(int rowIndex, int columnIndex, NodeData userObject) {
			Object value = null;
			if (userObject != null) {
				if (columnIndex == 0) {
					value = userObject.field == null ? null : AdminMain.getNls("TableColumn." + userObject.field + ".Title");
				} else {
					Object object = (columnIndex == 1) ? userObject.serverValue : userObject.importValue;
					if (object instanceof CATLicenseData) {
						CATLicenseData catLicenseKey = (CATLicenseData) object;
						Function<CATLicenseData, Object> function = CATLicenseDataFieldMap.get(userObject.field);
						value = function.apply(catLicenseKey);
						if (value instanceof Long)
							value = df.format(value);
						else if (value instanceof String[])
							value = Arrays.stream((String[]) value).collect(Collectors.joining("§"));
					} else
						value = object;
				}
			}
			return value;
		}
	}

	static class Table extends JTable implements MouseListener {

		final Model model;
		final Icon openIcon;
		final Icon closedIcon;
		final int offsetPerLevel;

		Table(Model model) {
			super(model);
			setName("Table");
			this.model = model;
			setShowVerticalLines(false);
			setShowHorizontalLines(false);
			setFillsViewportHeight(true);
			// No spacing between cells
			setIntercellSpacing(new Dimension(0, 0));
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			addMouseListener(this);
			new AdminUITransferHandler(this);
			setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
			model.tree.setRowHeight(rowHeight);
			DefaultTreeCellRenderer defaultTreeCellRenderer = (DefaultTreeCellRenderer) model.tree.getCellRenderer();
			openIcon = defaultTreeCellRenderer.getOpenIcon();
			closedIcon = defaultTreeCellRenderer.getClosedIcon();
			offsetPerLevel = openIcon.getIconWidth() + 4;
			for (int i = 0; i < model.getColumnCount(); i++)
				getColumnModel().getColumn(i).setIdentifier(columnIdentifiers[i]);
		}

		@Override
		public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
			JTree jTree = model.tree;
			TreePath pathForRow = jTree.getPathForRow(row);
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) pathForRow.getLastPathComponent();
			NodeData userObject = (NodeData) n.getUserObject();
			Object value = model.getValueAt(row, column, userObject);
			TableCellRenderer cellRenderer = getCellRenderer(row, column);
			final JLabel component = (JLabel) cellRenderer.getTableCellRendererComponent(this, value, false, false, row, column);
			component.setForeground(userObject == null || userObject.tag == null || column < 2 ? Color.BLACK : userObject.tag.getForegroundColor());
			component.setBackground(Misc.bitsSet(row, 1) ? LookAndFeelProperties.tableRowOddColor : LookAndFeelProperties.tableRowEvenColor);
			if (column == 0) {
				component.setBorder(BorderFactory.createEmptyBorder());
				component.setIcon(null);
			} else {
				component.setBorder(BorderFactory.createEmptyBorder(0, offsetPerLevel * (pathForRow.getPathCount() - 2), 0, 0));
				component.setIcon(n.isLeaf() ? null : jTree.isExpanded(row) ? openIcon : closedIcon);
			}
			return component;
		}

		@Override
		public void mouseClicked(MouseEvent event) {
			if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 1) {
				int rowIndex = this.rowAtPoint(event.getPoint());
				if (rowIndex != -1) {
					model.collapseOrExpand(rowIndex);
				}
			}
		}

		@Override
		public void mousePressed(MouseEvent event) {
		}

		@Override
		public void mouseReleased(MouseEvent event) {
		}

		@Override
		public void mouseEntered(MouseEvent event) {
		}

		@Override
		public void mouseExited(MouseEvent event) {
		}
	}
}
