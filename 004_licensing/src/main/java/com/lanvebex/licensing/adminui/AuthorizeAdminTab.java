package com.lanvebex.licensing.adminui;
import com.lanvebex.licensing.authorization.FeatureAuthorizationListAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.OfflineRestrictionsAdminView;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;
import com.lanvebex.licensing.data.UID;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 *	Main Panel for Authorization, which displays the identities and groups
 *	lists, the servers and the tree of authorization rules.
 */
public class AuthorizeAdminTab extends AdminUITab implements TableModelListener, ActionListener, TreeSelectionListener, ListSelectionListener
{

	private static class AuthorizeTableSorter extends TableSorter
	{

		private AuthorizeAdminTab	authorizeTab		= null;

		public AuthorizeTableSorter(AuthorizeAdminTab authTab, AuthorizeGroupModel grpModel)
		{
			super(grpModel);
			authorizeTab = authTab;
		}

		public AuthorizeTableSorter(AuthorizeAdminTab authTab, AuthorizeIdentModel identModel)
		{
			super(identModel);
			authorizeTab = authTab;
		}

		@Override
		public void fireTableDataChanged()
		{
			/* Custom TableSorter to prevent valueChanged event during sorting */
			authorizeTab.listIdent.getSelectionModel().removeListSelectionListener(authorizeTab);
			authorizeTab.listGroup.getSelectionModel().removeListSelectionListener(authorizeTab);
			super.fireTableDataChanged();
		}
	}

	private JPanel							lPane;
	private AuthorizeGroupModel				groupModel;

	private AuthorizeTableSorter			grpSorter;

	private JTable							listGroup;

	private AuthorizeIdentModel				identModel;

	private AuthorizeTableSorter			idSorter				= null;

	private JTable							listIdent;

	private JSplitPane						leftPane;

	private DefaultTreeModel				treeModel;

	private JComboBox						serverCombo;
	private ServerConnection				currentHost;
	private JTree							tree;
	private JToolBar						topPanel;
	private TokenInfo						info					= new TokenInfo();
	private List<TokenAdminView>			listTokDel;
	private JPanel							rPane;
	private JPanel							rightPane;
	private int								featLevel;
	private TokenAdminView					tokToDel				= null;
	private JButton							exportBtn;
	private JButton							importBtn;
	private JButton							clearBtn;
	private Hashtable<UID, String>			hashEditor				= new Hashtable<>();
	private OfflineRestrictionsAdminView[]	savedOfflineRestrictions;

	/**
	 * Default constructor, initialises the node value types
	 * @param aparent (AdminMain) the parent Admin UI
	 */
	public AuthorizeAdminTab(AdminMain aparent)
	{
		super(aparent, "Authorize");

		// The node value types are set up before any tree is built from them.
		ModelTypeNodeValue.init();
		FeatureNodeValue.init();
		AllowDenyNodeValue.init();
		EditorNodeValue.init();
	}

	/**
	 *	Override the base one to refresh from current LookAndFeel
	 */
	public void updateUI()
	{
		super.updateUI();

		// JPanel's constructor calls updateUI before this class's fields are set, so tree is still
		// null then.
		if (tree != null)
			tree.setCellRenderer(new AuthorizeTreeRender());
	}

	/* (non-Javadoc) @see javax.swing.JComponent#getMinimumSize() */
	public Dimension getMinimumSize()
	{
		// Minimum and maximum both equal the preferred size, so layouts that honor them keep this
		// tab at a fixed size.
		return getPreferredSize();
	}

	/* (non-Javadoc) @see javax.swing.JComponent#getMaximumSize() */
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	public void buildUI()
	{
		// The layout and border are set before refreshUI adds the child panels.
		this.setLayout(new BorderLayout());
		this.setBorder(new EtchedBorder());
		refreshUI();
	}

	/**
	 *	Take the output-buffer to write each rule.
	 *	@param out (BufferedWriter) is the filehandler to write one rule.
	 *  @param aRule (FeatureAuthorizationListAdminView) represent one rule.
	 */
	private void write_rule_data(BufferedWriter out, FeatureAuthorizationListAdminView aRule)
	{
		// A missing rule or writer writes nothing.
		if (null == aRule || null == out)
			return;

		/* prepare content to be written to the file */
		String lineSep = System.getProperty("line.separator");

		// The line reads "feature =>  name = ..., users : [a b ]", with each list's names followed
		// by one space. An empty list prints "[]".
		String feature = new String();
		feature = feature.concat(aRule.getFeature())
						 .concat(" => ")
						 .concat(" name = " + aRule.getName())
						 .concat(", model = " + aRule.getModelType())
						 .concat(", type = " + aRule.getRuleType())
						 .concat(", editorId = " + aRule.getEditorId().toProductId());

		UserNameAdminView[] userNames = aRule.getUserNames();

		feature = feature.concat(", users : [");
		for (int j = 0; j < userNames.length; j++)
			feature = feature.concat(userNames[j].getName()).concat(" ");
		feature = feature.concat("]");

		HostNameAdminView[] hostNames = aRule.getHostNames();

		feature = feature.concat(", hosts : [");
		for (int j = 0; j < hostNames.length; j++)
			feature = feature.concat(hostNames[j].getName()).concat(" ");
		feature = feature.concat("]");

		IPRangeAdminView[] ipRanges = aRule.getIPRanges();

		feature = feature.concat(", ips : [");
		for (int j = 0; j < ipRanges.length; j++)
			feature = feature.concat(ipRanges[j].getName()).concat(" ");
		feature = feature.concat("]");

		/* get the list of userGroups */
		UserNameGroupAdminView[] userGroups = aRule.getUserNameGroups();

		/* append name of each group */
		feature = feature.concat(", userGrp = [");
		for (int j = 0; j < userGroups.length; j++)
			feature = feature.concat(userGroups[j].getName()).concat(" ");
		feature = feature.concat("]");

		/* get the list of hostGroups */
		HostNameGroupAdminView[] hostGroups = aRule.getHostNameGroups();

		/* append name of each group */
		feature = feature.concat(", hostGrp = [");
		for (int j = 0; j < hostGroups.length; j++)
			feature = feature.concat(hostGroups[j].getName()).concat(" ");
		feature = feature.concat("]");

		/* get the list of ipRanges Groups */
		IPRangeGroupAdminView[] ipRangeGroups = aRule.getIPRangeGroups();

		/* append name of each group */
		feature = feature.concat(", ipGrp = [");
		for (int j = 0; j < ipRangeGroups.length; j++)
			feature = feature.concat(ipRangeGroups[j].getName()).concat(" ");
		feature = feature.concat("]");

		/* now, write the buffer to the file */
		try
		{
			// An IOException is dropped, so a failed write loses this rule's line with no sign to
			// the caller.
			out.write(feature);
			out.write(lineSep);
		}
		catch (IOException e)
		{}
	}

