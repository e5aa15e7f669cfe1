/*
 * Implements an admin console command that turns customer-managed authentication on or off, lists
 * registered certificates, revokes or clears one entry, or extracts every authentication into a
 * ZIP file. The command-line entry maps parsed option fragments to an operation id and passes it
 * on with confirmation enabled, while the programmatic entry passes false instead. executeCommand
 * checks the transport's managed-by-customer and read-only state, asks for confirmation on writing
 * operations, then sends one message built by the master's message factory and formats the
 * response.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IManageCustomerAuthentications;
import com.lanvebex.licensing.util.Misc;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ManageCustomerAuthenticationsAction extends AdminAction {
    /**
     * Indexed by operation id, not by option index, so entries 1 to 4 (enable, disable, revoke,
     * clear) are the writing operations while 0, 5 and 6 stay false.
     */
    private static final boolean isWritingOperation[] = new boolean [7];
    /**
     * Shares the operation-id indexing; only the writing operations have a prompt key, which
     * executeCommand completes with ".Text" and formats with the operation parameter.
     */
    private static final String promptKeys[] = new String[isWritingOperation.length];
    static{
        isWritingOperation[1] = isWritingOperation[2] = isWritingOperation[3] = isWritingOperation[4] = true;
        promptKeys[1] = "PromptEnable";
        promptKeys[2] = "PromptDisable";
        promptKeys[3] = "PromptRevoke";
        promptKeys[4] = "PromptClear";
    }
    /**
     * Array positions are the option indices that fragments report, so execute's switch and the
     * mutually exclusive indices depend on this order, with position 0 reserved for the command
     * itself.
     */
    private final OptionDesc[] availableOptions = {
        OptionDesc.NOCOMMANDPARAMETER,
        new OptionDesc(getOptionAliases("enable"), false, 0),
        new OptionDesc(getOptionAliases("disable"), false, 0),
        new OptionDesc(getOptionAliases("list"), false, 0),
        new OptionDesc(getOptionAliases("revoke"), false, 1, OptionDesc.ValueType.OptNotEmptyString),
        new OptionDesc(getOptionAliases("clear"), false, 1, OptionDesc.ValueType.OptNotEmptyString),
        new OptionDesc(getOptionAliases("extract"), false, 1, OptionDesc.ValueType.OptWriteFile),
    };
    /**
     * The same indices serve as both the mutually exclusive set and the required-one-of set.
     */
    private final int[] mutuallyExclusiveOptionIndices = { 1, 2, 3, 4, 5, 6 };
    

    public ManageCustomerAuthenticationsAction(AdminConsole master) {
        super(master, "ManageCustomerAuthenticationsCommand");
    }

    @Override
    public boolean execute(CommandLineParser.Fragment[] params) {
        // Operation ids: 1 enable, 2 disable, 3 revoke, 4 clear, 5 list, 6 extract
        int operationId = -1;
        // Kept non-null so enable and disable, which take no value, still pass a string to the
        // confirmation prompt and the request.
        String operationParam = ""; //$NON-NLS-1$
        String filePath = null;
        for(CommandLineParser.Fragment p : params){
            // Option indices and operation ids differ: list is option 3 but operation 5, while
            // revoke and clear move from options 4 and 5 to operations 3 and 4.
            switch(p.getOptionIndex()) {
            case 1: 
                operationId = 1; 
                break;
            case 2:
                operationId = 2; 
                break;
            case 3:
                operationId = 5; 
                break;
            case 4:
                operationId = 3; 
                operationParam = p.getStringValue();
                break;
            case 5:
                operationId = 4; 
                operationParam = p.getStringValue();
                break;
            case 6:
                operationId = 6; 
                filePath = p.getStringValue();
                break;    
            }            
        }
        return executeActionAndReturn(IAdminTransport.Abilities.ManagedByCustomer, operationId, operationParam, filePath, true);
    }

    @Override
    protected Object execute(Object... params) {
        return executeAction(IAdminTransport.Abilities.ManagedByCustomer, params[0], params[1], params[2], false);
    }
    
    /**
     * Records the error and yields null so a caller can report and return in one statement.
     */
    private Object error(int errorCode, String error){
        setError(errorCode, error);
        return null;
    }
    
    @Override
    protected Object executeCommand(Object[] params) throws IOException{
        int operationID = (Integer)params[0];
        String operationParam = (String)params[1];
        String filePath = (String)params[2];
        boolean fconfirm = (Boolean)params[3];
        
        if( operationID == 1 && master.getTransport().isManagedByCustomer() ){
            return error(15, getNls("Error.AlreadyEnabled.Text"));
        }
        if( operationID == 2 && !master.getTransport().isManagedByCustomer() ){
            return error(15, getNls("Error.NotEnabled.Text"));
        }
        if( isWritingOperation[operationID] && master.getTransport().isReadOnlyMode() ){
            master.operationNotPermitted();
            return null;
        }
        // A declined prompt returns TRUE without sending any message to the server.
        if( isWritingOperation[operationID] && fconfirm && !master.isConfirmed(getNls(promptKeys[operationID] + ".Text", operationParam))) //$NON-NLS-1$  
            return Boolean.TRUE;
        IManageCustomerAuthentications request = master.getMessageFactory().createManageCustomerAuthenticationsMessage();
        request.setParams(operationID, operationParam);
        IManageCustomerAuthentications response = master.getTransport().executeMessage(request);
        // Changing customer management ends the current connection after the reply.
        if( operationID == 1 || operationID == 2 )
            master.getTransport().disconnect();
        
        // The list reply is an array of strings; the formatted text goes to the success string
        // while the raw array is returned.
        if( operationID == 5 ){
            String[] certificates = (String[])response.getResult();
            if( certificates.length == 0 ){
                setSuccessString(getNls("NoRegisteredCertificate.Text"));
            }else{
                StringBuilder sb = new StringBuilder(getNls("RegisteredCertificate.Text")).append(lineSeparator); //$NON-NLS-1$
                String stateAuthentif, noVersion;
                for(String certif : certificates){
                    stateAuthentif = "ActiveAuthentication.Text"; //$NON-NLS-1$
                    // The status follows the last comma: 1 not yet valid, 2 expired, 3 revoked
                    int indexSep = certif.lastIndexOf(',');
                    if( indexSep != -1 ){
                        // For "ABC,2" the status is 2, so "ABC" is shown with the expired key; any
                        // other number keeps the active key but the suffix is still removed, and a
                        // string with no comma is shown whole as active.
                        int status = Integer.parseInt(certif.substring(indexSep + 1));
                        noVersion = certif.substring(0, indexSep);
                        if( status == 1 )
                            stateAuthentif = "NotYetAuthentication.Text"; //$NON-NLS-1$
                        else if( status == 2 )
                            stateAuthentif = "ExpiredAuthentication.Text"; //$NON-NLS-1$
                        else if( status == 3 )
                            stateAuthentif = "RevokedAuthentication.Text"; //$NON-NLS-1$
                        certif = noVersion;
                    }
                    sb.append(getNls(stateAuthentif, certif)).append(lineSeparator);
                }
                setSuccessString(sb.toString());
            }
            return response.getResult();
        }
        if( operationID == 6 ){
            byte[][] result = (byte[][])response.getResult();
            // Create the ZIP file
            ByteArrayOutputStream outZIP = new ByteArrayOutputStream();
            ZipOutputStream outZip = new ZipOutputStream(outZIP);
            int counter = 1;
            List<String> nameList = new ArrayList<String>();
            for(byte[] authentification : result){
                String nameAuth;
                // Decode the authentication, as the feature name is in it
                String strAuth = new String(authentification, Misc.UTF8Charset);
                nameAuth= "Authentication"; //$NON-NLS-1$
                int index = strAuth.indexOf("Feature="); //$NON-NLS-1$
                if( index != -1 ){
                    final int FEATURE_LENGTH = "Feature=".length(); //$NON-NLS-1$
                    strAuth = strAuth.substring(index + FEATURE_LENGTH);
                    index = 0;
                    final int MAX_LENGTH = 64;
                    // Scans the text after "Feature=" up to the first newline or 64 characters,
                    // whichever comes first; the trimmed result becomes the entry name, and it can
                    // be empty.
                    for(int max = Math.min(strAuth.length(), MAX_LENGTH); index < max && strAuth.charAt(index) != '\n'; index++){
                    }
                    nameAuth = strAuth.substring(0, index).trim();
                }
                String baseName = nameAuth;
                // The counter is shared by all entries, so features A, A, B, B become A, A_1, B
                // and B_2.
                while(nameList.contains(nameAuth)){
                    nameAuth = baseName + '_' + counter++;
                }
                nameList.add(nameAuth);
                // The suffix is added after the duplicate check, so nameList holds names without
                // ".LIC".
                nameAuth  = nameAuth + ".LIC"; //$NON-NLS-1$
                ZipEntry entry = new ZipEntry(nameAuth);
                outZip.putNextEntry(entry);
                outZip.write(authentification);
                outZip.closeEntry();
            }
            // Closing finishes the ZIP central directory; toByteArray below would otherwise miss
            // it.
            outZip.close();
            try {
                try (FileOutputStream outF = new FileOutputStream(filePath)) {
                    outF.write(outZIP.toByteArray());
                }
                setSuccessString(getNls("Extracted.Text", filePath));
            } catch (Exception e) {
                setError(WRITEERROR, getNls("ExtractError.Text", filePath, e));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public OptionDesc[] getOptionDescriptions() {
        return availableOptions;
    }

    @Override
    public int[] getMutuallyEclusiveOptions() {
        return mutuallyExclusiveOptionIndices;
    }

    @Override
    public int[] getRequiredOneOfOptions() {
        return mutuallyExclusiveOptionIndices;
    }

    @Override
    public boolean isOfficial() {
        return false;
    }
    
    @Override
    public boolean isVisible() {
        // Shown only when cloudVisible allows it and the transport is not a customer one.
        return cloudVisible() && !master.getTransport().isCustomer();
    }
}
