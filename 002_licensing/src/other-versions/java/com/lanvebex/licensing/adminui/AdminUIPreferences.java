package com.lanvebex.licensing.adminui;

import com.lanvebex.licensing.admin.util.SpecialFolders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Specialized Properties implementation that tries to store each update to a file.
 * In the case of error (file system full), inserting into the properties itself can succeed.
 */

public class AdminUIPreferences extends Properties {

  private static final String comment = "License administration user interface preferences";

  private final File propertiesFile;

  public static File preferencesFile() {
    String os = System.getProperty("os.name");
    // Windows gets the plain name; elsewhere the leading dot keeps the file hidden in the
    // preference folder.
    String basename = os.indexOf("Windows") != -1 ? "LicenseAdminUI" : ".LicenseAdminUI";
    SpecialFolders specialFolders = new SpecialFolders();
    String comfyFolder = specialFolders.getPreferenceFolder();
    File propertiesFile = new File(comfyFolder, basename);
    return propertiesFile;
  }

  public AdminUIPreferences(File propertiesFile) {
    this.propertiesFile = propertiesFile;
    loadProperties();
  }
  
  /**
   * Overridden to save the file each time a value actually changes.
   */
  @Override
  public Object setProperty(String key, String value) {

    Object previous=null;

    // Only a changed value rewrites the file; setting the current value again returns null and
    // does no I/O. A null value throws NullPointerException.
    if (!value.equals(super.getProperty(key))) {
      previous = super.setProperty(key, value);

      saveProperties();

    }

    return previous;
  }
  
  public void removeProperty(String key) {
    
    if (super.remove(key) != null) {
      saveProperties();
    }
  }

  private void saveProperties() {
    if(doNotLoadOrSave) return;
    // Each save rewrites the whole file; on failure the value stays in memory.
    try (OutputStream outputStream = new FileOutputStream(propertiesFile)) {
      super.store(outputStream, comment);
    } catch (IOException whyCare) {
      // ignored: the values stay available in memory
    }
  }

  private void loadProperties() {
    if (doNotLoadOrSave || doNotLoad) return;
    // Set first so that any IOException, from a missing file or a read error, leaves isNew true;
    // when the static flags skip loading it stays false.
    noExistingFile = true;
    try (InputStream inputStream = new FileInputStream(propertiesFile)) {
      super.load(inputStream);
      noExistingFile = false;
    } catch (IOException whyCare) {
      // ignored: start with empty preferences
    }
  }

  public static boolean doNotLoadOrSave = false;
  
  public static boolean doNotLoad = false;

  public boolean isNew() {
    return noExistingFile;
  }

  private boolean noExistingFile;

}
