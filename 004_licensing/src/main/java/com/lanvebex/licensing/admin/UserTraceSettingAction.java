/*
 * Implements an admin console command that lists, enables, disables or removes per-user trace
 * settings, or clears all of them. execute turns the parsed options into an operation code (0
 * list, 1 enable, 2 disable, 3 remove, 4 clear) plus a user name. executeCommand checks the
 * transport's abilities, requests access and sends a trace-setting message through the console's
 * transport. The result is the settings list for a listing and true otherwise, with a localized
 * success string set in each case.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminTransport;
import com.lanvebex.licensing.admin.interfaces.IUserTraceSetting;
import com.lanvebex.licensing.data.StringBooleanPair;
import com.lanvebex.licensing.exceptions.OperationNotSupported;

import java.io.IOException;
import java.util.List;

public class UserTraceSettingAction extends AdminAction
{
    /**
     * Array position is the option index that execute and executeCommand use as the operation
     * code: index 0 (no option) lists, 1 enables, 2 disables, 3 removes and 4 clears. The first
     * three each take one non-empty string value.
     */
    private final OptionDesc availableOptions[] =
    {
        OptionDesc.NOCOMMANDPARAMETER,
        new OptionDesc(getOptionAliases("enable"), false, 1, OptionDesc.ValueType.OptNotEmptyString),
        new OptionDesc(getOptionAliases("disable"), false, 1, OptionDesc.ValueType.OptNotEmptyString),
        new OptionDesc(getOptionAliases("remove"), false, 1, OptionDesc.ValueType.OptNotEmptyString),
        new OptionDesc(getOptionAliases("clear"), false, 0)
    };
    /**
     * Enable, disable, remove and clear cannot be combined; a listing uses none of them.
     */
    private final int mutuallyExclusiveOptionIndices[] = { 1, 2, 3, 4 };

    /**
     * Localized state labels placed after each user in a listing.
     */
    private final String enabled = getNls("Output.Enabled.Text");
    private final String disabled = getNls("Output.Disabled.Text");

    public UserTraceSettingAction(AdminConsole owner)
    {
        super(owner, "UserTraceSettingCommand");
    }

    @Override
    public boolean execute(CommandLineParser.Fragment[] args)
    {
        int optionId = 0;
        String name = null;
        // The operation is the index of the last fragment seen, and stays 0 when there are none;
        // only the three name-taking options supply a name, so clear and listing pass null.
        for (CommandLineParser.Fragment frag : args)
        {
            optionId = frag.getOptionIndex();
            if (optionId >= 1 && optionId <= 3)
                name = frag.getStringValue();
        }

        return executeActionAndReturn(null, optionId, name);
    }

    @Override
    protected Object executeCommand(Object[] params) throws IOException
    {
        int operation = (Integer)params[0];
        String name = (String)params[1];
        IAdminTransport trans = master.getTransport();
        // Every operation needs the base trace-setting ability, and remove and clear each need one
        // more; otherwise OperationNotSupported is thrown before any message is sent.
        if (!trans.hasAbility(IAdminTransport.Abilities.UserTraceSetting)
                        || (operation == 3 && !trans.hasAbility(IAdminTransport.Abilities.RemoveUserTraceSetting))
                        || (operation == 4 && !trans.hasAbility(IAdminTransport.Abilities.RemoveAllUserTraceSetting)))
            throw new OperationNotSupported();
        // Passes true for every operation except the listing.
        master.ensureFullAccessIf(operation != 0);

        IUserTraceSetting msg = master.getMessageFactory().createUserTraceSettingMessage();
        // For enable, disable and remove, the message is sent first, before any change is set on
        // it, to read the current settings; the last entry whose name equals the requested one is
        // kept.
        if (operation > 0 && operation < 4)
        {
            StringBooleanPair pair = null;
            for (StringBooleanPair p : trans.executeMessage(msg).getSettings())
            {
                if (name.equals(p.get()))
                    pair = p;
            }
            // Enabling an already enabled user or disabling an already disabled one reports that
            // state and returns true without sending a change; an unknown user, or remove, goes on
            // to the change.
            if (pair != null)
            {
                if (operation == 1 && pair.is())
                {
                    setSuccessString(getNls("Output.AlreadyActive.Text", name));
                    return true;
                }
                else if (operation == 2 && !pair.is())
                {
                    setSuccessString(getNls("Output.AlreadyInactive.Text", name));
                    return true;
                }
            }
        }

        switch (operation)
        {
            case 1:
                msg.enableTrace(name);
                break;
            case 2:
                msg.disableTrace(name);
                break;
            case 3:
                msg.removeSetting(name);
                break;
            case 4:
                msg.removeAll();
                break;
        }
        // For a listing no change was set, so this request only reads the current settings.
        IUserTraceSetting rsp = trans.executeMessage(msg);
        Object result = operation == 0 ? rsp.getSettings() : true;

        // Example: settings a enabled and b disabled become two User.Text entries joined by one
        // space inside Users.Text; an empty list gives NoUser.Text instead.
        if (operation == 0)
        {
            List<StringBooleanPair> settings = rsp.getSettings();
            if (settings.isEmpty())
                setSuccessString(getNls("Output.NoUser.Text"));
            else
            {
                StringBuilder value = new StringBuilder();
                String sep = "";
                for (StringBooleanPair pair : settings)
                {
                    value.append(sep).append(getNls("Output.User.Text", pair.get(), pair.is() ? enabled : disabled));
                    sep = " ";
                }
                setSuccessString(getNls("Output.Users.Text", value));
            }
        }
        else
            setSuccessString(getNls("Output.Result.Text"));

        return result;
    }

    @Override
    public OptionDesc[] getOptionDescriptions()
    {
        return availableOptions;
    }

    @Override
    public int[] getMutuallyEclusiveOptions()
    {
        return mutuallyExclusiveOptionIndices;
    }
}
