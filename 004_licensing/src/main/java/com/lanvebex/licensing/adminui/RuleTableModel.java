package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.AuthorizationListItem;
import com.lanvebex.licensing.authorization.FilterItemAdminView;
import com.lanvebex.licensing.authorization.HostNameAdminView;
import com.lanvebex.licensing.authorization.HostNameGroupAdminView;
import com.lanvebex.licensing.authorization.IPRangeAdminView;
import com.lanvebex.licensing.authorization.IPRangeGroupAdminView;
import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.authorization.TokenAdminView;
import com.lanvebex.licensing.authorization.TokenGroupAdminView;
import com.lanvebex.licensing.authorization.UserNameAdminView;
import com.lanvebex.licensing.authorization.UserNameGroupAdminView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The Class RuleTableModel.
 */
public class RuleTableModel extends AbstractTableModel
{
	
	/** The Constant NAMEPOSITION. */
	protected static final int NAMEPOSITION = 0;
	
	/** The Constant TYPEPOSITION. */
	protected static final int TYPEPOSITION = 1;
	
	/** The Constant QUANTITYPOSITION. */
	protected static final int QUANTITYPOSITION = 2;
	
	/** The Constant INUSEPOSITION. */
	protected static final int INUSEPOSITION = 3;
	
	/** The Constant TOKEN. */
	protected static final int TOKEN = 5;
	
	/** The Constant RULE. */
	protected static final int RULE = 4;
	
	/** The Constant nameColIdentifier. */
	protected static final String nameColIdentifier = "Name";
	
	/** The Constant typeColIdentifier. */
	protected static final String typeColIdentifier = "Type";
	
	/** The Constant quantityColIdentifier. */
	protected static final String quantityColIdentifier = "Quantity";
	
	/** The Constant inuseColIdentifier. */
	protected static final String inuseColIdentifier = "Inuse";
	
	/** The Constant ruleColIdentifier. */
	protected static final String ruleColIdentifier = "Rule";
	
	/** The Constant colIdentifiers. */
	protected static final String[] colIdentifiers = {nameColIdentifier, typeColIdentifier,quantityColIdentifier, inuseColIdentifier, ruleColIdentifier};
	
	/** The token list. */
	private final List<AuthorizationListItem> tokenList = new ArrayList<AuthorizationListItem>();
	
	/** The inuse list. */
	private List<Integer> inuseList;

	
	/** The _rule. */
	private com.lanvebex.licensing.authorization.RuleType _rule;

	/**
	 * Instantiates a new rule table model.
	 *
	 * @param rule the rule
	 * @param authorizationListItemList the token list
	 * @param _inuse the _inuse
	 */
	public RuleTableModel(com.lanvebex.licensing.authorization.RuleType rule, 
			AuthorizationListItem[] authorizationListItemList, int[] _inuse)
	{
		// Rows and in-use counts are matched by index. The counts are kept only when both arrays
		// are given, so inuseList stays null otherwise and every reader has to check for that.
		_rule = rule;

		if (authorizationListItemList != null)
		{
			tokenList.addAll(Arrays.asList(authorizationListItemList));
			if (_inuse != null)
			{
				inuseList = new ArrayList<Integer>();
				for (int number : _inuse)
				{
					inuseList.add(number);
				}
			}
		}
	}

