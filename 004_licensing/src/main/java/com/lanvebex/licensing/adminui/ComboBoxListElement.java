package com.lanvebex.licensing.adminui;

public class ComboBoxListElement<T>
{
    private String name;
    private T value;

    public ComboBoxListElement(String aName, T aValue)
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
        @SuppressWarnings("unchecked")
        T text = (T) AdminMain.getNls(aKey);
        value = text;
    }

    public String getName()
    {
        return name;
    }

    public T getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
}
