/*
 * Holds one editor's name, ID and optional rule for a tree node, choosing its icon from three
 * shared static icons according to that rule.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.data.UID;

import javax.swing.Icon;

public class EditorNodeValue extends TreeNodeValue {
  private String editorName;
  private UID editorID;
  private RuleType rule;
  public static Icon NoIcon;
  public static Icon AllowIcon;
  public static Icon DenyIcon;
  
  /**
   * Must run before any getIcon call; until then all three static icons are null.
   */
  public static void init() {
    NoIcon = AdminMain.createImageIcon("editor.gif");//$NON-NLS-1$ 
    AllowIcon = AdminMain.createImageIcon("editor_green.gif");//$NON-NLS-1$ 
    DenyIcon = AdminMain.createImageIcon("editor_red.gif");//$NON-NLS-1$ 
}  
  
  @Override
  public Icon getIcon()
  {
      if (rule == null) {
          return NoIcon;
      } else if (rule == RuleType.ALLOW) {
          return AllowIcon;
      } else if (rule == RuleType.DENY) {
          return DenyIcon;
      } else {
          // Any other rule, such as LIMIT or RESERVE, has no editor icon, so the renderer shows
          // none.
          return null;
      }
  }

  /**
   * The rule starts null, so a new node shows NoIcon until setRuleType is called.
   */
  public EditorNodeValue(String lEditorName, UID lEditoID) {
    editorName = lEditorName;
    editorID = lEditoID;
  }

  public void setRuleType(RuleType lRuleType) {
    rule = lRuleType;
  }

  public RuleType getRuleType() {
    return rule;
  }

  public String getEditorName() {
    return editorName;
  }

  public UID getEditorID() {
    return editorID;
  }

  /**
   * Tree display text.
   */
  @Override
  public String toString() {
    return editorName;
  }
}
