package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IEnrollLicenses;
import com.lanvebex.licensing.data.CATLicenseData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Enrolls licenses with the server. The input is either CATLicenseData passed in directly, or
 * files taken from a directory. A file starting with the zip header is expanded, and each of its
 * entries is sent as a separate license.
 */
public class EnrollLicensesAction extends AdminAction {

	// The list of available options.
	//
	private final OptionDesc[] availableOptions =
	{
		// No command parameter.
		//
		OptionDesc.NOCOMMANDPARAMETER,
		
		// Available only if no command parameter: a directory name.
		//
		new OptionDesc(getOptionAliases("dir"),
				1,
				new OptionDesc.ValueType[]{OptionDesc.ValueType.OptReadDirectory}),

		// Available only if no command parameter: a list of file names/ expressions.
		//
		new OptionDesc(getOptionAliases("file"),
				false, 1, Integer.MAX_VALUE, new OptionDesc.ValueType[]{}),
	};
	
	/**
	 * constructor
	 * 
	 * @param anAdminConsole The administration console associated with this action.
	 */
	public EnrollLicensesAction(AdminConsole anAdminConsole) {
		super(anAdminConsole, "EnrollLicensesCommand");
	}

	/**
	 * Enters action with an uninterpreted list of leading fragment prefixes.
	 * 
	 * @param fragments The non-null immutable list of fragment seen yet. 
	 * @return true if the action was succesful, false otherwise.
	 */
	public boolean execute(CommandLineParser.Fragment[] fragments) {
		boolean success = false;
		String aDirectory = null;
		String[] aFileList = null;

		// Option indexes follow availableOptions: 1 is the directory and 2 is the file list. Index
		// 0 is the no-parameter slot, so it is ignored here.
		for (CommandLineParser.Fragment aFragment : fragments) {
			switch (aFragment.getOptionIndex()) {
			case 1:						
				// Get the directory where to find files to analyze.
				//
				aDirectory = aFragment.getStringValue();
				break;

			case 2:
				aFileList = aFragment.getStringValues();
				break;
			}
		}

		Object aResult = null;
		// Without a file list, argv has a single element. executeCommand then takes every
		// .LIC/.LICZ file in the directory.
		if (aFileList == null)
			aResult = executeAction(null, aDirectory);
		else
			aResult = executeAction(null, aDirectory, aFileList);
		
		if (aResult != null) {
			success = true;
			setSuccessString(aResult.toString());
		}
		
		return success;
	}

	@Override
	protected Object execute(Object[] argv) {
		return executeAction(null, argv);
	}
	
