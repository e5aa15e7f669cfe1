package com.lanvebex.licensing.adminui;

public class ComboBoxListElement
{
    private String name;
    private Object value;

    public ComboBoxListElement(String aName, Object aValue)
    {
        name = aName;
        value = aValue;
    }

    /**
     * Constructor
     * 
     * @param aKey means nls key
     * @param aValue means the index of the key segment used as name
     */
    public ComboBoxListElement(String aKey, int aValue)
    {
        // The dot is escaped because split takes a regex; for example, key "Unit.Day" with aValue
        // 1 gives name "Day", and an index past the last segment throws
        // ArrayIndexOutOfBoundsException.
        name = aKey.split("\\.")[aValue];
        value = AdminMain.getNls(aKey);
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
