package com.lanvebex.licensing.admin.util;

import java.io.File;

/**
 * This is used to compute the default preference location in file-based preference storage
 */
public class PreferenceLocation
{
    /**
     * Compute and create if necessary the default location where to store the preferences, 
     * on a per-user basis. 
     * 
     * On Windows, %APPDATA%\DassaultSystemes is used as primary choice;
     * java user.home is the fallback.
     * 
     * @return a String denoting the path of the preferences location.
     */
    public static String getPreferencePath()
    {
        String os = System.getProperty("os.name");
        // Any os.name containing "Windows" qualifies.
        if(os.indexOf("Windows")!=-1)
        {
            String path = System.getenv("APPDATA");

            if(path!=null){
                File f = new File(path, "DassaultSystemes");
                
                // The mkdirs result is ignored. The existence recheck below sends a failed
                // creation, like an unset APPDATA, to user.home.
                if(!f.exists())
                		f.mkdirs();

                if(f.exists())
                		return f.getAbsolutePath();
            }
        }
        return System.getProperty("user.home");
    }
}