	/**
	 * Gets the tokens.
	 *
	 * @return the tokens
	 */
	public AuthorizationListItem[] getTokens()
	{
		// An empty model returns null rather than an empty array, so callers must check for null.
		if (!tokenList.isEmpty()){
			AuthorizationListItem [] returnValue = new AuthorizationListItem[tokenList.size()];
			tokenList.toArray(returnValue);
			
			return returnValue;				
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount()
	{
		// The Rule column (index 4) is shown only for composite rules. TOKEN (5) is never a
		// visible column; getValueAt(row, TOKEN) hands callers the whole row item.
		return (_rule == com.lanvebex.licensing.authorization.RuleType.COMPOSITE ? 5 : 4);
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount()
	{
		return (tokenList == null ? 0 : tokenList.size());
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int row, int column)
	{
		// Only the quantity cell can be edited. setValueAt still ignores edits when the rule is
		// basic.
		return column == QUANTITYPOSITION;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int row, int column)
	{
		Object returnValue = null;
		
		switch (column)
		{
		case NAMEPOSITION:
			returnValue = ((FilterItemAdminView)tokenList.get(row).getToken()).getName();
			break;

		case TYPEPOSITION:
			TokenAdminView baseToken = (TokenAdminView)tokenList.get(row).getToken();
			if (baseToken instanceof HostNameAdminView)
				returnValue = new String(AdminMain.getString("AssignLic.Dialog.TypeHost"));
			else if (baseToken instanceof UserNameAdminView)
				returnValue = new String(AdminMain.getString("AssignLic.Dialog.TypeUser"));
			else if (baseToken instanceof UserNameGroupAdminView)
				returnValue = new String(AdminMain.getString("AssignLic.Dialog.TypeGrpUser"));
			else if (baseToken instanceof HostNameGroupAdminView)
				returnValue = new String(AdminMain.getString("AssignLic.Dialog.TypeGrpHost"));
			else if (baseToken instanceof IPRangeAdminView)
				returnValue = new String(AdminMain.getString("AssignLic.Dialog.TypeIP"));
			else if (baseToken instanceof IPRangeGroupAdminView)
				returnValue = new String(AdminMain.getString("AssignLic.Dialog.TypeGrpIP"));
			else
				returnValue = "????";
			break;
				
		case INUSEPOSITION:
			// Rows beyond the in-use counts, or a model built without counts, show an empty cell.
			if (inuseList != null && inuseList.size() > row)
				returnValue = inuseList.get(row);
			break;

		case QUANTITYPOSITION:
			// Basic rules have no quantity, so the cell stays empty.
			if (!_rule.isBasic())
			{
				returnValue = tokenList.get(row).getNumber();
			}
			break;

		case RULE:
			returnValue = (com.lanvebex.licensing.authorization.RuleType)tokenList.get(row).getRuleType();
			break;
		case TOKEN:
			returnValue = tokenList.get(row);				
			break;

		}

		return(returnValue);
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
		if (!_rule.isBasic())
		{
			int newQuantity = 0;

			// Input that is not a String, does not parse, or is zero or negative leaves the row
			// unchanged.
			if (aValue instanceof String)
			{
				String sNewValue = (String)aValue;
				boolean oops = false;
				try
				{
					newQuantity = Integer.parseInt(sNewValue);
				}
				catch (NumberFormatException nfe)
				{
					oops = true;
				}

				if (!oops && newQuantity > 0)
				{
					AuthorizationListItem alte = tokenList.get(rowIndex);
					// The row item is replaced rather than modified, with the same token and the
					// new quantity.
					tokenList.set(rowIndex, new AuthorizationListItem((FilterItemAdminView)alte.getToken(), newQuantity));
				}
			}

			// This fires even when the input was rejected, so the cell repaints with the value it
			// already had.
			fireTableCellUpdated(rowIndex, columnIndex);
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int columnIndex) 
	{
		switch (columnIndex)
		{
		case NAMEPOSITION:
			return AdminMain.getString("AssignLic.Dialog.Name");
		case TYPEPOSITION:
			return AdminMain.getString("AssignLic.Dialog.Type");
		case QUANTITYPOSITION:
			return AdminMain.getString("AssignLic.Dialog.Number");
		case INUSEPOSITION:
			return AdminMain.getString("AssignLic.Dialog.Inuse");
		case RULE:
			return AdminMain.getString("AssignLic.Dialog.Rule");
		}

		return null;
	}

	/**
	 * Adds the row.
	 *
	 * @param rowItem the row item
	 */
	public void addRow(AuthorizationListItem rowItem)
	{
		if (rowItem != null)
		{
			// indexof ends as the insertion point. alreadyTokenPresent only means a place was
			// found before the end of the list; if none is found, the item is appended.
			int indexof = 0;
			boolean alreadyTokenPresent = false;
			
			//adjust to place new item in correct place
			if (rowItem.getRuleType() != null)
			{
				//do by rule type
				for (AuthorizationListItem currentItem : tokenList)
				{
					if (alreadyTokenPresent)
						break;
					
					// Within one rule type, plain tokens come before groups, and each set is
					// ordered by name. Because the test is >= 0, a new item goes before an
					// existing item with the same name. The comparison is case-sensitive, so
					// "Zeta" sorts before "alpha".
					if (currentItem.getRuleType() == rowItem.getRuleType())
					{
						if (currentItem.getToken() instanceof TokenGroupAdminView && rowItem.getToken() instanceof TokenGroupAdminView)
						{
							//insert before the first group whose name sorts at or after the new one
							String a1 = ((FilterItemAdminView)currentItem.getToken()).getName();
							String a2 = ((FilterItemAdminView)rowItem.getToken()).getName();

							if (a1.compareTo(a2) >= 0)
							{
								alreadyTokenPresent = true;
								break;
							}
						}
						else if (currentItem.getToken() instanceof TokenGroupAdminView && rowItem.getToken() instanceof TokenAdminView)
						{
							//plain token goes before the group token
							alreadyTokenPresent = true;
							break;
						}
						else if (currentItem.getToken() instanceof TokenAdminView && rowItem.getToken() instanceof TokenGroupAdminView)
						{
							//group token goes after plain tokens, keep searching
						}
						else if (currentItem.getToken() instanceof TokenAdminView && rowItem.getToken() instanceof TokenAdminView)
						{
							//insert before the first token whose name sorts at or after the new one
							String a1 = ((FilterItemAdminView)currentItem.getToken()).getName();
							String a2 = ((FilterItemAdminView)rowItem.getToken()).getName();

							if (a1.compareTo(a2) >= 0)
							{
								alreadyTokenPresent = true;
								break;
							}
						}
					}
					else
					{
						//a new reserve item goes before the first item of another rule type
						if (rowItem.getRuleType() == RuleType.RESERVE)
						{
							alreadyTokenPresent = true;
							break;
						}
					}
					indexof++;
				}
			}
			else
			{
				// With no rule type, rows are ordered by name alone.
				for (AuthorizationListItem currentItem : tokenList)
				{
					if (alreadyTokenPresent)
						break;
					
					//insert before the first name that sorts at or after the new one
					String a1 = ((FilterItemAdminView)currentItem.getToken()).getName();
					String a2 = ((FilterItemAdminView)rowItem.getToken()).getName();

					if (a1.compareTo(a2) >= 0)
					{
						alreadyTokenPresent = true;
						break;
					}
					indexof++;
				}
			}

			if (inuseList != null && indexof < inuseList.size())
				inuseList.add(indexof, null);

			if (alreadyTokenPresent == false)
			{
				tokenList.add(rowItem);
			}
			else
			{
				tokenList.add(indexof, rowItem);
			}

			// Listeners are told about the inserted row only.
			this.fireTableRowsInserted(indexof, indexof);
		}
	}

	/**
	 * Adds the row.
	 *
	 * @param baseToken the base token
	 * @param quantity the quantity
	 */
	public void addRow(FilterItemAdminView baseToken, int quantity)
	{
		if (baseToken != null)
		{
			tokenList.add(new AuthorizationListItem(baseToken,quantity));
			this.fireTableRowsInserted(0,tokenList.size());
		}
	}

	/**
	 * Removes the row.
	 *
	 * @param rowIndex the row index
	 */
	public void removeRow(int rowIndex){
		// Out-of-range indexes are ignored, and no event is fired.
		if(rowIndex >= 0 &&(rowIndex< tokenList.size())){
			tokenList.remove(rowIndex);
			if (inuseList != null && rowIndex < inuseList.size())
				inuseList.remove(rowIndex);
			this.fireTableRowsDeleted(rowIndex, rowIndex);
		}
	}
	
	/**
	 * Removes the all.
	 */
	public void removeAll(){
		
		int size = tokenList.size();
		tokenList.clear();
		if (inuseList != null)
			inuseList.clear();
		if (size > 0)
			this.fireTableRowsDeleted(0, size - 1);
	}

	/**
	 * Checks if is inuse in excess.
	 *
	 * @param rowIndex the row index
	 * @return true, if is inuse in excess
	 */
	public boolean isInuseInExcess(int rowIndex)
	{

		if (inuseList != null)
		{
			if (rowIndex < inuseList.size() && inuseList.get(rowIndex) != null)
			{
				// For composite rules, usage above the row's quantity counts as excess: quantity 3
				// with 4 in use returns true. For deny rules, any use at all is excess.
				switch (_rule)
				{
				case COMPOSITE:
					return (inuseList.get(rowIndex).intValue() > tokenList.get(rowIndex).getNumber());
									
				case DENY:
					return (inuseList.get(rowIndex).intValue() > 0);
					
				case LIMIT:
					// A basic limit rule, or a row past the end of the token list, falls through
					// to the break and returns false.
					if (!_rule.isBasic())
					{
						if (rowIndex < tokenList.size())
							return (inuseList.get(rowIndex).intValue() > tokenList.get(rowIndex).getNumber());
					}
					
				case RESERVE:
				case ALLOW:
					break;
				}
			}
		}

		return false;
	}
}
