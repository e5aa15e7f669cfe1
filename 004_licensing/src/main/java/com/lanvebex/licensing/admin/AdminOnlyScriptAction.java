/*
 * Base for actions with no command-line form: final overrides make execute always return false,
 * isOfficial false and the alias list null.
 */
package com.lanvebex.licensing.admin;

public abstract class AdminOnlyScriptAction extends AdminAction {

    public AdminOnlyScriptAction(AdminConsole master) {
        super(master,"?");
    }


    @Override
    public final boolean execute(CommandLineParser.Fragment[] fragments) {
        return false;
    }

    @Override
    public final boolean isOfficial() {
        return false;
    }

    @Override
    public final String[] getCommandAliases() {
        return null;
    }


}
