package com.lanvebex.licensing.admin;

/**
 * Prints the help of the given commands, or of all official commands when none is given.
 */
public class HelpAction extends AdminAction
{
    public HelpAction( AdminConsole master)
    {
        super(master, "HelpCommand");
    }

    @Override
    public boolean execute(final CommandLineParser.Fragment[] fragments)
    {
        // Only the first fragment's values are used as command names.
        return (Boolean) this.execute(fragments[0].getStringValues());
    }

    /**
     * Print the help of the requested commands.
     * @param arguments the names of the commands
     * @return if all help is displayed correctly it return Boolean.TRUE
     * if not it return Boolean.FALSE.
     */
    @Override
    public Object execute(final Object[] arguments)
    {
        boolean result=true;
        // The arguments must be a String[]; any other array type throws ClassCastException.
        final String[] aCommandName = (String[]) arguments;
        if ( aCommandName.length >0 )
        {
            for (final String commandName : aCommandName)
            {
                final AdminAction action =this.master.getAction(commandName);
                // An unknown or invisible command prints the error text and makes the result
                // FALSE, but the remaining names are still handled.
                if ( action == null || ! action.isVisible())
                {
                    result = false;
                    AdminConsole.out.println(getNls("Error.Text",commandName) );
                }
                else
                {
                    action.printHelp();
                }
            }
        }
        else
        {
            final AdminAction[] actions= this.master.getActions();
            // With no names given, only official actions have their help printed.
            for( int inx=0;inx<actions.length;++inx)
            {
                if ( actions[inx].isOfficial())
                {
                    actions[inx].printHelp();
                }
            }
        }
        return result ? Boolean.TRUE :Boolean.FALSE;
    }

    /**
     * Accepts from zero to Integer.MAX_VALUE command names.
     */
    private final OptionDesc availableOptions[]=
        {
             new OptionDesc(0, Integer.MAX_VALUE, new OptionDesc.ValueType[0])
       };
    @Override
    public OptionDesc[] getOptionDescriptions()
    {
        return availableOptions;
    }

}
