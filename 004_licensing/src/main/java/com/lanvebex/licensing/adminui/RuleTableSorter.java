/*
 * Sorts a rule table model through the inherited sorter and passes data-changed notifications
 * straight to the superclass.
 */
package com.lanvebex.licensing.adminui;

public class RuleTableSorter extends TableSorter
{
   
   public RuleTableSorter(RuleTableModel ruleTableModel)
   {
      super(ruleTableModel);
   }
   
   public void fireTableDataChanged()
   {
      super.fireTableDataChanged();
   }

}
