package com.lanvebex.licensing.admin.util;

import com.lanvebex.licensing.util.Misc;

import java.io.File;

public class SpecialFolders {
    private final String defaultWindowsAppData=System.getenv("APPDATA");
    private final String defaultUnixAppData=System.getProperty("user.home");
    private final String licensesFolder;

    public SpecialFolders() {
        // Get the Licenses folder in case overriden by an environment variable
        String override=System.getenv("CATNodelockPath");
        // CATNodelockPath replaces the whole path. Otherwise the path is built from
        // ALLUSERSPROFILE on Windows or /var elsewhere.
        licensesFolder=override!=null ? override : (Misc.onWindows ? System.getenv("ALLUSERSPROFILE") : "/var") + "/DassaultSystemes/Licenses";
    }

    public final String getPreferenceFolder() {
        // Check if preference folder is ready
        if (Misc.onWindows && defaultWindowsAppData!=null) {
            File home = new File(defaultWindowsAppData, "DassaultSystemes");
            // Try to create the required directory if it does not already exist
            // In case where the user typically does not have permission this method will return the Unix like directory
            home.mkdirs();
            if (home.isDirectory()) return home.getAbsolutePath();
        }

        // Returns user.home itself, without a subfolder.
        return defaultUnixAppData;
    }

    public final String getLicensesFolder() {
        return licensesFolder;
    }
}
