package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.interfaces.IAdminMessageFactory;

/**
 * Base class for the dialogs of the Admin Tool
 */
public abstract class AdminUIDialog
{
	protected AdminMain adminMain;
	private String nlsPrefix;
	
	/**
	 * The prefix is joined to every subkey with a dot, so prefix "X" and subkey "Title" look up
	 * "X.Title". A null prefix gives keys starting with "null.".
	 */
	protected AdminUIDialog(AdminMain admin, String nlsprefix)
	{
		adminMain = admin;
		nlsPrefix = nlsprefix;
	}
	

	/**
	 * Returns an internationalized string corresponding to the subkey
	 * @param key the subkey
	 * @param args optional arguments of the string
	 * @return the internationalized string
	 */
	public String getNls(String key, Object ... args)
	{
		// The varargs array is forwarded as is. With no arguments it is an empty array, never
		// null.
		return AdminMain.getNls(nlsPrefix + "." + key, args);
	}


	/**
	 * Returns an internationalized string corresponding to the subkey
	 * @param key the subkey
	 * @return the internationalized string
	 */
	public String getString(String key)
	{
		// Same lookup as getNls with no arguments, under this dialog's prefix.
		return getNls(key);
	}


	/**
	 * Gets the prefix of the dialog specific resources
	 * @return the prefix of the dialog specific resources
	 */
	public String getResourcePrefix()
	{
		return nlsPrefix;
	}


	public AdminMain getAdminMain()
	{
		return adminMain;
	}


	/**
	 * Returns the message factory for the admin tool.
	 * @return the message factory
	 */
	public IAdminMessageFactory getMessageFactory()
	{
		return adminMain.getMessageFactory();
	}
	
	
	/**
	 * Gets a user preference
	 * @param key the key of the preference
	 * @return the value of the preference, or null if it doesn't exist
	 */
	public String getPreference(String key)
	{
		return adminMain.getPreference(key);
	}


	/**
	 * Gets a user preference
	 * @param key the key of the preference
	 * @param defaultVal the default preference if it's not found
	 * @return the value of the preference
	 */
	public String getPreference(String key, String defaultVal)
	{
		return adminMain.getPreference(key, defaultVal);
	}

	
	/**
	 * Saves a user preference
	 * @param key the key of the preference
	 * @param val the value of the preference
	 */
	public void setPreference(String key, String val)
	{
		adminMain.setPreference(key, val);
	}


	public ServerConnectionCollection getServerCollection()
	{
		return adminMain.getServerCollection();
	}
}
