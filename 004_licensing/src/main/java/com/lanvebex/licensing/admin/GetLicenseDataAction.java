/*
 * Downloads license files from the server and writes them into a target directory. The
 * command-line execute gathers optional filters and the output directory from the parsed options,
 * and the script execute forwards its own arguments. Both reach executeCommand, which sends a
 * get-license-data request carrying only the filters that were given. The reply's parallel arrays
 * become distinct file names, and existing files are overwritten only on request or after
 * confirmation. The outcome for each file is printed unless the run is quiet.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IGetLicenseData;
import com.lanvebex.licensing.data.UID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GetLicenseDataAction extends AdminAction
{
	
    public GetLicenseDataAction(AdminConsole master)
    {
        super(master, "GetLicenseDataCommand");
    }

    public boolean execute(CommandLineParser.Fragment args[])
    {
        // -1 and null mark an option as not given, and executeCommand leaves the matching request
        // field unset for those values.
        UID editorId = null;
        int release = -1;
        UID licenseId = null;
        int groupIndex = -1;
        int fileIndex = -1;
        File targetDirectory = null;
        for(CommandLineParser.Fragment argument : args)
        {
            // Cases 1 to 6 match, in order, the entries of availableOptions after the first:
            // editorID, release, licenseID, groupIndex, fileIndex and out.
            switch(argument.getOptionIndex())
            {
            case 1:
                editorId = argument.getUID();
                break;

            case 2:
                release = argument.getIntValue();
                break;

            case 3:
                licenseId = argument.getUID();
                break;

            case 4:
                groupIndex = argument.getIntValue();
                break;

            case 5:
                fileIndex = argument.getIntValue();
                break;

            case 6:
                targetDirectory = new File(argument.getStringValue());
                break;
            }
        }

        // From the command line, overwrite starts false and quiet is false, so existing files are
        // replaced only after the user confirms.
        return executeActionAndReturn(null, editorId, Integer.valueOf(release), licenseId, Integer.valueOf(groupIndex), Integer.valueOf(fileIndex), targetDirectory, Boolean.valueOf(false), Boolean.valueOf(false));
    }

    protected Object execute(Object args[])
    {
        // Scripts supply seven values, the last of which is used as the overwrite flag, and always
        // run quietly, so no confirmation is asked and overwrite is taken as given.
        return executeAction(null, args[0], args[1], args[2], args[3], args[4], args[5], args[6], Boolean.valueOf(true));
    }

    protected Object executeCommand(Object args[])
        throws IOException
    {
        UID editorId = (UID)args[0];
        int release = ((Integer)args[1]).intValue();
        UID licenseId = (UID)args[2];
        int groupIndex = ((Integer)args[3]).intValue();
        int fileIndex = ((Integer)args[4]).intValue();
        File targetDirectory = (File)args[5];
        boolean overwrite = ((Boolean)args[6]).booleanValue();
        boolean quiet = ((Boolean)args[7]).booleanValue();
        IGetLicenseData request = master.getMessageFactory().createGetLicenseDataMessage();
        if(editorId != null)
        {
            request.setEditorId(editorId);
        }
        if(release != -1)
        {
            request.setRelease(release);
        }
        if(licenseId != null)
        {
            request.setLicenseId(licenseId);
        }
        if(groupIndex != -1)
        {
            request.setGroupIndex(groupIndex);
        }
        if(fileIndex != -1)
        {
            request.setFileIndex(fileIndex);
        }
        IGetLicenseData response = master.getTransport().executeMessage(request);
        List fileNames = new ArrayList();
        List fileContents = new ArrayList();
        // The license ID, group index and file index arrays are indexed alongside the data array,
        // so they must be at least as long. Each entry is named productId_group_file.LIC; for
        // example, group 2 and file 0 give productId_2_0.LIC. When two entries produce the same
        // name, only the first one's data is kept.
        for(int i = 0; i < response.getLicenseDatas().length; i++)
        {
            StringBuilder tmp = new StringBuilder();
            tmp.append(response.getLicenseIds()[i].toProductId()).append('_').append(response.getGroupIndices()[i]).append('_').append(response.getFileIndices()[i]).append(".LIC");
            String tmp1 = tmp.toString();
            if(!fileNames.contains(tmp1))
            {
                fileNames.add(tmp1);
                fileContents.add(response.getLicenseDatas()[i]);
            }
        }

        if(!fileNames.isEmpty())
        {
            // In interactive mode, every target file that already exists is listed on its own
            // line. If any exists, the user's answer replaces the overwrite flag for the whole
            // batch.
            if(!quiet)
            {
                StringBuilder tmp = new StringBuilder();
                Iterator iterator = fileNames.iterator();
                do
                {
                    if(!iterator.hasNext())
                    {
                        break;
                    }
                    String fileName = (String)iterator.next();
                    File tmpFile = new File(targetDirectory, fileName);
                    if(tmpFile.exists())
                    {
                        tmp.append(System.getProperty("line.separator")).append(fileName);
                    }
                } while(true);
                if(tmp.length() > 0)
                {
                    String question = getNls("Request.Confirm.Text", targetDirectory, tmp.toString());
                    overwrite = master.isConfirmed(question);
                }
            }
            for(int i = 0; i < fileNames.size(); i++)
            {
                File tmpFile = new File(targetDirectory, (String)fileNames.get(i));
                // The message starts as not-saved and changes only when a write is attempted, so a
                // file skipped because it already exists reports not-saved.
                String messageKey = "Info.NotSaved.Text";
                if(!tmpFile.exists() || overwrite)
                {
                    try
                    {
                        FileOutputStream outStream = new FileOutputStream(tmpFile);
                        Throwable throwable = null;
                        try
                        {
                            outStream.write((byte[])fileContents.get(i));
                            messageKey = "Info.Saved.Text";
                        }
                        catch(Throwable throwable2)
                        {
                            throwable = throwable2;
                            throw throwable2;
                        }
                        finally
                        {
                            // The stream is closed in every case. If the write failed, a failure
                            // while closing is attached to the write failure as a suppressed
                            // exception instead of replacing it.
                            if(outStream != null)
                            {
                                if(throwable != null)
                                {
                                    try
                                    {
                                        outStream.close();
                                    }
                                    catch(Throwable throwable3)
                                    {
                                        throwable.addSuppressed(throwable3);
                                    }
                                } else
                                {
                                    outStream.close();
                                }
                            }
                        }
                    }
                    catch(IOException e)
                    {
                        // Any IOException, including one thrown by close after a successful write,
                        // replaces the saved key with the error key, and the loop moves on to the
                        // next file.
                        messageKey = "Info.Error.Text";
                    }
                }
                if(!quiet)
                {
                    com.lanvebex.licensing.admin.AdminConsole.out.println(getNls(messageKey, tmpFile));
                }
            }
        }
        // The result is 0 whenever the method completes, whether or not any file was saved.
        return Integer.valueOf(0);
    }

    public OptionDesc[] getOptionDescriptions()
    {
        return availableOptions;
    }

    /**
     * The editor and license IDs use ID value types, the three indices use positive-number types
     * and out uses a write-directory type. The positions of these entries must stay aligned with
     * the switch in execute.
     */
    private final OptionDesc availableOptions[] = {
        OptionDesc.NOCOMMANDPARAMETER, new OptionDesc(getOptionAliases("editorID"), false, 1, new OptionDesc.ValueType[] {
            OptionDesc.ValueType.OptEditorId
        }), new OptionDesc(getOptionAliases("release"), false, 1, new OptionDesc.ValueType[] {
            OptionDesc.ValueType.OptPositiveNumber
        }), new OptionDesc(getOptionAliases("licenseID"), false, 1, new OptionDesc.ValueType[] {
            OptionDesc.ValueType.OptLicenseId
        }), new OptionDesc(getOptionAliases("groupIndex"), false, 1, new OptionDesc.ValueType[] {
            OptionDesc.ValueType.OptPositiveNumber
        }), new OptionDesc(getOptionAliases("fileIndex"), false, 1, new OptionDesc.ValueType[] {
            OptionDesc.ValueType.OptPositiveNumber
        }), new OptionDesc(getOptionAliases("out"), 1, new OptionDesc.ValueType[] {
            OptionDesc.ValueType.OptWriteDirectory
        })
    };

}
