/*
 * Finds the file that declares the license servers and turns each usable line into one or three
 * host/port pairs. The file is taken from the DSLS_CONFIG environment variable, or else from a
 * fixed licenses directory under ALLUSERSPROFILE on Windows or under /var elsewhere.
 * getDeclaredConfigs is the only code that creates instances. The private constructor parses one
 * line and throws on bad input, and the loader drops each such line without stopping.
 */
package com.lanvebex.licensing.adminui.util;

import com.lanvebex.licensing.util.Misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Reads $DSLS_CONFIG, or else DassaultSystemes/Licenses/DSLicSrv.txt under
// $ALLUSERSPROFILE on Windows or under /var elsewhere.
// Each line declares how we find DSLS: either a single DSLS as host:port,
// or three DSLS working in failover as host1:port1,host2:port2,host3:port3.
// Text after '#' is ignored.
public class DSLSConfig {

	/**
	 * Read once at class load; tracing is on only when the variable equals "true", ignoring case.
	 */
	private static final boolean tracing = "true".equalsIgnoreCase(System.getenv("DSLM_AdminParseTracing"));

	private final String[] hosts;
	private final int[] ports;

	private DSLSConfig(String line) {
		if (tracing) System.out.println("DSLSConfig parse " + line);
		final String[] parts = line.split(",");
		final int count = parts.length;
		// A line such as "a:1,b:2" gives a count of 2 and throws, so the loader skips it.
		if(count != 1 && count != 3) throw new IllegalArgumentException(line);
		hosts = new String[count];
		ports = new int[count];
		for ( int i = 0; i < count; i++) {
			// The split is at the last colon, so " srv : 4085" gives host "srv" and port 4085; a
			// part with no colon makes substring(0, -1) throw, and a non-numeric port throws
			// NumberFormatException.
			final int colon = parts[i].lastIndexOf(':');
			hosts[i] = parts[i].substring(0, colon).trim();
			ports[i] = Integer.parseInt(parts[i].substring(colon + 1).trim());
		}
	}
	public boolean isFailover() {
		// The constructor allows only one or three hosts, so three means failover.
		return hosts.length == 3;
	}
	public String[] getHosts(){
		// Returns the internal array, so a caller's changes alter this object.
		return hosts;
	}
	public int[] getPorts() {
		return ports;
	}
	@Override
	public String toString(){
		return Arrays.toString(hosts) + ' ' + Arrays.toString(ports);
	}


	public final static List<DSLSConfig> getDeclaredConfigs(){
		// Callers get an empty list rather than null when no file is found or readable.
		List<DSLSConfig> result = Collections.emptyList();
		File declaration = null;
		String declarationPath = System.getenv("DSLS_CONFIG");
		if(declarationPath == null) {
			final File defaultDir = new File((Misc.onWindows ? System.getenv("ALLUSERSPROFILE") : "/var") + "/DassaultSystemes/Licenses");
			if (defaultDir.isDirectory() && defaultDir.canRead()) {
				declaration = new File(defaultDir, "DSLicSrv.txt");
			} else {
				return result;
			}
		} else {
			declaration = new File(declarationPath);
		}
		if (tracing) System.out.println("DSLSConfig.getDeclaredConfigs declaration file " + declaration);
		if (declaration.isFile() && declaration.canRead()) {
			try(BufferedReader reader = new BufferedReader(new FileReader(declaration))){
				// Set only after the reader opens; if reading fails partway, the lines already
				// parsed are kept.
				result = new ArrayList<>();
				String line;
				while((line = reader.readLine()) != null) {
					if (tracing) System.out.println(line);
					final int hash = line.indexOf('#');
					// "host:27000 # main" becomes "host:27000 ".
					if (hash != -1) line = line.substring(0, hash);
					try {
						line = line.trim();
						if (!line.isEmpty()) result.add(new DSLSConfig(line));
					} catch (Exception fatalForLine) {
						// Ignore invalid lines.
					}
				}
			} catch (IOException e) {
				if (tracing) e.printStackTrace();
			}
			if (tracing) System.out.println("DSLSConfig.getDeclaredConfigs result " + result);
		}
		return result;
	}
}