	/**
	 * Executes command
	 * 
	 * @param argv Either license data, or a directory optionally followed by file names or patterns.
	 * @return The {@link Result} of the enrollment, or the error result.
	 * @throws IOException If the communication fails.
	 */
	@Override
	protected Object executeCommand(Object[] argv) throws IOException {

		// Raw license data carries no file names. Result then labels each status
		// "CATLicenseData_<i>" instead.
		if (argv[0] instanceof CATLicenseData)
			return execute(new byte[][]{((CATLicenseData) argv[0]).getRawData()}, null);

		if (argv[0] instanceof CATLicenseData[]) {

			CATLicenseData[] candidates = (CATLicenseData[]) argv[0];
			byte[][] enrollments = new byte[candidates.length][];

			for (int i = 0; i < candidates.length; ++i)
				enrollments[i] = candidates[i].getRawData();
			return execute(enrollments, null);
		}

		File[] licenseFiles = null;

		// Compute the list of license file names.
		//
		File aDirectory = new File((String) argv[0]);

		if (argv.length == 1) {
			// Get all .LIC/.LICZ files within this directory.
			//
			String[] aNamesList = aDirectory.list(
					new FilenameFilter() {
						public boolean accept(File aDir, String aName) {
							// The suffix test is case-sensitive, so "a.lic" is not selected.
							return aName.endsWith(".LIC") || aName.endsWith(".LICZ"); 
						}
					});

			// File.list returns null when the path is not a readable directory.
			if (aNamesList == null)
				return resultError(INVALIDDIRECTORY, getNls("Error.Dir.Text", argv[0]));

			if (aNamesList.length == 0)
				return resultError(EMPTYDIRECTORY, getNls("Error.EmptyDir.Text", argv[0]));

			licenseFiles = new File[aNamesList.length];
			for (int i = 0 ; i < aNamesList.length ; i++) {
				licenseFiles[i] = new File(aDirectory, aNamesList[i]);
			}
		} else {
			// Get either files that exist, and those that match patterns.
			//
			List<File> aFiles = new ArrayList<>();			
			List<Pattern> aPatterns = new ArrayList<>();

			String[] someNames = (String[]) argv[1];

			// A name that denotes a readable file is taken literally. Any other name is compiled
			// as a regular expression and matched against whole file names. For example, "x.LIC"
			// with no such file matches "xALIC", since '.' matches any character.
			for (String aName : someNames) {
				File aFile = new File(aDirectory, aName);

				if (aFile.canRead())
					aFiles.add(aFile);
				else {
					try {
						Pattern aPattern = Pattern.compile(aName);
						aPatterns.add(aPattern);
					} catch (PatternSyntaxException e) {
						return resultError(INVALIDLICENSEPATTERN, getNls("Error.Pattern.Text", aName));
					}
				} 
			}

			if (!aPatterns.isEmpty()) {
				String[] aDirNames = aDirectory.list();
				if (aDirNames == null)
					return resultError(INVALIDDIRECTORY, getNls("Error.Dir.Text", argv[0]));
				for (Pattern aPattern : aPatterns) {
					for (String aName : aDirNames) {
						if (aPattern.matcher(aName).matches()) {
							File aFile = new File(aDirectory, aName);

							// Check if it has not already been added due to another pattern or an exact name.
							//
							if (!aFiles.contains(aFile))
								aFiles.add(aFile);
						}
					}
				}
			}

			// No file was selected ?
			//
			if (aFiles.isEmpty())
				return resultError(NOLICENSETOENROLL, getNls("Error.NoFile.Text"));

			// We have found matching file(s).
			//
			licenseFiles = aFiles.toArray(new File[aFiles.size()]);
		}
		return execute(licenseFiles);
	}

	private Result execute(File[] someFiles) throws IOException {

		List<byte[]> aDataBuckets = new ArrayList<>();
		List<String> aFileNames = new ArrayList<>();
		
		for (File aFile : someFiles) {
			
			// Empty files are skipped and produce no status entry.
			if (aFile.length() <= 0)
				continue;
			
			byte[] aData = new byte[(int) aFile.length()];
			
			try {
				try (FileInputStream anInput = new FileInputStream(aFile)) {
					DataInputStream aDataInput = new DataInputStream(anInput);
					
					// Read all data from the file and close it.
					//
					aDataInput.readFully(aData);
				}

				// Check for known file header :
				// - PK for zipped license files
				// - Others = default (license file or corrupted one)
				//
				if (aData[0] == 'P' && aData[1] == 'K') {
					byte[] aPart = new byte[4096];
					
					// One buffer is reused for all entries. It is reset after each entry, so every
					// bucket holds exactly one entry's bytes.
					try (ByteArrayOutputStream anOutput = new ByteArrayOutputStream()) {
						
						try (ZipFile aZipFile = new ZipFile(aFile)) {
							Enumeration<? extends ZipEntry> someEntries = aZipFile.entries();

							while (someEntries.hasMoreElements()) {
								ZipEntry anEntry = someEntries.nextElement();
								
								try (InputStream anEntryStream = aZipFile.getInputStream(anEntry)) {
									for (int aReading; (aReading = anEntryStream.read(aPart)) != -1; ) {
								    	anOutput.write(aPart, 0, aReading);
								    }
									
									aDataBuckets.add(anOutput.toByteArray());
									aFileNames.add(aFile.toString() + '/' + anEntry.getName());
									
									anOutput.reset();
							    }
							}
						}
					}
				} else {
					aDataBuckets.add(aData);
					aFileNames.add(aFile.toString());
				}
			} catch (Exception e) { 
				setError(INVALIDLICENSEFILE, getNls("Error.File.Text", aFile));
				return null;
			}
		}
		
		// aDataBuckets and aFileNames grow together. Index i in both refers to the same license,
		// and Result.toString relies on that pairing.
		byte[][] enrollments = new byte[aDataBuckets.size()][];
		aDataBuckets.toArray(enrollments);
		
		return execute(enrollments, aFileNames);
	}
	
