package com.lanvebex.licensing.admin.util;

import com.lanvebex.licensing.util.Misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class for representing license certificates.
 *
 */
public class LicenseCertificate {

	private final String path;
	private final byte content[];
	
	public LicenseCertificate(String path, byte content[]) {
		this.path = path;
		this.content = content;
	}
	
	public final String getPath() {
		return path;
	}
	
	public final byte[] getContent() {
		return content;
	}
	
	/**
	 * Extract a list of license certificates from a folder or a file.
	 * <br>Files are read whole, files starting with a zip signature will have all their entries unzipped.
	 * Use null instead of byte array for certificates and add an empty certificate if file does not exist or zip is damaged. 
	 * @param from path to folder or file, only files ending with .LIC or .LICZ are retrieved if given a folder  
	 * @return a list of certificates or zip entries
	 */
	public static List<LicenseCertificate> extract(File from) {
		
		// A single file goes through the list overload with its parent folder, so both cases share
		// one reading path.
		if (from.isFile()) {
			return extract(from.getParentFile(), new String[] {from.getName()});
		}
		
		// File.list returns null when from is not a readable folder. The overload then returns an
		// empty list.
		return extract(
				from,
				from.list(
						new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								// The suffix match is case-sensitive, so ".lic" files are not
								// picked up.
								return name.endsWith(".LIC") || name.endsWith(".LICZ");
							}
						}));			
	}
	
	/**
	 * Extract a list of certificates.
	 * <br>A compressed file that cannot be fully unzipped also gets a certificate with null content.
	 * @param from license folder
	 * @param files list of files to process
	 * @return a list of certificates or zip entries
	 */
	public static List<LicenseCertificate> extract(File from, String[] files) {
		
		List<LicenseCertificate> result = new ArrayList<LicenseCertificate>(); 		
		
		if (files != null) {
			for (String curFileName : files) {
				File curFile = null;
				byte bytes[] = null;
				// Any read failure, including a missing file, leaves bytes null. The file is still
				// added below with null content.
				try {
					curFile = new File(from, curFileName);
					bytes = Files.readAllBytes(curFile.toPath());
				}
				catch (Throwable exce) {

				}
				// A "PK" start marks a zip. Files of two bytes or fewer are always kept as plain
				// content.
				if ((bytes != null) && (bytes.length > 2) && (bytes[0] == 'P') && (bytes[1] == 'K')) {
					String curFilePath = String.valueOf(curFile);
					//
					// Possible zip file
					//
					// Use ZipInputStream to read and gracefully handle errors
					//
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					ZipInputStream stream = null;
					try {
						stream = new ZipInputStream(new ByteArrayInputStream(bytes));
						byte data[] = new byte[4096];
						ZipEntry entry;
						while ((entry = stream.getNextEntry()) != null) {
							String curEntryName = entry.getName();
							int count;
							while ((count = stream.read(data)) != -1) {
								buffer.write(data, 0, count);
							}
							stream.closeEntry();
							// Each entry gets its own certificate, with a path of zip path +
							// separator + entry name.
							result.add(new LicenseCertificate(
									curFilePath + File.separatorChar + curEntryName,
									buffer.toByteArray()));
							// Reset so the next entry does not start with this entry's bytes.
							buffer.reset();
						}
					}
					catch (IOException exce) {
						// Entries read before the error stay in the result. One null-content
						// certificate for the whole file is added after them.
						result.add(new LicenseCertificate(String.valueOf(curFile), null));
					}
					Misc.closeAnyway(stream);
				}
				else {
					result.add(new LicenseCertificate(String.valueOf(curFile), bytes));
				}
			}
		}
		
		return result;
	}		

}
