/*
 * Runs the monitoring admin command. Parsed options are folded into a fixed twelve-value parameter
 * array, which executeCommand unpacks and dispatches to heap or thread dumps, a counters listing,
 * a counters reset, or a single incCasual diagnostics message. Each branch builds a message from
 * master's message factory and sends it through master's transport. The dump and counters branches
 * first check that the connected transport reports the needed ability. Dumps stream back through
 * the DownLoader helper, and apart from incCasual, which yields "OK" or null, the files produced
 * are returned together as a File array.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IDiagnostics;
import com.lanvebex.licensing.admin.interfaces.IGetLogsHelper;
import com.lanvebex.licensing.admin.interfaces.IManageCounters;
import com.lanvebex.licensing.admin.util.KeyValue;
import com.lanvebex.licensing.admin.util.MonitoringItemWrapper;
import com.lanvebex.licensing.data.UID;
import com.lanvebex.licensing.exceptions.OperationNotPermitted;
import com.lanvebex.licensing.util.Misc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MonitorAction extends AdminAction {
	
	/*-------------------------------------------------------------------*/
	/* Service interface
	/*-------------------------------------------------------------------*/

	public MonitorAction(AdminConsole c) {
		super(c,"MonitorCommand");
	}
	
	@Override
	public boolean execute(CommandLineParser.Fragment[] params) {
		// These twelve locals keep the exact order in which executeCommand reads its values back
		// by position, so a new option has to be added at the same place in both the call below
		// and that reader.
		boolean	 						dumpHeap	= false;
		boolean	 						dumpThreads	= false;
		boolean	 						getCounters	= false;
		boolean	 						resetCounters	= false;
		String	 						outDir		= null;
		boolean	 						incCasual	= false;
		UID 							editorId		= null;
		String	 						productId	= null;
		String	 						component	= null;
		Integer	 						day			= null;
		String	 						subComponent= null;
		Integer	 						count		= null;
		
		for (CommandLineParser.Fragment f: params) {
			// The option index is the position in availableOptions, where index 0 is
			// NOCOMMANDPARAMETER, so case 1 is dumpHeap and case 6 is incCasual.
			switch(f.getOptionIndex()) {
			case 1:  dumpHeap = true;
						break;
			case 2:  dumpThreads = true;
						break;
			case 3:  getCounters = true;
						break;
			case 4:  resetCounters = true;
						break;
			case 5:  outDir = f.getStringValue();
						break;
			case 6:  incCasual = true;
						// incCasual carries six values whose casts follow the ValueType order
						// declared for it: editor id, product, component, positive day number,
						// sub-component and positive count.
						editorId = (UID)       f.getValues()[0];
						productId= (String)    f.getValues()[1];
						component= (String)    f.getValues()[2];
						day      = (Integer)   f.getValues()[3];
						subComponent  = (String)    f.getValues()[4];
						count    = (Integer)   f.getValues()[5];
						break;
			}
		}
		
		return executeActionAndReturn(null,dumpHeap,dumpThreads,getCounters,resetCounters,outDir,incCasual,editorId,productId,component,day,subComponent,count);
	}

	@Override
	protected Object execute(Object[] params) {
		Object things;
		// A twelve-element array is passed through unchanged. Any other array supplies only its
		// first five values (the four flags and the directory) and is padded with incCasual false
		// and six nulls, so this shorter form cannot request incCasual.
		if (params.length == 12) {
			things = executeAction(null,params);
		} else {
			things = executeAction(null,params[0],params[1],params[2],params[3],params[4],false
											,null,null,null,null,null,null);
		}
		return things;
	}

	/*-------------------------------------------------------------------*/
	/* Action implementation
	/*-------------------------------------------------------------------*/

	@Override
	protected Object executeCommand(Object[] params) throws IOException {
		int		 idx=0;
		
		boolean dumpHeap = (Boolean)params[idx++];
		boolean dumpThreads = (Boolean)params[idx++];
		boolean getCounters = (Boolean)params[idx++];
		boolean resetCounters = (Boolean)params[idx++];
		String  dir		= (String)params[idx++];
		boolean incCasual = (Boolean)params[idx++];
		UID      editorId    = (UID)params[idx++];
		String	 productId    = (String)params[idx++];
		String	 component    = (String)params[idx++];
		Integer day     		= (Integer)params[idx++];
		String	 subComponent = (String)params[idx++];
		Integer count			= (Integer)params[idx++];
		
		File outDir = dir == null ? null : new File(dir);

		Object r = null;
		// The checks run in this order: with no flag at all the command fails, a heap dump needs a
		// directory while a thread dump does not, and incCasual wins over every other flag, which
		// are then ignored.
		if (!(dumpHeap || dumpThreads || getCounters || resetCounters || incCasual)) {
			r = resultError(INVALIDPARAMETER,getNls(S_MISSING_OPTION));
		} else if (dumpHeap && outDir == null) {
			r = resultError(INVALIDPARAMETER,getNls(S_MISSING_DIR));
		} else if (incCasual) {
			r = doIncCasual(editorId,productId,component,day,subComponent,count) ? "OK" : null ;
		} else {
			List<File> files = new ArrayList<File>();
			// r is reused for each step and only File results are collected, so a step that
			// returns an error result or null adds nothing. Counters are read before the reset
			// below, so the listing shows the values from before the reset.
			if (dumpHeap   && ((r=doDump(1,"dumpHeap",outDir)) instanceof File)) {
				files.add((File)r);
			}
			if (dumpThreads&& ((r=doDump(2,"dumpThreads",outDir)) instanceof File)) {
				files.add((File)r);
			}
			if (getCounters&& ((r=doGetCounters(outDir)) instanceof File)) {
				files.add((File)r);
			}
			if (resetCounters) {
				doResetMessageCounters();
			}
			// The result is the array of collected files and may be empty, for example when only
			// getCounters runs without a directory and the listing goes to the success string
			// instead.
			r = new File[files.size()];
			files.toArray((File[]) r);
		}
		return r;
	}

	@Override
	public OptionDesc[] getOptionDescriptions() {
		return availableOptions;
	}

	/*-------------------------------------------------------------------*/
	/* Action internal methods
	/*-------------------------------------------------------------------*/

	private Object doDump(int type,String msg,File outDir) throws IOException {
		// Heap and thread dumps both depend on the DumpHeapExtended ability, and the type number
		// (1 for heap, 2 for threads) tells the server which dump to produce.
		if (!getConnection().getTransport().hasAbility(IAdminTransport.Abilities.DumpHeapExtended)) {
			return resultError(SERVERSOFTWARELEVEL,getNls(S_SERVER_LEVEL,msg));
		}
		DownLoader dwnl = new DownLoader(outDir,getConnection().getTransport().getServerMachine());
		IDiagnostics dm = master.getMessageFactory().createDiagnosticsMessage();
		dm.setType(type);
		dm.setHelper(dwnl);
		// The transport drives the helper through start, put and stop while the dump arrives.
		// closeOutFile afterwards closes the stream even if stop was never called, and does
		// nothing otherwise.
		dm = (IDiagnostics)master.getTransport().executeMessage(dm);
		dwnl.closeOutFile();
		if (dm.getErrorCode() != 0) {
			return resultError(INVALIDDATA,getNls(S_SERVER_ERROR,dm.getResultString()));
		}
		File outFile = dwnl.getOutFile();
		// There is no output file when no directory was given, in which case the bytes went to the
		// console, or when the server never called start.
		if (outFile == null) {
			return null;
		}
		if (dwnl.writeFailed()) {
			return resultError(WRITEERROR,getNls(S_WRITE_ERROR,outFile));
		}
		setSuccessString(getNls(S_RESULT,outFile));
		return outFile;
	}
	
	private Object doGetCounters(File outFile) throws IOException {
		if (!getConnection().getTransport().hasAbility(IAdminTransport.Abilities.Monitoring_getCounters)) {
			return resultError(SERVERSOFTWARELEVEL,getNls(S_SERVER_LEVEL,"getCounters"));
		}
		IManageCounters da = master.getMessageFactory().createManageCountersMessage();
		KeyValue[] items = MonitoringItemWrapper.wrap(((IManageCounters)master.getTransport().executeMessage(da)).getMonitoringItems());
		// Keys are measured first so that every key is passed to resize with the same width. With
		// no items the minimum value is never used, because the second loop does not run either.
		int longestKey = Integer.MIN_VALUE;
		for(KeyValue i : items) {
			longestKey = Math.max(longestKey,i.getKey().length());
		}
		StringBuilder out = new StringBuilder();
		for(KeyValue i : items) {
			out.append(resize(i.getKey(),longestKey)).append(" : ").append(i.getValue());
			out.append(lineSeparator);
		}
		// Despite its name, outFile is the output directory. The file placed there is named from
		// the host, an underscore, Counters, a yyyyMMddHHmmss timestamp and .txt.
		if (outFile != null) {
			StringBuilder name = new StringBuilder();
			name.append(getConnection().getTransport().getServerMachine()).append('_');
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			name.append(PREFIX);
			name.append(format.format(new Date())).append(SUFFIX);
			File f = new File(outFile, name.toString());
			if (!writeCountersFile(f,out.toString())) {
				return resultError(WRITEERROR,getNls(S_WRITE_ERROR,f));
			}
			setSuccessString(getNls(S_RESULT,f));
			return f;
		}
		// Without a directory the whole listing becomes the success string and no file is
		// reported.
		setSuccessString(out.toString());
		return null;
	}
	
	private Object doResetMessageCounters() throws IOException {
		if (!getConnection().getTransport().hasAbility(IAdminTransport.Abilities.Monitoring_resetCounters)) {
			return resultError(SERVERSOFTWARELEVEL,getNls(S_SERVER_LEVEL,"resetMessageCounters"));
		} else if (getConnection().getTransport().isReadOnlyMode()) {
			throw new OperationNotPermitted();
		}
		IManageCounters da = master.getMessageFactory().createManageCountersMessage();
		da.resetMessageCounters();
		// The reply is not inspected, so the reset counts as done once the message has been
		// executed.
		master.getTransport().executeMessage(da);
		return null;
	}
	
	private static boolean writeCountersFile(File f,String content) {
		// Content is written as UTF-8. Any failure, including being unable to create the file,
		// yields false, and try-with-resources closes the stream either way.
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content.getBytes(Misc.UTF8Charset));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	private boolean doIncCasual(UID editorId,String productId,String component,int day,String subComponent,int count) throws IOException {
		IDiagnostics dm = master.getMessageFactory().createDiagnosticsMessage();
		dm.incCasual(editorId,productId,component,day,subComponent,count);
		// Success here is an error code of exactly 1, whereas doDump treats any nonzero code as a
		// server error.
		return ((IDiagnostics)master.getTransport().executeMessage(dm)).getErrorCode() == 1;
	}
	
	/*-------------------------------------------------------------------*/
	/* Definitions
	/*-------------------------------------------------------------------*/
	
	private static final String PREFIX = "Counters";
	/**
	 * Together with PREFIX this frames the timestamp in counters file names.
	 */
	private static final String SUFFIX = ".txt";

	/**
	 * The order of entries defines the option index used in execute's switch. Every option is
	 * optional, and the number after false is exactly how many values the option takes, since that
	 * constructor sets min and max to the same value.
	 */
	private final OptionDesc[]  availableOptions = new OptionDesc[] {
														OptionDesc.NOCOMMANDPARAMETER
														,new OptionDesc(getOptionAliases("dumpHeap"),false,0)							// dump heap
														,new OptionDesc(getOptionAliases("dumpThreads"),false,0)						// dump threads
														,new OptionDesc(getOptionAliases("getCounters"),false,0)						// get message counters
														,new OptionDesc(getOptionAliases("resetMessageCounters"),false,0)				// reset message counters
														,new OptionDesc(getOptionAliases("outDir"),false,1,OptionDesc.ValueType.OptWriteDirectory)	// out directory
														,new OptionDesc(getOptionAliases("incCasual"),false,6,OptionDesc.ValueType.OptEditorId,OptionDesc.ValueType.OptNotEmptyString,OptionDesc.ValueType.OptNotEmptyString,OptionDesc.ValueType.OptPositiveNumber,OptionDesc.ValueType.OptNotEmptyString,OptionDesc.ValueType.OptPositiveNumber)
														};

	/**
	 * These are the keys handed to getNls, some of them with an argument such as a file or a
	 * server message.
	 */
	private static final String S_MISSING_OPTION = "Error.MissingOption.Text";
	private static final String S_MISSING_DIR = "Error.MissingDir.Text";
	private static final String S_SERVER_ERROR = "Error.Server.Text";
	private static final String S_WRITE_ERROR = "Error.Write.Text";
	private static final String S_SERVER_LEVEL = "Error.ServerLevel.Text";
	private static final String S_RESULT = "Result.Text";
	
	/*-------------------------------------------------------------------*/
	/* Helper Class
	/*-------------------------------------------------------------------*/

	private static class DownLoader implements IGetLogsHelper {
		/**
		 * A null outDir means console output. outFile is set by start even if opening the file
		 * then fails.
		 */
		private File 				outDir;
		private String 			hostName;
		private File 				outFile;
		private FileOutputStream outFileStream;
		/**
		 * Once this is set, later put calls drop their data and doDump reports a write error.
		 */
		private boolean			ioError;
		
		public DownLoader(File outDir,String serverMachine) {
			this.outDir = outDir;
			hostName = serverMachine;
		}
		
		public boolean writeFailed() {
			return ioError;
		}
		
		public File getOutFile() {
			return outFile;
		}

		public void closeOutFile() {
			if (outFileStream != null) {
				try {
					// Flushing and syncing the descriptor push the data to disk before
					// try-with-resources closes the stream. Failures here are swallowed and do not
					// set ioError.
					try (FileOutputStream in = outFileStream) {
						in.flush();
						in.getFD().sync();
					}
				} catch (Exception e) {
					// ignore
				}
				// Clearing the field makes a second call, first from stop and then from doDump, do
				// nothing.
				outFileStream = null;
			}
		}

		@Override
		public void start(String remoteFileName,long size) {
			File remote = new File(remoteFileName);
			if (outDir != null) {
				// Only the base name of the remote path is kept, prefixed by the host: remote
				// /tmp/heap.hprof from host srv1 becomes srv1_heap.hprof in outDir.
				outFile = new File(outDir,hostName+'_'+remote.getName());
				try {
					outFileStream = new FileOutputStream(outFile);
				} catch (FileNotFoundException e) {
					ioError = true;
				}
			}
		}

		@Override
		public void put(byte[] data,int start,int length) {
			// When there is a directory but no open stream, because opening failed or the file was
			// already closed, the data is dropped.
			if (outFileStream != null) {
				if (!ioError) {
					try {
						outFileStream.write(data,start,length);
					} catch (IOException e) {
						ioError = true;
					}
				}
			} else if (outDir == null) {
				// Without an output directory, the bytes go straight to the console.
				AdminConsole.out.write(data,start,length);
			}
		}

		@Override
		public void stop() {
			// stop closes the file but keeps outFile, so doDump can still report it.
			closeOutFile();
		}
	}
}
