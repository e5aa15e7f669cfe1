/*
 * Tree node value for a license model type, with an optional rule type and rule id, that supplies
 * an icon for each model type and uses the type name as its text. The four icons are static and
 * shared by all nodes. init must run before getIcon can return anything but null, and a type other
 * than the four checked gets no icon.
 */
package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.authorization.RuleType;
import com.lanvebex.licensing.data.ModelType;
import com.lanvebex.licensing.data.UID;

import javax.swing.Icon;

public class ModelTypeNodeValue extends TreeNodeValue
{
    private ModelType _type;
    private RuleType _ruleType;
    private UID _ruleId;
    
    public static Icon _tokenIcon;
    public static Icon _nameuserIcon;
    public static Icon _concurrentIcon;
    public static Icon _siteIcon;

    public ModelTypeNodeValue(ModelType type)
    {
        _type = type;
    }

    @Override
    public Icon getIcon()
    {
        if (_type == ModelType.Token)
        {
            return _tokenIcon;
        }
        if (_type == ModelType.NamedUser)
        {
            return _nameuserIcon;
        }
        if (_type == ModelType.ConcurrentUser)
        {
            return _concurrentIcon;
        }
        if (_type == ModelType.Site)
        {
            return _siteIcon;
        }

        return null;
    }

    /**
     * Loads the icons once for all nodes; until this runs, the icon fields are null.
     */
    public static void init()
    {
        _tokenIcon = AdminMain.createImageIcon("token.gif");
        _nameuserIcon = AdminMain.createImageIcon("nameduser.gif");
        _concurrentIcon = AdminMain.createImageIcon("concurrentuser.gif");
        _siteIcon = AdminMain.createImageIcon("site.png");
    }

    /**
     * @return the _type
     */
    public ModelType getModelType()
    {
        return _type;
    }

    /**
     * @param type the _type to set
     */
    public void setModelType(ModelType type)
    {
        this._type = type;
    }

    /**
     * @return the _ruleType
     */
    public RuleType getRuleType()
    {
        return _ruleType;
    }

    /**
     * @param ruleType the _ruleType to set
     */
    public void setRuleType(RuleType ruleType)
    {
        this._ruleType = ruleType;
    }

    /**
     * @param ruleId the _ruleId to set
     */
    public void setRuleId(UID ruleId)
    {
        this._ruleId = ruleId;
    }

    /**
     * @return the _ruleId
     */
    public UID getRuleId()
    {
        return _ruleId;
    }

    @Override
    public String toString()
    {
        // A node without a type returns null as its text instead of a string.
        if (_type == null)
        {
            return null;
        }

        return _type.toString();
    }
}