	private class AuthorizeTabCellRenderer extends JLabel implements TableCellRenderer
	{

		public AuthorizeTabCellRenderer()
		{
			// A JLabel paints no background unless opaque, so without this the selection and
			// stripe colors would not show.
			setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table,
													   Object obj,
													   boolean isSelected,
													   boolean hasFocus,
													   int rowIndex,
													   int col)
		{
			setBorder(LookAndFeelProperties.tableCellBorder);
			/* See if we are selected or not to change shown colors */
			if (isSelected)
			{
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}
			else
			{
				setForeground(table.getForeground());
				/*
				 * Give us different colors if the rows are even or odd.
				 */
				setBackground((rowIndex % 2 == 0) ? LookAndFeelProperties.tableRowEvenColor
												  : LookAndFeelProperties.tableRowOddColor);
			}
			setText(String.valueOf(obj));
			return this;
		}
	}

	private class JAuthorizeSplitPane extends JSplitPane
	{

		public JAuthorizeSplitPane(JPanel lPane, JPanel rightPane)
		{
			// lPane sits on top and rightPane below.
			super(JSplitPane.VERTICAL_SPLIT, lPane, rightPane);
			setBackground(Color.white);
		}

		/**
		 * Override the base one to refresh from current LookAndFeel
		 */
		public void updateUI()
		{
			super.updateUI();
		}
	}

	private class WrapLayout extends FlowLayout
	{
		private Dimension	preferredLayoutSize;

		public WrapLayout()
		{
			super();

		}

		/*
		 * (non-Javadoc)
		 * @see java.awt.FlowLayout#preferredLayoutSize(java.awt.Container)
		 */
		public Dimension preferredLayoutSize(Container target)
		{
			return layoutSize(target, true);
		}

		private Dimension layoutSize(Container target, boolean preferred)
		{
			// The tree lock is held so the component list and sizes cannot change while rows are
			// measured.
			synchronized (target.getTreeLock())
			{
				// Each row must fit with the width allocated to the container.
				// When the container width = 0, the preferred width of the
				// container has not yet been calculated so lets ask for the
				// maximum.

				int targetWidth = target.getSize().width;

				// A width of 0 means the container is not laid out yet. Using Integer.MAX_VALUE
				// puts everything on one row. The later subtraction of insets and gaps keeps it
				// below the limit.
				if (targetWidth == 0) targetWidth = Integer.MAX_VALUE;

				int hgap = getHgap();
				int vgap = getVgap();
				Insets insets = target.getInsets();
				// Gaps are counted on both sides. For example, insets of 2 and 2 with hgap 5 give
				// 14, so a 200 wide container fits rows up to 186.
				int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
				int maxWidth = targetWidth - horizontalInsetsAndGap;

				//	 Fit components into the allowed width

				Dimension dim = new Dimension(0, 0);
				int rowWidth = 0;
				int rowHeight = 0;

				int nmembers = target.getComponentCount();

				for (int i = 0; i < nmembers; i++)
				{
					Component m = target.getComponent(i);

					if (m.isVisible())
					{
						Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();

						//	 Can't add the component to current row. Start a new row.

						if (rowWidth + d.width > maxWidth)
						{
							addRow(dim, rowWidth, rowHeight);
							rowWidth = 0;
							rowHeight = 0;
						}

						//	 Add a horizontal gap for all components after the first

						if (rowWidth != 0)
						{
							rowWidth += hgap;
						}

						rowWidth += d.width;
						rowHeight = Math.max(rowHeight, d.height);
					}
				}

				// This closes the last row. If no component is visible, it adds a zero row and
				// only insets and gaps remain.
				addRow(dim, rowWidth, rowHeight);

				dim.width += horizontalInsetsAndGap;
				dim.height += insets.top + insets.bottom + vgap * 2;

				//	 When using a scroll pane we need to make sure the preferred
				//	 size is less than the size of the target container so
				//	 shrinking the container size works correctly. Removing the
				//	 horizontal gap is an easy way to do this.

				Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class,
																		 target);

				// Inside a scroll pane, the preferred width must stay below the current width or
				// the container could never shrink. For example, with hgap 5 the width drops by 6.
				if (scrollPane != null && target.isValid())
				{
					dim.width -= (hgap + 1);
				}

				return dim;
			}
		}

		private void addRow(Dimension dim, int rowWidth, int rowHeight)
		{
			dim.width = Math.max(dim.width, rowWidth);

			// vgap goes between rows only. It is skipped until some earlier row has given height.
			if (dim.height > 0)
			{
				dim.height += getVgap();
			}

			dim.height += rowHeight;
		}
	}
}
