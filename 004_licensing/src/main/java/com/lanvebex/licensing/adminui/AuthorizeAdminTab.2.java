package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IGetActiveConcurrentFeatures;
import com.lanvebex.licensing.admin.interfaces.IGetAuthorizations;
import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.ConcurrentFeatureAdminView;
import com.lanvebex.licensing.data.ConcurrentFeatureItemAdminView;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * <code>AuthorizeAdminTab</code> implements the tab that
 * manages authorization rules, identifiers and groups.
 */
public class AuthorizeAdminTab extends AdminUITab implements TableModelListener, ActionListener, TreeSelectionListener, ListSelectionListener {
	private JTable listIdent;
	private AuthorizeIdentModel identModel;
	private AuthorizeTableSorter idSorter;
	private JTable listGroup;
	private AuthorizeGroupModel groupModel;
	private AuthorizeTableSorter grpSorter;

	private JComboBox serverCombo;
	private ServerConnection currentHost;

	private JToolBar topPanel;
	private JTree tree;
	private DefaultTreeModel treeModel;
	private TokenInfo info = new TokenInfo();

	private JPanel lPane;
	private JPanel rPane;
	private JSplitPane leftPane;
	private JPanel rightPane;
	private int featLevel;     //pour niveau d'authorization

	private TokenAdminView tokToDel = null;
	private List<TokenAdminView> listTokDel;

	private JButton exportBtn;
	private JButton clearBtn;
	private JButton importBtn;
	
	private Hashtable<UID,String> hashEditor = new Hashtable<UID,String>();  	//liste de tous les editeurs
	private class AuthorizeTabCellRenderer extends JLabel implements TableCellRenderer {
		public AuthorizeTabCellRenderer(){
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {

			setBorder(LookAndFeelProperties.tableCellBorder);

			if (isSelected) {
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			} else {
				setForeground(table.getForeground());
				setBackground( (row%2 == 0) ? LookAndFeelProperties.tableRowEvenColor:
					LookAndFeelProperties.tableRowOddColor);
			}
			setText(String.valueOf(value));

			return this;
		}
	}

	/// TableSorter that detaches the tab's selection listeners before firing a data change.
	private static class AuthorizeTableSorter extends TableSorter {
		private AuthorizeAdminTab authorizeTab;
		public AuthorizeTableSorter(AuthorizeAdminTab t, AuthorizeIdentModel m) {
			super(m);
			authorizeTab = t;
		}
		public AuthorizeTableSorter(AuthorizeAdminTab t, AuthorizeGroupModel m) {
			super(m);
			authorizeTab = t;
		}
		/**
		 * Detaches this tab from the selection models of both tables, so the selection events
		 * raised while the sorter reorders rows never reach it. Both listIdent and listGroup must
		 * exist before this runs. refreshUI registers the tab again only on the new tables it
		 * builds.
		 */
		public void fireTableDataChanged(){
			authorizeTab.listIdent.getSelectionModel().removeListSelectionListener(authorizeTab);
			authorizeTab.listGroup.getSelectionModel().removeListSelectionListener(authorizeTab);
			super.fireTableDataChanged();
		}
	};

	private class JAuthorizeSplitPane extends JSplitPane {
		public JAuthorizeSplitPane(JPanel tp, JPanel bp) {
			super(JSplitPane.VERTICAL_SPLIT, tp, bp);
			setBackground(Color.white);
		}
		public void updateUI() {
			super.updateUI();
		}
	}

	/**
	 * Rebuilds the whole tab from scratch: toolbar, both tables, tree and ghost panels. Every add,
	 * edit and remove action calls it again, so no component survives a refresh.
	 */
	public void refreshUI() {

		removeAll();
		tree=null;
		//Combo box pour choix du serveur de travail
		ServerConnection[] list = getServerCollection().getConnections();
		serverCombo = new ServerConnectionComboBox(adminMain,list);
		serverCombo.setName("ServerCombo");

		serverCombo.addActionListener(this);
		serverCombo.setMinimumSize(new Dimension(120, 25));
		serverCombo.setMaximumSize(new Dimension(200, 25));
		serverCombo.setPreferredSize(new Dimension(200, 25));
		// Only the first layout is accepted. JToolBar installs its layout while being constructed;
		// later setLayout calls are ignored once a layout is present.
		topPanel = new JToolBar() {
			public void setLayout(LayoutManager l) {
				if (getLayout() == null) {
					super.setLayout(l);
				}
			}
		};
		topPanel.setFloatable(false);
		topPanel.setRollover(true);

		// ajoute la combo de choix de serveur
		topPanel.add(serverCombo);
		topPanel.add(Box.createHorizontalGlue());

		//les boutons export, clear et import
		//export
		exportBtn = new JButton();
		exportBtn.setName("export");
		exportBtn.addActionListener(this);
		ImageIcon exportIcon = AdminMain.createImageIcon("exportAuth.gif");
		exportBtn.setIcon(exportIcon);
		exportBtn.setToolTipText(getString("ToolBar.Export.ShortHelp"));

		//clear
		clearBtn = new JButton();
		clearBtn.setName("clear");
		clearBtn.addActionListener(this);
		ImageIcon clearIcon = AdminMain.createImageIcon("redcross.gif");
		clearBtn.setIcon(clearIcon);
		clearBtn.setToolTipText(getString("ToolBar.Clear.ShortHelp"));

		//import
		importBtn = new JButton();
		importBtn.setName("import");
		importBtn.addActionListener(this);
		ImageIcon importIcon = AdminMain.createImageIcon("importAuth.gif");
		importBtn.setIcon(importIcon);
		importBtn.setToolTipText(getString("ToolBar.Import.ShortHelp"));

		topPanel.add(exportBtn);
		topPanel.add(clearBtn);
		topPanel.add(importBtn);

		add(topPanel, BorderLayout.NORTH);

		// se connecte a Admin avec le serveur retenu et récupère les données d'authorization
		boolean perLicenseModel=false;
		currentHost = refreshConnection();

		// No connection disables every toolbar button. A read-only server keeps export but
		// disables clear and import.
		if(currentHost==null)
		{
			exportBtn.setEnabled(false);
			clearBtn.setEnabled(false);
			importBtn.setEnabled(false);
		}
		else if(currentHost!=null)
		{
			if(currentHost.isReadOnlyMode())
			{
				clearBtn.setEnabled(false);
				importBtn.setEnabled(false);
			}

			// featLevel becomes 3 only with per-license-model authorization. Otherwise, including
			// with no connection, it is 2.
			perLicenseModel = currentHost.hasAbility(IAdminTransport.Abilities.Authorization_perLicenseModel);
		}

		if(perLicenseModel)
			featLevel=3;
		else
			featLevel=2;

		//left panel 
		lPane = new JPanel();
		lPane.setBackground(Color.white);
		lPane.setLayout(new BoxLayout(lPane, BoxLayout.Y_AXIS));

		//table des identificateurs USER or HOST
		String identcolNameList[] = { AdminMain.getString("Authorize.Column1") ,
				AdminMain.getString("Authorize.Column2") };
		// Fixed identifiers set on the columns, independent of the localized header text above.
		// The loops below index this array by column, so each table must have at most two columns.
		String identColNameList[] = {"Name","Type"};
		identModel = new AuthorizeIdentModel (identcolNameList);
		idSorter = new AuthorizeTableSorter(this, identModel);
		idSorter.addTableModelListener(this);

		listIdent = new JTable(idSorter);
		listIdent.setName("UserHostDef");

		//set up col header
		JTableHeader tbHeader = listIdent.getTableHeader();
		tbHeader.setName("UserHostDefHeader");

		// Column reordering is off, so positional column indices stay stable.
		tbHeader.setReorderingAllowed(false);
		idSorter.setTableHeader(tbHeader);

		TableColumnModel tableColModel = tbHeader.getColumnModel();
		for (int i = 0; i < tableColModel.getColumnCount(); i++) {
			TableColumn tableColumn = tableColModel.getColumn(i);
			tableColumn.setIdentifier(identColNameList[i]);
		}

		//formatage de la table
		listIdent.setFillsViewportHeight(true);
		listIdent.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		listIdent.setRowSelectionAllowed(true); // Ligne : true, Cellule : false;
		listIdent.setColumnSelectionAllowed(false);
		listIdent.setDragEnabled(false);
		listIdent.getSelectionModel().addListSelectionListener(this);
		listIdent.setShowVerticalLines(false);
		listIdent.setShowHorizontalLines(false);
		listIdent.setIntercellSpacing(new Dimension(0,0));

		AuthorizeTabCellRenderer tabRend = new AuthorizeTabCellRenderer();
		listIdent.setDefaultRenderer(java.lang.Object.class, tabRend);

		int identListNumCol=2;
		for(int i=0; i<identListNumCol; i++) {
			listIdent.getColumnModel().getColumn( i ).setPreferredWidth( 100 );
		}

		listIdent.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					editIdentDialog(identModel,listIdent,e.getPoint());
				} else {
					Dimension rect = listIdent.getSize();
					Dimension prefSize = listIdent.getPreferredSize();
					Rectangle boundS = new Rectangle(0,0,rect.width, prefSize.height);

					// A right-click on empty space disables Edit, Remove and Copy for that menu.
					boolean outsideRow = (listIdent.rowAtPoint(e.getPoint()) == -1);
					// A click below the last row clears the selection. The height of the rows is
					// the preferred height, since the table fills the viewport.
					if(!boundS.contains(e.getPoint())) {
						listIdent.clearSelection();
					}

					final Point selPt = e.getPoint();

					// Context menu only on the right button, and only with a server connection.
					if(e.getButton() == MouseEvent.BUTTON3)
					{
						if(currentHost == null)
							return;
						JPopupMenu cxtMenu = new JPopupMenu();
						cxtMenu.setName("Context");

						JMenuItem addMI = new JMenuItem(AdminMain.getString("Authorize.Menu.Add"));
						addMI.setName("Add");
						if(currentHost.isReadOnlyMode())
							addMI.setEnabled(false);
						addMI.addActionListener(new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								JFrame f = adminMain.getFrame();
								IdentDialog ret = new IdentDialog(f, adminMain, currentHost.getHostConnection(),info);
								ret.showDialog();


								if(ret.isOKSelected())
								{
									String varName=ret.getIdentName();
									TypeIdent identSelect = ret.getIdentType();

									if(!varName.isEmpty())
									{
										//create object regarding selected type user|host|ip
										//put them in hashtable info et ident model
										TokenAdminView ident=null;
										if(identSelect == TypeIdent.USER)
										{
											ident = new UserNameAdminView();
										}
										else if(identSelect == TypeIdent.HOST)
										{
											ident = new HostNameAdminView();
										}
										else if(identSelect == TypeIdent.IP)
										{
											ident = new IPRangeAdminView();
											((IPRangeAdminView)ident).setLowAddress(ret.getLowAddress());
											((IPRangeAdminView)ident).setHighAddress(ret.getHighAddress());
										}

										// The new identifier gets a UID generated here. It is
										// stored in info and added to the model before the request
										// is sent.
										UID newID = UID.generateUID();

										ident.setId(newID);
										ident.setName(varName);

										info.put_IDToken(newID,ident);

										identModel.addRow(ident);

										// A result above zero is treated as failure. The tab is
										// rebuilt either way.
										int res = executeRequest();
										if(res > 0){
											String errorTitle = getString("UserDef.Error.Title");
											String errorText = getString("UserDef.Error.Text");
											JOptionPane.showMessageDialog(adminMain.getFrame(), 
													errorText,
													errorTitle,
													JOptionPane.ERROR_MESSAGE);
										}
										refreshUI();
									}
									else
									{
										// An empty identifier name shows an error and adds
										// nothing.
										String erTitle= new String(getString("UserDef.Error.Title"));
										String erText= new String(getString("UserDef.ErrorExist.Text"));

										JOptionPane.showMessageDialog(adminMain.getFrame(), erText,erTitle,JOptionPane.ERROR_MESSAGE);
									}
								}
							}
						});

