/*
 * Keeps the license administration UI preferences in a Properties set backed by a file in the
 * preference folder. The constructor loads the file once, and each change made through setProperty
 * or removeProperty rewrites the whole file. The static flags must be set before construction to
 * skip loading; doNotLoadOrSave also stops saving. I/O errors are swallowed, so the values in
 * memory stay in effect.
 */
package com.lanvebex.licensing.adminui.impl;

import com.lanvebex.licensing.admin.util.SpecialFolders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class AdminUIPreferences
{
  private final static String comment = "License administration user interface preferences";
  /**
   * The leading dot is added unless os.name contains "Windows".
   */
  private String propertiesFileName = System.getProperty("os.name").indexOf("Windows") != -1 ? "LicenseAdminUI" : ".LicenseAdminUI";
  private String preferencePath = new SpecialFolders().getPreferenceFolder();
  private Properties properties = new Properties();
  public static boolean doNotLoadOrSave = false;
  public static boolean doNotLoad = false;
  /**
   * Set only when the file is missing or unreadable; it stays false when a flag skips loading.
   */
  private boolean noExistingFile;

  public AdminUIPreferences()
  {
    loadProperties();
  }

  /**
   * Nothing is saved here, so the file keeps the old entries until the next change is written.
   */
  public void clearProperties()
  {
    properties.clear();
  }

  public String getProperty(String propertyName, String defaultValue)
  {
    return properties.getProperty(propertyName, defaultValue);
  }

  public void setProperty(String propertyName, String value)
  {
    // Writing an unchanged value skips the save, and a null value throws here.
    if (!value.equals(properties.getProperty(propertyName)))
    {
      properties.setProperty(propertyName, value);
      saveProperties();
    }
  }

  public void removeProperty(String propertyName)
  {
    if (properties.remove(propertyName) != null)
    {
      saveProperties();
    }
  }

  private void saveProperties()
  {
    if (doNotLoadOrSave)
    {
      return;
    }
    File file = new File(preferencePath, propertiesFileName);
    try
    {
      OutputStream steam = new FileOutputStream(file);
      try
      {
        // Rewrites the file from scratch, with the comment as its header.
        properties.store(steam, comment);
      }
      finally
      {
        steam.close();
      }
    }
    catch (IOException ioException)
    {
    }
  }

  private void loadProperties()
  {
    if (doNotLoadOrSave || doNotLoad)
    {
      return;
    }
    File file = new File(preferencePath, propertiesFileName);
    if (file.exists() && file.canRead())
    {
      try
      {
        InputStream stream = new FileInputStream(file);
        try
        {
          properties.load(stream);
        }
        finally
        {
          stream.close();
        }
      }
      catch (IOException ioException)
      {
      }
    }
    else
    {
      noExistingFile = true;
    }
  }

  public boolean isNew()
  {
    return noExistingFile;
  }
}
