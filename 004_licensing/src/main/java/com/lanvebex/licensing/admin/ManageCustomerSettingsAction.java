/*
 * Reads and changes a customer's settings (offline mode, auto recycling, and the full and
 * restricted passwords) over the admin console's transport. executeCommand first fetches the
 * current settings as a message. It then takes new values either as four positional arguments or
 * from parsed command-line fragments. With no options it prints a status summary instead.
 * Otherwise it merges the new values into the fetched message, requires both passwords to be
 * non-empty, and sends the message back; on success a new full password also becomes the
 * transport's connection credentials.
 */
package com.lanvebex.licensing.admin;

import com.lanvebex.licensing.admin.interfaces.IAdminChannel;
import com.lanvebex.licensing.admin.interfaces.IManageCustomerSettings;
import com.lanvebex.licensing.util.Misc;
import com.lanvebex.licensing.util.StringUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Implements action to manage customer settings.
 */
public class ManageCustomerSettingsAction extends AdminAction {
    /**
     * Array position is the option index that executeCommand switches on: entry 0 is
     * NOCOMMANDPARAMETER and entries 1 to 4 match cases 1 to 4, so reordering or inserting entries
     * changes which setting each option updates.
     */
    private final OptionDesc availableOptions[] = {
            OptionDesc.NOCOMMANDPARAMETER,
            new OptionDesc(getOptionAliases("enableOffline"), false, 1, new OptionDesc.ValueType[]{OptionDesc.ValueType.OptBoolean}),
            new OptionDesc(getOptionAliases("enableAutoRecycling"), false, 1, new OptionDesc.ValueType[]{OptionDesc.ValueType.OptBoolean}),
            new OptionDesc(getOptionAliases("fullPassword"), false, 0, new OptionDesc.ValueType[0]),
            new OptionDesc(getOptionAliases("restrictedPassword"), false, 0, new OptionDesc.ValueType[0]),
    };

    public ManageCustomerSettingsAction(AdminConsole master) {
        super(master, "ManageCustomerSettingsCommand");
    }

    @Override
    public boolean execute(final CommandLineParser.Fragment[] options) {
        // The fragments are wrapped in a one-element array so executeCommand can tell command-line
        // input apart from the positional form passed through execute(Object...).
        return executeActionAndReturn(IAdminChannel.Abilities.ManagedByCustomer, new Object[]{options});
    }

    private String yesno(boolean v) {
        return v ? yesText : noText;
    }

