/*
 * Value object for an authorization tree node that links a license feature item to the rule
 * applied to it. It picks its icon from the rule type and a lock flag. The icons are static and
 * shared by all nodes, so init must run before getIcon can return anything but null.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.data.ConcurrentFeatureItemAdminView;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import javax.swing.Icon;

public class AllowDenyNodeValue extends TreeNodeValue
{
  private ConcurrentFeatureItemAdminView featItemAD;
  private String feature;
  /**
   * A null value means no rule is attached. It stays null when the constructor without a type is
   * used.
   */
  private RuleType type;
  private UID ruleID;
  private String keyLock;
  private int maxDayLock;
  /**
   * When true, getIcon returns the "-lock" variant of the icon for the rule type.
   */
  private boolean bLock;

  public static Icon NoIcon;
  public static Icon AllowIcon;
  public static Icon DenyIcon;
  public static Icon ReserveIcon;
  public static Icon LimitIcon;
  public static Icon CompositeIcon;

  public static Icon NoIcon_lock;
  public static Icon AllowIcon_lock;
  public static Icon DenyIcon_lock;
  public static Icon ReserveIcon_lock;
  public static Icon LimitIcon_lock;
  public static Icon CompositeIcon_lock;


  /**
   * Loads all twelve icons once into the static fields, one plain and one lock variant for each of
   * the six cases. Until this runs, every icon field is null.
   */
  public static void init()
  {
    NoIcon = AdminMain.createImageIcon("licensenow.gif");
    AllowIcon = AdminMain.createImageIcon("license_green.gif");
    DenyIcon = AdminMain.createImageIcon("license_red.gif");
    ReserveIcon = AdminMain.createImageIcon("license_blue.gif");
    LimitIcon = AdminMain.createImageIcon("license_yellow.gif");
    CompositeIcon = AdminMain.createImageIcon("license_composite.gif");

    NoIcon_lock = AdminMain.createImageIcon("licensenow-lock.png");
    AllowIcon_lock = AdminMain.createImageIcon("license_green-lock.png");
    DenyIcon_lock = AdminMain.createImageIcon("license_red-lock.png");
    ReserveIcon_lock = AdminMain.createImageIcon("license_blue-lock.png");
    LimitIcon_lock = AdminMain.createImageIcon("license_yellow-lock.png");
    CompositeIcon_lock = AdminMain.createImageIcon("license_composite-lock.png");
  }

  /**
   * Each rule type maps to a plain/lock pair, and the lock flag picks one of the two. For example,
   * DENY with bLock true gives DenyIcon_lock. A null type uses the NoIcon pair, and any type not
   * listed here returns null.
   */
  public Icon getIcon()
  {
    if (type == null)
    {
      if (bLock == false)
        return NoIcon;
      else return NoIcon_lock;
    }
    else if (type == RuleType.ALLOW)
    {
      if (bLock == false)
        return AllowIcon;
      else return AllowIcon_lock;
    }
    else if (type == RuleType.DENY)
    {
      if (bLock == false)
        return DenyIcon;
      else return DenyIcon_lock;
    }
    else if (type == RuleType.RESERVE)
    {
      if (bLock == false)
        return ReserveIcon;
      else return ReserveIcon_lock;
    }
    else if (type == RuleType.LIMIT)
    {
      if (bLock == false)
        return LimitIcon;
      else return LimitIcon_lock;
    }
    else if (type == RuleType.COMPOSITE)
    {
      if (bLock == false)
        return CompositeIcon;
      else return CompositeIcon_lock;
    }
    return null;
  }

  public AllowDenyNodeValue(ConcurrentFeatureItemAdminView item, RuleType type, String feature, boolean bLock)
  {
    this.featItemAD = item;
    this.type = type;
    this.feature = feature;
    this.bLock = bLock;
  }

  /**
   * Leaves the type null, so the node shows the no-rule icon until setRuleType is called.
   */
  public AllowDenyNodeValue(ConcurrentFeatureItemAdminView item, String feature, boolean bLock)
  {
    this.featItemAD = item;
    this.feature = feature;
    this.bLock = bLock;
  }

  public ConcurrentFeatureItemAdminView getConcurrentFeat()
  {
    return featItemAD;
  }

  public UID getLicenseID()
  {
    return featItemAD.getLicenseId();
  }

  public String getFeature()
  {
    return feature;
  }

  /**
   * Builds a label from the product id followed by the count in parentheses. For example, product
   * id "P" with count 5 gives "P (5)".
   */
  public String toString()
  {
    return featItemAD.getLicenseId().toProductId().concat(" (").
    concat(new Integer(featItemAD.getCount()).toString()).concat(")");
  }

  public RuleType getRuleType()
  {
    return type;
  }

  public void setRuleType(RuleType type)
  {
    this.type = type;
  }

  public ModelType getModelType()
  {
    return featItemAD.getModelType();
  }

  public void setRuleId(UID uid)
  {
    this.ruleID = uid;
  }

  public UID getRuleId()
  {
    return this.ruleID;
  }

  /**
   * Changes only the lock flag, which the next getIcon call reads to choose the lock variant.
   */
  public void setOfflineConfig(boolean bLock)
  {
    this.bLock = bLock;
  }

  public String getKeyLock()
  {
    return this.keyLock;
  }

  public int getMaxDayLock()
  {
    return this.maxDayLock;
  }
}
