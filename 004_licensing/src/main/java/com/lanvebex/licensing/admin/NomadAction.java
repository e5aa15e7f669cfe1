/*
 * Abstract base for admin actions that need the server definitions of a Nomad setup. It locates
 * the server configuration file, either in the platform's usual data folder or at an environment
 * override, and reads the file's non-comment lines as definitions.
 */
package com.lanvebex.licensing.admin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public abstract class NomadAction extends AdminAction {

	public NomadAction(AdminConsole c,String defaultCommand) {
		super(c,defaultCommand);
	}
	
	private static final String UKU_DSLS_CONFIG = "DSLS_CONFIG";
	private static final String UKU_INI = "DSLicSrv.txt";
	
	private static final String PROGRAMDATA = System.getenv("ProgramData");
	private static final String ALLUSERSPROFILE = System.getenv("ALLUSERSPROFILE");
	/**
	 * This is evaluated once at class load, by a case-insensitive substring match on os.name. The
	 * two folder variables above are likewise read only once.
	 */
	private static final boolean onWindows = System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1;
	private static final String APPLICATIONDATA = "Application Data";
	private static final String DASSAULTSYSTEMES = "DassaultSystemes";
	private static final String LICENSES = "Licenses";

	/**
	 * Here we need to know where DSLS is configured.
	 * The DSLS_CONFIG environment variable overrides the default location.
	 * @return the configuration file path.
	 */
	protected static final File getServerConfigurationFile() {
		// On non-Windows systems the base is /var. On Windows, ProgramData is preferred, then
		// ALLUSERSPROFILE plus Application Data, and the vendor folder, Licenses and the file name
		// are appended. The override variable is read on every call.
		String path = null;
		if (!onWindows) {
			path = "/var";
		} else if (PROGRAMDATA != null) {
			path = PROGRAMDATA;
		} else if (ALLUSERSPROFILE != null) {
			path = ALLUSERSPROFILE+File.separator+APPLICATIONDATA;
		}
		if (path != null) {
			path += File.separatorChar + 
					DASSAULTSYSTEMES+ File.separatorChar + 
					LICENSES + File.separatorChar +
					UKU_INI;
		}
		String envpath = System.getenv(UKU_DSLS_CONFIG);
		return new File(envpath == null ? path : envpath);
	}

	protected String[] getServerDefinitions(String configurationFile) {
		if (!getConnection().getTransport().isNomad()) {
			return (String[])resultError(OPERATIONNOTSUPPORTED,getNls("Error.NotNomad.Text"));
		}
		// An explicit path from the caller takes precedence over the located file.
		File config = configurationFile == null ? getServerConfigurationFile() : new File(configurationFile);
		if (config != null && config.canRead()) {
			AdminConsole.out.println(getNls("Info.ServerConfig.Text",config.getAbsolutePath()));
		} else {
			return (String[])resultError(INVALIDPARAMETER,getNls("Error.MissingConfig.Text"));
		}
		List<String> lines = new ArrayList<String>();
		try {
			try (BufferedReader in = new BufferedReader(new FileReader(config))) {
				String ln = null;
				while ((ln = in.readLine()) != null) {
					// Lines are trimmed first, so indented comments and whitespace-only lines are
					// skipped as well.
					ln = ln.trim();
					// skip empty lines and comments
					if (!ln.isEmpty() && ln.charAt(0) != '#') {
						lines.add(ln);
					}
				}
			}
		} catch (Exception e) {
			/* ignore */
		}
		// Read failures are swallowed above, so an unreadable file ends here with the same
		// invalid-file error as a file with no usable lines.
		if (lines.isEmpty()) {
			return (String[])resultError(INVALIDPARAMETER,getNls("Error.InvalidServerFile.Text",config.getAbsolutePath()));
		}
		return lines.toArray(new String[lines.size()]);
	}
}