    @Override
    protected Object executeCommand(final Object parameters[]) throws IOException {
        Boolean isOfflineEnabled = null;
        Boolean isAutoRecyclingEnabled = null;
        String fullCredentials = null;
        String restrictedCredentials = null;
        // The current settings are fetched before either branch runs, so the status display and
        // any update both start from the server's values and fields left unset keep them.
        IManageCustomerSettings o = (IManageCustomerSettings) master.getTransport().executeMessage((IManageCustomerSettings) master.getMessageFactory().createMessage(IManageCustomerSettings.class));

        // Any other shape is treated as positional input: Boolean offline, Boolean auto recycling,
        // String full password, String restricted password, where null means leave unchanged. The
        // read-only check runs before the casts.
        if (parameters.length != 1 || !(parameters[0] instanceof CommandLineParser.Fragment[])) {
            if (master.getTransport().isReadOnlyMode()) {
                master.operationNotPermitted();
                return false;
            }
            isOfflineEnabled = (Boolean) parameters[0];
            isAutoRecyclingEnabled = (Boolean) parameters[1];
            fullCredentials = (String) parameters[2];
            restrictedCredentials = (String) parameters[3];

            // Only non-empty passwords are encoded. An empty string is still stored and then fails
            // the non-empty password check before sending.
            if (!StringUtils.isNullOrEmpty(fullCredentials))
                fullCredentials = Misc.encodeCredentials(fullCredentials.toCharArray(), true);
            if (!StringUtils.isNullOrEmpty(restrictedCredentials))
                restrictedCredentials = Misc.encodeCredentials(restrictedCredentials.toCharArray(), true);
        } else {
            final CommandLineParser.Fragment options[] = (CommandLineParser.Fragment[]) parameters[0];
            boolean setFullPassword = false;
            boolean setRestrictedPassword = false;

            for (CommandLineParser.Fragment opt : options) {
                switch (opt.getOptionIndex()) {
                    case 1:
                        isOfflineEnabled = (Boolean) opt.getBooleanValue();
                        break;
                    case 2:
                        isAutoRecyclingEnabled = (Boolean) opt.getBooleanValue();
                        break;
                    case 3:
                        setFullPassword = true;
                        break;
                    case 4:
                        setRestrictedPassword = true;
                        break;
                }
            }

            // With no options at all only a status line is built, and since this comes before the
            // read-only check, viewing works in read-only mode.
            if (isOfflineEnabled == null && isAutoRecyclingEnabled == null && !setFullPassword && !setRestrictedPassword) {
                final String offline = yesno(o.isOfflineEnabled());
                final String autoRecycling = yesno(o.isAutoRecyclingEnabled());
                // The restricted check runs second and overwrites the full-only text, so whenever
                // a restricted password is present the text reads full-and-restricted, even if the
                // full password is empty.
                String passwordType = noText;

                if (!o.getFullCredentials().isEmpty())
                    passwordType = getNls("FullPassword.Text");
                if (!o.getRestrictedCredentials().isEmpty())
                    passwordType = getNls("FullAndRestrictedPassword.Text");
                final String stats = yesno(o.isLicenseStatsEnabled());
                // The expiration is read as epoch milliseconds and formatted with the
                // default-locale date style.
                final String expiration = DateFormat.getDateInstance().format(new Date(o.getCertificateExpiration()));

                setSuccessString(getNls("Status.Text", offline, autoRecycling, passwordType, stats, expiration));
                return true;
            }

            if (master.getTransport().isReadOnlyMode()) {
                master.operationNotPermitted();
                return false;
            }

            if (setFullPassword || setRestrictedPassword) {
                // The existing credentials are passed in so the helper can work from them; a null
                // result ends the command and returns null rather than false, otherwise element 0
                // is the full and element 1 the restricted password.
                Object result = SetConfigAction.managePasswords(master, this, setFullPassword, setRestrictedPassword, o.getFullCredentials(), o.getRestrictedCredentials(), true);

                if (result == null)
                    return result;
                final String[] passwords = (String[]) result;
                fullCredentials = passwords[0];
                restrictedCredentials = passwords[1];
            }
        }

        // Only non-null values overwrite the fetched message, so omitted settings are sent back
        // unchanged.
        if (isOfflineEnabled != null)
            o.setOfflineEnabled(isOfflineEnabled.booleanValue());
        if (isAutoRecyclingEnabled != null)
            o.setAutoRecyclingEnabled(isAutoRecyclingEnabled.booleanValue());
        if (fullCredentials != null)
            o.setFullCredentials(fullCredentials);
        if (restrictedCredentials != null)
            o.setRestrictedCredentials(restrictedCredentials);

        // The check runs on the merged message, so a password already stored on the server
        // satisfies it even when none was given now.
        if (StringUtils.isNullOrEmpty(o.getFullCredentials()))
            return resultError(INVALIDPASSWORD, AdminConsole.getNls("ConnectCommand.FullNeeded.Text"));
        if (StringUtils.isNullOrEmpty(o.getRestrictedCredentials()))
            return resultError(INVALIDPASSWORD, AdminConsole.getNls("ConnectCommand.RestrictedNeeded.Text"));

        IManageCustomerSettings reply = (IManageCustomerSettings) master.getTransport().executeMessage(o);
        Boolean result = Boolean.valueOf(false);

        if (reply.isCompleted()) {
            result = true;

            // Only a newly supplied full password is pushed to the transport; changing just the
            // restricted password leaves the connection credentials alone.
            if (fullCredentials != null)
                master.getTransport().forceConnectionCredentials(fullCredentials, false);
        }
        return result;
    }

    @Override
    protected Object execute(final Object... parameters) {
        // The positional entry point, used with the four-element array described in
        // executeCommand.
        return executeAction(IAdminChannel.Abilities.ManagedByCustomer, parameters);
    }

    @Override
    public OptionDesc[] getOptionDescriptions() {
        return availableOptions;
    }

    @Override
    public boolean isVisible() {
        return cloudVisible();
    }

    @Override
    public boolean isOfficial() {
        return false;
    }
}