	private Result execute(byte[][] someLicenses, List<String> someNames) throws IOException {
		// Create the command and send it.
		//
		IEnrollLicenses aMessage = master.getMessageFactory().createEnrollLicensesMessage();
		aMessage.setLicenses(someLicenses);
		
		return new Result(master.getTransport().executeMessage(aMessage), someNames);
	}
	
	/**
	 * @return The description of possible options.
	 */
	public OptionDesc[] getOptionDescriptions() {
		return availableOptions;
	}
	
	// Maps each enrollment status to the index of its message key.
	//
	private static final byte[] correctedLicenseStatus = new byte[]{0,
		1,
		2,
		3,
		4,
		1,
		1,
		2,
		3,
		4,
		10,
		11,
		12,
		13,
		14,
	};
	
	/**
	 * Indexed by the corrected status, so only entries 0-4 and 10-14 are reached.
	 */
	private static final String[] messageKey = new String[]{"FileResult.Text",
		"Error.Corrupted.Text",
		"Error.InvalidType.Text",
		"Error.InvalidTargetIDs.Text",
		"Error.InvalidTargetID.Text",
		"Error.Corrupted.Text",
		"Error.Corrupted.Text",
		"Error.InvalidType.Text",
		"Error.InvalidTargetIDs.Text",
		"Error.InvalidTargetID.Text",
		"Error.NoAuthorizationLicense.Text",
		"Error.AuthorizationExpired.Text",
		"Error.ClusterDown.Text",
		"Error.NotReplaced.Text",
		"Error.InvalidGroup.Text",
	};

	public class Result {

		private final List<String> enrolledFiles;
		private final byte[] statusByte;
		private final int nbTotal;
		private final int nbFailed;
		
		public Result(IEnrollLicenses aResult, List<String> someNames) {

			if (someNames == null) {
				someNames = Collections.emptyList();
			}
			
			this.enrolledFiles = someNames;
			
			// Parameter 0 is the total and parameter 1 is the failed count. The header shows total
			// minus failed.
			nbTotal = Integer.parseInt(aResult.getNlsMessageParameters()[0]);
			nbFailed = Integer.parseInt(aResult.getNlsMessageParameters()[1]);
			statusByte = aResult.getLicenseEnrollmentStatus();

			// The status array is rewritten in place. Any value outside 0-14 is treated as 1
			// before mapping.
			for (int i = 0; i < statusByte.length; ++i) {
				if (statusByte[i] < 0 || statusByte[i] > 14) {
					statusByte[i] = 1;
				}
				statusByte[i] = correctedLicenseStatus[statusByte[i]];
			}
		}
		
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder(getNls("Result.Text", nbTotal - nbFailed));
			final byte[] aStatus = getLicenseEnrollmentStatus();
			final String[] someFiles = getEnrolledFiles();
			
			for (int i = 0 ; i < aStatus.length ; ++i) {
				String aFileName = "CATLicenseData_" + i;

				// When names exist, there must be at least as many names as statuses.
				if (someFiles.length != 0)
					aFileName = someFiles[i];

				result.append(lineSeparator);
				result.append(getNls(messageKey[aStatus[i]], aFileName));
			}
			return result.toString();
		}

		final public String[] getEnrolledFiles() {
			return enrolledFiles.toArray(new String[enrolledFiles.size()]);
		}

		final public byte[] getLicenseEnrollmentStatus() {
			return statusByte;
		}
	}
}