						JMenuItem editMI = new JMenuItem(AdminMain.getString("Authorize.Menu.Edit"));
						editMI.setName("Edit");
						// Edit needs exactly the clicked row: disabled with several rows selected
						// or outside any row.
						if(listIdent.getSelectedRowCount() > 1 || outsideRow)
							editMI.setEnabled(false);

						editMI.addActionListener(new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								editIdentDialog(identModel,listIdent,selPt);
								refreshUI();
							}
						});
						cxtMenu.add(addMI);
						cxtMenu.add(editMI);

						JMenuItem remMI = new JMenuItem(AdminMain.getString("Authorize.Menu.Rem"));
						remMI.setName("Rem");
						if(outsideRow)
							remMI.setEnabled(false);

						if(currentHost.isReadOnlyMode())
							remMI.setEnabled(false);

						remMI.addActionListener(new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								String title = new String("<html>").concat("<center><b>"); 
								title = title.concat(AdminMain.getString("Authorize.UserDef.ConfirmRem.Text"));

								String msgTitle =  AdminMain.getString("Authorize.UserDef.ConfirmRem.Title");

								String listTitle = title.concat("</b></center><p>").concat("<ol>");
								int[] rows=null;
								// A table selection takes precedence. Only when nothing is
								// selected is the row under the click used, which may be -1 there.
								if(listIdent.getSelectedRowCount() > 0){

									rows= listIdent.getSelectedRows();
								}
								else
								{
									rows = new int[1];
									rows[0] = listIdent.rowAtPoint(selPt);
								}

								if(rows != null && rows.length>0 )
								{
									for(int i=0; i<rows.length; i++)
									{
										// Table rows are view indices of the sorted table and must
										// be mapped to model rows before reading the model.
										int row = idSorter.viewToModel(rows[i]);
										TokenAdminView fname =(TokenAdminView) identModel.getValueAt(row);

										listTitle = listTitle.concat("<li>").concat(" ").concat(fname.getName()).concat(" : ");
										List<TokenAdminView> linkList = info.getListOfLinkToken(fname.getId());
										if(linkList!=null)
										{
											listTitle = listTitle.concat("<ul>");

											for(int j=0; j<linkList.size(); j++)
											{
												TokenAdminView view = linkList.get(j);
												if(view instanceof FeatureAuthorizationListAdminView)
												{
													FeatureAuthorizationListAdminView allow_deny = (FeatureAuthorizationListAdminView) view;
													if(allow_deny.getRuleType() == RuleType.ALLOW)
														listTitle = listTitle.concat("<li><b style='color:rgb(119,233,85);'> ");
													else if(allow_deny.getRuleType() == RuleType.DENY)
														listTitle = listTitle.concat("<li><b style='color:rgb(255,180,167);'> ");
													else if(allow_deny.getRuleType() == RuleType.LIMIT)
														listTitle = listTitle.concat("<li><b style='color:rgb(237,204,3);'> ");
													else if(allow_deny.getRuleType() == RuleType.RESERVE)
														listTitle = listTitle.concat("<li><b style='color:rgb(134,210,248);'> ");
												}
												else
												{
													listTitle = listTitle.concat("<li><b> ");
												}
												listTitle = listTitle.concat(view.getName()).concat("</b></li>");
											}
											listTitle = listTitle.concat("</ul>");
										}
										else
										{
											listTitle = listTitle.concat("<b>none</b>");
										}
										listTitle = listTitle.concat("</li>");
									}
								}
								listTitle = listTitle.concat(" </ol>").concat("</html>");

								JLabel myLabel = new JLabel(listTitle);

								int returnVal = JOptionPane.showConfirmDialog (adminMain.getFrame(),
										myLabel,
										msgTitle,
										JOptionPane.OK_CANCEL_OPTION);

								// OK_CANCEL_OPTION returns OK_OPTION, which has the same value as
								// YES_OPTION, so this tests for OK.
								if(returnVal == JOptionPane.YES_OPTION)
								{
									List<String> remFeat= new ArrayList<String>();
									List<TokenAdminView> feats= new ArrayList<TokenAdminView>();

									if(rows != null && rows.length>0)
									{
										int cptRow=0;

										for(int i=0; i<rows.length; i++)
										{
											// Each removal shifts the later view rows up by one,
											// so the number already removed is subtracted.
											// Example: view rows 2 and 5 are selected; after row 2
											// goes, the old row 5 sits at 4, and 5 - 1 = 4. This
											// relies on getSelectedRows returning indices in
											// ascending order.
											int row = idSorter.viewToModel(rows[i]-cptRow);
											TokenAdminView ruleToDel =(TokenAdminView) identModel.getValueAt(row);

											// Rows with no token or the null UID are skipped.
											// Nothing is sent or removed for them, and cptRow is
											// not incremented.
											if (ruleToDel == null || ruleToDel.getId() == UID.nullUID )
												continue;

											UID fId = ruleToDel.getId();

											feats.add(ruleToDel);

											// Rules linked to the identifier are dropped from info
											// before the request.
											if(info.containsKey_link(fId))
											{
												//alors directement supprimer les rules associées
												info.removeAll(ruleToDel);
											}
											// tokToDel holds the token being deleted for the
											// duration of executeRequest and is cleared after each
											// row.
											tokToDel = ruleToDel;
											executeRequest();	

											identModel.removeRow(row);							
											// Names gathered from listTokDel after each request
											// are collected once each, without duplicates, and
											// shown together after the loop.
											if(!listTokDel.isEmpty())
											{
												for(int z=0; z<listTokDel.size(); z++)
												{
													String name = listTokDel.get(z).getName();
													if(!remFeat.contains(name))
													{
														remFeat.add(name);
													}
												}
											}

											cptRow++;
											listTokDel.clear();
											listTokDel=null;
											tokToDel = null;
										}

										if(remFeat.size()>0)
										{
											String feattitle = new String("<html>");

											feattitle = feattitle.concat(AdminMain.getString("Authorize.UserDef.InfoObjDel.Text"));
											String infoTitle= new String(AdminMain.getString("Authorize.UserDef.InfoObjDel.Title"));

											feattitle = feattitle.concat("<br><center>");
											for(int f=0; f<remFeat.size();f++)
												feattitle =feattitle.concat("<br> <b> "+ remFeat.get(f)+" </b>");

											feattitle = feattitle.concat("</center></html>");

											JOptionPane.showMessageDialog(adminMain.getFrame(),
													feattitle,
													infoTitle,
													JOptionPane.INFORMATION_MESSAGE);
										}
										refreshUI();
									}
								}
							}
						});
						cxtMenu.add(remMI);



						//menu copy ident to other server(s)
						ServerConnection[] servList = getServerCollection().getConnections();

						// Action command of a JMenuItem defaults to its text, which is the
						// connection name. The actions look the connection up in hashServer by
						// that name.
						JMenuItem copyMI = new JMenu(AdminMain.getString("Authorize.Menu.Copy"));
						copyMI.setName("Copy");
						if(outsideRow)
							copyMI.setEnabled(false);

						//Hashtable pour les hosts
						final Hashtable<String, Object> hashServer= new Hashtable<String, Object>();

						for(int i=0; i<servList.length; i++) {

							// The current server is left out by comparing each connection name to
							// the current computer name. Servers that are disconnected or
							// read-only stay listed but disabled.
							if(!servList[i].getConnectionName().equals(currentHost.getComputerName())) {
								hashServer.put(servList[i].getConnectionName(),servList[i]);
								JMenuItem host = new JMenuItem(servList[i].getConnectionName());
								host.setName(servList[i].getConnectionName());


								if((!servList[i].isConnected()) || servList[i].isReadOnlyMode()) {
									host.setEnabled(false);
								}

								host.addActionListener(new AbstractAction() {
									public void actionPerformed(ActionEvent e) {
										String serverHost=e.getActionCommand();
										ServerConnection myHost = (ServerConnection) hashServer.get(serverHost);

										// Counts per type size the arrays passed to the per-type
										// copy calls. Tokens of any other type are ignored, and an
										// IOException from a copy is dropped.
										int nbUser=0, nbHost=0, nbIP=0 ;

										int[] rows=null;
										if(listIdent.getSelectedRowCount() > 0){
											rows= listIdent.getSelectedRows();
										}
										else
										{
											rows = new int[1];
											rows[0] = listIdent.rowAtPoint(selPt);
										}

										List<TokenAdminView> tabSelecIdent = new ArrayList<TokenAdminView>();
										
										for(int i=0; i<rows.length; i++)
										{
											TokenAdminView varToRec =(TokenAdminView) identModel.getValueAt(rows[i]);
											tabSelecIdent.add(varToRec);
											if(varToRec instanceof UserNameAdminView)
												nbUser++;
											else if(varToRec instanceof HostNameAdminView)
												nbHost++;
											else if(varToRec instanceof IPRangeAdminView)
												nbIP++;
										}

										if(nbUser > 0)
										{
											UserNameAdminView[] userTabToCop = new UserNameAdminView[nbUser];
											int u=0;

											for (TokenAdminView f:tabSelecIdent) {
												if(f instanceof UserNameAdminView) {
													userTabToCop[u]=(UserNameAdminView) f;
													u++;
												}
											}

											try {
												copyUserToServer(myHost,userTabToCop);
											} catch (IOException e1) {
											}
										}
										if(nbHost > 0)
										{
											HostNameAdminView[] hosTabToCop = new HostNameAdminView[nbHost];
											int h=0;
											for (TokenAdminView f:tabSelecIdent) {
												if(f instanceof HostNameAdminView) {
													hosTabToCop[h]=(HostNameAdminView) f;
													h++;
												}
											}
											try {
												copyHostToServer(myHost,hosTabToCop);
											} catch (IOException e1) {
											}
										}
										if(nbIP > 0)
										{
											IPRangeAdminView[] ipTabToCop = new IPRangeAdminView[nbIP];
											int h=0;
											for (TokenAdminView f:tabSelecIdent) {
												if(f instanceof IPRangeAdminView) {
													ipTabToCop[h]=(IPRangeAdminView) f;
													h++;
												}
											}
											try {
												copyIPToServer(myHost,ipTabToCop);
											} catch (IOException e1) {
											}
										}
									}
								});
								copyMI.add(host);
							}
						}

						cxtMenu.add(copyMI);
						cxtMenu.setEnabled(true);

						cxtMenu.show(listIdent,e.getX(), e.getY());
					}
				}
			}
		});

		// ajout du titre et de la table des identificateurs, sans header
		JLabel IdentTavTitle = new JLabel(AdminMain.getString("Authorize.UserDef.Title"));
		IdentTavTitle.setFont(new Font("SansSerif", Font.BOLD, 14));
		IdentTavTitle.setHorizontalAlignment(SwingConstants.CENTER);
		IdentTavTitle.setBackground(Color.white);
		lPane.add(IdentTavTitle);
		JScrollPane bPane = new JScrollPane(listIdent);

		bPane.setColumnHeader(null);
		JViewport viewport = bPane.getViewport();
		// Repaints the whole visible area on every scroll instead of copying pixels.
		viewport.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		lPane.add(bPane);

		//Right panel **************************************************************************************************************
		rPane = new JPanel();
		rPane.setBackground(Color.white);
		rPane.setLayout(new BoxLayout(rPane, BoxLayout.Y_AXIS));

		// ajout title table
		JLabel GroupTabTitle = new JLabel(AdminMain.getString("Authorize.GroupDef.Title"));
		Font font = new Font("SansSerif",Font.BOLD,14);
		GroupTabTitle.setHorizontalAlignment(SwingConstants.CENTER);
		GroupTabTitle.setFont(font);
		rPane.add(GroupTabTitle);

		//table des groupes
		String GroupColNameList[] = { AdminMain.getString("Authorize.Column1" ),
				AdminMain.getString("Authorize.Column2") };

		groupModel = new AuthorizeGroupModel(GroupColNameList);
		grpSorter = new AuthorizeTableSorter(this, groupModel);
		grpSorter.addTableModelListener(this);
		listGroup = new JTable(grpSorter);
		listGroup.setName("GroupDef");
		listGroup.setFillsViewportHeight(true);
		listGroup.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		listGroup.setRowSelectionAllowed(true); // Ligne : true, Cellule : false;
		listGroup.setColumnSelectionAllowed(false);
		listGroup.setDragEnabled(false);
		listGroup.getSelectionModel().addListSelectionListener(this);
		listGroup.setShowVerticalLines(false);
		listGroup.setShowHorizontalLines(false);
		listGroup.setIntercellSpacing(new Dimension(0,0));
		listGroup.setDefaultRenderer(java.lang.Object.class, tabRend);

		listGroup.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					editGroupDialog(groupModel,grpSorter,e.getPoint());
				} else {
					Dimension rect = listGroup.getSize();
					Dimension prefSize = listGroup.getPreferredSize();
					Rectangle boundSize = new Rectangle(0,0,rect.width, prefSize.height);
					if(!boundSize.contains(e.getPoint())) {
						listGroup.clearSelection();
					}
					if(e.getButton() == MouseEvent.BUTTON3) {

						if(currentHost==null)
							return;

						JPopupMenu cxtMenu = new JPopupMenu();
						cxtMenu.setName("Context");				    	

						JMenuItem addMI = new JMenuItem(AdminMain.getString("Authorize.Menu.Add"));
						addMI.setName("Add");
						// Add is disabled while any group row is selected or the server is
						// read-only.
						if((listGroup.getSelectedRowCount() > 0) || (currentHost.isReadOnlyMode()) )
							addMI.setEnabled(false);

						final Point selPt = e.getPoint();
						boolean outsideRow = (listGroup.rowAtPoint(e.getPoint()) == -1);
						addMI.addActionListener(new AbstractAction() {
							public void actionPerformed(ActionEvent e) {

								JFrame f = adminMain.getFrame();
								GroupDialog ret = new GroupDialog(f, adminMain, currentHost.getHostConnection(),info);
								ret.showDialog();

								if(ret.isOKSelected())
								{
									setGroup(ret,-1);
								}
								refreshUI();
							}
						});
						cxtMenu.add(addMI);

						JMenuItem editMI = new JMenuItem(AdminMain.getString("Authorize.Menu.Edit"));
						editMI.setName("Edit");
						if(listGroup.getSelectedRowCount() > 1)
							editMI.setEnabled(false);
						if(outsideRow)
							editMI.setEnabled(false);

						editMI.addActionListener(new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								editGroupDialog(groupModel,grpSorter,selPt);
								refreshUI();
							}
						});
						cxtMenu.add(editMI);

						JMenuItem remMI = new JMenuItem(AdminMain.getString("Authorize.Menu.Rem"));
						remMI.setName("Rem");
						// Remove needs a writable, connected server and either a selection or a
						// row under the click.
						if(currentHost.isReadOnlyMode() || !currentHost.isConnected())
							remMI.setEnabled(false);

						if(listGroup.getSelectedRowCount() == 0 && (listGroup.rowAtPoint(selPt)== -1) )
							remMI.setEnabled(false);

						remMI.addActionListener(new AbstractAction() {
							public void actionPerformed(ActionEvent e) {
								String title = new String("<html>").concat("<center><b>"); 
								title = title.concat(AdminMain.getString("Authorize.GroupDef.ConfirmRem.Text"));

								String msgTitle = new String(AdminMain.getString("Authorize.GroupDef.ConfirmRem.Title"));
								String listTitle = title.concat("</b></center><p>").concat("<ol>");

								int[] rows = null;
								if(listGroup.getSelectedRowCount() > 0){
									rows= listGroup.getSelectedRows();
								}
								else
								{
									rows = new int[1];
									rows[0] = listGroup.rowAtPoint(selPt);
									// Nothing selected and no row under the click: no confirmation
									// is shown.
									if(rows[0] == -1)
										return;
								}

								// listTokDel is created before the deletion loop; its entries are
								// read after each request.
								listTokDel = new ArrayList<TokenAdminView>();

								if(rows.length>0 )
								{
									for(int i=0; i<rows.length; i++)
									{
										int row = grpSorter.viewToModel(rows[i]);
										TokenAdminView fname =(TokenAdminView) groupModel.getValueAt(row);

										listTitle = listTitle.concat("<li>").concat(fname.getName()).concat(" : ");
										List<TokenAdminView> linkList = info.getListOfLinkToken(fname.getId());
										if(linkList!=null)
										{
											listTitle = listTitle.concat("<ul>");
											for(int j=0; j<linkList.size(); j++)
											{
												TokenAdminView view = linkList.get(j);
												if(view instanceof FeatureAuthorizationListAdminView)
												{
													FeatureAuthorizationListAdminView allow_deny = (FeatureAuthorizationListAdminView) view;
													if(allow_deny.getRuleType() == RuleType.ALLOW)
														listTitle = listTitle.concat("<li><b style='color:rgb(119,233,85);'> ");
													else if(allow_deny.getRuleType() == RuleType.DENY)
														listTitle = listTitle.concat("<li><b style='color:rgb(255,180,167);'> ");
													else if(allow_deny.getRuleType() == RuleType.LIMIT)
														listTitle = listTitle.concat("<li><b style='color:rgb(237,204,3);'> ");
													else if(allow_deny.getRuleType() == RuleType.RESERVE)
														listTitle = listTitle.concat("<li><b style='color:rgb(134,210,248);'> ");
												}
												listTitle = listTitle.concat(view.getName()).concat(" </b></li>");
											}
											listTitle = listTitle.concat("</ul>");
										}
										else
										{
											listTitle = listTitle.concat("<b>none</b>");
										}
									}
									listTitle = listTitle.concat("</li>");
								}
								listTitle = listTitle.concat(" </ol>").concat("</html>");
								JLabel myLabel = new JLabel(listTitle);

								int returnVal = JOptionPane.showConfirmDialog (adminMain.getFrame(),
										myLabel,
										msgTitle,
										JOptionPane.OK_CANCEL_OPTION);

								if(returnVal == JOptionPane.YES_OPTION)
								{
									List<String> remFeat= new ArrayList<String>();
									if(rows.length>0 )
									{
										int cptRow=0;
										for(int i=0; i<rows.length; i++)
										{
											// Same shift as for identifiers: each removed row
											// moves the later selected view rows up by one, so
											// cptRow is subtracted before mapping to the model.
											int row = grpSorter.viewToModel(rows[i]-cptRow);
											TokenAdminView ruleToDel =(TokenAdminView) groupModel.getValueAt(row);

											tokToDel = ruleToDel;
											executeRequest();
											groupModel.removeRow(row);
											cptRow++;
											if(!listTokDel.isEmpty())
											{
												for(int z=0; z<listTokDel.size(); z++)
												{
													String name = listTokDel.get(z).getName();
													if(!remFeat.contains(name))
													{
														remFeat.add(name);
													}
												}
											}
											listTokDel=null;
											tokToDel = null;
										}

										if(remFeat.size()>0)
										{
											String feattitle = new String("<html>");

											feattitle = feattitle.concat(AdminMain.getString("Authorize.GroupDef.InfoObjDel.Text"));

											String infoTitle= new String(AdminMain.getString("Authorize.GroupDef.InfoObjDel.Title"));

											feattitle = feattitle.concat("<br><center>");
											for(int f=0; f<remFeat.size();f++)
												feattitle =feattitle.concat("<br><b>"+remFeat.get(f)+"</b>");
											feattitle = feattitle.concat("</center></html>");
											JOptionPane.showMessageDialog(adminMain.getFrame(),
													feattitle,
													infoTitle,
													JOptionPane.INFORMATION_MESSAGE);
										}
										refreshUI();
									}
								}
							}
						});
						cxtMenu.add(remMI);

						//menu copy group to other server(s)
						ServerConnection[] servList = getServerCollection().getConnections();

						JMenuItem copyMI = new JMenu(AdminMain.getString("Authorize.Menu.Copy"));
						copyMI.setName("Copy");
						final Hashtable<String, Object> hashServer= new Hashtable<String, Object>();

						for(int i=0; i<servList.length; i++) 
						{
							if(!servList[i].getConnectionName().equals(currentHost.getComputerName())) 
							{
								JMenuItem host = new JMenuItem(servList[i].getConnectionName());
								host.setName(servList[i].getConnectionName());
								hashServer.put(servList[i].getConnectionName(),servList[i]);

								if((!servList[i].isConnected()) || servList[i].isReadOnlyMode()) 
								{
									host.setEnabled(false);
								}

								host.addActionListener(new AbstractAction() {
									public void actionPerformed(ActionEvent e) {

										String serverHost=e.getActionCommand();
										ServerConnection myHost = (ServerConnection) hashServer.get(serverHost);

										// Only the target host is passed; copyGroupToServer
										// decides what is copied.
										copyGroupToServer(myHost);
									}
								});
								copyMI.add(host);
							}
						}

						cxtMenu.add(copyMI);
						cxtMenu.setEnabled(true);

						cxtMenu.show(listGroup,e.getX(), e.getY());
					}
				}
			}
		});

		//set up col header
		JTableHeader tableHeader1 = listGroup.getTableHeader();
		tableHeader1.setName("GroupDefHeader");

		TableColumnModel tableColModel1 = tableHeader1.getColumnModel();
		for (int i = 0; i < tableColModel1.getColumnCount(); i++) {
			TableColumn tableColumn = tableColModel1.getColumn(i);
			// The group table reuses the identifier column names, which needs the same two
			// columns.
			tableColumn.setIdentifier(identColNameList[i]);
		}

		tableHeader1.setReorderingAllowed(false);
		grpSorter.setTableHeader(tableHeader1);

		//ajout de la table des groupes
		JScrollPane gPane = new JScrollPane(listGroup);

		gPane.setColumnHeader(null);
		JViewport viewport1 = gPane.getViewport();
		viewport1.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		rPane.add(gPane);

		//*******************
		//ajustement de la taille de la fenetre et des  split panes
		int imax = (int) (this.getSize().getWidth() );
		int jmax = (int) (this.getSize().getHeight());

		//ajustement de la dimension du panel
		Dimension maxLeftPane = new Dimension(imax/4, jmax/2);

		// Stored divider positions must parse as integers; otherwise Integer.parseInt throws.
		String pref = adminMain.getPreference("AuthorizeTab_LeftSplitPane");

		leftPane = new JAuthorizeSplitPane(lPane, rPane);

		if (pref != null) {
			leftPane.setDividerLocation(Integer.parseInt(pref));
		} else {
			leftPane.setDividerLocation(getSize().width/3);
			// Default sizes come from the current size of the tab. Example: at 1200x800 the
			// divider sits at 400 and the left pane's minimum is 300x400. Before the first layout
			// these may all be 0.
			lPane.setMinimumSize(maxLeftPane);
		}

		// Registered after the initial divider placement, so only later moves are saved as the
		// preference.
		leftPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
				new PropertyChangeListener() {
			public void propertyChange(
					PropertyChangeEvent pce) {

				adminMain.setPreference("AuthorizeTab_LeftSplitPane",
						pce.getNewValue().toString());
			}
		});

		//create Right Panel
		rightPane = new JPanel();
		rightPane.setBackground(Color.white);
		BorderLayout rLayout = new BorderLayout();
		rightPane.setLayout(rLayout);

		//main split vertical
		JSplitPane mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, rightPane);

		mainPane.setOneTouchExpandable(false);

		String mainPref = adminMain.getPreference("AuthorizeTab_MainSplitPane");

		if (mainPref != null) {
			mainPane.setDividerLocation(Integer.parseInt(mainPref));
		} else {
			mainPane.setDividerLocation(getSize().width/2);
		}

		mainPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
				new PropertyChangeListener() {
			public void propertyChange(
					PropertyChangeEvent pce) {

				adminMain.setPreference("AuthorizeTab_MainSplitPane",
						pce.getNewValue().toString());
			}
		});

		add(mainPane, BorderLayout.CENTER);

		// ajout des rules data
		try {
			// ajout des identificateurs et groupes dans les tab
			setIPUserHostNameGroup();   //set User/Host/IP and Group in JTable
		} catch (IOException e1) {
			// A lost connection while filling the tables drops currentHost, which also skips
			// building the tree below.
			adminMain.lostConnection(currentHost);
			currentHost = null;
			rightPane.removeAll();
			this.serverCombo.setSelectedItem(null);
		}

		// The tree and ghost panels are built only with a live connection. Otherwise the right
		// pane stays empty.
		if(currentHost == null || (!currentHost.isConnected()))
			rightPane.removeAll();
		else
		{
			rightPane.removeAll();

			IGetActiveConcurrentFeatures getLicendMsg = this.getMessageFactory().createGetActiveConcurrentFeaturesMessage();
			// Ghost rules are feature rules whose feature has no active license. Every offline
			// restriction is put in ghostOfflineHash while loading. Entries are removed as active
			// licenses match their keys, so what remains has no license.
			Hashtable<String,FeatureAuthorizationListAdminView> ghostRuleHash = new Hashtable<String,FeatureAuthorizationListAdminView>();		//liste des regles fantomes
			Hashtable<String,OfflineRestrictionsAdminView> ghostOfflineHash = new Hashtable<String,OfflineRestrictionsAdminView>();	//liste des offline fantomes

			//tableaux editeurs et licences
			Vector<TreeNode> editor= new Vector <TreeNode>();
			Vector<TreeNode> features= new Vector <TreeNode>();

			//création de l'arbre
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("All licenses : ");
			
			IGetActiveConcurrentFeatures myActFeat=null;

			try
			{
				// On failure myActFeat stays null and no tree is built.
				myActFeat = (IGetActiveConcurrentFeatures) currentHost.executeMessage(getLicendMsg);
			} catch (OperationNotPermitted e) {
				adminMain.operationNotPermitted(currentHost.getHostConnection());
			} catch (IOException e) {
				adminMain.lostConnection(currentHost);
			}
			
			//requete pour recuperer la liste des auth du serveur
			if(myActFeat != null) {
				IGetAuthorizations getAuth = this.getMessageFactory().createGetAuthorizationsMessage();
				IGetAuthorizations auth = null;
				try
				{
					auth = (IGetAuthorizations) currentHost.executeMessage(getAuth);
				} catch (OperationNotPermitted e) {
					adminMain.operationNotPermitted(currentHost.getHostConnection());
				} catch (IOException e) {
					adminMain.lostConnection(currentHost);
				}


				// With no authorizations, export and clear are disabled. Import stays available.
				if ((auth == null) || (auth.getTokenAdminViews().isEmpty())) {
					exportBtn.setEnabled(false);
					clearBtn.setEnabled(false);
				}

				//add offline restriction
				info.clear_hashOffline();
				// The offline map is cleared just above, then rebuilt from the server's offline
				// restrictions.
				OfflineRestrictionsAdminView [] offlineList = auth.getOfflineRestrictions();

				for(int o=0; o<offlineList.length; o++)
				{
					String feat = new String (offlineList[o].getFeature());

					UID editID = offlineList[o].getEditorId();
					UID licId = offlineList[o].getLicenseId();
					UID offId = offlineList[o].getId();
					String offName = offlineList[o].getName();
					ModelType modType = offlineList[o].getModelType();

					// Each identifier in an offline restriction is linked to the restriction id,
					// without duplicates.
					AuthorizationListItem[] it = offlineList[o].getItems();
					if(it != null){
						for(int i=0; i<it.length; i++){
							FilterItemAdminView offIt = (FilterItemAdminView) it[i].getToken();
							UID launchID = offIt.getId();

							if(info.containsKey_link(launchID))
							{
								List<UID> idList = info.get_link(launchID);
								if (!idList.contains(offId))
								{
									idList.add(offId);
								}
								info.put_link(launchID,idList);
								info.put_IDToken(offId,offlineList[o]);
							}
							else
							{
								List<UID> idList = new ArrayList<UID>();
								idList.add(offId);
								info.put_link(launchID,idList);
								info.put_IDToken(offId,offlineList[o]);
							}
						}
					}

					if(licId != null)
					{	
						// Offline key is "offline," + feature + "," + id product id + "," + model
						// type, e.g. "offline,F,L,M". It uses the license id when the restriction
						// names a license, otherwise the editor id (below).
						String unikOffId = new String("offline,").concat(feat).concat(",");
						unikOffId = unikOffId.concat(licId.toProductId()).concat(",").concat(modType.toString());

						if(!info.containsKey_offline(offName))
						{
							UID idLic = offlineList[o].getId();
							info.put_offline(unikOffId,idLic, offlineList[o]); 
							ghostOfflineHash.put(unikOffId, offlineList[o]);		//ajout dans la liste des fantomes
						}
					}
					else
					{
						String unikOffId = new String("offline,").concat(feat).concat(",");
						unikOffId = unikOffId.concat(editID.toProductId()).concat(",").concat(modType.toString());

						if(!info.containsKey_offline(offName))
						{
							UID idLic = offlineList[o].getId();
							info.put_offline(unikOffId,idLic, offlineList[o]); 
							ghostOfflineHash.put(unikOffId, offlineList[o]);		//ajout dans la liste des fantomes
						}	
					}

				}

				// One AuthorizeLicense per item of each active feature.
				ConcurrentFeatureAdminView[] cfv  = myActFeat.getFeatures();
				List<AuthorizeLicense> aList = new ArrayList<AuthorizeLicense>();

				boolean perLicestat = currentHost.hasAbility(IAdminTransport.Abilities.Authorization_perLicenseModel);
				if(cfv != null)
				{
					for(int c=0; c<cfv.length; c++)
					{
						ConcurrentFeatureItemAdminView [] itemv = cfv[c].getItems();

						for(int i=0; i<itemv.length; i++){
							aList.add(new AuthorizeLicense(perLicestat,itemv [i],cfv[c].getFeature(),cfv[c].getEditorId(),cfv[c].getEditorName()));
						}
					}
				}

				Iterator<AuthorizeLicense> it = aList.iterator();

				List<String> activeFeat = new ArrayList<String>();		//array des featurenames

				//variables d'environnement de capture/replay pour les comparaisons de rules
				String cdl = System.getenv("CATRECORDCAPTURE");
				String sortie = System.getenv("CATRECORDREPLAY");
				String platf =System.getenv("ADL_ODT_SLASH");
				String cdl_sortie = System.getenv("ADL_ODT_TMP");

				String fic = new String("rule_rec_data.txt");
				String fic_treated = new String("rule_out_data.txt");
				String path = new String("");

				// Capture mode (capture variable set, replay unset) writes rule_rec_data.txt;
				// replay mode writes rule_out_data.txt. With both or neither set, path stays
				// empty.
				if(cdl_sortie != null)
				{
					if(cdl != null && sortie == null)
						path = new String(cdl).concat(platf).concat(fic);
					else if((sortie != null && cdl == null))
						path = new String(cdl_sortie).concat(platf).concat(fic_treated);
				}

				//Creation du fichier de sortie pour comparaisons entre rules
				BufferedWriter out = null;
				if(cdl_sortie != null)
				{
					File file = new File(path);
					try{
						file.createNewFile();
						out=new BufferedWriter(new FileWriter(file));
					}catch (IOException e){
						e.printStackTrace();
					}					
				}			
				
				while (it.hasNext()) {	//liste des licences actives
					AuthorizeLicense ac = it.next();
					String licId=null;
					String feat = ac.getFeature();

					UID editID = ac.getEditorId();	

					if(editID != null) {
						if(!hashEditor.containsKey(ac.getEditorId()))
							hashEditor.put(ac.getEditorId(), ac.getEditorName());
					}			

					// Fallback text used in offline keys when the item has no model type. The rule
					// keys below leave that field empty instead.
					String modelType = new String("ConccurentUser");
					if(ac.getItem().getModelType()!= null)
						modelType = ac.getItem().getModelType().name();

					// Feature-level rule key "feature,modelType,editorProductId", e.g. "F,M,E".
					// With no model type the middle field is empty ("F,,E"). With no editor, the
					// null UID's product id is used. Keys built on removal must match this format
					// exactly.
					licId = new String (feat).concat(",");
					if(ac.getItem().getModelType() != null)
						licId = licId.concat(modelType);
					licId = licId.concat(",");
					licId=(editID==null)?licId.concat(UID.nullUID.toProductId() ):licId.concat(editID.toProductId());

					// License-level key appends the license product id: "F,M,E,L".
					String licAsso = new String(licId).concat(",").concat(ac.getItem().getLicenseId().toProductId());
					
					activeFeat.add(feat);			

					RuleType rulT = null;
					RuleType ruleGp=null;
					UID rulId = UID.nullUID;

					//on verifie si la feature appartient à une règle associée à un editeur uniquement => rulT
					if(info.containsKey_rule(licId)){
						// Lookup order: a feature-level rule (licId) wins. The license-level rule
						// (licAsso) is looked up only when no feature-level rule exists. The first
						// sets rulT and rulId for the feature node; the second sets ruleGp for the
						// license node.
						UID id = info.get_rule(licId);
						TokenAdminView token =info.get_tokenFromID(id);

						if(token instanceof FeatureAuthorizationListAdminView)
						{
							FeatureAuthorizationListAdminView ruleadd = (FeatureAuthorizationListAdminView) token;
							rulT = ruleadd.getRuleType();
							rulId = ruleadd.getId();		    				
							info.updateHashRel(ruleadd);    					
							
							if(cdl_sortie != null)
							{
									write_rule_data(out,ruleadd);
							}
						}
					} 
					else
					{
						//recherche si la feature appartient a une regle de type licId_asso
						if(info.containsKey_rule(licAsso)){
	
							UID id = info.get_rule(licAsso);
							TokenAdminView token =info.get_tokenFromID(id);
	
							if(token instanceof FeatureAuthorizationListAdminView)
							{				
								FeatureAuthorizationListAdminView ruleadd = (FeatureAuthorizationListAdminView) token;
								ruleGp = ruleadd.getRuleType();
								info.updateHashRel(ruleadd);  
								
								if(cdl_sortie != null)
								{
									write_rule_data(out,ruleadd);
								}
							}
						}
					}
					
					if(out != null)
					{
						try {
							out.close();
						} catch (IOException e) {
						}
					}

					DefaultMutableTreeNode root4Feat = getEditor(ac.getEditorId(),ac.getEditorName(),root);
					
					// Editor-level offline key, same format with the editor id: "offline,F,E,M".
					// Any match marks the feature node and drops the entry from the ghost offline
					// list.
					String unikLOffId = new String("offline,").concat(feat).concat(",");
					unikLOffId = unikLOffId.concat(editID.toProductId()).concat(",").concat(modelType);			
					
					boolean offlineEd = false;
					if(info.containsKey_offline(unikLOffId))
					{
						offlineEd = true;
						ghostOfflineHash.remove(unikLOffId);
					}
					DefaultMutableTreeNode featNode = sortFeatureByModelType(feat,ac.getItem().getModelType(),rulT,rulId,root4Feat,offlineEd);

					// License-level offline key, with the license id in third position. A match
					// marks the license node and likewise leaves the ghost list.
					String unikOffId = new String("offline,").concat(feat).concat(",");
					unikOffId = unikOffId.concat(ac.getItem().getLicenseId().toProductId()).concat(",").concat(modelType);
					
					boolean offlineLic = false;
					if(info.containsKey_offline(unikOffId))
					{
						offlineLic = true;
						ghostOfflineHash.remove(unikOffId);
					}

					DefaultMutableTreeNode licenceNode;
					// A license node carries a rule type only when a license-level rule was found.
					if(ruleGp == null)
					{
						AllowDenyNodeValue allDeLocal = new AllowDenyNodeValue(ac.getItem(), feat,offlineLic);
						licenceNode = new DefaultMutableTreeNode(allDeLocal,true);
					}
					else
					{
						AllowDenyNodeValue allDeLocal = new AllowDenyNodeValue(ac.getItem(), ruleGp, feat, offlineLic);
						allDeLocal.setRuleId(rulId);
						licenceNode = new DefaultMutableTreeNode(allDeLocal,true);
					}
					//et ajout des licences au feature node
					features.addElement(licenceNode);
					// License nodes are kept so that every one of them is made visible once the
					// tree exists.
					featNode.add(licenceNode);
				}
					
				FeatureAuthorizationListAdminView [] listAli = auth.getAllowDenyLists();
				
				// An empty feature name marks an editor-wide rule. It is keyed by the editor
				// product id alone and its identifiers are linked to it.
				for(int l=0; l<listAli.length; l++)	{
					
						//si la regle ne contient pas de nom de feature, on est sur que c'est un editeur
						if(listAli[l].getFeature().compareTo("") == 0)	{
								FeatureAuthorizationListAdminView edRule = listAli[l];
								UID ided = edRule.getEditorId();
			
								setEditorRule(root,ided,edRule.getRuleType());
								
								//ajout info Editor
								info.put_rule(ided.toProductId(),edRule.getId());
								info.put_IDToken(edRule.getId(), edRule);


								// et ajout des relations qui existent pour cet editeur
								AuthorizationListItem[] relist = listAli[l].getItems();
								for(int y=0; y<relist.length; y++){
									FilterItemAdminView var = (FilterItemAdminView) relist[y].getToken();
									UID varName = var.getId();

									if(info.containsKey_link(varName))
									{
										List<UID> tabID = info.get_link(varName);
										if(tabID!= null)
										{
											if (!tabID.contains(listAli[l].getId()))
												tabID.add(listAli[l].getId());
										}
									}
									else
									{
										List<UID> tabID = new ArrayList<UID>();
										tabID.add(listAli[l].getId());
										info.put_link(varName,tabID);									
									}
								}
							}

							else	//deuxieme cas, rule associe a une feature
							{
								// Feature rules with no active license become ghosts keyed by rule
								// name. Their host, user, host-group and user-group ids are each
								// linked to the rule id, once.
								if(!activeFeat.contains(listAli[l].getFeature()))
								{
									ghostRuleHash.put(listAli[l].getName(),listAli[l]);

									FeatureAuthorizationListAdminView allDe = listAli[l];
									HostNameAdminView[] hostFComp= allDe.getHostNames();
									UID FeatId = allDe.getId();

									for(int i=0; i<hostFComp.length; i++)
									{
										UID var = hostFComp[i].getId();
										if(!info.containsKey_link(var))
										{
											List<UID> tabName = new ArrayList<UID>();
											tabName.add(allDe.getId());
											info.put_link(var,tabName);
										}
										else
										{
											List<UID> tabName = info.get_link(var);
											if (!tabName.contains(FeatId))
												tabName.add(FeatId);
										}
									}
									UserNameAdminView[] userFComp= allDe.getUserNames();
									for(int i=0; i<userFComp.length; i++)
									{
										UID var = userFComp[i].getId();
										if(!info.containsKey_link(var))
										{
											List<UID> tabName = new ArrayList<UID>();
											tabName.add(allDe.getId());
											info.put_link(var,tabName);
										}
										else
										{
											List<UID> tabName = info.get_link(var);
											if (!tabName.contains(FeatId))
												tabName.add(FeatId);
										}
									}
									HostNameGroupAdminView[] hostGFComp= allDe.getHostNameGroups();
									for(int i=0; i<hostGFComp.length; i++)
									{
										UID var = hostGFComp[i].getId();
										if(!info.containsKey_link(var))
										{
											List<UID> tabName = new ArrayList<UID>();
											tabName.add(allDe.getId());
											info.put_link(var,tabName);
										}
										else
										{
											List<UID> tabName = info.get_link(var);
											if (!tabName.contains(FeatId))
												tabName.add(FeatId);
										}
									}
									UserNameGroupAdminView[] groupFComp= allDe.getUserNameGroups();
									for(int i=0; i<groupFComp.length; i++)
									{
										UID var = groupFComp[i].getId();
										if(!info.containsKey_link(var))
										{
											List<UID> tabName = new ArrayList<UID>();
											tabName.add(allDe.getId());
											info.put_link(var,tabName);
										}
										else
										{
											List<UID> tabName = info.get_link(var);
											if (!tabName.contains(FeatId))
												tabName.add(FeatId);
										}
									}
						}
					}
				}

				tree = new JTree(root) {
					@Override
					public Insets getInsets() {
						return new Insets(5, 5, 5, 5);
					}
				};
				tree.setName("Licenses");
				treeModel = new DefaultTreeModel(root);
				tree.setModel(treeModel);
				// scrollPathToVisible expands every ancestor, so all license nodes start out
				// expanded.
				Enumeration feats = features.elements();
				while (feats.hasMoreElements()) {
					//on reconstruit le chemin de feature licence (proprieteaire)
					TreeNode[] nodePath = treeModel.getPathToRoot((TreeNode) feats.nextElement());
					tree.scrollPathToVisible(new TreePath(nodePath));
				}

				Enumeration edit = editor.elements();
				while (edit.hasMoreElements()) {
					//on reconstruit le chemin des éditeurs (proprieteaire)
					TreeNode edi = (TreeNode) edit.nextElement();
					TreeNode[] nodePath = treeModel.getPathToRoot(edi);
					tree.collapsePath(new TreePath(nodePath));
				}
				// add some more listeners and stuff to the tree.
				tree.setScrollsOnExpand(true);
				// Zero disables expand and collapse on click, leaving double-click free for
				// editing a rule.
				tree.setToggleClickCount(0);

				//listener mouse pour lancer dialog ou menu
				tree.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						final Point pt = e.getPoint();
						if(e.getButton() == MouseEvent.BUTTON1)
						{
							// A click on empty space clears the tree selection.
							TreePath path = tree.getPathForLocation(e.getX(), e.getY());

							if (path == null)
							{
								tree.setSelectionPaths(null);
								tree.repaint();
								return;
							}

							TreePath[] treePath = tree.getSelectionModel().getSelectionPaths();										
							if (treePath != null && treePath.length == 0)
							{
								tree.setSelectionPaths(null);
								tree.repaint();
								return;
							}
							
							if(e.getClickCount() == 2)
							{
								DefaultMutableTreeNode myNode = (DefaultMutableTreeNode) path.getPathComponent(path.getPathCount()-1);								
								Object leaf = myNode.getUserObject();
								// Double-click edits only nodes that already carry a rule.
								if(!hasRule(leaf))
									return;
								createRule(pt,null,true);								
							}
						}

						if(e.getButton() == MouseEvent.BUTTON3)
						{
							TreePath path = tree.getPathForLocation(e.getX(), e.getY());

							if (path == null)
							{
								tree.setSelectionPaths(null);
								tree.repaint();
								return;
							}

							JPopupMenu cxtMenu = new JPopupMenu();
							cxtMenu.setName("Context");				    				

							// Reserve and Limit rules need the advanced authorization ability.
							final boolean hasAdvanced = currentHost.hasAbility(IAdminTransport.Abilities.Authorization_advanced);

							JMenuItem addRuleMI = new JMenu(AdminMain.getString("Authorize.Tree.AddNew"));
							addRuleMI.setName("AddNew");
							if(currentHost.isReadOnlyMode())
								addRuleMI.setEnabled(false);

							//ajout des differentes rules existantes Allow/Deny, Limit, Compo,Resa
							JMenuItem addAllowRule = new JMenuItem(AdminMain.getString("Authorize.Tree.AddAllow"));
							addAllowRule.setName("AddAllow");
							addAllowRule.addActionListener(new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									createRule(pt,RuleType.ALLOW,false);
								}
							});
							addRuleMI.add(addAllowRule);

							JMenuItem addDenyRule = new JMenuItem(AdminMain.getString("Authorize.Tree.AddDeny"));
							addDenyRule.setName("AddDeny");
							addDenyRule.addActionListener(new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									createRule(pt,RuleType.DENY,false);
								}
							});
							addRuleMI.add(addDenyRule);

							JMenuItem addResaMI = new JMenuItem(AdminMain.getString("Authorize.Tree.AddResa"));
							addResaMI.setName("AddResa");
							addResaMI.addActionListener(new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									createRule(pt,RuleType.RESERVE,false);
								}
							});
							if(!hasAdvanced)
								addResaMI.setEnabled(false);

							addRuleMI.add(addResaMI);

							JMenuItem addLimitMI = new JMenuItem(AdminMain.getString("Authorize.Tree.AddLimit"));
							addLimitMI.setName("AddLimit");
							addLimitMI.addActionListener(new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									createRule(pt,RuleType.LIMIT,false);
								}
							});
							if(!hasAdvanced)
								addLimitMI.setEnabled(false);
							addRuleMI.add(addLimitMI);

							// Composite rules are offered only when this environment variable is
							// set, whatever its value.
							String  addComposite = System.getenv("DSLS_OptionComposite");
							if(addComposite != null)
							{
								JMenuItem addCompositeMI = new JMenuItem(AdminMain.getString("Authorize.Tree.AddCompo"));
								addCompositeMI.setName("AddCompo");
								addCompositeMI.addActionListener(new AbstractAction() {
									public void actionPerformed(ActionEvent e) {
										createRule(pt,RuleType.COMPOSITE,false);
									}
								});
								addRuleMI.add(addCompositeMI);
							}
							cxtMenu.add(addRuleMI);
							
							JMenuItem editRuleMI = new JMenuItem(AdminMain.getString("Authorize.Tree.EditRule"));
							editRuleMI.setName("EditRule");
							editRuleMI.addActionListener (new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									createRule(pt,null,true);
								}
							});
							
							JMenuItem remRuleMI = new JMenuItem(AdminMain.getString("Authorize.Tree.RemRule"));
							remRuleMI.setName("RemRule");

							remRuleMI.addActionListener(new AbstractAction() {
								public void actionPerformed(ActionEvent e) {

									//recuperer la liste des selection (remove multiple regles)
									String title = new String("<html>").concat("<center><b>");
									title = title.concat((AdminMain.getString("Authorize.Tree.Rule.ConfirmRem.Text"))).concat("</b></center><p>");

									String msgTitle = AdminMain.getString("Authorize.Tree.Rule.ConfirmRem.Title");
									
									List<DefaultMutableTreeNode> rowTab= new ArrayList<DefaultMutableTreeNode>();
									// No selection at all returns at once. The node under the
									// cursor is used only when the selection is an empty array.
									TreePath[] paths = tree.getSelectionModel().getSelectionPaths();
									if (paths == null)
										return;
									
									for (int i = 0; i < paths.length; i++) {
										int cc = paths[i].getPathCount();
										DefaultMutableTreeNode leafSel = (DefaultMutableTreeNode) paths[i].getPathComponent(cc-1);
										Object leaf = leafSel.getUserObject();
										title = addColorOfRule(title,leaf);						
										rowTab.add(leafSel);								
									}

									//dans le cas ou il n'y a rien de selectionne, on prend le noeud sous le curseur
									if(paths.length == 0) {
										TreePath otherPath = tree.getPathForLocation(pt.x,pt.y);

										if(otherPath != null) {
											DefaultMutableTreeNode leafSel = (DefaultMutableTreeNode) otherPath.getPathComponent(otherPath.getPathCount()-1);
											Object leaf = leafSel.getUserObject();
											title = addColorOfRule(title,leaf);							
											rowTab.add(leafSel);
										}
									}

									JLabel myLabel = new JLabel(title);
									int returnVal = JOptionPane.showConfirmDialog (adminMain.getFrame(),
											myLabel,
											msgTitle,
											JOptionPane.OK_CANCEL_OPTION);

									if(returnVal == JOptionPane.YES_OPTION) {
										//construction de la cle de la regle selon le type de noeud
										ListIterator<DefaultMutableTreeNode> it= rowTab.listIterator();
										while(it.hasNext()){
											DefaultMutableTreeNode leafSel = it.next();

											// The key rebuilt here must match the one used while
											// loading. License node:
											// "feature,model,editor,license". Feature node:
											// "feature,model,editor". Editor node: the editor
											// product id alone. The node's rule type and id are
											// reset before the lookup.
											String ruleToRem= new String();
											Object leaf = leafSel.getUserObject();

											// dans le cas d'une regle sur une licence
											if(leaf instanceof AllowDenyNodeValue) {									

												AllowDenyNodeValue ad = (AllowDenyNodeValue) leaf;
												ad.setRuleType(null);
												ad.setRuleId(UID.nullUID);
												String featN =ad.getFeature() ;
												String modelT =ad.getModelType().name();

												ruleToRem = ruleToRem.concat(featN).concat(",").concat(modelT).concat(",");

												TreeNode parentNode = leafSel.getParent();
												if (parentNode instanceof DefaultMutableTreeNode) {
													Object parentValue = ((DefaultMutableTreeNode) parentNode).getUserObject();
													if (parentValue instanceof FeatureNodeValue) {
														FeatureNodeValue fNode = (FeatureNodeValue) parentValue;
														UID editorIDs= fNode.getEditorID();
														ruleToRem = ruleToRem.concat(editorIDs.toProductId()).concat(",").concat(ad.getLicenseID().toProductId());
													}
												}	
											} else 
												//dans le cas d'une feature => Allow/Deny
												if(leaf instanceof FeatureNodeValue) {    								
													FeatureNodeValue feat = (FeatureNodeValue) leaf;
													String featName = feat.getFeatureName();
													ruleToRem = ruleToRem.concat(featName);
													UID editor = feat.getEditorID();
													String modelType = feat.getModelType().name();
													ruleToRem = ruleToRem.concat(",").concat(modelType).concat(",").concat(editor.toProductId());
													feat.setRuleType(null);
													feat.setRuleId(UID.nullUID);
												} else //pour le CAS d'une editeur
													if(leaf instanceof EditorNodeValue)  {							
														EditorNodeValue ed = (EditorNodeValue) leaf;
														UID editor=  ed.getEditorID();
														ruleToRem = ruleToRem.concat(editor.toProductId());
														//reset du rule type
														ed.setRuleType(null);
													}									
											
											//recherche dans la hash
											//suppression de linformation
											if(info.containsKey_rule(ruleToRem))
											{
												// Info is changed only when the key is found. One
												// executeRequest follows after all nodes are
												// processed, and the tree is repainted, not rebuilt.
												UID ruleId = info.get_rule(ruleToRem);
												info.removeLicID_fromLink(ruleId);
												info.removeID(ruleId);
												info.removeRule(ruleToRem);
											}
										}
										executeRequest();

										tree.repaint();
									}
								}
							});

							cxtMenu.add(editRuleMI);
							cxtMenu.add(remRuleMI);
														
							//menu copy rule to other server(s)
							ServerConnection[] servList = getServerCollection().getConnections();
							JMenuItem copyRuleMI = new JMenu(AdminMain.getString("Authorize.Tree.CopyRule"));														
							if(servList != null)
							{
								copyRuleMI.setName("CopyRule");

								Hashtable<String,Object> hashServer = new Hashtable<String,Object>();
								for(int i=0; i<servList.length; i++)
								{
									if(!servList[i].getConnectionName().equals(currentHost.getComputerName())) 
									{
										hashServer.put(servList[i].getConnectionName(),servList[i]);

										JMenuItem host = new JMenuItem(servList[i].getConnectionName());
										host.setName(servList[i].getConnectionName());

										if((!servList[i].isConnected()) || servList[i].isReadOnlyMode()) 
										{
											host.setEnabled(false);
										}

										host.addActionListener(new AbstractAction() {
											public void actionPerformed(ActionEvent e) {
												final TreePath[] treePath = tree.getSelectionModel().getSelectionPaths();
												if (treePath == null)
													return;
												
												final TreePath path = tree.getPathForLocation(pt.x,pt.y);
												
												for(int p=0; p< treePath.length; p++)
												{
													// With a selection, only feature nodes carrying a
													// rule id found in info are copied; license nodes
													// are skipped. Without one, the node under the
													// cursor is used, feature or license.
													int cc = treePath[p].getPathCount();
													String serverHost=e.getActionCommand();
													ServerConnection myHost = (ServerConnection) hashServer.get(serverHost);													
													DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) treePath[p].getPathComponent(cc-1);

													if(leaf == null)
														continue;
													
													Object iter = leaf.getUserObject();
													if(iter instanceof FeatureNodeValue)
													{
														FeatureNodeValue featVal = (FeatureNodeValue) iter;		        				
														UID ruleID = featVal.getRuleId();
													
														if(ruleID != null && ruleID != UID.nullUID ) 
														{
															if(info.containsKey_id(ruleID))
															{
																FeatureAuthorizationListAdminView rulAdd = (FeatureAuthorizationListAdminView) info.get_tokenFromID(ruleID);
																copyRuleToServer(myHost,rulAdd);
															}
														}
													}
												}
												
												if(treePath.length == 0 && path != null) 
												{
													DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) path.getPathComponent(path.getPathCount()-1);
													String serverHost=e.getActionCommand();
													ServerConnection myHost = (ServerConnection) hashServer.get(serverHost);

													Object iter = leaf.getUserObject();
													UID ruleID = UID.nullUID;
													if(iter instanceof FeatureNodeValue) 
														ruleID = ((FeatureNodeValue)iter).getRuleId();
													else if(iter instanceof AllowDenyNodeValue)
														ruleID = ((AllowDenyNodeValue) iter).getRuleId();
													
													if(ruleID != null && ruleID != UID.nullUID ) 
													{
														if(info.containsKey_id(ruleID))
														{
															FeatureAuthorizationListAdminView rulAdd = (FeatureAuthorizationListAdminView) info.get_tokenFromID(ruleID);
															copyRuleToServer(myHost,rulAdd);
														}
													}
												}
											}
										});
										copyRuleMI.add(host);
									}
								}

								if(currentHost.isReadOnlyMode())
									copyRuleMI.setEnabled(false);

								cxtMenu.add(copyRuleMI);
							}
							else
							{
								copyRuleMI.setEnabled(false);
							}

							JMenuItem offlineManageMI = new JMenuItem(AdminMain.getString("Authorize.Tree.OfflineMgt"));
							offlineManageMI.setName("OfflineMgt");
							offlineManageMI.setEnabled(true);

							offlineManageMI.addActionListener(new AbstractAction() {
								public void actionPerformed(ActionEvent e) {
									manageOfflineLicense(pt,currentHost);
								}
							});

							cxtMenu.add(offlineManageMI);
							
							// With at most one node selected, the menu follows the node under the
							// cursor.
							final TreePath[] treePath = tree.getSelectionModel().getSelectionPaths();
							if (treePath == null || treePath.length == 0 || treePath.length == 1) 
							{
								TreePath sPath = tree.getPathForLocation(e.getX(), e.getY());
								if (sPath != null)
								{
									int cpt = sPath.getPathCount();
									// A node at path depth 3 gets no menu. At depth 2, offline
									// management, Limit and Reserve are disabled.
									if(cpt == 3)
										return;
									else if(cpt== 2)    //niveau editeur
									{
										offlineManageMI.setEnabled(false);
										addLimitMI.setEnabled(false);
										addResaMI.setEnabled(false);
									}

									DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) sPath.getPathComponent(cpt-1);
									Object iter = leaf.getUserObject();

									if(iter instanceof EditorNodeValue) {
										copyRuleMI.setEnabled(false);
									}

									// A node with a rule can be edited, removed and copied but not
									// given another. A node without one can only get a new rule.
									boolean lastChild = hasRule(iter);

									if (lastChild) {
										addRuleMI.setEnabled(false);
									} else {
										editRuleMI.setEnabled(false);  //edition disabled
										remRuleMI.setEnabled(false);   //suppression disabled
										copyRuleMI.setEnabled(false);  //remove copy
									}
								}
							} 
							else 
							{
								// Multi-selection: any node with a rule disables Add, and any
								// without one disables Remove. Edit is always disabled.
								boolean I_Rule_Num = false;
								boolean I_Not_Rule = false;
								//multiselection : on verifie si la selection contient des noeuds avec ou sans regle
								for(int p=0; p<treePath.length; p++)
								{
									treePath[p].getPath();
									int cc = treePath[p].getPathCount();
									DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) treePath[p].getPathComponent(cc-1);
									Object iter = leaf.getUserObject();
									if(hasRule(iter))
									{
										I_Rule_Num = true;
									}
									else
										I_Not_Rule = true;					
								}

								if(I_Rule_Num)
									addRuleMI.setEnabled(false);

								if(I_Not_Rule)
									remRuleMI.setEnabled(false);
								
								editRuleMI.setEnabled(false);	//edit disabled
							}

							if(currentHost.isReadOnlyMode())
								remRuleMI.setEnabled(false);
							
							if(tree.getSelectionCount() >1)
								editRuleMI.setEnabled(false);
							
							cxtMenu.setEnabled(true);
							cxtMenu.show(tree, e.getX(), e.getY());
						}

					}	            	
				});

				// end of create tree and display ***************************************************************************

				//renderer et mode de selection
				AuthorizeTreeRender rd = new AuthorizeTreeRender();
				// Renderer tooltips need the tree registered with the shared ToolTipManager below.
				tree.setCellRenderer(rd);     		
				tree.setRootVisible(false);
				tree.setShowsRootHandles(true);

				// Discontiguous selection allows the multi-node remove and copy actions.
				tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
				tree.addTreeSelectionListener(this);

				//definiton du tooltip 
				ToolTipManager.sharedInstance().registerComponent(tree);

				//ajout de l'arbre dans le panel
				JScrollPane bsPane = new JScrollPane(tree);

				rightPane.add(bsPane, BorderLayout.CENTER);
				JPanel panGhost = new JPanel();
				panGhost.setLayout(new BoxLayout(panGhost, BoxLayout.Y_AXIS));

				// This scroll pane is added last to rightPane, at index 1, after the tree at index
				// 0.
				JScrollPane sPG = new JScrollPane(panGhost);
				sPG.setBackground(Color.white);

				//Ajout des ghosts rules
				if(ghostRuleHash.size() > 0)
				{
					//title et images
					FlowLayout gLayout = new FlowLayout(FlowLayout.LEFT);

					String ghRule = new String(AdminMain.getString("Authorize.GhostRule.Title"));

					ImageIcon red = AdminMain.createImageIcon("errorIcon.png");

					final JLabel titleGhostRule= new JLabel(ghRule);

					final JPanel jPGhost = new JPanel();

					jPGhost.setLayout(gLayout);
					titleGhostRule.setToolTipText(AdminMain.getString("Authorize.GhostRule.TooltipText"));
					jPGhost.setBackground(Color.white);		
					jPGhost.add(titleGhostRule);

					for (Enumeration<String> e=ghostRuleHash.keys(); e.hasMoreElements(); ) {

						final String varName = e.nextElement();
						FeatureAuthorizationListAdminView grule = ghostRuleHash.get(varName);
						final UID edID = grule.getEditorId();
						final String feature = grule.getFeature();

						final JLabel myLabel = new JLabel(varName);
						jPGhost.add(myLabel);

						myLabel.addMouseListener( new MouseAdapter(){
							public void mouseEntered(MouseEvent e){
								adminMain.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
							}
							public void mouseExited(MouseEvent e){
								adminMain.getFrame().setCursor(Cursor.getDefaultCursor());
							}
							// On OK, the dialog's TokenInfo replaces info. When a rule type was
							// chosen, the returned rule replaces the ghost entry.
							public void mouseClicked(MouseEvent me) {
								String edName=null;
								if(hashEditor.containsKey(edID)) {
									edName=hashEditor.get(edID);
								}

								//lancement d'une nouvelle boite de dialogue pour une nouvelle valeur
								AssignLicDialog licD = new AssignLicDialog(adminMain,edName,feature,info,0,currentHost.getHostConnection(), ghostRuleHash.get(varName),true);

								licD.showDialog();
								if(licD.isOKSelected()) {
									info = licD.getTokenInfo();
									FeatureAuthorizationListAdminView render = setAllowDenyMultiList(licD,ghostRuleHash.get(varName));

									if(licD.getRuleType() != null) 	//on remplace dans la hastable
									{
										ghostRuleHash.remove(varName);
										ghostRuleHash.put(varName, render);
									}
								}
							}
						});

						if(!currentHost.isReadOnlyMode())
						{
							final JLabel remLabel = new JLabel(red, JLabel.RIGHT);
							jPGhost.add(remLabel);
							
							remLabel.addMouseListener( new MouseAdapter(){
								public void mouseEntered(MouseEvent e){
									adminMain.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
									jPGhost.setToolTipText("Delete ghost rule "  + feature);
								}
								public void mouseExited(MouseEvent e){
									adminMain.getFrame().setCursor(Cursor.getDefaultCursor());
								}
	
								public void mouseClicked(MouseEvent me) {
									FeatureAuthorizationListAdminView toRem = ghostRuleHash.get(varName);
									String featL = new String (feature).concat(",").concat(toRem.getEditorId().toProductId());
									UID ruleID=toRem.getId();
									
									// The ghost is removed from the panel only when its id is
									// known and the request returns 0.
									if(info.containsKey_id(ruleID))
									{
										info.removeLicID_fromLink(ruleID);
										info.removeID(ruleID);
										int err = executeRequest();
										if(err == 0)
										{
											jPGhost.remove(myLabel);
											ghostRuleHash.remove(varName);

											jPGhost.remove(remLabel);
											if(ghostRuleHash.size() == 0)
											{
												// Index 0 is the title label. When the last ghost
												// goes, the title and the whole ghost area at
												// rightPane index 1 are removed.
												jPGhost.remove(0);
												jPGhost.repaint();
												rightPane.remove(1);
												rightPane.repaint();
											}
										}
									}
								}
							});
						}
					}
					panGhost.add(jPGhost);
				}

				//Ajout des ghosts Offline
				if(ghostOfflineHash.size() > 0) {
					final JPanel offPane = new JPanel();
					offPane.setBackground(Color.white);
					offPane.setLayout(new FlowLayout(FlowLayout.LEFT));

					String ghOff= new String(AdminMain.getString("Authorize.GhostOffline.Title"));

					//ajout images et title ghostOff
					ImageIcon red = AdminMain.createImageIcon("errorIcon.png");
					JLabel label = new JLabel(ghOff);
					label.setToolTipText(AdminMain.getString("Authorize.GhostOffline.TooltipText"));
					offPane.add(label);

					for (Enumeration<String> e=ghostOfflineHash.keys(); e.hasMoreElements(); ) {
						final String varName = e.nextElement();

						final OfflineRestrictionsAdminView grule = ghostOfflineHash.get(varName);
						final UID edID = grule.getEditorId();

						// May be null when the editor has no active license.
						final String editName = hashEditor.get(edID);

						final JLabel myLabel = new JLabel(grule.getFeature());  //nom de la feature
						offPane.add(myLabel);

						myLabel.addMouseListener( new MouseAdapter(){
							public void mouseEntered(MouseEvent e){
								adminMain.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
							}
							public void mouseExited(MouseEvent e){
								adminMain.getFrame().setCursor(Cursor.getDefaultCursor());
							}
							public void mouseClicked(MouseEvent me) {

								OfflineManagementDialog offLDialog = new OfflineManagementDialog(adminMain, currentHost.getHostConnection(), info,grule, editName,null);
								offLDialog.showDialog();

								if(offLDialog.isOKSelected()) {
									int maxDur = offLDialog.getMaxDuration();
									String keyw = offLDialog.getKeyword();

									boolean trueRemove=false;
									// A maximum duration of 30 with a blank or missing keyword
									// counts as a removal. The entry is dropped from info and the
									// ghost list without a request.
									if((maxDur == 30) && ((keyw==null) || ((keyw.trim()).isEmpty())))
										trueRemove=true;

									if(!trueRemove)	{
										setOfflineConfig(offLDialog,null,grule,trueRemove);
										executeRequest();
									} 
									else 
									{
										String offname = grule.getName();
										info.removeOffline(offname);
										
										ghostOfflineHash.remove(offname);
									}
								}
							}
						});
						
						if(!currentHost.isReadOnlyMode())
						{
							final JLabel remLabel = new JLabel(red, JLabel.RIGHT);
							offPane.add(remLabel);
							remLabel.addMouseListener( new MouseAdapter(){
								public void mouseEntered(MouseEvent e){
									adminMain.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
									offPane.setToolTipText("Delete ghost offline "  + grule.getFeature());
								}
								public void mouseExited(MouseEvent e){
									adminMain.getFrame().setCursor(Cursor.getDefaultCursor());
								}
	
								public void mouseClicked(MouseEvent me) {
									OfflineRestrictionsAdminView toRem = ghostOfflineHash.get(varName);
									// Rebuilt with the editor id, matching the editor-level key
									// format used while loading.
									String offName = new String("offline,").concat(toRem.getFeature()).concat(",");
									offName = offName.concat(toRem.getEditorId().toProductId()).concat(",").concat(toRem.getModelType().toString());
									if(info.containsKey_offline(offName))
									{
										info.removeOffline(offName);

										int err = executeRequest();
										if(err == 0)
										{
											offPane.remove(myLabel);   //on nettoie cela aussi
											ghostOfflineHash.remove(varName);

											offPane.remove(remLabel);
											if(ghostOfflineHash.size() == 0)
											{
												offPane.remove(0);
												offPane.repaint();
												rightPane.remove(1);
												rightPane.repaint();
											}
										}
									}
								}
							});
						}
					}
					panGhost.add(offPane);
				}
				rightPane.add(sPG,BorderLayout.PAGE_END);
			}
		}
		// Needed after removeAll and re-adding the children so the tab lays out and paints again.
		revalidate();
		repaint();
	}


}
