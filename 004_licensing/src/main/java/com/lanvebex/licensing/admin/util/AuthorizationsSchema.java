package com.lanvebex.licensing.admin.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;

/**
 * This class manages DSLS authorization XML schema resolution.
 *
 */
public class AuthorizationsSchema {

  private AuthorizationsSchema() {

  }

  /**
   * Load schema from resources folder.
   *
   * @return A URL or null if not found.
   */
  public static URL getXsdURL() {
    URL url = null;

    try {
      // CATInstallPath may list several roots separated by the platform path separator; the first
      // root holding a readable resources/xsd/DSLSAuthorizations.xsd wins.
      String installPath = System.getenv("CATInstallPath");
      if (installPath == null) {
        return null;
      }
      String[] list = installPath.split(File.pathSeparator);
      int k=0;
      while(k<list.length && url == null) {
        File file = Paths.get(list[k++], "resources", "xsd", "DSLSAuthorizations.xsd").toFile();
        if (file.canRead()) {
          url = file.toURI().toURL();
        }
      }
    } catch (MalformedURLException e) {
    }

    return url;
  }

}
