/*
 * Sortable entry that pairs a concurrent feature item and its feature name with the editor it
 * belongs to. Entries with different editor ids sort by editor name. When model nodes are shown,
 * entries with the same editor sort ConcurrentUser items first and NamedUser items last. Any
 * remaining tie is broken by feature name.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.data.ConcurrentFeatureItemAdminView;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

public class AuthorizeLicense implements Comparable<AuthorizeLicense>
{
  private ConcurrentFeatureItemAdminView item;
  private String feature;
  private String editorName;
  private UID editorId;
  private boolean displayModelNode;

  public AuthorizeLicense(boolean displayModelNode, ConcurrentFeatureItemAdminView item, String feature, UID editorId, String editorName)
  {
    this.displayModelNode = displayModelNode;
    this.item = item;
    this.feature = feature;
    this.editorName = editorName;
    this.editorId = editorId;
  }

  public int compareTo(AuthorizeLicense lic)
  {
    // Different editor ids compare by name alone. Two editors with distinct ids but the same name
    // therefore compare as equal.
    if (!lic.editorId.equals(editorId))
      return editorName.compareTo(lic.editorName);
    if (displayModelNode)
    {
      // The checks run in order. If the other entry is ConcurrentUser, this one sorts after it.
      // For example, this NamedUser against another ConcurrentUser gives 1.
      if (lic.item.getModelType() == item.getModelType())
        return feature.compareTo(lic.feature);
      if (lic.item.getModelType() == ModelType.ConcurrentUser)
        return 1;
      if (lic.item.getModelType() == ModelType.NamedUser)
        return -1;
      if (item.getModelType() == ModelType.ConcurrentUser)
        return -1;
      if (item.getModelType() == ModelType.NamedUser)
        return 1;
    }
    // Also reached when model nodes are hidden, or when neither model type is ConcurrentUser or
    // NamedUser.
    return feature.compareTo(lic.feature);
  }

  public String getFeature()
  {
    return feature;
  }

  public ConcurrentFeatureItemAdminView getItem()
  {
    return item;
  }

  public UID getEditorId()
  {
    return editorId;
  }

  public String getEditorName()
  {
    return editorName;
  }

  @Override
  public String toString()
  {
    return "Editor : " + editorName + ", modelType : " + item.getModelType() + ", feature = " + feature + ", licId = " + item.getLicenseId().toProductId();
  }

}
